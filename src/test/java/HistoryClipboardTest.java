/*
 * Drives the browser's History page, its Clear History list and the clipboard through phone keys,
 * menus and commands, then checks the browser's static lists, the focused tab and the requests the
 * origin server recorded. The navigation helpers come from ToolsSteps. Each test first opens pages
 * or copies text so there is history, cookies or clipboard content to act on. The last two tests
 * fill the history and the clipboard past their limits and check which entries survive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * History, Clear History and the clipboard.
 */
public class HistoryClipboardTest extends ToolsSteps {
    @Test
    public void historyPageListsVisitedPagesNewestFirstAndOpensOne() throws Exception {
        open("tools-a.wml");
        open("tools-b.wml");
        menu(0, 3); // Open > History
        assertEquals("ext:lp:lp_history", page().url);
        Phone.key(Phone.DOWN);
        assertEquals(origin.url("tools-b.wml"), link());
        Phone.key(Phone.DOWN);
        assertEquals(origin.url("tools-a.wml"), link());
        // The request count taken before FIRE points at the first request sent by choosing the
        // entry, so the earlier GET of tools-a.wml from open() cannot satisfy the final check.
        int before = origin.requests.size();
        Phone.key(Phone.FIRE);
        Phone.waitLoaded();
        assertEquals("Page A", page().title);
        assertTrue(origin.requests.get(before).startsWith("GET /tools-a.wml|"));
    }

    @Test
    public void clearHistoryClearsOnlyWhatIsChecked() throws Exception {
        open("tools-a.wml");
        focus("tools.echo");
        Phone.key(Phone.FIRE); // the echo page sets a cookie
        Phone.waitLoaded();
        open("tools-b.wml");
        assertTrue(WebClient.browser.getFocusedTab().items.size() > 1);
        int visited = Browser.historyEntries.size();
        menu(3, -2); // Tools > Clear History
        List list = (List) Phone.current();
        boolean[] flags = new boolean[5];
        list.getSelectedFlags(flags);
        // The five flags follow the order given in the later comments: page cache, input history,
        // visited history, access flow, cookies; only the first three start checked.
        assertEquals("[true, true, true, false, false]", Arrays.toString(flags));
        // With every box unchecked, Ok returns straight to the browser with no alert, and the
        // visited history keeps its size.
        list.setSelectedFlags(new boolean[5]);
        command("Ok");
        assertEquals(WebClient.browser, Phone.current());
        assertEquals(visited, Browser.historyEntries.size());

        menu(3, -2); // as checked: page cache, input history, visited history
        command("Ok");
        assertEquals("Successful Clear", alert());
        // Clearing the page cache leaves only the current item in the tab, where there were more
        // than one before.
        assertEquals(1, WebClient.browser.getFocusedTab().items.size());
        assertEquals(0, Browser.historyEntries.size());
        urlBox();
        command("Input History");
        assertEquals("No Input Records!", alert());
        command("Cancel");

        // Traffic and a cookie are confirmed present first, so the zero and null checks afterwards
        // prove that the clear removed them.
        assertTrue(Browser.trafficBytes > 0);
        assertTrue(WebClient.browser.cookieJar.getCookieHeader(origin.url("x")) != null);
        menu(3, -2); // access flow and cookies
        ((List) Phone.current()).setSelectedFlags(new boolean[] {false, false, false, true, true});
        command("Ok");
        assertEquals("Successful Clear", alert());
        assertEquals(0, Browser.trafficBytes);
        assertNull(WebClient.browser.cookieJar.getCookieHeader(origin.url("x")));
        // Clearing cookies also sends a delck command to the gateway path of the origin; the test
        // polls for that request for up to five seconds.
        Phone.waitFor(() -> origin.requests.contains("POST /gw|command=delck|"), 5000);
    }

