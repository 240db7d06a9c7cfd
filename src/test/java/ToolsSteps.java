import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.ui.Message;

/**
 * Drives the MIDlet for the history, clipboard and settings tests on the pages site/tools-* of a
 * local origin server.
 */
abstract class ToolsSteps {
    static Origin origin;
    /** What MicroEmulator reports of the MIDlet's platformRequest calls; the texts of the alerts. */
    static final Vector<String> phone = new Vector<String>(), alerts = new Vector<String>();

    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        Phone.start(origin.url("gw")); // the origin records the commands sent to the gateway
        Message.addListener((level, title, text, t) -> phone.add(text));
        // An alert's timer closes whichever alert is up then, so each one is noted as it goes.
        Field f = Alert.class.getDeclaredField("defaultListener");
        // defaultListener is a private static field of Alert, so it is reached by reflection.
        f.setAccessible(true);
        // The old listener is kept and still called, so alerts close just as before.
        CommandListener close = (CommandListener) f.get(null);
        // The text is noted before the alert closes, so alert() still has it when a timer closed
        // the alert first.
        f.set(null, (CommandListener) (c, d) -> {
            alerts.add(((Alert) d).getString());
            close.commandAction(c, d);
        });
    }

    @Before
    public void showBrowser() throws Exception {
        // Each test starts on the browser, whatever screen the previous test left current.
        Phone.display().setCurrent(WebClient.browser);
        Phone.settle();
    }

    static Deck page() {
        return WebClient.browser.getFocusedTab().getCurrentItem();
    }

    /** The address of the focused link. */
    static String link() {
        // With no link focused the field is null, and link() gives null, which never equals the
        // address focus() looks for.
        Object[] field = WebClient.browser.getFocusedTab().readCurrentField(page());
        return field == null ? null : (String) field[0];
    }

    /** The URL box, from the context menu: # then 0. */
    static TextBox urlBox() throws Exception {
        Phone.key(Phone.POUND);
        Phone.key('0');
        return (TextBox) Phone.current();
    }

    static void open(String path) throws Exception {
        urlBox().setString(origin.url(path));
        command("Ok");
        Phone.waitLoaded();
    }

    /** Chooses item of group in the main menu; a negative number counts up from the end. */
    static void menu(int group, int item) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        // The group is picked first, then the item. For example, menu(3, 2) presses the left soft
        // key, DOWN three times, FIRE, DOWN twice, FIRE.
        for (int n : new int[] {group, item}) {
            for (int i = 0; i < Math.abs(n); i++) {
                Phone.key(n < 0 ? Phone.UP : Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
        }
    }

    /** Moves the focus down to the link to url (a path on the origin, or a whole address). */
    static void focus(String url) throws Exception {
        // A string without ':' is a path on the origin, so "tools-a.html" becomes
        // origin.url("tools-a.html").
        String full = url.indexOf(':') < 0 ? origin.url(url) : url;
        // At most 12 presses, so a link that is not on the page fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 12 && !full.equals(link()); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(full, link());
    }

    /** The field of the settings page named name, and its index. */
    static Envelope field(String name) {
        // An unknown name gives index -1, and elementAt then throws.
        return (Envelope) page().resources.elementAt(index(name));
    }

    static int index(String name) {
        for (int i = 0; i < page().resources.size(); i++) {
            byte[] header = ((Envelope) page().resources.elementAt(i)).header;
            if (header != null && name.equals(new String(header))) {
                return i;
            }
        }
        return -1;
    }

    static void focusField(String name) throws Exception {
        // selected is negative while nothing is focused. It is tested first so resourceIds is
        // never read at -1.
        for (int i = 0; i < 12 && (page().selected < 0 || page().resourceIds[page().selected] != index(name)); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(index(name), page().resourceIds[page().selected]);
    }

    /** Picks option value of the settings choice name from its option list. */
    static void choose(String name, int value) throws Exception {
        focusField(name);
        Phone.key(Phone.FIRE);
        // While the option list is open, selected is the option's index, so the loop stops on
        // option value.
        for (int i = 0; i < 8 && page().selected != value; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(value, field(name).buffer[0]);
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not public on Displayable.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Gives the command of that label on the current screen, as the phone does. */
    static void command(String label) throws Exception {
        Displayable d = Phone.current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // The command goes through the Display, as a key press would, not straight to a
                // listener.
                Phone.display().commandAction((Command) c, d);
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + d);
    }

    /** The text of the alert shown last, which is closed if it is still up. */
    static String alert() throws Exception {
        // Waits up to about 3 s (300 × 10 ms) for an alert to be noted or shown.
        for (int i = 0; i < 300 && alerts.isEmpty() && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(10);
        }
        Displayable d = Phone.current();
        // An alert still up and not yet noted is closed with its first command.
        if (alerts.isEmpty() && d instanceof Alert) {
            Phone.display().commandAction((Command) commands(d).get(0), d);
        }
        Phone.settle();
        // Alerts are taken oldest first. The result is null when none came.
        return alerts.isEmpty() ? null : alerts.remove(0);
    }

    /** The entries of the Clipboard list (Tools > Clipboard), as shown, each followed by ", ". */
    static String clipboard() throws Exception {
        menu(3, 2);
        List list = (List) Phone.current();
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // Entries a and b give "a, b, ".
            shown.append(list.getString(i)).append(", ");
        }
        command("Cancel");
        return shown.toString();
    }
}
