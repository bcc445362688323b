/*
 * Checks the main menu canvas through key presses: arrow keys and FIRE, a number shortcut, the
 * right soft key exiting to the launcher, and the left soft key's list with About, Contact us and
 * Send to a friend. Each test starts a fresh MIDlet at the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its Setup list. */
public class MainMenuTest {

    @Before
    public void toTheMainMenu() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void arrowKeysMoveTheHighlightAndFireOpensIt() throws Exception {
        // From the first highlight, two downs and one right reach the same section that key 8
        // opens.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor(List.class, "Mediacorp news");
    }

    @Test
    public void numberKeyOpensItsSection() throws Exception {
        Phone.key('8');
        Phone.waitFor(List.class, "Mediacorp news");
    }

    @Test
    public void rightSoftKeyExits() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        // Exiting the MIDlet leaves the emulator's launcher list shown.
        Phone.waitFor(List.class, "Launcher");
    }

    @Test
    public void aboutShowsTheJadValues() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(List.class, "Contact us");
        Phone.select("About Digital Concierge");
        // The About form must show the version, developer and address given in the JAD.
        String about = Phone.text(Phone.waitFor(Form.class, "Version"));
        assertTrue(about, about.contains("Version  1.0.0"));
        assertTrue(about, about.contains("Developed by  Digital Concierge"));
        assertTrue(about, about.contains("http://www.digitalconcierge.example"));
    }

    @Test
    public void contactUsDials() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(List.class, "Contact us");
        Phone.select("Contact us");
        // requested polls the emulator's messages for up to 5 seconds for the tel: URL.
        assertTrue(Phone.requested("tel:55501234"));
    }

    @Test
    public void sendToAFriendSendsTheInviteBySmsAndRefusesShortNumbers() throws Exception {
        File outbox = File.createTempFile("sms", ".txt");
        // The sent SMS is written to this temp file as the number, a bar, then the text.
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(List.class, "Send to a friend");
        Phone.select("Send to a friend");
        Form invite = Phone.waitFor(Form.class, "Invite a Friend");
        TextField number = (TextField) invite.get(1);
        // A six-digit number is refused, and nothing is written to the outbox.
        number.setString("123456");
        Phone.command("Send");
        Phone.waitFor(Alert.class, "Invalid mobile number format");
        assertEquals(0, outbox.length());

        Phone.waitFor(Form.class, "Invite a Friend");
        // An eight-digit number is accepted and the invite is written to the outbox.
        number.setString("91234567");
        Phone.command("Send");
        Phone.waitFor(Alert.class, "Message sent successfully.");
        String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.startsWith("91234567|Your friend has invited you to try Digital Concierge."));
    }
}
