import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menus, tabs, pointer and key repeat, driven through the phone's keys and screen. */
public class MenuTabPointerTest {
    /**
     * Static because the phone starts once per JVM and every test shares it.
     */
    static Origin origin;
    static Browser b;

    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        Phone.start("http://127.0.0.1:1/");
        b = WebClient.browser;
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop();
    }

    /** Each test starts with one tab showing page A, no menu open. */
    @Before
    public void oneTabOnPageA() throws Exception {
        // Brings the canvas back if a test left a list, form or text box showing.
        Phone.display().setCurrent(b);
        b.dispatchAction((byte) 25);
        if (nav().getActiveScreen() != null) {
            // Closes a menu left open by an earlier test.
            Phone.key(Phone.RIGHT_SOFT);
        }
        open("tabs-a.wml");
    }

    static MenuNavigator nav() {
        return b.getFocusedTab();
    }

    static Deck page() {
        return nav().getCurrentItem();
    }

    static Vector tabs() throws Exception {
        // tabs is private, so it is read by reflection.
        java.lang.reflect.Field f = Browser.class.getDeclaredField("tabs");
        f.setAccessible(true);
        return (Vector) f.get(b);
    }

    static int current() throws Exception {
        // Gives -1 while the active tab is not in the list, for example just after it was closed.
        return tabs().indexOf(b.getActiveTab());
    }

    /** Types the address into the URL box of the # menu (item 0) and confirms it. */
    static void open(String path) throws Exception {
        Phone.keys("#0");
        ((TextBox) Phone.current()).setString(origin.url(path));
        Vector cmds = Phone.display().getCurrentUI().getCommandsUI();
        // A text box's commands cannot be reached with the keys, so Ok is run through the display.
        for (int i = 0; i < cmds.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) cmds.elementAt(i)).getCommand();
            if (c.getLabel().equals("Ok")) {
                Phone.display().commandAction(c, Phone.current());
            }
        }
        Phone.waitLoaded();
        assertEquals(origin.url(path), page().url);
    }

    static int requests(String path) {
        int n = 0;
        synchronized (origin.requests) {
            for (String r : origin.requests) {
                // With no query and no body, a recorded GET starts with "GET /path|".
                n += r.startsWith("GET /" + path + "|") ? 1 : 0;
            }
        }
        return n;
    }

    static void waitRequests(final String path, final int n) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return requests(path) >= n;
            }
        }, 10000);
    }

    /** Closing tabs takes a while (each closed tab runs the garbage collector). */
    static void waitTabs(final int n) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                // Also waits for the active tab to be back in the list, not just for the count.
                return tabs().size() == n && current() >= 0;
            }
        }, 10000);
    }

    static void swipe(int x1, int x2, int y) throws Exception {
        Phone.drag(x1, y, x2, y);
        Phone.waitLoaded();
    }

    @Test
    public void menusRunTheChosenCode() throws Exception {
        // Main menu: into Window, back out, in again with select, then New Window.
        Phone.key(Phone.LEFT_SOFT);
        assertSame(b.mainMenu, nav().getActiveScreen());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Running a menu item closes the menu.
        assertNull(nav().getActiveScreen());
        assertEquals(2, tabs().size());
        // A new window is added at the end and gets the focus.
        assertEquals(1, current());
        assertEquals("ext:startpage", page().url);

        // Bookmark action menu (kind -120): Manage > Add Folder opens the folder form.
        Phone.keys("#2");
        assertEquals("Bookmarks/", page().title);
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("Add Folder", page().title);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("ext:startpage", page().url);
    }

    @Test
    public void tabsOpenSwitchAndClose() throws Exception {
        int top = Browser.contentTop;
        int before = requests("tabs-b.wml");
        Phone.key(Phone.DOWN);
        Phone.keys("#1"); // 1.New Tab: the focused link behind the current tab
        Phone.key('1'); // quick menu of a link: Open in Bakgrd
        Phone.key(Phone.FIRE);
        // Two background tabs each fetch tabs-b.wml, while the focus stays on the first tab.
        waitRequests("tabs-b.wml", before + 2);
        assertEquals(3, tabs().size());
        assertEquals(0, current());
        // The tab strip appears once there is more than one tab and pushes the content down.
        assertTrue("tab strip above the content", Browser.contentTop > top);

        Phone.key('3'); // Next
        assertEquals(1, current());
        Phone.waitLoaded();
        assertEquals(origin.url("tabs-b.wml"), page().url);
        // contentTop - 1 is the bottom row of the strip; x = 3 falls on its first tab.
        Phone.tap(3, Browser.contentTop - 1); // the first tab of the strip
        assertEquals(0, current());
        assertEquals(origin.url("tabs-a.wml"), page().url);

        Phone.keys("#6"); // Close Current Tab
        waitTabs(2);
        assertEquals(origin.url("tabs-b.wml"), page().url);
        Phone.keys("#5"); // Close Other Tab
        waitTabs(1);
        // With one tab left the strip goes and the content moves back up.
        assertEquals(top, Browser.contentTop);
    }

    @Test
    public void tapOnALinkOpensIt() throws Exception {
        Deck d = page();
        int link = 0;
        while (d.types[link] != 4) {
            link++;
        }
        // Page coordinates become screen coordinates by adding contentTop and subtracting the
        // scroll offset; the tap hits the item's centre.
        Phone.tap(d.xPos[link] + d.widths[link] / 2, Browser.contentTop + d.yPos[link] - d.scrollY + d.heights[link] / 2);
        assertEquals(link, d.selected);
        Phone.waitLoaded();
        assertEquals(origin.url("tabs-b.wml"), page().url);
    }

    @Test
    public void dragScrollsAndSwipesMoveThroughHistory() throws Exception {
        open("tabs-long.wml");
        int y = Browser.contentTop + Browser.contentHeight / 2;
        // An 80 px upward drag scrolls by at most the distance the finger moved.
        Phone.drag(60, y + 40, 60, y - 40);
        int byFinger = page().scrollY;
        assertTrue(byFinger > 0 && byFinger <= 80);
        int bar = Browser.screenWidth - 2;
        // A 40 px drag on the scroll bar moves by page heights, so further than 80 px.
        Phone.drag(bar, y - 20, bar, y + 20); // on the scroll bar: by page height
        assertTrue(page().scrollY > byFinger + 80);

        swipe(20, Browser.screenWidth - 20, y); // to the right: back
        assertEquals(origin.url("tabs-a.wml"), page().url);
        swipe(Browser.screenWidth - 20, 20, y); // to the left: forward
        assertEquals(origin.url("tabs-long.wml"), page().url);
    }

    @Test
    public void heldKeyKeepsMovingUntilReleased() throws Exception {
        open("tabs-long.wml");
        int platform = Util.platform;
        try {
            // A platform the browser does not know: the repeat timer starts after 1000 ms.
            Util.platform = -1;
            Phone.display().keyPressed('8');
            Phone.settle();
            int first = page().scrollY;
            assertTrue(first > 0);
            Thread.sleep(500);
            // Within the first 1000 ms only the press itself has moved the page.
            assertEquals(first, page().scrollY);
            Thread.sleep(800);
            Phone.display().keyReleased('8');
            Phone.settle();
            int held = page().scrollY;
            assertTrue(held > first);
            // After release the timer stops, so the page stays put.
            Thread.sleep(400);
            assertEquals(held, page().scrollY);

            // A known platform on a device with repeat events: the device's repeats move on.
            Util.platform = platform;
            Phone.display().keyPressed('2');
            Thread.sleep(1300);
            int up = page().scrollY;
            // The press alone moves the page once on a known platform.
            assertTrue(up < held);
            for (int i = 0; i < 5; i++) {
                Phone.display().keyRepeated('2');
                Thread.sleep(60);
            }
            Phone.display().keyReleased('2');
            Phone.settle();
            assertTrue(page().scrollY < up);

            // After the device's repeats, a held key on the unknown platform starts the timer again.
            Util.platform = -1;
            Phone.display().keyPressed('8');
            Phone.settle();
            int again = page().scrollY;
            Thread.sleep(1300);
            Phone.display().keyReleased('8');
            Phone.settle();
            assertTrue(page().scrollY > again);
        } finally {
            // Util.platform is static and shared with later tests, so it must be restored.
            Util.platform = platform;
        }
    }

    @Test
    public void tabWrapAroundAndCapOf14() throws Exception {
        for (int i = 0; i < 15; i++) {
            // Fifteen requests, but the browser stops at 14 tabs.
            b.dispatchAction((byte) 23); // New Window
        }
        assertEquals(14, tabs().size());
        assertEquals(13, current());
        // Next wraps from the last tab to the first.
        Phone.key('3');
        assertEquals(0, current());
        Phone.keys("#3"); // Switch Tab: the previous one
        assertEquals(13, current());
        Phone.keys("#5");
        waitTabs(1);
        // Closing the only tab keeps it and shows the start page in it.
        Phone.keys("#6"); // the last tab stays
        assertEquals(1, tabs().size());
        assertEquals("ext:startpage", page().url);
        assertTrue(page().itemCount > 0);
    }

    @Test
    public void homeAndNewWindowShowTheStartPageAfterItLeftTheHistory() throws Exception {
        // historyLimit() + 1 pages push the start page out of the history.
        for (int i = 0; i <= Strings.historyLimit(); i++) {
            open(i % 2 == 0 ? "tabs-b.wml" : "tabs-a.wml");
        }
        Phone.key('0'); // Home
        assertEquals("ext:startpage", page().url);
        assertUrlBox();
        open("tabs-a.wml");
        b.dispatchAction((byte) 23); // New Window
        assertEquals("ext:startpage", page().url);
        assertUrlBox();
    }

    static void assertUrlBox() {
        Envelope box = (Envelope) page().resources.elementAt(0);
        // The start page's first resource, with header "ext:uip", is the URL box.
        assertEquals("ext:uip", new String(box.header));
    }

    @Test
    public void softKeyTapAreasAndMenuTaps() throws Exception {
        int y = (Browser.bottomBarBounds[0] + Browser.bottomBarBounds[1]) / 2;
        int w = Browser.screenWidth;
        // The left label's area is as wide as a sample label; the right one mirrors it.
        int left = b.font.stringWidth("1To Determine1");
        Phone.tap(left - 1, y); // Menu
        assertSame(b.mainMenu, nav().getActiveScreen());
        Phone.tap(w - 3, y); // closes the menu
        assertNull(nav().getActiveScreen());
        // Math.max keeps the tap outside the left area on narrow screens.
        Phone.tap(Math.max(left, w - left + 1), y); // Back
        assertEquals("ext:startpage", page().url);

        // Taps on the menu's rows: Window, then New Window in its submenu.
        Phone.tap(3, y);
        int rowHeight = b.font.getHeight() + 4;
        // Six rows of font height + 4 end 2 px above the bottom of the content area.
        int menuTop = Browser.contentTop + Browser.contentHeight - 6 * rowHeight - 2;
        Phone.tap(w / 2, menuTop + 1 + 2 * rowHeight + rowHeight / 2);
        // The same row again: the first tap opens Window, and the second chooses the item at that
        // row in its submenu.
        Phone.tap(w / 2, menuTop + 1 + 2 * rowHeight + rowHeight / 2);
        assertNull(nav().getActiveScreen());
        assertEquals(2, tabs().size());
    }

    @Test
    public void keyedItemsOfTheHashMenu() throws Exception {
        // The list is taller than the content area: the last item, reached by wrapping up, is
        // drawn inside it.
        Phone.key('#');
        Phone.key(Phone.UP);
        BufferedImage screen = Phone.screen(null);
        int rowHeight = b.font.getHeight() + 4;
        int lastRow = Browser.contentTop + Browser.contentHeight - rowHeight / 2;
        // The colour shows that the wrapped-to last row is drawn at the bottom of the content
        // area.
        assertEquals(3239627, screen.getRGB(20, lastRow) & 0xFFFFFF);
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(nav().getActiveScreen());

        open("tabs-long.wml");
        Phone.keys("#9"); // Page Top/Bottom
        // At the bottom the scroll offset is page height minus the visible content height.
        assertEquals(page().contentHeight - Browser.contentHeight, page().scrollY);
        Phone.keys("#9");
        assertEquals(0, page().scrollY);

        int top = Browser.contentTop;
        Phone.keys("##"); // Toggle Fullscreen: no toolbar
        assertEquals(0, Browser.contentTop);
        Phone.keys("##");
        assertEquals(top, Browser.contentTop);

        byte quality = Config.imageQuality;
        Phone.keys("#*"); // No Images / Standards
        // The toggle switches between 0 and 3, so it starts from whichever of them is set.
        assertEquals(quality == 0 ? 3 : 0, Config.imageQuality);
        // The toggle's alert replaces the canvas; the next keys must reach the browser.
        Phone.display().setCurrent(b);
        Phone.keys("#*");
        assertEquals(quality, Config.imageQuality);
        Phone.display().setCurrent(b);
        Phone.settle();

        // Open Pre-read Links: the page's numbered link is fetched ahead and shown from there.
        Config.wapPreRead = 1;
        try {
            int before = requests("tabs-b.wml");
            open("tabs-pre.wml");
            waitRequests("tabs-b.wml", before + 1);
            Phone.keys("#7");
            Phone.waitLoaded();
            assertEquals(origin.url("tabs-b.wml"), page().url);
            // No new request: #7 shows the copy fetched ahead.
            assertEquals(before + 1, requests("tabs-b.wml"));
        } finally {
            // Config is static; later tests expect pre-read off.
            Config.wapPreRead = 0;
        }
    }
}
