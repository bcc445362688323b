/*
 * Opens the news section with key 8 and checks browsing feeds down to an article, cancelling a
 * feed that gets no answer, an error when no server listens, and a compact UTF-8 feed. Several
 * tests point http.proxyPort at a SilentServer or at a closed port, and the original port is
 * restored after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The latest news from the feeds. */
public class NewsTest {
    /**
     * The port in use before the test, put back after each test and mid-test once the unreachable
     * case is done.
     */
    private String proxyPort;

    @Before
    public void toTheNews() throws Exception {
        Phone.startToMainMenu();
        proxyPort = System.getProperty("http.proxyPort");
        Phone.key('8');
        Phone.waitFor(List.class, "Mediacorp news");
    }

    @After
    public void restoreProxy() {
        System.setProperty("http.proxyPort", proxyPort);
    }

    @Test
    public void headlinesOfASectionAndAnArticle() throws Exception {
        Phone.select("UK \u2013 BBC");
        Phone.waitFor(List.class, "Entertainment");
        Phone.select("UK ");
        List headlines = Phone.waitFor(List.class, "London Underground extends night service");
        // The section has exactly two headlines.
        assertEquals(2, headlines.size());
        Phone.select("Floods hit Yorkshire towns");
        // An article's form shows its description followed by a full-story line.
        Form article = Phone.waitFor(Form.class, "Floods hit Yorkshire towns. Full story on the website.");
        Phone.command("Back");
        Phone.waitFor(List.class, "London Underground");
        Phone.command("Back");
        Phone.waitFor(List.class, "Entertainment");
        Phone.command("Back");
        Phone.waitFor(List.class, "Mediacorp news");
        Phone.command("Back");
        Phone.waitFor(MenuCanvas.class, null);
    }

    @Test
    public void cancelWhileAFeedLoads() throws Exception {
        // The server accepts the request but never answers, so the progress alert stays up until
        // Cancel.
        try (Phone.SilentServer silent = new Phone.SilentServer()) {
            Phone.select("Mediacorp news");
            Phone.waitFor(List.class, "Singapore Business");
            Phone.select("Singapore");
            Phone.waitFor(Alert.class, "Connecting...");
            silent.awaitRequest();
            Phone.command("Cancel");
            Phone.waitFor(Alert.class, "Cancelled");
            // After the cancel the feed list is shown again.
            Phone.waitFor(List.class, "Singapore Business");
        }
    }

    @Test
    public void aFeedThatCantBeReachedShowsAnError() throws Exception {
        // Binding to port 0 picks a free port; closing it leaves nothing listening there, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        Phone.select("IHT");
        Phone.waitFor(List.class, "Travel");
        Phone.select("Travel");
        Phone.waitFor(Alert.class, "Unable to connect");
        Phone.waitFor(List.class, "Travel");
        restoreProxy();
        Phone.select("Travel");
        Phone.waitFor(List.class, "A weekend in Penang");
    }

    /** A compact feed in UTF-8: each headline with its own description. */
    @Test
    public void compactUtf8Feed() throws Exception {
        Phone.select("IHT");
        Phone.waitFor(List.class, "Travel");
        try (Phone.SilentServer feed = new Phone.SilentServer()) {
            Phone.select("Travel");
            feed.awaitRequest();
            // The title's character is sent as two UTF-8 bytes; it must show decoded, and each
            // item keeps its own description.
            feed.answer(200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Travel</title>"
                + "<description>IHT travel</description><item><title>Caf\u00e9s of Penang</title><description>Where to sip.</description></item>"
                + "<item><title>Night markets</title><description>Where to eat.</description></item></channel></rss>").getBytes("UTF-8"));
        }
        Phone.waitFor(List.class, "Caf\u00e9s of Penang");
        Phone.select("Night markets");
        Phone.waitFor(Form.class, "Where to eat.");
    }
}
