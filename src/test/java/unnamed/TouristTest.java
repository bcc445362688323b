/*
 * Exercises the tourist section, reached by key 1: category lists and place details, the tourist
 * pass, promotions with their image and map, and the currency converter. The converter tests
 * update the rates, convert very large and very small amounts, and check the refusals. They also
 * check that default currencies are kept across visits and that the rates survive an answer that
 * can't be read. On the converter form, items 0 and 2 hold the from and to currencies and item 4
 * holds the amount. One test answers the rates request itself through a Phone.SilentServer.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** What to do & what to see, special promos and the currency converter. */
public class TouristTest {

    @Before
    public void toTheSection() throws Exception {
        Phone.startToMainMenu();
        Phone.key('1');
        Phone.waitFor(List.class, "Currency converter");
    }

    @Test
    public void placesOfACategoryAndTheirDetailWithCall() throws Exception {
        Phone.select("What to see");
        Phone.waitFor(List.class, "Animal Kingdom");
        Phone.select("Museums");
        Phone.waitFor(List.class, "National Museum of Singapore");
        Phone.select("Asian Civilisations Museum");
        Form detail = Phone.waitFor(Form.class, "Asian Civilisations Museum");
        assertTrue(Phone.text(detail).contains("Open:  9am - 7pm daily"));
        Phone.command("Call");
        assertTrue(Phone.requested("tel:63327798"));
    }

    @Test
    public void touristPassOpensItsFormDirectly() throws Exception {
        Phone.select("Travelers' essentials");
        Phone.waitFor(List.class, "Singapore Tourist Pass");
        Phone.select("Singapore Tourist Pass");
        // The pass entry goes straight to its form, and Back returns to the essentials list.
        Phone.waitFor(Form.class, "Unlimited rides on trains and buses");
        Phone.command("Back");
        Phone.waitFor(List.class, "Emergency Numbers");
    }

    @Test
    public void specialPromoWithItsImageAndAZoomableMap() throws Exception {
        Phone.select("Special promos (Attractions)");
        Phone.waitFor(List.class, "Jurong Bird Park");
        Phone.select("Singapore Flyer");
        Phone.waitFor(Form.class, "Ride at sunset with a glass of champagne");
        Phone.command("View promotion");
        ImageCanvas promotion = Phone.waitFor(ImageCanvas.class, null);
        // The fire key leaves the promotion image and returns to its detail form.
        Phone.key(Phone.FIRE);
        Phone.waitFor(Form.class, "Ride at sunset");
        Phone.command("Online map");
        ImageCanvas map = Phone.waitFor(ImageCanvas.class, null);
        // The promotion image and the map must be different canvases, and the first map offers no
        // Zoom in command.
        assertNotSame(promotion, map);
        assertFalse(Phone.commands(map).contains("Zoom in"));
        Phone.command("Zoom out");
        while (Phone.current() == map || !(Phone.current() instanceof ImageCanvas)) Thread.sleep(50);
        assertTrue(Phone.commands(Phone.current()).contains("Zoom in"));
        Phone.command("Back");
        Phone.waitFor(Form.class, "Ride at sunset");
        // A map request for a 1 by 1 image must still give downloadImage a non-null result.
        assertNotNull("a map image shorter than 100 bytes", new ContentLoader().downloadImage(
            "http://maps.travelguide.example/api/maps/getRasterMap.php?account=x&type=xy&x=1&y=1&scale=1&dimx=1&dimy=1&format=2"));
    }

    @Test
    public void cancelOnTheMapsProgress() throws Exception {
        Phone.select("Special promos (Attractions)");
        Phone.waitFor(List.class, "Jurong Bird Park");
        Phone.select("Sentosa");
        Phone.waitFor(Form.class, "Island Hopper");
        // Cancels the map fetch on its progress screen and returns to the promotion; the next
        // Online map must still open the map.
        Phone.cancelCommand("Online map", "Connecting...", Form.class, "Island Hopper");
        Phone.command("Online map");
        Phone.waitFor(ImageCanvas.class, null);
    }

    private Form converter() throws Exception {
        Phone.select("Currency converter");
        return Phone.waitFor(Form.class, "Amount");
    }

