/*
 * Checks the first start of the app. The Terms of Use must be accepted before anything else, the
 * welcome wizard can be skipped once or for good, and an install notification URL can supply the
 * username. Each test starts the app in @Before, and the skip tests restart it to see what the
 * next start shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The first start, the Terms of Use and the welcome alert. */
public class StartTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void termsMustBeAcceptedBeforeTheWelcome() throws Exception {
        Form eula = Phone.waitFor(Form.class, "Terms of Use");
        assertEquals("Digital Concierge", eula.getTitle());
        Phone.command("Next");
        // Next without accepting is refused with an alert.
        Phone.waitFor(Alert.class, "Please accept the Terms of Use");
        Phone.acceptTerms();
    }

    @Test
    public void exitOnTheTermsLeavesTheApp() throws Exception {
        Phone.waitFor(Form.class, "Terms of Use");
        Phone.command("Exit");
        Phone.waitFor(List.class, "Launcher");
    }

    @Test
    public void skipThisTimeOpensTheMenuAndWelcomesAgainNextStart() throws Exception {
        Phone.acceptTerms();
        Phone.command("Skip this time");
        Phone.waitFor(MenuCanvas.class, null);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.restart();
        // After skipping only this time, the next start shows the wizard's welcome again; after
        // Skip always below, it goes straight to the menu.
        Phone.waitFor(Alert.class, "This wizard will configure");
    }

    @Test
    public void skipAlwaysIsKeptForTheNextStart() throws Exception {
        Phone.acceptTerms();
        Phone.command("Skip always");
        Phone.waitFor(MenuCanvas.class, null);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.restart();
        Phone.waitFor(MenuCanvas.class, null);
    }

    /** An install notification URL with the username as its only parameter: the welcome and the login use it. */
    @Test
    public void usernameFromTheInstallNotification() throws Exception {
        String jad = System.getProperty("jad");
        File notified = File.createTempFile("notified", ".jad");
        notified.deleteOnExit();
        // Copies the descriptor named by the jad property into a temporary file and appends a
        // MIDlet-Install-Notify attribute to the copy, so the real descriptor is left as it was.
        Files.write(notified.toPath(), (new String(Files.readAllBytes(Paths.get(jad)), "UTF-8")
            + "MIDlet-Install-Notify: http://notify.example/installed?user=lion_city\n").getBytes("UTF-8"));
        System.setProperty("jad", notified.getPath());
        try {
            Phone.start();
        } finally {
            // The property is restored even if the start fails, so later tests read the original
            // descriptor.
            System.setProperty("jad", jad);
        }
        Phone.acceptTerms();
        Phone.command("Next");
        Form login = Phone.waitFor(Form.class, "Please enter your username");
        // The username field of the login form must already hold the user parameter from the URL.
        assertEquals("lion_city", ((TextField) login.get(0)).getString());
    }
}
