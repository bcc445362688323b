package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1 and 2: the first start, the Terms of Use and the welcome alert. */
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
}
