/*
 * Drives the app's weather feature through the Phone helpers and checks what the screens draw. The
 * first test starts on the main menu, presses '9' and waits until a WeatherStore reloaded from
 * storage holds the Singapore forecasts. It then walks the detailed and expanded forecast lists,
 * their canvases and the weather map. The second test cancels while a SilentServer holds the
 * request open. The third reaches the private text splitter through reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Weather updates. */
public class WeatherTest {

    /** What a canvas draws as text. */
    static String drawn(WeatherCanvas canvas) {
        // Paints the canvas into a Graphics that records only drawString text, ending each string
        // with '|', so a test can match strings drawn one after another, such as "A|B|".
        final StringBuilder text = new StringBuilder();
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('|');
            }
        });
        return text.toString();
    }

    @Test
    public void forecastIsFetchedKeptAndShownInBothViews() throws Exception {
        Phone.startToMainMenu();
        Phone.key('9');
        WeatherStore kept = new WeatherStore();
        // Reloads a fresh store up to 100 times, 100 ms apart (about 10 s), until the fetched
        // forecasts have been saved. If they never appear, the assertions below fail.
        for (int i = 0; i < 100 && kept.findForecasts("singapore") == null; i++) {
            Thread.sleep(100);
            kept.loadAll();
        }
        // Reaching the list that offers "Weather map" means the fetch has finished and its menu is
        // shown.
        List menu = Phone.waitFor(List.class, "Weather map");
        assertEquals(10, kept.findForecasts("singapore").expandedCount);
        assertEquals(10, kept.findForecasts("singapore").detailedCount);

        Phone.select("Detailed forecast");
        // waitForOther returns whatever is displayed once the given screen is no longer current.
        List segments = (List) Phone.waitForOther(menu);
        assertEquals(10, segments.size());
        Phone.select(segments.getString(2));
        WeatherCanvas canvas = Phone.waitFor(WeatherCanvas.class, null);
        String detailed = drawn(canvas);
        // The forecast text is drawn as two strings, split after its first period.
        assertTrue(detailed, detailed.contains("Thundery showers.|Heavy at times. Winds light.|"));
        assertTrue(detailed, detailed.contains("27\u00b0C|") && detailed.contains("88%|") && detailed.contains("80%|"));
        assertTrue(detailed, detailed.contains("Last Update:|"));
        // SOFT_RIGHT switches the same canvas to the expanded view, and a second press restores
        // output identical to the detailed view.
        Phone.key(Phone.SOFT_RIGHT);
        String expanded = drawn(canvas);
        assertTrue(expanded, expanded.contains("Max 27\u00b0C|Min 20\u00b0C|"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(detailed, drawn(canvas));
        Phone.command("Back");
        // Back must return to the very same segments list instance, not a rebuilt one.
        assertSame(segments, Phone.waitForOther(canvas));
        Phone.command("Back");
        Phone.waitForOther(segments);

        Phone.select("Expanded forecast");
        List days = (List) Phone.waitForOther(menu);
        Phone.select(days.getString(1));
        assertTrue(drawn(Phone.waitFor(WeatherCanvas.class, null)).contains("Max 31\u00b0C|Min 24\u00b0C|"));
        Phone.key(Phone.SOFT_LEFT);
        assertSame(days, Phone.waitForOther(canvas));
        Phone.command("Back");
        Phone.waitForOther(days);
        Phone.select("Today - Detailed");
        Phone.waitFor(WeatherCanvas.class, null);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(List.class, "Weather map");
        Phone.select("Weather map");
        Phone.waitFor(ImageScrollCanvas.class, null);
        Phone.command("Back");
        Phone.waitFor(List.class, "Weather map");
        Phone.command("Back");
        Phone.waitFor(MenuCanvas.class, null);
    }

    @Test
    public void cancelDuringTheFetch() throws Exception {
        Phone.startToMainMenu();
        // try-with-resources closes the silent server even if a wait fails. awaitRequest makes
        // sure the request is in flight, so Cancel lands during the fetch.
        try (Phone.SilentServer silent = new Phone.SilentServer()) {
            Phone.key('9');
            Phone.waitFor(Alert.class, "Updating weather...");
            silent.awaitRequest();
            Phone.command("Cancel");
            Phone.waitFor(Alert.class, "Cancelled");
            Phone.waitFor(List.class, "Weather map");
        }
    }

    /** Forecast texts with no second sentence are drawn whole, on one line. */
    @Test
    public void forecastTextsWithoutASecondSentence() throws Exception {
        // splitAtPeriod is static, hence the null receiver. It is private, so setAccessible is
        // needed.
        Method split = WeatherCanvas.class.getDeclaredMethod("splitAtPeriod", String.class);
        split.setAccessible(true);
        assertEquals("[Sunny]", split.invoke(null, "Sunny").toString());
        assertEquals("[Sunny.]", split.invoke(null, "Sunny.").toString());
        // Text is split only where a further sentence follows. The period stays on the first part,
        // and the space after it is dropped.
        assertEquals("[Sunny., Hot later]", split.invoke(null, "Sunny. Hot later").toString());
    }
}
