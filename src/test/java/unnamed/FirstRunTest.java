/*
 * Checks the first run from the login form. A known user's login stores the hotel, nearby places
 * and landmarks. Wrong usernames, cancels, server errors and a refused hotel setup are handled.
 * Sign-up runs through the food and hotel preferences, and a long choice group can be searched.
 * Inside the try blocks, requests go to a silent server that the test answers itself. Two tests
 * call the code directly: one parses server forms by reflection, and one checks that a failed save
 * keeps the stored string.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.microemu.MIDletBridge;

/** Login, sign up and the preferences, against the server stand-in. */
public class FirstRunTest {

    /**
     * Set by the setup before each test; its first item is the username field.
     */
    private Form login;

    @Before
    public void toTheLoginForm() throws Exception {
        Phone.start();
        Phone.acceptTerms();
        Phone.command("Next");
        login = Phone.waitFor(Form.class, "Please enter your username");
    }

    @Test
    public void knownUserGetsHotelMapAndNearbyPlaces() throws Exception {
        ((TextField) login.get(0)).setString("traveller");
        Phone.command("Next");
        Phone.waitFor(Alert.class, "Setup completed");
        LandmarkStore landmarks = new LandmarkStore();
        landmarks.loadFromRecordStore();
        ItemDetails hotel = landmarks.findLandmark("Raffles Hotel");
        // The hotel is stored with the category My Hotel, and the nearby places are stored under
        // Nearby followed by their food categories.
        assertEquals("My Hotel", hotel.categories);
        assertEquals("1 Beach Road, Singapore 189673", hotel.address);
        // A non-null image shows the hotel's stored map data can be turned into an image.
        assertNotNull(hotel.createImage());
        assertEquals("Nearby, Food & Beverage, Chinese", landmarks.findLandmark("Din Tai Fung Raffles City").categories);
        assertEquals("Nearby, Food & Beverage, Indian", landmarks.findLandmark("Tandoor Raffles").categories);
        // Key landmarks such as Bugis are stored as well.
        assertNotNull(landmarks.findLandmark("Bugis"));
        Phone.command("OK");
        Phone.waitFor(MenuCanvas.class, null);
    }

    @Test
    public void cancelDuringTheLogin() throws Exception {
        // The silent server holds the login request, so Cancel is pressed while the Connecting
        // alert is up.
        try (Phone.SilentServer silent = new Phone.SilentServer()) {
            ((TextField) login.get(0)).setString("traveller");
            Phone.command("Next");
            Phone.waitFor(Alert.class, "Connecting...");
            silent.awaitRequest();
            Phone.command("Cancel");
            Phone.waitFor(Alert.class, "You have cancelled this action.");
            // After the cancel message, the login form is shown again.
            Phone.waitFor(Form.class, "Please enter your username");
        }
    }

    @Test
    public void emptyOrUnknownUsernameIsRefusedThenAKnownOneLogsIn() throws Exception {
        // An empty username is refused first; the form is fetched again each time because the
        // alert replaced it.
        Phone.command("Next");
        Phone.waitFor(Alert.class, "Invalid username");
        Phone.waitFor(Form.class, "Please enter your username");
        ((TextField) Phone.waitFor(Form.class, "Please enter").get(0)).setString("nobody");
        Phone.command("Next");
        // An unknown username gets the longer refusal.
        Phone.waitFor(Alert.class, "Invalid username. This username does not exist");
        ((TextField) Phone.waitFor(Form.class, "Please enter").get(0)).setString("visitor");
        Phone.command("Next");
        Phone.waitFor(Alert.class, "Setup completed");
        LandmarkStore landmarks = new LandmarkStore();
        landmarks.loadFromRecordStore();
        assertEquals("My Hotel", landmarks.findLandmark("Orchard Hotel").categories);
        // The username is kept as the first record of the settings store.
        assertEquals("visitor", new StringRecordStore("UserSettingsDB").readString(1));
    }