    /**
     * Selects each entry that starts with the currency code; unlike the search tests, it does not
     * fail when nothing matches.
     */
    private static void choose(ChoiceGroup group, String code) {
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).startsWith(code)) group.setSelectedIndex(i, true);
        }
    }

    @Test
    public void converterUpdatesRatesAndConvertsLargeAndTinyAmounts() throws Exception {
        Form form = converter();
        Phone.command("Update");
        Phone.waitFor(Alert.class, "Exchange rates updated");
        form = Phone.waitFor(Form.class, "Last Update");
        choose((ChoiceGroup) form.get(0), "USD");
        choose((ChoiceGroup) form.get(2), "SGD");
        ((TextField) form.get(4)).setString("74500");
        Phone.command("Convert");
        // 74500 USD giving 100,000 SGD means 0.745 USD per SGD after the update, and the SGD
        // amount is shown with thousands separators.
        Phone.waitFor(Alert.class, "USD 74500.0 = SGD 100,000.0");
        Phone.dismiss();
        ((TextField) Phone.waitFor(Form.class, "Amount").get(4)).setString("745000000");
        Phone.command("Convert");
        // 745000000 at the same rate is 1,000,000,000, which is shown with two decimals.
        Phone.waitFor(Alert.class, "= SGD 1,000,000,000.00");
        Phone.dismiss();
        choose((ChoiceGroup) Phone.waitFor(Form.class, "Amount").get(0), "IDR");
        choose((ChoiceGroup) form.get(2), "USD");
        ((TextField) form.get(4)).setString("1");
        Phone.command("Convert");
        // One IDR converts to an amount shown as USD 0.00.
        Phone.waitFor(Alert.class, "IDR 1.0 = USD 0.00");
    }

    @Test
    public void converterRefusesNoAmountAndTheSameCurrencyTwice() throws Exception {
        Form form = converter();
        Phone.command("Convert");
        // Convert with no amount is refused with an alert.
        Phone.waitFor(Alert.class, "Please enter a valid amount");
        ((TextField) Phone.waitFor(Form.class, "Amount").get(4)).setString("10");
        // Sets the to currency to the full label of the from currency, so both sides are the same
        // and the conversion must be refused.
        choose((ChoiceGroup) form.get(2), ((ChoiceGroup) form.get(0)).getString(((ChoiceGroup) form.get(0)).getSelectedIndex()));
        Phone.command("Convert");
        Phone.waitFor(Alert.class, "Please select different currencies");
    }

    /**
     * Checks, by the prefix of the selected labels, that items 0 and 2 hold the given currencies.
     */
    private static void assertSelected(Form converter, String from, String to) {
        assertTrue(((ChoiceGroup) converter.get(0)).getString(((ChoiceGroup) converter.get(0)).getSelectedIndex()).startsWith(from));
        assertTrue(((ChoiceGroup) converter.get(2)).getString(((ChoiceGroup) converter.get(2)).getSelectedIndex()).startsWith(to));
    }

    @Test
    public void settingsAfterAnUpdateAndCancelOnUpdateWorkOnEveryVisit() throws Exception {
        converter();
        Phone.command("Update");
        Phone.waitFor(Alert.class, "Exchange rates updated");
        Phone.waitFor(Form.class, "Last Update");
        Phone.command("Settings");
        Form settings = Phone.waitFor(Form.class, "Select your default currencies");
        choose((ChoiceGroup) settings.get(2), "EUR");
        choose((ChoiceGroup) settings.get(4), "JPY");
        Phone.command("Back");
        // Default currencies chosen in settings must show on the converter as soon as Back is
        // pressed.
        assertSelected(Phone.waitFor(Form.class, "Amount"), "EUR", "JPY");
        Phone.command("Back");
        Phone.waitFor(List.class, "Currency converter");
        Phone.command("Back");
        Phone.waitFor(MenuCanvas.class, null);
        Phone.key('1');
        Phone.waitFor(List.class, "Currency converter");
        // Leaving the section and coming back must keep those currencies. Update can then be
        // cancelled on its progress alert, and Settings must still work afterwards.
        assertSelected(converter(), "EUR", "JPY");
        Phone.cancelCommand("Update", "Updating...", Form.class, "Amount");
        Phone.command("Settings");
        Phone.waitFor(Form.class, "Select your default currencies");
        Phone.command("Back");
        Phone.waitFor(Form.class, "Amount");
        Phone.command("Back");
        Phone.waitFor(List.class, "Currency converter");
    }

    /** An update answer that can't be read keeps the rates held before it. */
    @Test
    public void aBrokenRatesAnswerKeepsTheRates() throws Exception {
        Form form = converter();
        try (Phone.SilentServer rates = new Phone.SilentServer()) {
            Phone.command("Update");
            Alert updating = Phone.waitFor(Alert.class, "Updating");
            rates.awaitRequest();
            // Answers the update with rates in which SGD can be read but EUR is "n/a".
            rates.answer(200, "<rates base=\"USD\"><sym key=\"SGD\" value=\"0.745\"/><sym key=\"EUR\" value=\"n/a\"/></rates>".getBytes("UTF-8"));
            Phone.waitForOther(updating);
        }
        form = Phone.waitFor(Form.class, "Amount");
        choose((ChoiceGroup) form.get(0), "EUR");
        choose((ChoiceGroup) form.get(2), "SGD");
        ((TextField) form.get(4)).setString("10");
        Phone.command("Convert");
        // EUR still converts to SGD, so the EUR rate held before the broken answer was kept.
        Phone.waitFor(Alert.class, "EUR 10.0 = SGD");
    }
}
