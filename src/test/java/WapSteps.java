import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.CommandUI;

/**
 * Test steps for WAP pages: starts the phone and an Origin serving site/, and does what a user
 * does on WAP pages.
 */
abstract class WapSteps {
    static Origin origin;

    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        // Nothing listens on port 1. Pages are opened by their addresses on the origin.
        Phone.start("http://127.0.0.1:1/");
    }

    static Deck deck() {
        return WebClient.browser.getFocusedTab().getCurrentItem();
    }

    /** The text runs of the current page, each followed by '|'. */
    static String text() {
        StringBuffer b = new StringBuffer();
        Vector runs = deck().textStore;
        // textStore is null for a page with no text, and the result is then "".
        for (int i = 0; runs != null && i < runs.size(); i++) {
            b.append((char[]) runs.elementAt(i)).append('|');
        }
        return b.toString();
    }

    /** The last request the origin got, without its cookies. */
    static String last() {
        String request = origin.requests.get(origin.requests.size() - 1);
        // A request is recorded as request line|body|cookies. For example, "GET
        // /wap-b.echo||seen=3;" gives "GET /wap-b.echo|".
        return request.substring(0, request.lastIndexOf('|'));
    }

    static String cookie() {
        String request = origin.requests.get(origin.requests.size() - 1);
        // The same record gives "seen=3;".
        return request.substring(request.lastIndexOf('|') + 1);
    }

    static void key(int key) throws Exception {
        // For keys that load a page: the next step waits until the load ends.
        Phone.key(key);
        Phone.waitLoaded();
    }

    /** Opens the URL box (# then 0) and loads the site page. */
    static void open(String path) throws Exception {
        Phone.keys("#0");
        type(origin.url(path));
    }

    /** Types the address into the URL box shown and presses Ok. */
    static void type(String address) throws Exception {
        ((TextBox) Phone.current()).setString(address);
        command("Ok");
        Phone.waitLoaded();
    }

    /** Moves the focus with 8 to the item, as a user would. */
    static void focus(int item) throws Exception {
        // At most 12 presses, so a missing item fails the assertion instead of looping forever.
        for (int i = 0; i < 12 && deck().selected != item; i++) {
            Phone.key('8');
        }
        assertEquals(item, deck().selected);
    }

    static void select(int item) throws Exception {
        focus(item);
        key('5');
    }

    /** Chooses the command of the current screen by its label. */
    static void command(String label) throws Exception {
        Displayable shown = Phone.current();
        // Only the commands the device UI shows for the current screen are found.
        Vector commands = Phone.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                Phone.display().commandAction(c, shown);
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Chooses the command from the phone's own command menu (left soft key Menu), as in the window:
     * that menu is a screen of its own, still current when the command reaches the MIDlet.
     */
    static void menuCommand(String label) throws Exception {
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Phone.settle();
        List menu = (List) Phone.current();
        // There is no break, so of entries with the same label the last stays selected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
            }
        }
        // Select on the menu screen passes the chosen command on to the MIDlet.
        command("Select");
    }
}