    /** MicroEmulator queues the progress alert; an answer that comes first must not be covered by it. */
    @Test
    public void theRefusalIsNotCoveredByTheProgressAlert() throws Exception {
        final CountDownLatch queued = new CountDownLatch(1);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // This runnable holds the serial queue for 400 ms, so display changes queued while Next is
        // handled wait behind it.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
            }
        });
        ((TextField) login.get(0)).setString("nobody");
        Phone.command("Next");
        // Queued after Next, this runnable runs only once everything queued before it, including
        // any progress alert, has run.
        display.callSerially(new Runnable() {
            public void run() {
                queued.countDown();
            }
        });
        Alert refusal = Phone.waitFor(Alert.class, "This username does not exist");
        queued.await();
        // The refusal must still be current after the queue drains, so a late progress alert did
        // not replace it.
        assertSame(refusal, Phone.current());
    }

    /** The registration form filled in for this new user. */
    private Form signUp(String username) throws Exception {
        Phone.command("Sign Up");
        // The fifth field gets a phone number: hashCode % 1000000 lies between -999999 and 999999,
        // so the number lies between 89000001 and 90999999 and always has eight digits.
        Form form = Phone.waitFor(Form.class, "Registration");
        ((TextField) form.get(0)).setString(username);
        ((TextField) form.get(1)).setString("secret1");
        ((TextField) form.get(2)).setString("secret1");
        ((TextField) form.get(3)).setString(username + "@mail.example");
        ((TextField) form.get(4)).setString(String.valueOf(90000000 + username.hashCode() % 1000000));
        return form;
    }

    @Test
    public void signUpStoresTheUserThenPreferencesRunTheHotelLogin() throws Exception {
        Form form = signUp("newtraveller");
        // The registration form's choice groups come from the server; item 6 is the country group
        // used by the search test.
        ChoiceGroup models = (ChoiceGroup) form.get(5);
        assertEquals("Nokia N95", models.getString(0));
        assertEquals("Leisure", ((ChoiceGroup) form.get(7)).getString(0));
        Phone.command("Sign Up");
        Form food = Phone.waitFor(Form.class, "User preferences");
        ChoiceGroup cuisines = (ChoiceGroup) food.get(0);
        assertEquals("All", cuisines.getString(0));
        // Entry 1 is the first cuisine after All.
        cuisines.setSelectedIndex(1, true);
        Phone.command("Continue");
        Form hotel = Phone.waitFor(Form.class, "Hotel");
        ((ChoiceGroup) hotel.get(0)).setSelectedIndex(1, true);
        Phone.command("Continue");
        Phone.waitFor(Alert.class, "Setup completed");
        LandmarkStore landmarks = new LandmarkStore();
        landmarks.loadFromRecordStore();
        assertEquals("My Hotel", landmarks.findLandmark("Marina Mandarin").categories);
        assertEquals("newtraveller", new StringRecordStore("UserSettingsDB").readString(1));
    }

    @Test
    public void signUpWithNoCuisineCompletesTheSetup() throws Exception {
        // Leaving every preference as it is still completes the setup.
        signUp("newnomad");
        Phone.command("Sign Up");
        Phone.waitFor(Form.class, "User preferences");
        Phone.command("Continue");
        Phone.waitFor(Form.class, "Hotel");
        Phone.command("Continue");
        Phone.waitFor(Alert.class, "Setup completed");
        assertEquals("newnomad", new StringRecordStore("UserSettingsDB").readString(1));
    }

    @Test
    public void signUpRefusesBadFieldsAndTakenUsernames() throws Exception {
        Form form = signUp("newvisitor");
        ((TextField) form.get(2)).setString("secret2");
        // A mismatched confirmation is refused; once it is fixed, a username that already exists
        // is refused next.
        Phone.command("Sign Up");
        Phone.waitFor(Alert.class, "Password does not match");
        Phone.waitFor(Form.class, "Registration");
        ((TextField) form.get(2)).setString("secret1");
        ((TextField) form.get(0)).setString("traveller");
        Phone.command("Sign Up");
        Phone.waitFor(Alert.class, "Invalid username. This username already exists");
    }

    @Test
    public void hotelOtherIsNotSupported() throws Exception {
        signUp("newbackpacker");
        Phone.command("Sign Up");
        Phone.waitFor(Form.class, "User preferences");
        Phone.command("Continue");
        Form hotel = Phone.waitFor(Form.class, "Hotel");
        ChoiceGroup hotels = (ChoiceGroup) hotel.get(0);
        // The last hotel entry is expected to be refused as unsupported, after which OK leads to
        // the main menu.
        hotels.setSelectedIndex(hotels.size() - 1, true);
        Phone.command("Continue");
        Phone.waitFor(Alert.class, "Your hotel is not supported");
        Phone.command("OK");
        Phone.waitFor(MenuCanvas.class, null);
    }

    @Test
    public void searchFiltersALongChoiceGroupAndSelects() throws Exception {
        Form form = signUp("newguest");
        ChoiceGroup countries = (ChoiceGroup) form.get(6);
        Phone.itemCommand(countries, "Search");
        ChoiceSearchForm search = Phone.waitFor(ChoiceSearchForm.class, null);
        search.searchField.setString("xyz");
        // Setting the text in code doesn't notify the listener, so itemStateChanged is called by
        // hand to filter.
        search.itemStateChanged(search.searchField);
        // Select with no match, as for "xyz", returns to the registration form.
        Phone.command("Select");
        Phone.waitFor(Form.class, "Registration");
        Phone.itemCommand(countries, "Search");
        search = Phone.waitFor(ChoiceSearchForm.class, null);
        search.searchField.setString("sin");
        search.itemStateChanged(search.searchField);
        // "sin" leaves one country, which Select then puts into the form's choice group.
        assertEquals(1, search.resultList.size());
        search.resultList.setSelectedIndex(0, true);
        Phone.command("Select");
        Phone.waitFor(Form.class, "Registration");
        assertEquals("Singapore", countries.getString(countries.getSelectedIndex()));
    }

    @Test
    public void reservedCharactersInThePasswordReachTheServer() throws Exception {
        Form form = signUp("newwanderer");
        ((TextField) form.get(1)).setString("pass#word&1");
        ((TextField) form.get(2)).setString("pass#word&1");
        // '#' and '&' are reserved in URLs; the preferences form appears only if the server
        // accepted the sign-up.
        Phone.command("Sign Up");
        Phone.waitFor(Form.class, "User preferences");
    }

    /** A refused hotel setup is not kept as done, nor is its error: the next login sets the hotel up. */
    @Test
    public void afterAFailedHotelSetupTheNextLoginSetsUpTheHotel() throws Exception {
        ((TextField) login.get(0)).setString("traveller");
        try (Phone.SilentServer travelService = new Phone.SilentServer()) {
            Phone.command("Next");
            // Three answers come in order: the user's food types, the hotel's name, then an error
            // for the hotel step, which is expected to surface as this alert.
            for (String answer : new String[] {"<result error=\"0\"><type>Chinese</type></result>",
                    "<result error=\"0\"><hotel>Raffles Hotel</hotel></result>", "<result error=\"1\"><message>1</message></result>"}) {
                travelService.awaitRequest();
                travelService.answer(200, answer.getBytes("UTF-8"));
            }
            Phone.waitFor(Alert.class, "This username does not exist");
        }
        // Back at the login form the username is still filled in, so Next logs in again without
        // the silent server, and the hotel is set up this time.
        Phone.waitFor(Form.class, "Please enter your username");
        Phone.command("Next");
        Phone.waitFor(Alert.class, "Setup completed");
        LandmarkStore landmarks = new LandmarkStore();
        landmarks.loadFromRecordStore();
        assertEquals("My Hotel", landmarks.findLandmark("Raffles Hotel").categories);
    }

    /** A user with no hotel is set up without one: no hotel is looked up by an empty name. */
    @Test
    public void aUserWithNoHotelIsSetUpWithoutOne() throws Exception {
        ((TextField) login.get(0)).setString("traveller");
        try (Phone.SilentServer travelService = new Phone.SilentServer()) {
            Phone.command("Next");
            // The second answer names no hotel, and setup completes after just these two requests.
            for (String answer : new String[] {"<result error=\"0\"><type>Chinese</type></result>", "<result error=\"0\"></result>"}) {
                travelService.awaitRequest();
                travelService.answer(200, answer.getBytes("UTF-8"));
            }
            Phone.waitFor(Alert.class, "Setup completed");
        }
    }

    @Test
    public void registrationFormErrorIsShownAndItsCancelStopsTheRequest() throws Exception {
        try (Phone.SilentServer registration = new Phone.SilentServer()) {
            Phone.command("Sign Up");
            registration.awaitRequest();
            // A 500 with an empty body shows Connection failed, then the login form.
            registration.answer(500, new byte[0]);
            Phone.waitFor(Alert.class, "Connection failed");
        }
        Phone.waitFor(Form.class, "Please enter your username");
        try (Phone.SilentServer registration = new Phone.SilentServer()) {
            Phone.command("Sign Up");
            registration.awaitRequest();
            // An alert, here the progress one, must be up before Cancel is pressed.
            Phone.waitFor(Alert.class, null);
            Phone.command("Cancel");
            Phone.waitFor(Alert.class, "You have cancelled this action.");
            // Answering after the cancel may fail because the connection was closed, and that
            // failure is expected.
            try {
                registration.answer(200, ("<result error=\"0\"><choicegroup label=\"model\" count=\"1\"><i id=\"1\">Nokia N95</i></choicegroup>"
                    + "<choicegroup label=\"purpose\" count=\"1\"><i id=\"1\">Leisure</i></choicegroup>"
                    + "<choicegroup label=\"channel\" count=\"1\"><i id=\"1\">Friends</i></choicegroup></result>").getBytes("UTF-8"));
            } catch (IOException closedByTheCancel) {
            }
            // The pause gives a late answer time to be handled; the registration form must not
            // appear.
            Thread.sleep(1500);
            assertFalse(Phone.text(Phone.current()), Phone.text(Phone.current()).startsWith("Registration"));
        }
    }

    /** Forms from the server: text fields keep their label and place, choice groups theirs, a list is a screen. */
    @Test
    public void serverFormsWithTextFieldsAndLists() throws Exception {
        // The input element describes a form of three items; the choice group before the text
        // fields keeps first place.
        Form form = (Form) parseForm("<result error=\"0\"><input type=\"form\" label=\"Profile\" count=\"3\"/>"
            + "<choicegroup type=\"2\" label=\"Food\"><i>All</i><i>Thai</i></choicegroup>"
            + "<textfield label=\"Name\" text=\"Ann\" maxsize=\"20\" constraints=\"0\"/>"
            + "<textfield label=\"City\" text=\"\" maxsize=\"20\" constraints=\"0\"/></result>");
        assertEquals(3, form.size());
        assertEquals("Food", form.get(0).getLabel());
        assertEquals("Name", form.get(1).getLabel());
        // Text fields keep their initial text.
        assertEquals("Ann", ((TextField) form.get(1)).getString());
        assertEquals("City", form.get(2).getLabel());
        // Type fields with an empty label still builds a Form.
        form = (Form) parseForm("<result error=\"0\"><input type=\"fields\" label=\"\" count=\"1\"/>"
            + "<textfield label=\"Name\" text=\"\" maxsize=\"20\" constraints=\"0\"/></result>");
        assertEquals("Name", form.get(0).getLabel());
        // Type list gives a List screen, whose entries come from the list element.
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) parseForm("<result error=\"0\">"
            + "<input type=\"list\" label=\"\" count=\"1\"/><list type=\"3\" label=\"Hotel\"><i>Raffles Hotel</i></list></result>");
        assertEquals("Raffles Hotel", list.getString(0));
    }

    /**
     * Runs the private parseForm on a parser over the string and returns the screen it left on the
     * loader.
     */
    private static Displayable parseForm(String xml) throws Exception {
        RemoteFormLoader loader = new RemoteFormLoader();
        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader(xml));
        Method parse = RemoteFormLoader.class.getDeclaredMethod("parseForm", KXmlParser.class);
        parse.setAccessible(true);
        parse.invoke(loader, parser);
        return loader.screen;
    }

    /** A string that can't be stored leaves the one stored before. */
    @Test
    public void aFailedSaveKeepsTheStoredString() throws Exception {
        new StringRecordStore("FoodSelectionsTest").saveString("Chinese%");
        // 70,000 characters is past the 65,535-byte limit of a UTF string, so the save is expected
        // to throw.
        char[] tooLong = new char[70000];
        Arrays.fill(tooLong, 'x');
        try {
            new StringRecordStore("FoodSelectionsTest").saveString(new String(tooLong));
            fail("saved a string longer than a record's UTF limit");
        } catch (Exception expected) {
        }
        // Record 1 must still hold the string saved before the failure.
        assertEquals("Chinese%", new StringRecordStore("FoodSelectionsTest").readString(1));
    }
}
