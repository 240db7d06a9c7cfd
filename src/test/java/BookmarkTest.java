import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

/**
 * Bookmarks (FavoriteHandler) as a user reaches them: # 4 on a page, # 2 for the list, the list's
 * Menu (Edit, Delete, Manage > Add Bookmark / Add Folder / Delete All), Save and Back.
 */
public class BookmarkTest {
    /**
     * One origin serves every page the tests open; the test requests are read back from
     * origin.requests.
     */
    private static Origin origin;

    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        // The phone starts against this fixed address; every page the tests load comes from origin
        // instead.
        Phone.start("http://127.0.0.1:1/");
    }

    /** Each test starts from an empty store: list, Manage > Delete All, Back. */
    @Before
    public void deleteAll() throws Exception {
        keys("#2");
        // Two down to Manage, right into its submenu, two down to Delete All; an Add Folder form
        // of an earlier test is never reused.
        menu(2, -1, 2);
        // Row strings are compared whole, so a test fails on any entry left over from another
        // test.
        assertEquals("", rows());
        // Back from the list, so each test's first keys reach the browser page.
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void bookmarkPagesFolderEditDeleteReopenAndOpen() throws Exception {
        open("bookmark-a.wml");
        keys("#4");
        // # 4 opens the bookmark form, whose deck carries this address instead of the page's.
        assertEquals("ext:bookmarkab", deck().url);
        // Save with the title the form took from the page.
        Phone.key(Phone.LEFT_SOFT);
        keys("#2");
        menu(2, -1, 1); // Manage > Add Folder
        edit("Fruits");
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Apple Page|[+]Fruits|", rows());
        Phone.key(Phone.RIGHT_SOFT);

        // The second page goes into the folder through the editor's folder choice.
        open("bookmark-b.wml");
        keys("#4");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // One down from the first choice picks Fruits.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        keys("#2");
        focus("[+]Fruits");
        Phone.key(Phone.FIRE);
        assertEquals("Bookmarks/Fruits/", deck().title);
        // A folder view always starts with the row that leads up a level.
        assertEquals("Back Up One Level .. |Berry Page|", rows());
        Phone.key(Phone.RIGHT_SOFT);

        // An empty title is refused: Save leaves the form as it is and stores nothing.
        menu(2, -1, 0); // Manage > Add Bookmark
        // Save with the title still empty; the form's address shows it has not closed.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("ext:bookmarkab", deck().url);
        edit("Cherry");
        // Down moves from the title to the address field.
        Phone.key(Phone.DOWN);
        edit(origin.url("bookmark-c.wml"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Apple Page|[+]Fruits|Cherry|", rows());

        focus("Apple Page");
        menu(0); // Edit
        edit("Apple Renamed");
        Phone.key(Phone.LEFT_SOFT);
        focus("[+]Fruits"); // saved with entries after it, the row keeps the cursor
        menu(0);
        Phone.key(Phone.LEFT_SOFT);
        // Saving an unchanged folder keeps the cursor on its own row, not the last one.
        assertEquals("[+]Fruits", label(deck(), deck().selected));
        focus("Cherry");
        menu(1); // Delete
        assertEquals("Apple Renamed|[+]Fruits|", rows());
        Phone.key(Phone.RIGHT_SOFT);

        // After Exit and a new start, the new browser's handler reads the list from storage.
        Phone.key(Phone.LEFT_SOFT);
        // One step up from the Menu's first item lands on Exit.
        Phone.key(Phone.UP);
        Phone.exitAndStart(Phone.FIRE); // Exit
        keys("#2");
        assertEquals("Apple Renamed|[+]Fruits|", rows());
        focus("[+]Fruits");
        Phone.key(Phone.FIRE);
        assertEquals("Back Up One Level .. |Berry Page|", rows());
        Phone.key(Phone.RIGHT_SOFT);

        focus("Apple Renamed");
        // Counted first, so the check below reads the request this open made.
        int before = origin.requests.size();
        Phone.key(Phone.FIRE);
        Phone.waitLoaded();
        // Once the bookmark's page is loaded, the tab keeps no input handler from the list.
        assertNull(WebClient.browser.getFocusedTab().inputHandler);
        assertEquals(origin.url("bookmark-a.wml"), deck().url);
        assertEquals("Apple Page", deck().title);
        // Requests are stored as "METHOD path|..."; the text after the bar is not checked here.
        assertTrue(origin.requests.get(before).startsWith("GET /bookmark-a.wml|"));
    }

    @Test
    public void foldersNestByParentDeleteWithTheirContentIdsKeepRisingAfterReload() throws Exception {
        keys("#2");
        menu(2, -1, 0); // Manage > Add Bookmark, at the root
        edit("Keep");
        Phone.key(Phone.DOWN);
        edit(origin.url("bookmark-a.wml"));
        Phone.key(Phone.LEFT_SOFT);
        // Add Folder, whose form Back leaves below.
        menu(2, -1, 1);
        edit("Nope");
        Phone.key(Phone.RIGHT_SOFT); // Back leaves the form unsaved
        assertEquals("Keep|", rows());
        menu(2, -1, 1);
        edit("Outer");
        Phone.key(Phone.LEFT_SOFT);

        // A folder made inside a folder gets it as parent; a bookmark goes where the choice says.
        focus("[+]Outer");
        Phone.key(Phone.FIRE);
        menu(2, -1, 1);
        edit("Inner");
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Back Up One Level .. |[+]Inner|", rows());
        menu(2, -1, 0);
        edit("Deep");
        Phone.key(Phone.DOWN);
        edit(origin.url("bookmark-b.wml"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // folder choice: /, Outer, Inner
        // Two down from "/" picks Inner, not the Outer folder the list is showing.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Back Up One Level .. |[+]Inner|", rows());
        focus("[+]Inner");
        Phone.key(Phone.FIRE);
        assertEquals("Bookmarks/Outer/Inner/", deck().title);
        assertEquals("Back Up One Level .. |Deep|", rows());
        focus("Deep");
        // The row's index is the entry's id, kept to compare with an id handed out after a reload.
        int deepId = row(deck(), deck().selected).index;
        focus("Back Up One Level .. ");
        menu(1); // Delete: the row names the parent folder, which stays
        focus("Back Up One Level .. ");
        Phone.key(Phone.FIRE);
        assertEquals("Bookmarks/Outer/", deck().title);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Keep|[+]Outer|", rows());

        // Deleting a folder deletes what is in it, at every depth.
        focus("[+]Outer");
        menu(1);
        assertEquals("Keep|", rows());
        // Header, then records of name|parent|address between backticks; a root entry has an empty
        // parent.
        assertEquals("Name of web | higher level directory | URL `Keep||" + origin.url("bookmark-a.wml") + "`",
                FavoriteHandler.exportEntries());

        // A new handler reads the last id with the entries: no id is handed out twice.
        Phone.key(Phone.RIGHT_SOFT);
        keys("#2");
        menu(2, -1, 1);
        edit("New");
        Phone.key(Phone.LEFT_SOFT);
        focus("[+]New");
        // Deep and Inner are gone, yet the new id follows Deep's: a reload does not hand out ids
        // again.
        assertEquals(deepId + 1, row(deck(), deck().selected).index);
        Phone.key(Phone.RIGHT_SOFT);
    }

    private static void open(String page) throws Exception {
        // # then 0 opens the address box.
        keys("#0");
        edit(origin.url(page));
        Phone.waitLoaded();
    }

    private static void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Phone.key(keys.charAt(i));
        }
    }

    /** Opens the Menu, moves down (or right into a submenu for -1) and chooses. */
    private static void menu(int... moves) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        for (int m : moves) {
            // A negative move means right once into a submenu; menu(2, -1, 0) is Down, Down,
            // Right, Fire.
            if (m < 0) {
                Phone.key(Phone.RIGHT);
            }
            for (int i = 0; i < m; i++) {
                Phone.key(Phone.DOWN);
            }
        }
        Phone.key(Phone.FIRE);
    }

    /** Types text into the open text box (opening the focused field's box first) and presses Ok. */
    private static void edit(String text) throws Exception {
        if (!(Phone.current() instanceof TextBox)) {
            Phone.key(Phone.FIRE);
        }
        ((TextBox) Phone.current()).setString(text);
        // Ok is found by its label among the box's commands and sent to the display straight, not
        // by a key.
        Vector commands = Phone.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals("Ok")) {
                Phone.display().commandAction(c, Phone.current());
                Phone.settle();
                return;
            }
        }
        // A box without Ok fails here instead of typing into nothing.
        throw new AssertionError("no Ok");
    }

    private static Deck deck() {
        return WebClient.browser.getFocusedTab().getCurrentItem();
    }

    private static Envelope row(Deck d, int i) {
        // resourceIds maps a painted item to its envelope in resources.
        return (Envelope) d.resources.elementAt(d.resourceIds[i]);
    }

    /** The list rows as they are painted: "[+]" before a folder, each followed by "|". */
    private static String rows() {
        Deck d = deck();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.itemCount; i++) {
            // Only items of type -120 are list rows; everything else on the deck is skipped.
            if (d.types[i] == -120) {
                sb.append(label(d, i)).append('|');
            }
        }
        return sb.toString();
    }

    private static String label(Deck d, int i) {
        Envelope e = row(d, i);
        // A subtype-1 row is a folder; with bit 2 of scratch[0] set it is the up row, so " .. "
        // reads "Back Up One Level .. ".
        String prefix = e.subtype != 1 ? "" : (e.scratch[0] & 2) != 0 ? "Back Up One Level" : "[+]";
        return prefix + e.description;
    }

    /** Moves the cursor down (the list wraps) until the row with this label is selected. */
    private static void focus(String label) throws Exception {
        // itemCount + 1 tries visit each row once on the wrapping list, then fail naming the rows.
        for (int n = 0; n <= deck().itemCount; n++) {
            // selected is negative while no row has the cursor.
            if (deck().selected >= 0 && label(deck(), deck().selected).equals(label)) {
                return;
            }
            Phone.key(Phone.DOWN);
        }
        throw new AssertionError("no row " + label + " in " + rows());
    }
}