    @Test
    public void copyFillsTheClipboardWhichEditsDeletesAndPastes() throws Exception {
        open("tools-a.wml");
        focus("tools-b.wml");
        for (int i = 0; i < 4; i++) { // selected text, selected link, current screen, page content
            assertEquals("Operation Successful!", copy(i));
        }
        menu(3, 2); // Tools > Clipboard
        List list = (List) Phone.current();
        // The clipboard list is newest first: the first copy (selected text, "To B") sits at index
        // 3 and the page content, copied last, at index 0.
        assertEquals("To B", list.getString(3));
        assertEquals(origin.url("tools-b.wml"), list.getString(2));
        assertTrue(list.getString(1).startsWith("Alpha text."));
        String content = list.getString(0);
        assertTrue(content, content.startsWith("Alpha text.To B") && content.endsWith("Get file"));
        int size = list.size();
        list.setSelectedIndex(3, true);
        command("Edit");
        ((TextBox) Phone.current()).setString("To Bee");
        command("Ok");
        assertEquals("To Bee", list.getString(3));
        list.setSelectedIndex(0, true);
        command("Delete");
        // Deleting index 0 leaves [current screen, link URL, "To Bee"], so "To Bee" moves to index
        // 2, which the paste below picks.
        assertEquals(size - 1, list.size());
        command("Cancel");

        TextBox box = urlBox();
        box.setString("abcdef");
        WapSteps.menuCommand("Paste");
        // The caret where the user left it (showing the phone's command menu moved it to the end).
        Method caret = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        caret.setAccessible(true);
        // Caret 3 in "abcdef" makes the pasted text land after "abc".
        caret.invoke(box, 3);
        ((List) Phone.current()).setSelectedIndex(2, true);
        command("Ok");
        assertEquals(box, Phone.current());
        // MicroEmulator's TextField.insert drops the character after the caret.
        assertTrue(box.getString(), box.getString().startsWith("abcTo Bee"));
        command("Cancel");

        menu(3, 2);
        command("Delete All");
        assertEquals(0, ((List) Phone.current()).size());
        command("Cancel");
        menu(3, 2);
        // Once the clipboard is empty, opening it shows this alert instead of a list.
        assertEquals("The contents of the clipboard is empty!", alert());
    }

    /**
     * Of eight entries, the help page (7) and the start page (8) are not added, leaving six; the
     * oldest (1) drops out, and entry 6, which has no title, is labelled by its URL.
     */
    @Test
    public void historyKeepsTheFiveNewestOldestFirst() throws Exception {
        for (int i = 1; i <= 8; i++) {
            Deck deck = new Deck();
            deck.setUrl(i == 7 ? "ext:lp:lp_help" : "http://h/" + i);
            deck.title = i == 6 ? null : "T" + i;
            deck.contentType = (byte) (i == 8 ? 2 : 0); // 2: the start page
            Browser.addRecentEntry(deck, null);
        }
        StringBuffer kept = new StringBuffer();
        for (Object item : Browser.historyEntries) {
            kept.append(((MenuItem) item).label).append(' ');
        }
        assertEquals("T2 T3 T4 T5 http://h/6 ", kept.toString());
    }

    @Test
    public void clipboardKeepsTheTenNewestAndRefusesEmptyAndOversizedText() throws Exception {
        TextBox box = urlBox();
        char[] full = new char[2048];
        Arrays.fill(full, 'x');
        String[] copied = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10", "",
            new String(full)};
        for (int i = 0; i < copied.length; i++) {
            box.setString(copied[i]);
            command("Copy");
            // Only index 11, the empty string, fails; the 2048-character text is accepted.
            assertEquals(i == 11 ? "Copy Failed" : "Operation Successful!", alert());
        }
        command("Cancel");
        // Twelve copies succeed and ten are kept, newest first, so c0 and c1 are gone.
        String kept = new String(full) + ", c10, c9, c8, c7, c6, c5, c4, c3, c2, ";
        assertEquals(kept, clipboard());
        open("tools-long.wml"); // page content over 2048 bytes
        // Page content over 2048 bytes is refused and leaves the clipboard as it was.
        assertEquals("Copy Failed", copy(3));
        assertEquals(kept, clipboard());
    }

    /** Copy (# then 8) of the kind at index kind of the list; returns what the phone says. */
    static String copy(int kind) throws Exception {
        Phone.key(Phone.POUND);
        Phone.key('8');
        ((List) Phone.current()).setSelectedIndex(kind, true);
        command("Ok");
        return alert();
    }
}
