package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stubs.StandIn;

/**
 * Test helper: the MIDlet started from its JAD in MicroEmulator (headless, memory RMS, large device),
 * with the server stand-in on an ephemeral loopback port; drives it through its own screens.
 */
public final class Phone {
    /**
     * Negative codes for arrows, fire and soft keys. Digits are sent as their characters, such as
     * '2'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Texts of the emulator's messages; platform requests show up here, and requested() searches
     * them.
     */
    private static final List<String> requests = new ArrayList<String>();
    private static boolean started;

    /** Starts a new MIDlet, with a fresh record store. */
    public static synchronized void start() throws Exception {
        if (!started) {
            // Port 0 gives an ephemeral port.
            StandIn.start(0);
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    synchronized (requests) {
                        requests.add(text);
                    }
                }
            });
            started = true;
        }
        // Start waits until a different MIDlet is current, so the previous one is not mistaken for
        // the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"Main.DigitalConcierge", "--propertiesjad", System.getProperty("jad"),
            "--appclassloader", "system", "--device", System.getProperty("device")});
        // Lets restart() find the MIDlet in the launcher list.
        Launcher.addMIDletEntry(new MIDletEntry("Digital Concierge", Main.DigitalConcierge.class));
        waitForStart(before);
    }

    /** After the MIDlet exited: starts it again from the launcher, keeping its record store. */
    public static void restart() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        waitFor(javax.microedition.lcdui.List.class, "Digital Concierge");
        command("Start");
        waitForStart(before);
    }

    private static void waitForStart(MIDlet before) throws Exception {
        // Up to 200 × 50 ms = 10 s. It does not fail on its own; the next waitFor reports what is
        // shown.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || current() == null); i++) {
            Thread.sleep(50);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Waits until the current screen is of the type and (if given) shows the text; returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T waitFor(Class<T> type, String text) throws Exception {
        // Polls every 50 ms for up to 15 s, then fails, naming the screen actually shown.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (type.isInstance(d) && (text == null || text(d).indexOf(text) >= 0)) {
                return (T) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Waited for " + type.getSimpleName() + " \"" + text + "\", but "
            + (current() == null ? "nothing" : current().getClass().getSimpleName() + ": " + text(current()))
            + " is shown");
    }

    /** Waits until another screen than this one is shown; returns it. */
    public static Displayable waitForOther(Displayable previous) throws Exception {
        // Up to 300 × 50 ms = 15 s. It then returns whatever is current, even the same screen.
        for (int i = 0; i < 300 && (current() == previous || current() == null); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** A first start: accepts the Terms of Use; the welcome alert follows. */
    public static void acceptTerms() throws Exception {
        // Checks the first choice of the form's second item before Next.
        Form eula = waitFor(Form.class, "Terms of Use");
        ((ChoiceGroup) eula.get(1)).setSelectedIndex(0, true);
        command("Next");
        waitFor(Alert.class, "This wizard will configure your Digital Concierge");
    }

    /** Starts the MIDlet anew and goes to its main menu, as a first-time user who skips the wizard. */
    public static MenuCanvas startToMainMenu() throws Exception {
        start();
        acceptTerms();
        command("Skip this time");
        return waitFor(MenuCanvas.class, null);
    }

    /** The title and texts a screen shows. */
    public static String text(Displayable d) {
        // String.valueOf turns a null title into "null", so the text is never null.
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert) {
            sb.append(' ').append(((Alert) d).getString());
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                sb.append(' ').append(item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(' ').append(((StringItem) item).getText());
                }
            }
        } else if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < l.size(); i++) {
                sb.append(' ').append(l.getString(i));
            }
        }
        return sb.toString();
    }

    /** The labels of a screen's commands. */
    public static List<String> commands(Displayable d) throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object o : commandsOf(d)) {
            labels.add(((Command) o).getLabel());
        }
        return labels;
    }

    private static Vector<?> commandsOf(Displayable d) throws Exception {
        // getCommands is not public MIDP API, so it is called reflectively.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(d);
    }

    /** Invokes the current screen's command with this label, once the screen has it (some add it after showing). */
    public static void command(String label) throws Exception {
        // Retries for up to 5 s, because some screens add their commands after being shown.
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        do {
            d = current();
            for (Object o : commandsOf(d)) {
                Command c = (Command) o;
                if (c.getLabel().equals(label)) {
                    invoke(c, d);
                    return;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No command " + label + " on " + text(d));
    }

    /** Invokes a screen's command, once the screen has its listener (some set it after showing). */
    private static void invoke(Command c, Displayable d) throws Exception {
        Method getCommandListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getCommandListener.setAccessible(true);
        // Up to 100 × 50 ms = 5 s. The command is sent even if no listener appeared by then.
        for (int i = 0; i < 100 && getCommandListener.invoke(d) == null; i++) {
            Thread.sleep(50);
        }
        display().commandAction(c, d);
    }

    /** Tells the current form that the user changed this item, as editing it does. */
    public static void changed(Item item) throws Exception {
        Field listener = Form.class.getDeclaredField("itemStateListener");
        listener.setAccessible(true);
        ((ItemStateListener) listener.get(current())).itemStateChanged(item);
    }

    /** Dismisses the current modal alert, as its Done key does. */
    public static void dismiss() throws Exception {
        display().commandAction(Alert.DISMISS_COMMAND, current());
    }

    /** Invokes an item's command with this label, as the phone's menu does for the focused item. */
    public static void itemCommand(Item item, String label) throws Exception {
        Field commands = Item.class.getDeclaredField("commands");
        Field listener = Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object o : (Vector<?>) commands.get(item)) {
            if (((Command) o).getLabel().equals(label)) {
                ((ItemCommandListener) listener.get(item)).commandAction((Command) o, item);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + item.getLabel());
    }

    /** Selects the first entry of the current list that starts with this text, as fire on it does. */
    public static void select(String entry) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < l.size(); i++) {
            // Prefix match on the first hit, so "Chinese" selects "Chinese (2)". An earlier entry
            // with the same prefix would win.
            if (l.getString(i).startsWith(entry)) {
                l.setSelectedIndex(i, true);
                // Sent through invoke, so it waits for the list's listener like other commands.
                invoke(javax.microedition.lcdui.List.SELECT_COMMAND, l);
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " in " + text(l));
    }

    public static void key(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Gives the MIDlet time to handle the key before the next step.
        Thread.sleep(100);
    }

    /** A server that takes the MIDlet's requests and answers only when told: the MIDlet is pointed at it until closed. */
    public static final class SilentServer implements AutoCloseable {
        private final ServerSocket socket = new ServerSocket(0);
        /**
         * The port in use before this server; close() puts it back, so nested servers unwind in
         * reverse.
         */
        private final String standIn = System.getProperty("http.proxyPort");
        private Socket client;

        public SilentServer() throws IOException {
            // From here on every MIDlet request comes to this socket, including ones nobody
            // awaits.
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }

        /** Waits until the MIDlet has sent a whole request. */
        public void awaitRequest() throws IOException {
            client = socket.accept();
            InputStream in = client.getInputStream();
            int last = 0;
            // Only the headers are read. Carriage returns are skipped, so a blank line ends them
            // whether lines end with LF or CRLF.
            for (int c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
                if (c != '\r') last = c;
            }
        }

        /** Answers the request waited for, as a server the stand-in does not play would. */
        public void answer(int status, byte[] body) throws IOException {
            OutputStream out = client.getOutputStream();
            // HTTP/1.0 with a Content-Length, and the socket is closed after the body.
            out.write(("HTTP/1.0 " + status + " Answer\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
            out.write(body);
            client.close();
        }

        public void close() throws IOException {
            System.setProperty("http.proxyPort", standIn);
            socket.close();
        }
    }

    /** Invokes the command with the server silent and cancels its progress alert: "Cancelled", then the screen showing the text. */
    public static void cancelCommand(String label, String progress, Class<? extends Displayable> back, String text) throws Exception {
        // The server stays silent, so the progress alert stays up until Cancel is pressed.
        try (SilentServer silent = new SilentServer()) {
            command(label);
            waitFor(Alert.class, progress);
            silent.awaitRequest();
            command("Cancel");
            waitFor(Alert.class, "Cancelled");
            waitFor(back, text);
        }
    }

    /** On a place's detail: Call dials the number; Online map shows a map that zooms out. */
    public static void callAndZoomOutMap(String number) throws Exception {
        command("Call");
        // requested() looks for up to 5 s.
        if (!requested("tel:" + number)) throw new AssertionError("Not dialled: " + number);
        command("Online map");
        // The map is kept so its own commands are checked after zooming out.
        Displayable map = waitFor(ImageViewCanvas.class, null);
        command("Zoom out");
        waitFor(Alert.class, "Connecting");
        waitFor(ImageViewCanvas.class, null);
        if (!commands(map).contains("Zoom in")) throw new AssertionError("No Zoom in after Zoom out");
    }

    /** The URLs the MIDlet asked the phone to handle (platformRequest). */
    public static boolean requested(String url) throws Exception {
        // 50 × 100 ms = 5 s.
        for (int i = 0; i < 50; i++) {
            synchronized (requests) {
                for (String r : requests) {
                    // Suffix match, so the URL may follow other text in the message.
                    if (r.endsWith(url)) return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
