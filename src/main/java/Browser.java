/*
 * A full-screen browser canvas that keeps a list of tab navigators, each holding a stack of page
 * decks, and routes keys, pointer gestures and menu command codes to the focused one. Page loads
 * go through loadPage, which turns internal addresses, fragments, pre-read results and form
 * submissions into a started BrowserCanvas loader. History, clipboard, input history and traffic
 * bytes live in static vectors and fields that restoreSession reads and saveRecords writes in the
 * same fixed order. Layout numbers are static fields set by updateLayout and read by paint and the
 * pointer handlers. restoreSession must run after construction, because it builds the menus and
 * the first tab that getFocusedTab and paint depend on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Commands reach commandAction in two ways. ActionCommand instances are recognised by their
 * numeric code, while plain Command fields are matched by object identity, so each screen must add
 * the very instances held in the fields below.
 */
public final class Browser extends Canvas implements CommandListener {

    /**
     * Supplies the splash screen, application properties and platformRequest. exitApp sets it to
     * null after notifyDestroyed.
     */
    WebClient webClient = null;
    public Display display = null;

    /**
     * Holds MenuNavigator tabs in display order. createTab inserts at most 14, and closeTab never
     * removes the last one.
     */
    private Vector tabs = new Vector(4);

    /**
     * Stays -1 until the first tab is created. getActiveTab returns null while it is out of range,
     * so paint and the key handlers need at least one tab to exist.
     */
    private int currentTabIndex = -1;

    public Font font = null;
    public Font smallFont = null;

    /**
     * Chosen by initFonts: 0 or 4 gives a top toolbar plus a bottom bar, 1 gives the bottom bar
     * only, and 2 gives neither. updateLayout and paint switch on it.
     */
    public byte layoutMode = 0;

    /**
     * Ten pixels on pointer devices so the bar can be dragged, four otherwise. contentWidth is the
     * screen width less this value.
     */
    public static byte scrollBarWidth = 4;

    public boolean nightMode = false;

    /**
     * Swapped between two values by the Normal and Night mode commands. It is also used for the
     * active tab marker and for decks whose background has the special value that paint replaces.
     */
    public static int highlightColor = 16316671;

    /**
     * Cached by updateLayout. paint compares it with the live tab count and redoes the layout when
     * the count crosses one, because the bar heights depend on it.
     */
    private boolean hasMultipleTabs = false;

    /**
     * The four menus are built in restoreSession. Their item codes are the byte codes that
     * dispatchCommand switches on.
     */
    public ActionMenu mainMenu = null;
    public ActionMenu navMenu = null;
    public ActionMenu windowMenu = null;
    public ActionMenu toolsMenu = null;
    private ActionMenu contextMenu = null;

    /**
     * Static and built once, so it survives later calls to restoreSession. Template 0 of createTab
     * places it in a new tab before the real load starts.
     */
    private static Deck homePage = null;
    /**
     * Holds MenuItem entries with the deck content type as flags. addRecentEntry keeps at most
     * five, oldest first.
     */
    public static Vector historyEntries = new Vector(8);
    /**
     * Newest entry at index 0, at most ten entries. Indices match the rows of the clipboard List
     * built by showClipboardList.
     */
    private static Vector clipboardItems = new Vector(6);
    /**
     * Newest first, no duplicates, at most six entries, kept that way by addInputHistory.
     */
    private static Vector inputHistory = new Vector(6);
    public static String lastTypedUrl = "";
    public CookieJar cookieJar = new CookieJar();
    /**
     * Holds the Displayables to return to. The text box is pushed before the clipboard or input
     * history list opens, and the list is pushed before an entry is edited. Codes 600, 603, 605,
     * 606 and 700 pop them again.
     */
    private Stack returnStack = new Stack();
    public static String mChannel = null;
    public static boolean isChannelValid = false;
    /**
     * Created on first use by getStartPage, then rebuilt in place whenever it is asked for with
     * reload set.
     */
    private Deck startPage = null;
    /**
     * Cached bar images sized to the current screen. Slot 0 is the toolbar, 1 the bottom bar, 4
     * the progress fill and 7 the progress track. clearBarImages empties every slot so they are
     * redrawn at a new size.
     */
    public Image[] barImages = new Image[8];
    /**
     * Created lazily by cacheImage and keyed by the image address. It is emptied on tab switches
     * and by the first step of reclaimMemory.
     */
    private Hashtable imageCache;

    /**
     * Code -1 has no case in commandAction, so these commands do nothing there beyond the default
     * return.
     */
    ActionCommand menuCommand = new ActionCommand("Menu", (short) -1);
    ActionCommand cancelCommand = new ActionCommand("Cancel", (short) -1);
    ActionCommand abortCommand = new ActionCommand("Cancel", (short) -1);
    ActionCommand saveCommand = new ActionCommand("Save", (short) -1);
    ActionCommand dismissCommand = new ActionCommand("Cancel", (short) -1);
    ActionCommand backCommand = new ActionCommand("Back", (short) 12);
    /**
     * Right key at the root while there is history. Unlike backCommand, which only leaves mode 1,
     * dispatchLink passes its code 12 on as the history Back action.
     */
    ActionCommand fallbackCommand = new ActionCommand("Back", (short) 12);
    ActionCommand okCommand = new ActionCommand("Ok", (short) -1);
    /**
     * These plain Commands are compared by reference in commandAction. A look-alike new Command
     * with the same label would not match.
     */
    Command okEditCommand = new Command("Ok", Command.OK, 1);
    private Command okUrlCommand = new Command("Ok", Command.OK, 1);
    private Command zoomOkCommand = new Command("Ok", Command.OK, 1);
    private Command copySelectCommand = new Command("Ok", Command.OK, 1);
    private Command clearOkCommand = new Command("Ok", Command.OK, 1);
    private Command inputHistoryCommand = new Command("Input History", Command.OK, 5);
    Command copyCommand = new Command("Copy", Command.OK, 3);
    Command emptyCommand = new Command("Empty", Command.OK, 3);
    Command pasteCommand = new Command("Paste", Command.OK, 3);
    Command cancelTextCommand = new Command("Cancel", Command.CANCEL, 99);
    /**
     * Started on demand by enqueueLoad and started again if the thread has died.
     */
    private LoaderThread loaderThread = null;
    /**
     * pendingValue, pendingAction and pendingCounter are written together only through the
     * synchronized setPendingState. pendingAction is 0 for nothing pending, 1 for a queued key and
     * 2 for a key repeat, and paint dispatches pendingValue after each frame while it is non-zero.
     */
    private int pendingValue = 0;
    public byte pendingAction = 0;
    private int pendingCounter = 0;
    /**
     * Set by a repeat or by a press that interrupts a pending action. While set, keyPressed does
     * not start the fallback repeat timer.
     */
    private boolean keyHeld = false;
    /**
     * One-shot timer that fires a KeyRepeatTask one second after a press on devices without usable
     * native repeat events. It is cancelled on release and on native repeat.
     */
    private Timer keyTimer = null;
    public int lastKeyCode = 0;
    /**
     * After reclaimMemory fails, memoryLowBlock makes further calls return false at once until
     * 5000 ms have passed since lastMemoryFailTime.
     */
    private long lastMemoryFailTime = 0L;
    private boolean memoryLowBlock;
    /**
     * Three-character buffer reused by nextLoadingDots. Callers receive the same array each time.
     */
    private char[] loadingDots = new char[3];
    private byte dotsPhase = 0;
    /**
     * One wrapper is shared by all paints. It is pointed at the frame's Graphics when paint starts
     * and set to null again when paint ends.
     */
    private static OffsetGraphics graphicsWrapper = null;
    /**
     * Bit set that selects which parts of the next paint are drawn: 2 for content, 4 for the
     * toolbar and tab strip, 8 for the status bar and 16 for overlays. Zero redraws everything.
     * paint clears it at the start of a frame.
     */
    public int repaintFlags = 0;
    /**
     * pressStart holds where the pointer went down. drag holds the last processed drag point,
     * which pointerReleased compares with the start to tell a swipe from a tap.
     */
    private short pressStartX = 0;
    private short pressStartY = 0;
    private short dragX = 0;
    private short dragY = 0;
    private long lastDragTime = 0L;
    /**
     * Layout values set by updateLayout and read by paint, the pointer handlers and other classes.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int contentWidth = 0;
    public static int contentHeight = 0;
    public static int scrollOffset = 0;
    public static int contentTop = 0;
    /**
     * Each bounds array holds a top and a bottom y coordinate. An empty area has both values
     * equal.
     */
    public static int[] toolbarBounds = { 0, 0 };
    private static int[] tabStripBounds = { 0, 0 };
    public static int[] bottomBarBounds = { 0, 0 };
    public static String pendingTitle = "";
    public static String pendingSearch = "";
    public static String pendingText = "";
    public static String pendingUrl = "";
    public static String defaultUserAgent = BrowserCanvas.userAgents[1];
    /**
     * Bit 1 is set when the canvas has pointer events and bit 4 when the display has at most two
     * alpha levels.
     */
    public static short deviceCaps = 0;
    public static String lastError;
    public static int trafficBytes = 0;
    public static String statusText = "";
    public static String titleText = "";
    public static String footerText = "";
    public static byte sessionFlag = 0;
    /**
     * Appended to the version line on the help page.
     */
    public static String buildCode = "71";

    public Browser(WebClient client) {
        webClient = client;
        display = WebClient.display;

        // Full screen and the listener are set before any screen is shown, so soft-key labels are
        // drawn by paint rather than by the platform.
        setFullScreenMode(true);
        setCommandListener(this);

        requestFullRepaint();

        if (hasPointerEvents()) {
            deviceCaps = (short) (deviceCaps | 1);
        }
        if (display.numAlphaLevels() <= 2) {
            deviceCaps = (short) (deviceCaps | 4);
        }
        // Set before updateLayout, which subtracts it when computing contentWidth.
        scrollBarWidth = hasPointerEvents() ? (byte) 10 : (byte) 4;

        // Order matters: updateLayout reads font heights and layoutMode, which initFonts sets, and
        // applyScreenDensity reads the screenWidth that updateLayout stores.
        initFonts();
        updateLayout();
        applyScreenDensity();
    }

    /**
     * Loads the saved records, builds all menus and the shared home deck, opens the first tab on a
     * freshly built start page, and then either queries the command list or passes event 4 to the
     * splash. Any failure while reading records is ignored, so a missing or short record simply
     * leaves the defaults in place.
     */
    public final void restoreSession(boolean forceReload) {
        try {
            // A non-empty m_ch application property marks the channel as valid.
            mChannel = webClient.getAppProperty("m_ch");
            isChannelValid = Strings.notEmpty(mChannel);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try {
                // The record layout must stay in step with saveRecords, in this order: history
                // count byte; per entry a kind byte, then label and value as UTF; the
                // trafficBytes int; clipboard count byte and UTF strings; input history count
                // byte and UTF strings; then the BrowserCanvas state. Counts are single signed
                // bytes, which the caps of 5, 10 and 6 entries applied in this class keep in
                // range.
                byte[] savedData = Config.loadRecords();
                bais = new ByteArrayInputStream(savedData);
                dis = new DataInputStream(bais);
                // Each list is emptied just before its own section is read. A read failure ends
                // the try at that point, keeping the entries already read; sections that were
                // never reached keep their current contents.
                historyEntries.removeAllElements();
                // The count is a signed byte, so a negative value reads as no entries.
                int histCount = dis.readByte();
                for (int i = 0; i < histCount; i++) {
                    MenuItem item = new MenuItem();
                    item.flags = dis.readByte();
                    item.label = dis.readUTF();
                    item.value = dis.readUTF();
                    historyEntries.addElement(item);
                }

                trafficBytes = dis.readInt();

                clipboardItems.removeAllElements();
                int clipCount = dis.readByte();
                for (int i = 0; i < clipCount; i++) {
                    clipboardItems.addElement(dis.readUTF());
                }

                inputHistory.removeAllElements();
                int inputCount = dis.readByte();
                for (int i = 0; i < inputCount; i++) {
                    inputHistory.addElement(dis.readUTF());
                }

                BrowserCanvas.readState(dis);
            } catch (Exception e) {
                // Ignore
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }

                    if (bais != null) {
                        bais.close();
                    }
                } catch (Exception e) {
                }

            }

            // Top-level groups are the items added with a null parent. The entries after them name
            // their group as parent, and the number in each label is the key shortcut shown to the
            // user.
            mainMenu = new ActionMenu(40, this);
            MenuItem openGroup = mainMenu.addItem("Open", (byte) 0, null);
            MenuItem navigationGroup = mainMenu.addItem("Navigation", (byte) 0, null);
            MenuItem windowGroup = mainMenu.addItem("Window", (byte) 0, null);
            MenuItem toolsGroup = mainMenu.addItem("Tools", (byte) 0, null);
            MenuItem preferenceGroup = mainMenu.addItem("Preference", (byte) 0, null);
            // Code -127 reaches exitApp through dispatchCommand.
            mainMenu.addItem("Exit", (byte) -127, null);
            mainMenu.addItem("Home (0)", (byte) 1, openGroup);
            mainMenu.addItem("URL (# +0)", (byte) 2, openGroup);
            mainMenu.addItem("Bookmarks (# +2)", (byte) 4, openGroup);
            mainMenu.addItem("History", (byte) 8, openGroup);
            mainMenu.addItem("Help", (byte) 7, openGroup);
            mainMenu.addItem("Forward (9)", (byte) 11, navigationGroup);
            mainMenu.addItem("Back (7)", (byte) 12, navigationGroup);
            mainMenu.addItem("Refresh (*)", (byte) 14, navigationGroup);
            mainMenu.addItem("Add Bookmark (# +4)", (byte) 13, navigationGroup);
            mainMenu.addItem("Quick Menu (1)", (byte) 102, navigationGroup);
            mainMenu.addItem("Next (3)", (byte) 21, windowGroup);
            mainMenu.addItem("Previous (# +3)", (byte) 22, windowGroup);
            mainMenu.addItem("New Window", (byte) 23, windowGroup);
            mainMenu.addItem("Open in Bakgrd", (byte) 28, windowGroup);
            mainMenu.addItem("Close Current Tab (# +6)", (byte) 24, windowGroup);
            mainMenu.addItem("Close Other Tab (# +5)", (byte) 25, windowGroup);
            mainMenu.addItem("Copy (#+8)", (byte) 30, toolsGroup);
            mainMenu.addItem("Image Zoom", (byte) 36, toolsGroup);
            mainMenu.addItem("Clipboard", (byte) 38, toolsGroup);
            mainMenu.addItem("Clear History", (byte) 34, toolsGroup);
            mainMenu.addItem("Page Info", (byte) 33, toolsGroup);
            // Codes -100, -101 and -102 open the settings page, leave night mode and enter night
            // mode.
            mainMenu.addItem("Basic Settings", (byte) -100, preferenceGroup);
            mainMenu.addItem("Normal Mode", (byte) -101, preferenceGroup);
            mainMenu.addItem("Night Mode", (byte) -102, preferenceGroup);
            mainMenu.addItem("Restore Default", (byte) 52, preferenceGroup);

            // addMenuItems only knows codes 13, 23, 24, 28, 30, 33 and 36. Other ids in these
            // arrays, such as 22, 47 and 61, add no item.
            navMenu = new ActionMenu(6, 1, this);
            addMenuItems(navMenu, new int[]{23, 24, 13, 33});

            windowMenu = new ActionMenu(8, 1, this);
            addMenuItems(windowMenu, new int[]{28, 24, 30, 22, 47, 13, 33});

            toolsMenu = new ActionMenu(8, 1, this);
            addMenuItems(toolsMenu, new int[]{36, 61, 28, 22, 24, 13, 33});

            // Keyed items -1001 to -1012 match the digit, star and pound labels. dispatchCommand
            // code 120 shows this menu as an overlay.
            contextMenu = new ActionMenu(12, -125, this, true);
            contextMenu.addKeyedItem("0.Enter URL", -1001, (byte) 0, null);
            contextMenu.addKeyedItem("1.New Tab", -1002, (byte) 0, null);
            contextMenu.addKeyedItem("2.Bookmarks", -1003, (byte) 0, null);
            contextMenu.addKeyedItem("3.Switch Tab", -1004, (byte) 0, null);
            contextMenu.addKeyedItem("4.Bookmark", -1005, (byte) 0, null);
            contextMenu.addKeyedItem("5.Close Other Tab", -1006, (byte) 0, null);
            contextMenu.addKeyedItem("6.Close Current Tab", -1007, (byte) 0, null);
            contextMenu.addKeyedItem("7.Open Pre-read Links", -1008, (byte) 0, null);
            contextMenu.addKeyedItem("8.Copy", -1009, (byte) 0, null);
            contextMenu.addKeyedItem("9.Page Top/Bottom", -1010, (byte) 0, null);
            contextMenu.addKeyedItem("*. No Images / Standards", -1011, (byte) 0, null);
            contextMenu.addKeyedItem("#. Toggle Fullscreen", -1012, (byte) 0, null);
            // Built only once, as an empty page with the ext:wt address and content type 4. Its
            // content is laid out with a single new line.
            if (homePage == null) {
                homePage = new Deck();
                homePage.setState(1);
                homePage.setUrl("ext:wt");
                homePage.contentType = 4;
                try {
                    PageBuilder builder = PageBuilder.create(homePage);
                    builder.initPage(512, 0);
                    builder.newLine();
                    builder.scrollToCursor();
                    builder.release();
                } catch (Exception e) {
                }
            }

            // Must precede createTab, since the start page built by the template below uses
            // PageBuilder.
            Util.prepare();
            // Template 3 rebuilds the start page. Because the tab opens in the foreground,
            // currentTabIndex goes from -1 to 0.
            createTab((byte) 3, null, null, (byte) -1, (byte) 0);
            // A sync is forced by the caller or needed when no command entries are stored. It runs
            // only while the splash is still present and not in state -1; otherwise the splash
            // receives event 4.
            boolean needSync = forceReload
                    || Config.commandCount() <= 0;
            if (needSync && webClient != null
                    && webClient.splash.state != -1) {
                queryCommandList(true);
            } else {
                forwardAction(4);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the canvas becomes visible. The splash is let go here, and its canvas link is
     * cleared first so neither keeps the other alive.
     */
    protected final void showNotify() {
        try {
            if (webClient.splash != null) {
                SplashScreen splash = webClient.splash;
                splash.canvas = null;
                webClient.splash = null;
            }

            // Drops any key queued while another screen was shown, so paint does not replay it.
            pendingAction = 0;
            requestFullRepaint();
        } catch (Throwable th) {
        }
    }

    /**
     * Ignores a report of the current size or of a non-positive size. updateLayout reads getWidth
     * and getHeight itself, so the arguments only decide whether a relayout happens.
     */
    protected final void sizeChanged(int w, int h) {
        if (w == screenWidth && h == screenHeight) {
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        updateLayout();
        applyScreenDensity();
    }

    /**
     * Does nothing once the splash has been released by showNotify.
     */
    public final void forwardAction(int event) {
        if (webClient != null && webClient.splash != null) {
            webClient.splash.onEvent(event);
        }
    }

    public final boolean queryCommandIfDue() {
        return queryCommandList(false);
    }

    /**
     * Unless forced, sends the command query at most once per 86400000 ms, which is 24 hours.
     * Example: a call 23 hours after the last query returns false, while one 25 hours after it
     * starts a load and returns true.
     */
    private boolean queryCommandList(boolean force) {
        long elapsed = System.currentTimeMillis() - Config.lastQueryTime;
        if (elapsed <= 86400000L && !force) {
            return false;
        }
        // The time is recorded before the load starts, so a failed query still waits a full day
        // unless forced.
        Config.lastQueryTime = System.currentTimeMillis();
        // Request type 5 with navType 0 and no target tab, so loadPage uses the active tab.
        loadPage(null, "command/command=null?ctype=cd_query", null, 0, null,
                5, -1);
        return true;
    }

    /**
     * Parses a stored page response into the given deck with a PageLoader in mode 2. The first
     * four bytes of the data are skipped. Returns true for null data and false if parsing throws.
     */
    private final boolean handleResponse(Deck deck, byte[] data,
            MenuNavigator nav, int flags) {
        try {
            if (data != null) {
                // Offset 4 skips the leading four bytes. Example: a 20-byte array yields a 16-byte
                // stream.
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 4, data.length - 4);
                DataInputStream dis = new DataInputStream(bais);

                ChunkStream stream = new ChunkStream(bais);
                PageLoader loader = new PageLoader(this, nav, deck, dis, stream, 2, null);
                loader.processStream(false);
                loader.stop();
                stream.close();
                dis.close();
                bais.close();
                loader.release();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isValueChanged(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        MenuItem item = Config.getEntry(key);
        String stored = item != null ? item.value : null;
        // A missing entry counts as a change. Example: value "x" with no stored entry compares "x"
        // with null and returns true.
        return !value.equals(stored);
    }

    /**
     * Returns the shared start page. With reload set, it is reset and filled either from the
     * stored lp_navi response or, when none is stored, with a built-in layout of a URL box, the
     * history links, a Help link and a tip.
     */
    public final Deck getStartPage(boolean reload) {
        if (startPage == null) {
            startPage = new Deck();
            startPage.contentType = 2;
            startPage.displayFlags = 1;
            startPage.setUrl("ext:startpage");
        }
        if (reload) {
            startPage.reset(true);
            // A stored lp_navi entry holds response bytes in its data field, which handleResponse
            // parses into the start page.
            MenuItem saved = Config.getEntry("lp_navi");
            if (saved == null) {
                try {
                    startPage.contentType = 2;
                    PageBuilder builder = PageBuilder.create(startPage);
                    builder.initPage(512, 3);
                    builder.newLine();
                    builder.addUrlBox();
                    // addHistory fits each label to the room left on the line, so the URL box's
                    // line is ended first.
                    builder.breakAndFlag();
                    builder.addHistory();
                    builder.addLabeledLink("Help", "ext:lp:lp_help");
                    builder.breakAndFlag();
                    builder.addLine("Tip: If the network fails, try restarting.");
                    builder.scrollToCursor();
                    builder.release();
                } catch (Exception e) {
                }
            } else {
                // Parsing uses the active tab, which createTab has already inserted and made
                // current when it calls this with reload set.
                handleResponse(startPage, (byte[]) saved.data, getActiveTab(), 4);
            }
        }
        return startPage;
    }

    /**
     * Adds a fixed label for each known id in the order given and skips any id without a case. A
     * null menu adds nothing.
     */
    private static void addMenuItems(ActionMenu menu, int[] ids) {
        if (menu == null) {
            return;
        }
        String tabLabel = "Window";
        String bgLabel = "Open in Bakgrd";

        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case 13:
                    menu.addItem("Add Bookmark (# +4)", (byte) 13, null);
                    break;
                case 23:
                    menu.addItem("New Window", (byte) 23, null);
                    break;
                case 24:
                    menu.addItem(new StringBuffer().append("Close").append(tabLabel).toString(),
                            (byte) 24, null);
                    break;
                case 28:
                    menu.addItem(bgLabel, (byte) 28, null);
                    break;
                case 30:
                    menu.addItem("Copy (#+8)", (byte) 30, null);
                    break;
                case 33:
                    menu.addItem("Page Info", (byte) 33, null);
                    break;
                case 36:
                    menu.addItem("Image Zoom", (byte) 36, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the layout mode from pointer support and the full-screen setting. Pointer devices get
     * 1 when full screen and 4 otherwise; key devices get 2 when full screen and 0 otherwise.
     */
    private final void initFonts() {
        font = Util.font;
        smallFont = Util.smallFont;
        byte mode = 0;

        if (hasPointerEvents()) {
            mode = (byte) (Config.fullScreen ? 1 : 4);
        } else {
            mode = (byte) (Config.fullScreen ? 2 : 0);
        }

        layoutMode = mode;
    }

    /**
     * Stacks a navigator on top of the currently focused one instead of adding it to tabs, so
     * getFocusedTab returns it until it is disposed. Settings, bookmarks and option lists are
     * opened this way.
     */
    private void attachTabAfter(MenuNavigator newTab) {
        try {
            MenuNavigator after = getFocusedTab();
            if (newTab == null) {
                return;
            }
            // Linking a navigator to itself is refused; the exception is thrown only to leave
            // through the catch.
            if (newTab == after) {
                throw new Exception("error");
            }
            // Both links are set, so the child can be found from its parent and the parent from
            // the child.
            after.childNavigator = newTab;
            newTab.parentNavigator = after;
        } catch (Exception ex) {
        }
    }

    /**
     * Recomputes every layout band from the canvas size, font height, tab count and layoutMode.
     * Example: a 16 px font, one tab, a 320 px high screen and mode 0 give a 20 px bar, a toolbar
     * from 0 to 20, a bottom bar from 300 to 320, contentTop 20 and contentHeight 280.
     */
    void updateLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int contentMargin = font.getHeight();
        smallFont.getHeight();
        hasMultipleTabs = tabs.size() > 1;

        // Four extra pixels with several tabs make room for the 3 px tab strip. With a 16 px font
        // that is 24 instead of 20.
        int barHeight = hasMultipleTabs
                ? contentMargin + 2 + 6
                : contentMargin + 2 + 2;

        // Screens shorter than 150 px get one extra pixel of bar height.
        if (screenHeight < 150) {
            barHeight++;
        }

        scrollOffset = 0;

        switch (layoutMode) {
            case 0:
            case 4:
                bottomBarBounds[0] = screenHeight - barHeight;
                bottomBarBounds[1] = screenHeight;
                toolbarBounds[0] = 0;
                toolbarBounds[1] = barHeight;
                contentTop = toolbarBounds[1];
                contentHeight = bottomBarBounds[0] - contentTop;
                break;
            case 1:
                toolbarBounds[1] = toolbarBounds[0] = 0;
                bottomBarBounds[0] = screenHeight - barHeight;
                bottomBarBounds[1] = screenHeight;
                // With no toolbar, the content starts 3 px down so the tab strip fits above it.
                contentTop = hasMultipleTabs ? 3 : 0;
                contentHeight = bottomBarBounds[0] - contentTop;
                break;
            // Mode 2 has no bars at all, so the bottom bounds collapse onto the screen height and
            // the content reaches the bottom edge.
            case 2:
                toolbarBounds[1] = toolbarBounds[0] = 0;
                bottomBarBounds[1] = screenHeight;
                bottomBarBounds[0] = bottomBarBounds[1];
                contentTop = hasMultipleTabs ? 3 : 0;
                contentHeight = bottomBarBounds[0] - contentTop;
                break;
            default:
                break;
        }

        // The strip is the 3 px band that ends at contentTop. In modes 0 and 4 that is the bottom
        // of the toolbar.
        if (hasMultipleTabs) {
            tabStripBounds[1] = contentTop;
            tabStripBounds[0] = tabStripBounds[1] - 3;
        } else {
            tabStripBounds[1] = tabStripBounds[0] = 0;
        }

        contentWidth = screenWidth - scrollBarWidth;
    }

    /**
     * Only raises the PageBuilder margins and gaps to 4 on screens at least 240 px wide. Narrower
     * screens keep whatever values are already set.
     */
    private static void applyScreenDensity() {
        if (screenWidth >= 240) {
            PageBuilder.defaultLeftMargin = 4;
            PageBuilder.defaultItemGap = 4;
            PageBuilder.defaultLineGap = 4;
        }
    }

    /**
     * Inserts a navigator just after the current tab and fills it from a template: 0 is the home
     * deck followed by a load of the address, 1 is the cached start page, 2 is a null item and 3
     * is a rebuilt start page. Returns null once 14 tabs exist.
     */
    private MenuNavigator createTab(byte template, Deck sourceDeck, String url, byte loadMode, byte openInBackground) {

        if (tabs == null) {
            return null;
        }
        int count = tabs.size();

        if (count >= 14) {
            return null;
        }
        // Example: with tabs A, B, C and B current at index 1, the new tab goes to index 2. A
        // foreground tab moves the index to 2, while a background tab leaves B current at index 1.
        int insertAt = currentTabIndex + 1;

        if (openInBackground == 0) {
            currentTabIndex++;
        }

        MenuNavigator nav = new MenuNavigator(this);
        // The tab is inserted before the template runs, so getActiveTab already returns it when
        // template 3 parses the start page for a foreground tab.
        tabs.insertElementAt(nav, insertAt);
        switch (template) {
            case 0:
                nav.addItem(homePage);
                break;
            case 1:
                nav.addItem(getStartPage(false));
                break;
            case 2:
                nav.addItem(null);
                break;
            case 3:
                nav.addItem(getStartPage(true));
                break;
            default:
                break;
        }

        nav.reapplyLinks();

        // Only the home template starts a real load, into this new navigator.
        if (template == 0) {
            loadIntoTab(nav, url, null, loadMode, null);
        }
        return nav;
    }

    private MenuNavigator createTabWithUrl(byte template, String url, byte loadMode, byte openInBackground) {
        return createTab(template, null, url, loadMode, openInBackground);
    }

    /**
     * Opens the focused link of the focused tab in a new tab, in the background when the argument
     * is 1. Only items of type 4 are opened; anything else, or a selection out of range, does
     * nothing.
     */
    private void openSelectedLink(byte openInBackground) {
        MenuNavigator nav = getFocusedTab();
        if (nav == null) {
            return;
        }
        Deck deck = nav.getCurrentItem();
        if (deck == null) {
            return;
        }

        short selectedIndex = deck.selected;

        if (selectedIndex < 0 || selectedIndex > deck.itemCount - 1) {
            return;
        }

        byte fieldType = deck.types[selectedIndex];

        byte fieldState = deck.subtypes[selectedIndex];

        if (fieldType != 4) {
            return;
        }

        // Subtype 0 items are first written with the value 13639824 through writeFieldValue, the
        // same step dispatchCommand code 62 takes before reading a link.
        if (fieldState == 0) {
            MenuNavigator.writeFieldValue(deck,
                    deck.selected, 13639824);
        }

        // Element 0 is the address and element 1 a Byte used as the load mode.
        Object[] link = nav.readCurrentField(deck);

        String targetUrl = (String) link[0];

        if (!Url.isValidUrl(targetUrl)) {
            return;
        }

        // Template 0 places the home deck first and then loads the address with the link's mode.
        createTabWithUrl((byte) 0,
                targetUrl, ((Byte) link[1]).byteValue(), openInBackground);
    }

    /**
     * Disposes and removes the tab at the index. An index out of range or the last remaining tab
     * is ignored, and currentTabIndex is left for the caller to adjust.
     */
    private void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        if (tabs.size() == 1) {
            return;
        }

        MenuNavigator nav = (MenuNavigator) tabs.elementAt(index);
        nav.dispose();
        tabs.removeElementAt(index);
    }

    /**
     * Closes every tab except the current one and then clamps the index. Example: three tabs with
     * index 2 current; tabs 1 and 0 are closed, one tab remains, and the index becomes 0.
     */
    private void closeOtherTabs() {
        if (tabs.size() <= 1) {
            return;
        }

        // Walking down from the end means each removal only shifts entries already visited.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (i != currentTabIndex) {
                closeTab(i);
            }
        }

        if (currentTabIndex >= tabs.size()) {
            currentTabIndex = tabs.size() - 1;
        }
    }

    /**
     * Returns the deepest child of the active tab, such as an open settings page or option list,
     * or the tab itself when it has no child.
     */
    public final MenuNavigator getFocusedTab() {
        MenuNavigator active = getActiveTab();
        if (active.getDeepestChild() == null) {
            return active;
        }
        return active.getDeepestChild();
    }

    /**
     * Returns null when no tab is current, for example before restoreSession has created one.
     */
    public final MenuNavigator getActiveTab() {
        if (currentTabIndex >= 0 && currentTabIndex < tabs.size() && tabs != null) {
            return (MenuNavigator) tabs.elementAt(currentTabIndex);
        }
        return null;
    }

    /**
     * Moves by the signed step and wraps at both ends. Example: with four tabs, stepping back from
     * index 0 gives 3, and stepping forward from 3 gives 0. A single tab ignores the step.
     */
    private void switchTab(byte direction) {

        if (tabs.size() == 1) {
            return;
        }

        int idx = currentTabIndex + direction;

        if (idx < 0) {
            idx = tabs.size() - 1;
        }

        if (idx > tabs.size() - 1) {
            idx = 0;
        }

        // Cached images belong to the old tab's pages, so they are dropped on every switch.
        clearImageCache();

        currentTabIndex = idx;
    }

    /**
     * Puts text at the front of the clipboard and reports the outcome in a two-second alert. Empty
     * text and text longer than 2048 bytes in the platform's default encoding are refused. At ten
     * entries the oldest, last entry is dropped first.
     */
    private final void copyToClipboard(String text, Displayable returnTo) {
        if (Strings.isEmpty(text)) {
            showMessage("Copy Failed", returnTo);
            return;
        }

        if (text.getBytes().length > 2048) {
            showMessage("Copy Failed", returnTo);
            return;
        }

        if (clipboardItems.size() >= 10) {
            clipboardItems.removeElementAt(
                    clipboardItems.size() - 1);
        }

        clipboardItems.insertElementAt(text, 0);
        showMessage("Operation Successful!", returnTo);
    }

    /**
     * Wakes the loader thread waiting on its lock, but only on platforms other than 0 and -1 and
     * only when its queue holds work.
     */
    public final void wakeLoader() {

        if (Util.platform == 0
                || Util.platform == -1) {
            return;
        }

        if (loaderThread == null
                || loaderThread.queue == null) {
            return;
        }

        if (loaderThread.queue.size() <= 0) {
            return;
        }
        LoaderThread loader = loaderThread;
        synchronized (loader.lock) {
            loader.lock.notify();
        }
    }

    /**
     * Appends a request array of download type, deck and link address to the loader's queue,
     * starting a new max-priority loader thread if none is alive. The thread is not notified here;
     * wakeLoader does that.
     */
    public final void enqueueLoad(Deck deck, String linkUrl, int downloadType) {
        try {
            if (loaderThread == null
                    || !loaderThread.isAlive()) {
                loaderThread = new LoaderThread(this);
                loaderThread.setPriority(Thread.MAX_PRIORITY);
                loaderThread.start();
            }
        } catch (Exception e) {
        }

        Vector queue = loaderThread.queue;
        // The element order 0 to 2 is the layout the loader thread reads.
        Object[] request = new Object[3];
        request[0] = new Integer(downloadType);
        request[1] = deck;
        request[2] = linkUrl;
        queue.addElement(request);
    }

    public final void clearImageCache() {
        if (imageCache == null) {
            return;
        }
        imageCache.clear();
    }

    public final Image getCachedImage(String url) {
        if (imageCache == null || url == null) {
            return null;
        }
        return (Image) imageCache.get(url);
    }

    /**
     * Null keys or values are skipped, since Hashtable rejects null.
     */
    public final void cacheImage(Object url, Object img) {
        if (url == null || img == null) {
            return;
        }

        if (imageCache == null) {
            imageCache = new Hashtable();
        }

        imageCache.put(url, img);
    }

    private void cancelTimer() {
        if (keyTimer != null) {
            keyTimer.cancel();
            keyTimer = null;
        }
    }

    /**
     * Synchronized so that paint and the key threads see value and action change together. The
     * counter goes up on every call.
     */
    private synchronized void setPendingState(int keyCode, int actionType) {
        pendingValue = keyCode;
        pendingAction = (byte) actionType;
        pendingCounter++;
    }

    /**
     * Records a repeat (action 2). The first switch to 2 also asks for a repaint, because paint is
     * where pending actions are dispatched; while already at 2 only the key value is updated.
     */
    public final void requestAction(int keyCode) {
        try {
            if (pendingAction != 2) {
                setPendingState(keyCode, 2);
                requestFullRepaint();
                return;
            } else {
                setPendingState(keyCode, 2);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches the key at once when nothing is pending; otherwise it is queued as action 1 for
     * paint to dispatch after the next frame. Running out of memory starts reclaimMemory with both
     * phases.
     */
    private void scheduleKeyAction(int keyCode) {
        try {
            if (pendingAction != 0) {
                setPendingState(keyCode, 1);
                return;
            }
            dispatchToTab(keyCode, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
            reclaimMemory(0, 3);
        }
    }

    /**
     * Flags 1 marks a repeated key and 0 a single press.
     */
    private void dispatchToTab(int value, int flags) {
        MenuNavigator tab = getFocusedTab();
        tab.handleKey(value, flags);
    }

    /**
     * First handles ActionCommand codes from the clipboard, edit and input history screens, each
     * of which returns. Any other ActionCommand also returns through the default case. Plain
     * Commands then fall through to the second block, which dispatches on the source screen type
     * and the command instance.
     */
    public final void commandAction(Command cmd, Displayable from) {
        try {
            if (cmd instanceof ActionCommand) {
                ActionCommand action = (ActionCommand) cmd;
                switch (action.code) {
                    // Paste: inserts the chosen clipboard text into the text box that was pushed
                    // when the list opened, at the caret when possible.
                    case 600:
                        {
                            int selected = ((List) from).getSelectedIndex();
                            if (selected != -1) {
                                String clipText = (String) clipboardItems.elementAt(selected);
                                Displayable previous = (Displayable) returnStack.pop();
                                try {
                                    if (previous instanceof TextBox) {
                                        TextBox tb = (TextBox) previous;
                                        // Text that would exceed the box's capacity is refused,
                                        // and the box is pushed back so another pick or Back can
                                        // still return to it.
                                        if (clipText.length() > tb.getMaxSize() - tb.size()) {
                                            showMessage("Operation Failed!", null);
                                            returnStack.push(tb);
                                            return;
                                        } else {
                                            try {
                                                tb.insert(clipText, tb.getCaretPosition());
                                            } catch (Exception e) {
                                                // When insert throws, the text is appended to the
                                                // end instead.
                                                tb.setString(new StringBuffer().append(tb.getString()).append(clipText).toString());
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    showMessage("Operation Failed!", null);
                                    return;
                                }
                                display.setCurrent(previous);
                            }
                            return;
                        }
                    // Delete: removing from both the vector and the list keeps their indices
                    // aligned.
                    case 601:
                        {
                            int selected = ((List) from).getSelectedIndex();
                            if (selected != -1) {
                                clipboardItems.removeElementAt(selected);
                                ((List) from).delete(selected);
                            }
                            return;
                        }
                    case 602:
                        {
                            clipboardItems.removeAllElements();
                            ((List) from).deleteAll();
                            return;
                        }
                    case 603:
                        {
                            display.setCurrent((Displayable) returnStack.pop());
                            return;
                        }
                    // Edit: the list is pushed so that Ok or Back can return to it. The title
                    // carries the entry index in square brackets, and the capacity leaves 512
                    // characters beyond the current text.
                    case 604:
                        {
                            int selected = ((List) from).getSelectedIndex();
                            if (selected != -1) {
                                returnStack.push(from);

                                String clipText = (String) clipboardItems.elementAt(selected);

                                TextBox tb = new TextBox(new StringBuffer().append("[").append(selected).append("]").toString(), clipText,
                                        clipText.length() + 512, TextField.ANY);
                                tb.addCommand(new ActionCommand("Ok", (short) 605));

                                tb.addCommand(new ActionCommand("Back", (short) 606, Command.CANCEL, 3));
                                tb.setCommandListener(this);
                                display.setCurrent(tb);
                            }
                            return;
                        }
                    case 605:
                        {
                            TextBox tb = (TextBox) from;

                            String header = tb.getTitle();

                            String clipText = tb.getString();

                            // Reads back the index stored in the title by code 604. Example: title
                            // "[3]" gives the substring "3" and index 3.
                            int selected = Integer.parseInt(header.substring(1, header.length() - 1));

                            clipboardItems.setElementAt(clipText, selected);

                            List list = (List) returnStack.pop();

                            list.set(selected, clipText, null);

                            display.setCurrent(list);
                            return;
                        }
                    case 606:
                        {
                            display.setCurrent((List) returnStack.pop());
                            return;
                        }
                    // Input history pick: replaces the text in the box pushed by
                    // inputHistoryCommand and shows that box again.
                    case 700:
                        {
                            int selected = ((List) from).getSelectedIndex();
                            if (selected != -1) {
                                String text = (String) inputHistory.elementAt(selected);
                                TextBox tb = (TextBox) returnStack.pop();
                                tb.setString(text);
                                display.setCurrent(tb);
                            }
                            return;
                        }
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            showCanvas();
        }

        try {

            MenuNavigator nav = getFocusedTab();

            if (from instanceof TextBox) {
                TextBox textBox = (TextBox) from;
                String inputString = textBox.getString();

                // Writes the edited text into the description of the Envelope behind the focused
                // field.
                if (cmd == okEditCommand) {
                    Deck deck = nav.getCurrentItem();

                    short selected = deck.selected;

                    // resourceIds maps the focus index to the Envelope that holds the field's
                    // value.
                    short realIndex = deck.resourceIds[selected];

                    Envelope env = (Envelope) deck.resources.elementAt(realIndex);
                    env.description = inputString;
                    showCanvas();
                } else if (cmd == okUrlCommand) {
                    String url = inputString;
                    if (!Strings.isEmpty(url) && !Strings.isEmpty(url = url.trim())) {
                        addInputHistory(url);
                        loadIntoCurrentTab(url, null, -1);
                    }

                    showCanvas();
                } else if (cmd == cancelTextCommand) {
                    showCanvas();
                } else if (cmd == emptyCommand) {
                    textBox.setString("");
                } else if (cmd == pasteCommand) {
                    // The box is pushed so that picking an entry can return to it.
                    returnStack.push(textBox);

                    showClipboardList(0);
                } else if (cmd == inputHistoryCommand) {
                    returnStack.push(textBox);

                    showInputHistory();
                } else if (cmd == copyCommand) {
                    copyToClipboard(textBox.getString(), null);
                }

                requestFullRepaint();
            } else if (from instanceof List) {
                if (cmd == cancelTextCommand) {
                    if (returnStack != null) {
                        returnStack.removeAllElements();
                    }

                    showCanvas();
                } else if (cmd == clearOkCommand) {
                    List list = (List) from;

                    boolean[] selected = new boolean[list.size()];

                    list.getSelectedFlags(selected);
                    try {
                        boolean anyAction = false;

                        boolean clearPageCache = selected[0];

                        boolean clearInputHistory = selected[1];

                        boolean clearVisited = selected[2];

                        boolean clearTraffic = selected[3];

                        boolean clearCookies = selected[4];

                        if (clearPageCache || clearInputHistory || clearVisited
                                || clearTraffic || clearCookies) {
                            anyAction = true;
                        }
                        // Clearing the page cache reloads every tab's items, then refreshes the
                        // links of the focused tab.
                        if (clearPageCache) {
                            reloadAllTabs();
                            getFocusedTab().reapplyLinks();
                        }

                        if (clearInputHistory) {
                            inputHistory.removeAllElements();
                            inputHistory.trimToSize();
                        }

                        if (clearVisited) {
                            lastTypedUrl = "";
                            historyEntries.removeAllElements();
                            historyEntries.trimToSize();
                        }

                        if (clearTraffic) {
                            trafficBytes = 0;
                        }

                        // Cookies are cleared locally and a u:cc request is sent, which carries
                        // command=delck.
                        if (clearCookies) {
                            cookieJar.clear();
                            loadIntoCurrentTab("u:cc", null, 0);
                        }

                        // Records are saved only when at least one row was ticked, so the cleared
                        // lists and traffic count persist.
                        if (anyAction) {
                            saveRecords();

                            if (clearPageCache
                                    || clearInputHistory
                                    || clearTraffic
                                    || clearVisited
                                    || clearCookies) {
                                showMessage("Successful Clear", this);
                            } else {
                                showCanvas();
                            }
                        } else {
                            showCanvas();
                        }
                    } catch (Throwable th) {
                    }

                } else if (cmd == zoomOkCommand) {
                    List list = (List) from;

                    // Maps the list row to the zoom value sent. Rows 0 to 2 are sent as-is, row 3
                    // (Original Image) is sent as 99, and row 4 or later (Fit to Screen) as 999.
                    int level = list.getSelectedIndex();
                    MenuNavigator zoomTab = getFocusedTab();

                    Deck current = zoomTab.getCurrentItem();

                    // Zoom needs the focused item to be an image according to Util.isImage.
                    boolean hasImage = true;

                    if (current.selected == -1
                            || !Util.isImage(current.types[current.selected],
                                    current.subtypes[current.selected])) {
                        hasImage = false;
                    }

                    if (!hasImage) {
                        showMessage("Operation Failed!", null);
                        showCanvas();
                    } else {
                        String imgUrl = zoomTab.getStringAt(current, current.selected);
                        if (level == 3) {
                            level = 99;
                        } else if (level >= 4) {
                            level = 999;
                        }

                        String[] keys = {"command", "url", "zoom"};
                        String[] values = {"fullimg", imgUrl, String.valueOf(level)};
                        // The body is a pair of key and value arrays. With a null target the load
                        // goes to the active tab, and loadPage gives u:zi decks view mode -9.
                        loadIntoTab(null, "u:zi", null, 0, new String[][]{keys, values});
                        showCanvas();
                    }
                } else if (cmd == copySelectCommand) {
                    // Rows 0, 2 and 3 copy the selected text, the current screen and the page
                    // content through getItemText with kinds 0, 1 and 2. Row 1 copies the focused
                    // link's address.
                    List list = (List) from;

                    int selected = list.getSelectedIndex();
                    String copied = null;

                    MenuNavigator copyTab = getFocusedTab();

                    Deck deck = copyTab.getCurrentItem();
                    try {
                        switch (selected) {
                            case 0:
                                copied = copyTab.getItemText(deck, 0);
                                break;
                            case 1:
                                Object[] link = copyTab.readCurrentField(deck);
                                if (link != null) {
                                    copied = (String) link[0];
                                }
                                break;
                            case 2:
                                copied = copyTab.getItemText(deck, 1);
                                break;
                            case 3:
                                copied = copyTab.getItemText(deck, 2);
                                break;
                            default:
                                break;
                        }

                        // A null result from any row ends in the Copy Failed alert inside
                        // copyToClipboard.
                        copyToClipboard(copied, this);
                    } catch (Throwable th) {
                        showMessage("Copy Failed", this);
                    }
                }
                requestFullRepaint();
            } else if (cmd == cancelTextCommand) {
                showCanvas();
            }

        } catch (Exception e) {
            showCanvas();
        }
    }

    private void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * Flags -128 are passed on unchanged to the option handlers of codes -121 and -120.
     */
    public final void dispatchAction(byte command) {
        dispatchCommand(command, (byte) -128, null);
    }

    /**
     * Central switch for menu, key and internal command codes. argument is read only by codes 99
     * and 100, which cast it to the Deck to apply.
     */
    public final void dispatchCommand(byte command, byte flags, Object argument) {
        switch (command) {
            case -127:
                exitApp();
                break;
            // Codes -121 and -120 hand flags to the focused tab's input handler; -120 only does so
            // when that tab's hasHistory() is true.
            case -121:
                {
                    getFocusedTab().inputHandler.handleOption(flags);
                    break;
                }
            case -120:
                {
                    MenuNavigator nav = getFocusedTab();

                    if (nav.hasHistory()) {
                        nav.inputHandler.handleOption(flags);
                    }
                    break;
                }
            // Each mode command returns early when already in that mode, so no repaint is
            // requested.
            case -102:
                if (nightMode) {
                    break;
                }
                nightMode = true;
                highlightColor = 723984;

                requestFullRepaint();
                break;
            case -101:
                if (!nightMode) {
                    break;
                }
                nightMode = false;
                highlightColor = 16316671;

                requestFullRepaint();
                break;
            // Opens the settings page as a child navigator of kind 1 on top of the focused one.
            // showSettings fills the deck, and code 100 later applies it.
            case -100:
                {
                    MenuNavigator nav = new MenuNavigator(this, (byte) 1);

                    Deck deck = new Deck();
                    nav.addItem(deck);

                    attachTabAfter(nav);
                    showSettings(deck);
                    requestFullRepaint();
                    break;
                }
            case 1:
                {
                    loadIntoCurrentTab("ext:startpage", null, 0);
                    break;
                }
            case 2:
                {
                    // The URL box is not offered while the focused tab is busy.
                    if (getFocusedTab().isBusy()) {
                        break;
                    }
                    String lastUrl = lastTypedUrl;
                    String urlText = Strings.isEmpty(lastUrl)
                            ? ""
                            : lastUrl;
                    // The box is prefilled with lastTypedUrl and accepts up to 2048 characters.
                    // Its commands are the shared instances that commandAction compares by
                    // reference.
                    TextBox textBox = new TextBox("URL", urlText, 2048,
                            TextField.URL);
                    textBox.addCommand(okUrlCommand);

                    textBox.addCommand(pasteCommand);

                    textBox.addCommand(emptyCommand);

                    textBox.addCommand(inputHistoryCommand);

                    textBox.addCommand(copyCommand);
                    textBox.addCommand(cancelTextCommand);
                    textBox.setCommandListener(this);
                    display.setCurrent(textBox);
                    break;
                }
            // Bookmarks open as a child navigator of kind 5 driven by a FavoriteHandler in mode 1.
            // The handler fills the deck and then becomes the tab's input handler.
            case 4:
                {
                    try {
                        Deck deck = new Deck();

                        MenuNavigator tab = new MenuNavigator(this, (byte) 5);
                        attachTabAfter(tab);

                        tab.addItem(deck);
                        FavoriteHandler bookmarks = new FavoriteHandler(this, tab, 1);
                        bookmarks.openRoot(deck);
                        tab.setInputHandler(bookmarks);

                        requestFullRepaint();
                    } catch (Exception e) {
                    }
                    break;
                }
            case 7:
                {
                    loadIntoCurrentTab("ext:lp:lp_help", null, 0);
                    break;
                }
            case 8:
                {
                    loadIntoCurrentTab("ext:lp:lp_history", null, 0);
                    break;
                }
            // Codes 11 and 12 move the focused tab forward or back by one.
            case 11:
                {
                    getFocusedTab().moveCursor((byte) 1);
                    break;
                }
            case 12:
                {
                    getFocusedTab().moveCursor((byte) -1);
                    break;
                }
            case 13:
                {
                    MenuNavigator srcTab = getFocusedTab();

                    Deck srcDeck = srcTab.getCurrentItem();
                    // Template 4 is used when the source page has content type 1, and template 0
                    // otherwise.
                    int templateType = 0;
                    if (srcDeck.contentType == 1) {
                        templateType = 4;
                    }

                    MenuNavigator bookmarkTab = new MenuNavigator(this, (byte) 5);
                    attachTabAfter(bookmarkTab);

                    Deck bookmarkDeck = new Deck();

                    // The editor is a FavoriteHandler in mode 2. Its entries are loaded before the
                    // form is opened with the current page's title and address.
                    FavoriteHandler editor = new FavoriteHandler(this, bookmarkTab, 2);
                    editor.loadEntries();
                    bookmarkTab.setInputHandler(editor);

                    bookmarkTab.addItem(bookmarkDeck);
                    editor.openEditor(templateType, srcDeck.title, srcDeck.url);
                    requestFullRepaint();

                    break;
                }
            case 14:
                reloadCurrent();
                break;
            case 21:
                {
                    switchTab((byte) 1);

                    requestFullRepaint();
                    break;
                }
            case 22:
                {
                    switchTab((byte) -1);

                    requestFullRepaint();
                    break;
                }
            case 23:
                {
                    createTabWithUrl((byte) 1, null, (byte) -1, (byte) 0);

                    requestFullRepaint();
                    break;
                }
            case 24:
                {
                    // After closing, the index is clamped. Example: closing index 2 of three tabs
                    // leaves index 2 past the end, so it becomes 1. Closing index 1 of three keeps
                    // index 1, which now names the tab that followed.
                    closeTab(currentTabIndex);

                    if (currentTabIndex >= tabs.size()) {
                        currentTabIndex =
                                tabs.size() - 1;
                    }

                    requestFullRepaint();
                    break;
                }
            case 25:
                closeOtherTabs();

                requestFullRepaint();
                break;
            // Codes 28 and 29 open the focused link in a new tab, in the background or the
            // foreground.
            case 28:
                openSelectedLink((byte) 1);

                requestFullRepaint();
                break;
            case 29:
                openSelectedLink((byte) 0);

                requestFullRepaint();
                break;
            // Every list here uses its Ok command as the select command, so choosing a row behaves
            // like pressing Ok.
            case 30:
                {
                    List copyList = new List("Please Select",
                            List.IMPLICIT);
                    copyList.append("Selected Text", null);

                    copyList.append("Selected Link", null);

                    copyList.append("Current Screen", null);

                    copyList.append("Page Content", null);
                    copyList.setSelectedIndex(0, true);

                    copyList.addCommand(copySelectCommand);

                    copyList.addCommand(
                            cancelTextCommand);

                    copyList.setSelectCommand(copySelectCommand);

                    copyList.setCommandListener(this);

                    display.setCurrent(copyList);

                    requestFullRepaint();
                    break;
                }
            // Page info is pushed as a new deck on the focused tab. A busy tab is first put back
            // in mode 0, and the info is built from the active tab's current page.
            case 33:
                {
                    MenuNavigator currentTab = getFocusedTab();

                    if (currentTab.isBusy()) {
                        currentTab.setMode(0);
                    }

                    Deck infoDeck = new Deck();
                    showPageInfo(infoDeck);

                    currentTab.addItem(infoDeck);

                    currentTab.reapplyLinks();
                    requestFullRepaint();

                    break;
                }
            case 34:
                {
                    List clearList = new List("Please Select",
                            List.MULTIPLE);

                    clearList.append("Page Cache", null);

                    clearList.append("Input History", null);

                    clearList.append("Visited History", null);

                    clearList.append("Access Flow", null);

                    clearList.append("Cookies", null);

                    // Page cache, input history and visited history start ticked; access flow and
                    // cookies do not.
                    boolean[] defaultSelection = {
                        true, true, true, false,
                        false};

                    clearList.setSelectedFlags(defaultSelection);

                    clearList.addCommand(
                            clearOkCommand);

                    clearList.addCommand(
                            cancelTextCommand);

                    clearList.setSelectCommand(clearOkCommand);

                    clearList.setCommandListener(this);

                    display.setCurrent(clearList);

                    requestFullRepaint();

                    break;
                }
            case 36:
                {
                    List zoomList = new List("Please Select",
                            List.IMPLICIT);
                    zoomList.append("100%", null);

                    zoomList.append("300%", null);

                    zoomList.append("500%", null);

                    zoomList.append("Original Image", null);

                    zoomList.append("Fit to Screen", null);

                    zoomList.setSelectedIndex(0, true);

                    zoomList.addCommand(
                            zoomOkCommand);

                    zoomList.addCommand(
                            cancelTextCommand);

                    zoomList.setSelectCommand(zoomOkCommand);
                    zoomList.setCommandListener(this);

                    display.setCurrent(zoomList);
                    requestFullRepaint();
                    break;
                }
            // The swapped arguments only need to differ from the stored size to force a relayout,
            // since sizeChanged rebuilds from getWidth and getHeight. On a square screen the call
            // returns early, but the bar images are still cleared.
            case 37:
                sizeChanged(screenHeight, screenWidth);

                clearBarImages();

                requestFullRepaint();
                break;
            case 38:
                showClipboardList(1);
                break;
            // Restores the stored defaults, reloads fonts and layout, and drops the bar images so
            // they are redrawn at the new sizes.
            case 52:
                {
                    Config.restoreDefaults();
                    reloadSettings();

                    clearBarImages();

                    showMessage("Operation Successful!", null);
                    break;
                }
            // Opens the link recorded as pre-read by preReadLink: it becomes the selection, the
            // same subtype-0 write as openSelectedLink is made, and the link is loaded with its
            // own mode. loadPage can then reuse the deck already fetched.
            case 62:
                {
                    MenuNavigator nav = getFocusedTab();
                    if (nav != null) {
                        Deck deck = nav.getCurrentItem();

                        if (deck != null && deck.preReadIndex != -1) {
                            deck.selected = (short) deck.preReadIndex;

                            deck.previousSelected = (short) deck.preReadIndex;
                            byte fieldState = deck.subtypes[deck.selected];

                            Object[] link = nav.readCurrentField(deck);
                            byte inputMode = ((Byte) link[1]).byteValue();

                            if (fieldState == 0) {
                                MenuNavigator.writeFieldValue(deck,
                                        deck.selected,
                                        13639824);

                            }

                            loadIntoCurrentTab((String) link[0],
                                    null, inputMode);
                        }
                    }

                    break;
                }
            case 99:
                applySelection((Deck) argument);
                break;
            case 100:
                applySettings((Deck) argument);
                break;
            // The quick-menu overlay opens only on a navigator of depth 0 whose page does not have
            // flag 2 set.
            case 102:
                {
                    MenuNavigator nav = getFocusedTab();

                    Deck deck = nav.getCurrentItem();

                    if (nav.depth == 0 && deck != null && !Util.hasFlag(deck.flags, 2)) {
                        if (nav.depth > 0) {
                            break;
                        }
                        nav.showOverlay(deck, null, -1, -1);
                        nav.requestRepaint(30);
                    }
                    break;
                }
            // The context menu opens only when the focused tab's hasHistory() is false.
            case 120:
                {
                    MenuNavigator nav = getFocusedTab();

                    MenuNavigator currentTab = getFocusedTab();
                    if (!currentTab.hasHistory()) {
                        // The x position centres a box as wide as "1." followed by seven wide
                        // characters, as measured in the current font.
                        int x = (contentWidth
                                - font.stringWidth("1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd"))
                                / 2;

                        // The menu is anchored 5 px above the bottom bar.
                        int y = bottomBarBounds[0] - 5;

                        nav.showOverlay(null, contextMenu, x, y);

                        requestFullRepaint();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Lists the saved inputs, newest first. Ok (code 700) copies the chosen one into the box
     * pushed by inputHistoryCommand; Back (code 603) pops that box.
     */
    private final void showInputHistory() {
        if (inputHistory.size() == 0) {
            showMessage("No Input Records!", null);
            return;
        }

        List historyList = new List("Please Select", List.IMPLICIT);
        for (int i = 0; i < inputHistory.size(); i++) {
            historyList.append((String) inputHistory.elementAt(i), null);
        }

        historyList.setSelectedIndex(0, true);

        ActionCommand applyCmd = new ActionCommand("Ok",
                (short) 700, Command.OK, 1);

        ActionCommand backCmd = new ActionCommand("Back",
                (short) 603, Command.CANCEL, 4);

        historyList.addCommand(applyCmd);

        historyList.addCommand(backCmd);

        historyList.setSelectCommand(applyCmd);

        historyList.setCommandListener(this);

        display.setCurrent(historyList);

    }

    /**
     * Mode 0 is the paste path from a text box: it adds Ok (600) and a Back (603) that pops the
     * pushed box. Mode 1 comes from the menu and uses cancelTextCommand, which clears returnStack.
     * Edit (604) is the select command in both modes.
     */
    private final void showClipboardList(int mode) {
        if (clipboardItems.size() == 0) {
            showMessage("The contents of the clipboard is empty!", null);

            return;
        }

        List clipList = new List("Clipboard", List.IMPLICIT);
        for (int i = 0; i < clipboardItems.size(); i++) {
            clipList.append((String) clipboardItems.elementAt(i), null);
        }

        clipList.setSelectedIndex(0, true);

        if (mode == 0) {
            ActionCommand applyCmd = new ActionCommand(
                    "Ok", (short) 600, Command.OK, 1);
            clipList.addCommand(applyCmd);
        }

        ActionCommand editCmd = new ActionCommand("Edit",
                (short) 604, Command.OK, 3);
        clipList.addCommand(editCmd);

        ActionCommand deleteCmd = new ActionCommand("Delete",
                (short) 601, Command.OK, 2);

        clipList.addCommand(deleteCmd);

        ActionCommand deleteAllCmd = new ActionCommand(
                "Delete All", (short) 602, Command.OK, 4);

        clipList.addCommand(deleteAllCmd);

        if (mode == 0) {
            ActionCommand backCmd = new ActionCommand("Back",
                    (short) 603, Command.CANCEL, 5);

            clipList.addCommand(backCmd);
        } else {
            clipList.addCommand(cancelTextCommand);
        }

        clipList.setSelectCommand(editCmd);

        clipList.setCommandListener(this);

        display.setCurrent(clipList);
    }

    /**
     * Reloads a deck from the request stored on it. Decks of content type 1 replay the method,
     * parameters, headers and referers; others are fetched again from directUrl with method 0.
     * Nothing happens when the focused tab's hasHistory() is true or the deck has no request.
     */
    final void startLoader(Deck deck) {
        MenuNavigator nav = getFocusedTab();

        if (nav.hasHistory()) {
            return;
        }
        if (deck == null || deck.request == null) {
            return;
        }

        BrowserCanvas animator;

        if (deck.contentType == 1) {
            animator = new BrowserCanvas(this, nav, deck,
                    deck.request.url,
                    deck.request.method,
                    deck.request.paramNames,
                    deck.request.paramValues,
                    deck.request.headerNames, deck.request.headerValues,
                    deck.request.referers,
                    deck.request.mode, null);
        } else {
            animator = new BrowserCanvas(this, nav, deck,
                    deck.request.directUrl, (byte) 0, null, null, null, null, null,
                    deck.request.mode, null);
        }

        // The loader is attached to the focused tab before it starts.
        nav.setAnimator(animator);
        animator.start();
    }

    private final void reloadCurrent() {
        MenuNavigator nav = getFocusedTab();

        startLoader(nav.getCurrentItem());
    }

    /**
     * Runs processItems action 4 on every tab, with the tab's item count as the bound.
     */
    private final void reloadAllTabs() {
        int tabCount = tabs.size();
        for (int i = 0; i < tabCount; i++) {
            MenuNavigator nav = (MenuNavigator) tabs.elementAt(i);
            nav.processItems((byte) 4, nav.items.size(), 0);
        }
    }

    /**
     * Flips the full-screen setting, saves it and rebuilds fonts and layout, since layoutMode
     * depends on it.
     */
    public final void toggleFullscreen() {
        Config.fullScreen = !Config.fullScreen;

        Config.save();
        reloadSettings();
        requestFullRepaint();
    }

    public final void openUrl(String url) {
        loadIntoCurrentTab(url, null, 0);
    }

    /**
     * Loads into the active tab, not into a child navigator stacked on it.
     */
    public final void loadIntoCurrentTab(String url, Deck contextDeck, int method) {
        loadIntoTab(getActiveTab(), url, contextDeck, method, null);
    }

    public final void loadIntoTab(MenuNavigator target, String url, Deck contextDeck, int method, Object body) {
        loadPage(target, url, contextDeck, method, body, 0, -1);
    }

    /**
     * Routes an address or a form submission to the right tab and starts a BrowserCanvas loader.
     * Internal, tel and fragment addresses are settled without a request. requestType 2 marks a
     * background pre-read, and linkIndex names the link it came from.
     */
    public final void loadPage(MenuNavigator target, String url, Deck contextDeck, int navType, Object body, int requestType, int linkIndex) {
        // Phase mask 1 only allows the image cache and processItems action 2 steps of
        // reclaimMemory.
        reclaimMemory(0, 1);
        boolean detectWap = false;
        boolean keepInternal = false;

        // navType -1 turns on WAP detection and -2 keeps an ext: address in this method. Both then
        // load as navType 0.
        if (navType == -1) {
            detectWap = true;
            navType = 0;
        }

        if (navType == -2) {
            keepInternal = true;
            navType = 0;
        }

        // Invalid addresses and images are not loaded here.
        if (!Url.isValidUrl(url) || !Url.isNotImg(url)) {
            return;
        }

        if (handleTelUrl(url)) {
            return;
        }

        // A -2 caller, such as the ext:lp: fragment case in handleInternalUrl, comes back here to
        // scroll to the fragment instead of being sent to handleInternalUrl again.
        if (url != null && url.startsWith("ext:") && !keepInternal) {
            handleInternalUrl(url, target);
            return;
        }

        MenuNavigator activeTab = target != null ? target : getActiveTab();
        MenuNavigator primaryTab = activeTab;

        // When the chosen tab's hasHistory() is true, the load goes to the first tab instead.
        if (activeTab.hasHistory()) {
            primaryTab = (MenuNavigator) tabs.elementAt(0);
        }

        if (primaryTab == null) {
            return;
        }

        // Anchors on the current page are resolved without a new request.
        if (navType != 1 || primaryTab.getCurrentItem().viewMode != 0) {
            if (handleFragment(url, target)) {
                return;
            }
        }

        Deck currentDeck = primaryTab.getCurrentItem();
        String currentUrl = currentDeck.url;

        // The tab is put back in mode 0 before the new deck is built.
        primaryTab.setMode(0);
        Deck newDeck = new Deck();

        if (requestType == 2) {
            // requestType 2 is a pre-read. Its deck gets cacheFlags bit 1, and preReadLink checks
            // that bit.
            newDeck.cacheFlags |= 1;
        }

        // navTypes 2 and 4 load like 0.
        if (navType == 2 || navType == 4) {
            navType = 0;
        }

        byte textMode = (byte) navType;
        BrowserCanvas loader = null;

        if (detectWap && url != null) {
            String[] names = Url.splitHostPath(url.toLowerCase());

            // An address counts as WAP when the first part returned by splitHostPath starts with
            // "wap.", the second ends with ".wml", or the first is one of the fixed hosts. The
            // host is wrapped in pipes so only whole entries match: a host that is just the tail
            // of an entry is not found.
            boolean isWapSite = false;

            if (names[0].startsWith("wap.")) {
                isWapSite = true;
            } else if (names[1] != null && names[1].endsWith(".wml")) {
                isWapSite = true;
            } else if ("|3g.sina.com|3g.qq.com|".indexOf(
                    new StringBuffer().append("|").append(names[0]).append("|").toString())
                    != -1) {

                isWapSite = true;
            }

            if (isWapSite) {
                textMode = 1;
            }
        }

        if (textMode == 1) {
            newDeck.contentType = 1;
        }

        // With WAP mode off, every load is a normal page of content type 0, whatever was detected.
        if (!Config.wapMode) {
            textMode = 0;
            newDeck.contentType = 0;
        }

        if (requestType == 2) {
            String fragKey = new StringBuffer().append(currentDeck.url).append('#').append(linkIndex).toString();

            if (Config.wapPreRead != 0) {
                // With more than one cached pre-read, the cache is cleared before the new one is
                // stored. This path reads target directly, so pre-reads need a non-null target, as
                // preReadLink provides.
                if (target.namedItems.size() > 1) {
                    target.clearNamedItems();
                }
                target.namedItems.put(fragKey, newDeck);
            }
        }

        // A normal WAP load first tries to reuse a deck that a pre-read already fetched for this
        // link.
        if (requestType != 2 && textMode == 1) {
            boolean handled = handleFragmentRestore(url, currentDeck.url, currentDeck.selected, primaryTab);

            if (handled) {
                return;
            }
        }

        // u: addresses are service commands sent as command fields, with the current page as
        // referer. u:bsc syncs favorites, u:bsd downloads them, u:bsu uploads them, u:cc deletes
        // cookies and u:zi carries the zoom body.
        if (url != null && url.startsWith("u:")) {
            String[] refs = {currentUrl, "", ""};
            String[] requestFields = null;
            String[] requestValues = null;
            if (url.equals("u:bsc")) {
                requestFields = new String[]{"command"};
                requestValues = new String[]{"sync_favo"};
            } else if (url.equals("u:bsd")) {
                requestFields = new String[]{"command"};
                requestValues = new String[]{"downloadFavo"};
            } else if (url.equals("u:bsu")) {
                // An upload with no exported favorites sends nothing.
                String favoData = FavoriteHandler.exportEntries();
                if (Strings.isEmpty(favoData)) {
                    return;
                }
                requestFields = new String[]{"command", "favoData"};
                requestValues = new String[]{"uploadFavo", FavoriteHandler.exportEntries()};
            } else if (url.equals("u:cc")) {
                requestFields = new String[]{"command"};
                requestValues = new String[]{"delck"};
            } else if (url.equals("u:zi")) {
                if (url.equals("u:zi")) {
                    newDeck.viewMode = -9;
                }
                // For u:zi the body must be a two-element String array of names and values, as
                // built by the zoom list.
                String[][] zoomBody = (String[][]) body;
                requestFields = zoomBody[0];
                requestValues = zoomBody[1];
            }
            loader = new BrowserCanvas(this, primaryTab, newDeck, null,
                    (byte) 0, requestFields, requestValues, null, null, refs, textMode,
                    currentDeck);
        } else if (url != null && contextDeck == null) {
            // Plain link: a WAP page at view mode 0 sends an empty referer, any other page sends
            // its own address.
            String[] refs = new String[3];

            if (currentDeck != null && currentDeck.contentType == 1
                    && currentDeck.viewMode == 0) {
                refs[0] = "";
            } else {
                refs[0] = currentUrl;
            }
            refs[1] = "";
            refs[2] = "";
            String[][] fields = new String[2][];

            // Headers from the current page are added only for navType 0.
            if (navType == 0 && currentDeck != null) {
                Util.collectHeaders(fields, currentDeck);
            }

            // '$' variables are substituted from the current page when its view mode allows
            // variables.
            if (currentDeck != null && Util.supportsVariables(currentDeck.viewMode)
                    && url.indexOf('$') != -1) {
                url = Url.substituteVariables(url, Util.collectVariables(currentDeck, null, 1, -2));
            }

            loader = new BrowserCanvas(this, primaryTab, newDeck, url,
                    (byte) 0, null, null, fields[0], fields[1], refs,
                    textMode, currentDeck, requestType);

        } else if (contextDeck != null) {
            // Form submission. The focused field's Envelope names its form through index,
            // which is -1 when there is none. The form Envelope holds the action URL, name and
            // enctype in entries 0 to 2, the method in scratch[0] and a type in scratch[2].
            short selectedIndex = contextDeck.selected;
            short envIndex = contextDeck.resourceIds[selectedIndex];
            Envelope env = (Envelope) contextDeck.resources.elementAt(envIndex);
            int cmdIndex = env.index;
            Envelope cmdEnv = null;
            if (cmdIndex != -1) {
                cmdEnv = (Envelope) contextDeck.resources.elementAt(cmdIndex);
            }

            try {
                String actionUrl = null;
                String actionName = null;
                String enctype = null;
                byte cType = 0;

                // Without a form Envelope, the action address, name and enctype stay null and the
                // method defaults to 0.
                if (cmdEnv != null) {
                    actionUrl = Strings.toText(
                            (byte[]) cmdEnv.entries.elementAt(0));
                    actionName = Strings.toText(
                            (byte[]) cmdEnv.entries.elementAt(1));
                    enctype = Strings.toText(
                            (byte[]) cmdEnv.entries.elementAt(2));
                    cType = cmdEnv.scratch[2];
                }

                // A form whose action is an ext: address runs that internal action without a
                // request.
                if (actionUrl != null && actionUrl.startsWith("ext:")) {
                    handleInternalUrl(actionUrl, null);
                    return;
                }

                byte method = cmdEnv != null ? cmdEnv.scratch[0] : (byte) 0;

                // The action address gets its variables substituted when the page supports
                // variables or when a navType 1 action contains '$'. A null result keeps the old
                // address.
                if ((Strings.notEmpty(actionUrl) && Util.supportsVariables(currentDeck.viewMode))
                        || (navType == 1 && actionUrl.indexOf('$') != -1)) {
                    String resolved = Url.substituteVariables(actionUrl,
                            Util.collectVariables(currentDeck, cmdEnv.properties, 1, -2));
                    actionUrl = resolved != null ? resolved : actionUrl;
                }

                // The referer is left empty for a WAP page at view mode 0 unless the form type is
                // 1. The form name and enctype travel as referers 1 and 2.
                String[] refs = new String[3];
                if (currentDeck != null && currentDeck.contentType == 1
                        && currentDeck.viewMode == 0 && cType != 1) {
                    refs[0] = "";
                } else {
                    refs[0] = contextDeck.url;
                }
                refs[1] = actionName;
                refs[2] = enctype;

                String[][] postFields = new String[2][];
                String[][] navFields = new String[2][];

                // navType 0 sends post fields and headers, plus variable fields when the page
                // allows them. navType 1 sends go fields and, when the action holds '#', copies
                // the form's variables into the new deck.
                if (navType == 0) {
                    Util.collectPostFields(postFields, contextDeck);
                    Util.collectHeaders(navFields, contextDeck);
                    if (Util.supportsVariables(contextDeck.viewMode)) {
                        Util.collectVariableFields(postFields, contextDeck);
                    }
                } else if (navType == 1) {
                    if (actionUrl != null && actionUrl.indexOf('#') != -1
                            && cmdEnv != null) {

                        if (newDeck.variables != null) {
                            newDeck.variables.clear();
                            newDeck.variables = null;
                        }
                        newDeck.variables = Util.collectVariables(contextDeck,
                                cmdEnv.properties, 1, cmdIndex);
                    }
                    Util.collectGoFields(postFields, contextDeck);
                }

                loader = new BrowserCanvas(this, primaryTab, newDeck,
                        actionUrl, method, postFields[0],
                        postFields[1], navFields[0], navFields[1], refs,
                        textMode, currentDeck, requestType);
            } catch (Exception ex) {
            }
        }

        if (loader == null) {
            return;
        }
        // The loader is attached to the chosen tab before it starts, so the tab can report it as
        // busy.
        primaryTab.setAnimator(loader);
        loader.start();

    }

    public final boolean handleTelUrl(String url) {
        String phone = null;
        if (url != null) {
            int type = -1;
            if (url.startsWith("tel:")) {
                type = 1;
            } else if (url.startsWith("ext:tel/")) {
                type = 2;
            } else if (url.startsWith("wtai://wp/mc;")) {
                type = 3;
            }
            if (type < 0) {
                return false;
            }
            switch (type) {
                case 1:
                    phone = url.substring(4);
                    break;
                case 2:
                    phone = url.substring(8);
                    break;
                default:
                    phone = url.substring(13);
                    break;
            }

            if (phone != null) {
                platformOpen(
                        new StringBuffer().append("tel:").append(phone).toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a deck fetched by an earlier pre-read for the link under the cursor. When
     * takeNamedItem returns one, it is marked with cacheFlags bit 1, pushed onto the tab and added
     * to recent history, and the next pre-read is chained. Returns false when pre-reading is off
     * or nothing is cached.
     */
    private final boolean handleFragmentRestore(String baseUrl, String currentUrl, int cursorPos, MenuNavigator tab) {
        if (Config.wapPreRead == 0) {
            return false;
        }
        boolean handled = false;
        String fragKey = new StringBuffer().append(currentUrl).append('#').append(cursorPos).toString();
        Deck newDeck = null;
        try {
            newDeck = tab.takeNamedItem(fragKey, baseUrl);
            if (newDeck != null) {
                handled = true;
                // Bit 1 marks the deck as a pre-read result, so preReadLink does not start another
                // fetch from it.
                newDeck.cacheFlags = (byte) Util.setFlag(newDeck.cacheFlags, 1);

                tab.addItem(newDeck);

                BrowserCanvas currentAnimator;
                // A deck still at load state 0 that belongs to the tab's current loader, while the
                // tab is not busy, gets a progress notice.
                if (newDeck.loadState == 0 && !tab.isBusy()
                        && (currentAnimator = tab.animator) != null
                        && newDeck.equals(currentAnimator.deck)) {
                    try {
                        tab.animator.notifyProgress(0, 0, 1);
                    } catch (Exception e) {
                    }
                }

                tab.reapplyLinks();
                tab.requestRepaint(30);
                addRecentEntry(newDeck, null);
            }

            // The reused deck's own pre-read link is fetched next, so reading ahead keeps one step
            // in front.
            if (newDeck != null && newDeck.preReadIndex != -1) {
                preReadLink(newDeck.preReadIndex, tab, newDeck);
            }
            return handled;
        } catch (Exception e) {
            return handled;
        } catch (Throwable t) {
            return handled;
        }
    }

    /**
     * Starts a background fetch (requestType 2) of the given link and records it as the deck's
     * pre-read index. Nothing happens when pre-reading or WAP mode is off. A deck that is itself a
     * pre-read result only records the index.
     */
    public final void preReadLink(int linkIndex, MenuNavigator activeTab, Deck deck) {
        if (Config.wapPreRead == 0) {
            return;
        }
        if (!Config.wapMode) {
            return;
        }
        if (!Util.hasFlag(deck.cacheFlags, 1)) {
            // Type 4 items are links loaded by address. Any other item is made the selection, so
            // the form path of loadPage reads it from the deck.
            if (deck.types[linkIndex] == 4) {
                Object[] link
                        = MenuNavigator.readFieldPair(deck, linkIndex);
                String url = (String) link[0];
                loadPage(activeTab, url, null, 1, null, 2,
                        linkIndex);

            } else {
                deck.selected = (short) linkIndex;
                loadPage(activeTab, null, deck, 1, null, 2,
                        linkIndex);
            }
        }
        deck.preReadIndex = linkIndex;
    }

    /**
     * Returns true when the address needs no request: an empty fragment, an anchor found on the
     * target's current page, a bare "#name", or any "ext:lp:" base. Returns false with no '#',
     * with a null target, or for another page.
     */
    public final boolean handleFragment(String url, MenuNavigator target) {
        boolean handled = false;
        int hashPos = 0;
        String fragment = null;
        String basePart = null;
        if (url == null) {
            return false;
        }
        if (target == null) {
            return false;
        }
        hashPos = url.lastIndexOf('#');
        if (hashPos != -1) {
            fragment = url.substring(hashPos + 1, url.length());
            basePart = url.substring(0, hashPos);
        }
        if (hashPos == -1) {
            return false;
        }
        // An address ending in '#' is consumed with no scroll.
        if (fragment == null || fragment.length() == 0) {
            return true;
        }

        Deck refDeck = target.getCurrentItem();
        String refUrl = null;
        if (refDeck.url != null) {
            int refHash = refDeck.url.lastIndexOf('#');
            if (refHash != -1) {
                refUrl = refDeck.url.substring(0, refHash);
            } else {
                refUrl = refDeck.url;
            }
        } else {
            refUrl = null;
        }

        if (basePart.length() == 0 || basePart.equals(refUrl)) {
            handled = false;

            // Anchors map a name to an Integer passed to scrollItemTo.
            if (refDeck.anchors.containsKey(fragment)) {
                int targetIndex = ((Integer) refDeck.anchors.get(fragment)).intValue();

                target.scrollItemTo(refDeck, targetIndex);

                handled = true;
                requestFullRepaint();
            }

            // A bare "#name" with no such anchor is still consumed, so no request is made for it.
            if (handled || basePart.length() == 0) {
                return true;
            }
        } else if (basePart.startsWith("ext:lp:")) {
            return true;
        }

        return handled;
    }

    /**
     * Dispatches the internal ext: addresses, plus u:bsd. fromTab is where the follow-up loads go;
     * when it is null, later steps use the focused or active tab.
     */
    private final void handleInternalUrl(String url, MenuNavigator fromTab) {
        if ("ext:bookmark".equals(url)) {
            dispatchAction((byte) 4);
            return;
        }

        if ("ext:startpage".equals(url)) {
            MenuNavigator tab = getFocusedTab();

            // The start page is not pushed when the focused tab's hasHistory() is true.
            if (tab.hasHistory()) {
                return;
            }

            tab.addItem(getStartPage(false));
            tab.reapplyLinks();
            requestFullRepaint();
            return;
        }

        if ("ext:back".equals(url)) {
            dispatchAction((byte) 12);
            return;
        }

        if ("u:bsd".equals(url)) {
            loadIntoTab(fromTab, "u:bsd", null, 0, null);
            return;
        }

        if ("ext:upload_favo".equals(url)) {
            loadIntoTab(fromTab, "u:bsu", null, 0, null);
            return;
        }

        if (url.startsWith("ext:dwbywap:")) {
            String params = url.substring(url.indexOf("||") + "||".length());
            String[] parts = Strings.split(params, "||");
            String linkUrl = parts[0];

            openExternalLink(linkUrl);
            return;
        }

        if (url.equals("ext:refresh")) {
            reloadCurrent();
            return;
        }

        if (url != null) {
            // ext:a: loads the rest with navType 1 and ext:e: with navType 0.
            if (url.startsWith("ext:a:")) {
                String targetUrl = url.substring("ext:a:".length(), url.length());

                loadIntoTab(fromTab, targetUrl, null, 1, null);
                return;
            }

            if (url.startsWith("ext:e:")) {
                String targetUrl = url.substring("ext:e:".length(), url.length());

                loadIntoTab(fromTab, targetUrl, null, 0, null);
                return;
            }

            if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                byte tabType = 0;
                int prefixLen = 0;
                if (url.startsWith("ext:as:")) {
                    tabType = 1;
                    prefixLen = "ext:as:".length();
                } else {
                    tabType = 0;
                    prefixLen = "ext:es:".length();
                }

                // The first ':' after the prefix ends the name, so a name cannot contain ':' while
                // the address may.
                int lastColon = url.indexOf(':', prefixLen);

                String moItem = url.substring(prefixLen, lastColon);

                String itemUrl = url.substring(lastColon + 1, url.length());

                BrowserCanvas.recordAction(moItem, 1);
                loadIntoTab(fromTab, itemUrl, null, tabType == 1 ? 1 : 0, null);

                return;
            }

            // Local pages are built in this class: lp_help and lp_history. Any other name pushes
            // an empty deck.
            if (url.startsWith("ext:lp:")) {
                String srcUrl = url.substring("ext:lp:".length(), url.length());

                int fragPos = srcUrl.indexOf('#');
                String moItem;
                if (fragPos == -1) {
                    moItem = srcUrl;
                } else {
                    moItem = srcUrl.substring(0, fragPos);
                }

                Deck newDeck = null;

                MenuNavigator activeTab = fromTab != null ? fromTab : getActiveTab();
                boolean samePage = false;
                if (moItem != null) {
                    String pageUrl = new StringBuffer().append("ext:lp:").append(moItem).toString();
                    // When the page is already showing and the address has a fragment, no new deck
                    // is pushed; only the fragment scroll below runs. Example: "ext:lp:lp_help#k"
                    // on the help page.
                    samePage = pageUrl.equals(activeTab.getCurrentItem().url) && fragPos > 0;
                }

                if (!samePage) {
                    Deck restoredDeck = new Deck();

                    String pageUrl = new StringBuffer().append("ext:lp:").append(moItem).toString();

                    if ("ext:lp:lp_help".equals(pageUrl)) {
                        showHelp(restoredDeck);
                    } else if ("ext:lp:lp_history".equals(
                            new StringBuffer().append("ext:lp:").append(moItem).toString())) {

                        showHistory(restoredDeck);
                    }
                    newDeck = restoredDeck;
                }

                if (newDeck != null) {
                    activeTab.addItem(newDeck);
                }

                // fragPos is counted within the text after "ext:lp:", so it is positive whenever a
                // name precedes '#'. navType -2 sends the whole address back through loadPage to
                // handleFragment.
                if (fragPos > 0) {
                    loadIntoTab(activeTab, url, null, -2, null);
                }

                activeTab.reapplyLinks();
                requestFullRepaint();
            }
        }
    }

    /**
     * Dropping the images makes paint rebuild each bar at the current size on its next use.
     */
    private final void clearBarImages() {
        for (int slot = 0; slot < barImages.length; slot++) {
            barImages[slot] = null;
        }
    }

    /**
     * scratch[0] == 1 marks a multi-select list, where buffer[i] is 1 for each chosen option. A
     * single-select list keeps the chosen index in buffer[0]. The list opens as a child
     * navigator scrolled to the current choice.
     */
    final void showOptionMenu(Envelope env) {
        try {
            // Kind 9 navigator holding one deck of content type 4. Display flag 8 is added to the
            // deck.
            MenuNavigator optionTab = new MenuNavigator(this, (byte) 9);
            Deck optionDeck = new Deck();
            optionTab.addItem(optionDeck);

            attachTabAfter(optionTab);

            try {
                optionDeck.contentType = 4;
                optionDeck.displayFlags |= 8;
                optionDeck.title = "Please Select";

                PageBuilder builder = PageBuilder.create(optionDeck);
                builder.initPage(512, 0);
                builder.newLine();

                boolean isMultiSelect = env.scratch[0] == 1;

                Vector options = env.items;
                int optionCount = options.size();
                for (int i = 0; i < optionCount; i++) {
                    Object[] fields = (Object[]) options.elementAt(i);

                    // Each shown entry pairs the option's first field with a Boolean ticked state.
                    // The Boolean starts false and is filled from buffer only for multi-select.
                    Object[] checkboxData = {fields[0], new Boolean(false)};

                    if (isMultiSelect) {
                        checkboxData[1] = new Boolean(env.buffer[i] == 1);

                    }

                    builder.addObject(checkboxData, isMultiSelect);
                }

                // A single-select list starts on the stored choice when it is in range.
                if (!isMultiSelect && env.buffer[0] >= 0 && env.buffer[0] < optionCount) {
                    optionDeck.selected = (short) env.buffer[0];
                }

                builder.scrollToCursor();
                builder.release();
            } catch (Throwable th) {
            }
            // Scrolling uses the y position of the chosen entry, so the current choice is on
            // screen when the list opens.
            if (optionDeck.selected != -1) {
                optionTab.scrollItemTo(optionDeck, optionDeck.yPos[optionDeck.selected]);
            }
        } catch (Exception ex) {
        }
        requestFullRepaint();
    }

    /**
     * Pushes a download confirmation page onto the given tab, or onto the focused one when it is
     * null. Its Ok link carries the address after an ext:dwbywap: and "||" prefix, and Cancel goes
     * back.
     */
    public final void showDownloadDialog(MenuNavigator parentTab, String url) {
        try {
            MenuNavigator activeTab;
            if (parentTab == null) {
                activeTab = getFocusedTab();
            } else {
                activeTab = parentTab;
            }

            Deck downloadDeck = new Deck();
            PageBuilder builder = PageBuilder.create(downloadDeck);
            builder.initPage(512, 0);
            builder.newLine();
            builder.setTitle("Download");
            builder.addLine(new StringBuffer().append("File Name:").append(Url.getFileName(url)).toString());

            builder.breakAndFlag();
            builder.addLine(" ");

            builder.addLabeledLink("Ok", Strings.concat(new String[] {"ext:dwbywap:", "||", url}));
            builder.addLine("  ");
            builder.addLabeledLink("Cancel", "ext:back");

            if (Util.hasFlag(3, 1)) {
                builder.addHelpTip(1);
            }

            if (Util.hasFlag(3, 2)) {
                builder.addHelpTip(2);
            }

            builder.scrollToCursor();
            builder.release();
            downloadDeck.contentType = 4;
            activeTab.addItem(downloadDeck);

            requestFullRepaint();
        } catch (Exception ex) {
        }
    }

    /**
     * The option list is closed first so that getFocusedTab returns the page that owns the select
     * field. Multi-select copies each shown checkbox state into buffer; single-select stores the
     * focused index.
     */
    private final void applySelection(Deck deck) {
        try {
            // The option deck's resources and selected index are read before dispose, which
            // removes that deck's navigator.
            Vector options = deck.resources;
            short selectedItem = deck.selected;

            getFocusedTab().dispose();
            MenuNavigator activeTab = getFocusedTab();

            Deck currentDeck = activeTab.getCurrentItem();
            short focusIndex = currentDeck.selected;
            short envIndex = currentDeck.resourceIds[focusIndex];

            Envelope env = (Envelope) currentDeck.resources.elementAt(envIndex);

            int totalOptions = env.items.size();
            int shownCount = options.size();

            boolean isMultiSelect = false;
            if (env.scratch[0] == 1) {
                isMultiSelect = true;
            }

            // Example: three options with the first and third ticked write buffer 1, 0, 1.
            if (isMultiSelect) {
                boolean[] newSelected = new boolean[totalOptions];
                for (int i = 0; i < shownCount; i++) {

                    Envelope optionEnv = (Envelope) options.elementAt(i);
                    Object[] optionData = (Object[]) optionEnv.items.elementAt(0);

                    newSelected[i] = ((Boolean) optionData[1]).booleanValue();
                }

                // Every option up to the Envelope's item count is written, so options not shown
                // are stored as 0.
                for (int i = 0; i < totalOptions; i++) {
                    env.buffer[i] = (byte) (newSelected[i] ? 1 : 0);
                }
            } else {
                // Single-select stores the option deck's focused index. Example: focus on the
                // third entry stores 2.
                env.buffer[0] = (byte) selectedItem;
            }

            showCanvas();

            // A field with flagged set submits its form. Otherwise a content type 1,
            // single-select option entry with four fields and a non-empty URL at [2] is opened
            // with navType 1.
            if (env.flagged) {
                loadIntoCurrentTab(null, currentDeck, currentDeck.contentType);
            } else {
                Object[] responses;
                String responseUrl;
                if (currentDeck.contentType == 1
                        && !isMultiSelect && (responses = (Object[]) env.items
                                .elementAt(selectedItem)).length == 4
                        && responses[2] != null
                        && (responseUrl = (String) responses[2]).length() != 0) {

                    loadIntoCurrentTab(responseUrl, null, 1);
                }
            }

        } catch (Exception ex) {
        }

        requestFullRepaint();
    }

    /**
     * Copies each settings field into Config by its header text, then saves and reloads fonts and
     * layout. Choice fields give the chosen index in buffer[0], and toggles give their state in
     * closed.
     */
    private void applySettings(Deck settingsDeck) {
        Vector fields = settingsDeck.resources;
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {

            Envelope fieldEnv = (Envelope) fields.elementAt(i);

            String fieldName = null;
            try {
                fieldName = Strings.toText(fieldEnv.header);
            } catch (Exception ex) {
            }
            // Fields whose header cannot be read as text are skipped.
            if (Strings.isEmpty(fieldName)) {
                continue;
            }
            if ("ext:bs_font".equals(fieldName)) {
                Config.fontSize = fieldEnv.buffer[0];
            } else if ("ext:bs_image".equals(fieldName)) {
                Config.imageQuality = fieldEnv.buffer[0];
            } else if ("ext:bs_network".equals(fieldName)) {
                Config.network = fieldEnv.buffer[0];
            } else if ("ext:bs_data_size".equals(fieldName)) {
                Config.dataSize = fieldEnv.buffer[0];
            } else if ("ext:bs_wap_pre".equals(fieldName)) {
                Config.wapPreRead = fieldEnv.buffer[0];
            } else if ("ext:bs_ful_sc".equals(fieldName)) {
                Config.fullScreen = fieldEnv.closed;
            } else if ("ext:bh_uat".equals(fieldName)) {
                Config.userAgentType = fieldEnv.buffer[0];
            } else if ("ext:bs_network".equals(fieldName)) {
                Config.network = fieldEnv.buffer[0];
            } else if ("ext:bh_dwap".equals(fieldName)) {
                // The checkbox is shown ticked when WAP mode is off, so a ticked box stores
                // wapMode false.
                Config.wapMode = fieldEnv.closed == false;
            }
        }

        // Saving comes before the reload, and the bar images are dropped because the layout may
        // change size.
        Config.save();
        clearBarImages();

        reloadSettings();
    }

    public final void toggleImageMode() {
        // Flips between quality 0 and 3, which the settings page labels No Image and Standard.
        Config.imageQuality = (byte) (Config.imageQuality == 0 ? 3 : 0);

        Config.save();
        showMessage("Successfully Saved", null);

    }

    /**
     * Fonts load first because initFonts copies them and updateLayout measures them.
     */
    private final void reloadSettings() {
        Util.loadFonts();
        initFonts();
        updateLayout();
        applyScreenDensity();
    }

    /**
     * destroyApp failures are ignored so that notifyDestroyed always runs.
     */
    private final void exitApp() {
        try {
            webClient.destroyApp(true);
        } catch (Exception e) {
        }

        webClient.notifyDestroyed();
        webClient = null;
    }

    public final void saveState() {
        saveRecords();
    }

    /**
     * Writes the same record layout that restoreSession reads, after syncing and saving Config.
     * Any write failure is ignored, and nothing is stored then.
     */
    private void saveRecords() {
        Config.sync();
        Config.save();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int histCount = historyEntries.size();
            // writeByte keeps only the low eight bits. The caps of 5, 10 and 6 entries keep each
            // count well below 128.
            dos.writeByte(histCount);
            for (int i = 0; i < histCount; i++) {
                MenuItem entry = (MenuItem) historyEntries.elementAt(i);
                dos.writeByte(entry.flags);
                dos.writeUTF(entry.label);
                dos.writeUTF(entry.value);
            }
            dos.writeInt(trafficBytes);

            dos.writeByte(clipboardItems.size());
            for (int i = 0; i < clipboardItems.size(); i++) {
                dos.writeUTF((String) clipboardItems.elementAt(i));
            }

            dos.writeByte(inputHistory.size());
            for (int i = 0; i < inputHistory.size(); i++) {
                dos.writeUTF((String) inputHistory.elementAt(i));
            }

            BrowserCanvas.writeState(dos);

            byte[] recordData = baos.toByteArray();
            // Records are stored only after the whole buffer is written, so a failure part way
            // leaves the old records in place.
            Config.storeRecords(recordData);
        } catch (Exception e) {
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the page info for the active tab's current page: title, a page link for non-ext
     * addresses, the focused image and link addresses, and total and free memory.
     */
    private final void showPageInfo(Deck infoDeck) {
        MenuNavigator activeTab = getActiveTab();
        Deck currentDeck = activeTab.getCurrentItem();

        infoDeck.setUrl("ext:pgatt");
        infoDeck.contentType = 4;

        try {
            PageBuilder builder = PageBuilder.create(infoDeck, true, 1);
            builder.initPage(512, 0);
            builder.newLine();
            builder.setTitle("Page Info");
            builder.addLine("Page Title:");
            builder.addLine(Util.displayText(currentDeck.title));
            builder.breakAndFlag();

            String pageLink = null;
            boolean internal = false;

            if (currentDeck.url != null) {
                internal = currentDeck.url.startsWith("ext:");
            }

            // Internal addresses are not listed. A single space marks the field as absent.
            if (currentDeck.url != null && !internal) {
                pageLink = currentDeck.url;
            } else {
                pageLink = " ";

            }

            if (!" ".equals(pageLink)) {
                builder.addLine("Page URL:");
                builder.addLabeledLink(pageLink, pageLink);
                builder.breakAndFlag();
            }
            if (currentDeck.selected != -1) {

                String imageUrl;
                if ((imageUrl = activeTab.getStringAt(currentDeck, currentDeck.selected)) != null) {
                    builder.addLine("Focus Image URL:");
                    builder.addLabeledLink(imageUrl, imageUrl);
                    builder.breakAndFlag();
                }

                Object[] link = activeTab.readCurrentField(currentDeck);
                Object linkValue = link == null ? null : link[0];
                boolean internalLink = false;
                String linkText = null;
                if (linkValue != null) {
                    // Links to ext: addresses and to images are left out.
                    internalLink = ((String) linkValue).startsWith("ext:") || !Url.isNotImg((String) linkValue);
                }

                boolean skipLink = !(linkValue != null && !internalLink);

                linkText = skipLink ? " " : (String) linkValue;
                if (!skipLink) {
                    builder.addLine("The focus of the link URL:");

                    builder.addLabeledLink(linkText, linkText);
                    builder.breakAndFlag();
                }
            }
            // Memory figures are cast to int before formatSize.
            builder.addLine("Total Memory:");
            builder.addLine(Util.formatSize(
                    (int) Runtime.getRuntime().totalMemory()));

            builder.breakAndFlag();
            builder.addLine("Available Memory:");

            builder.addLine(Util.formatSize(
                    (int) Runtime.getRuntime().freeMemory()));

            builder.breakAndFlag();

            builder.scrollToCursor();
            builder.release();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the Basic Settings form. Every field uses its ext: key as both name and id, which is
     * the header applySettings matches. Each choice's value is its index, so buffer[0] later holds
     * that index.
     */
    private static void showSettings(Deck deck) {
        PageBuilder builder;
        try {
            deck.contentType = 4;
            builder = PageBuilder.create(deck);

            builder.initPage(512, 0);
            builder.newLine();
            builder.setTitle("Basic Settings");

            builder.addLine("Font Size");

            // Shared label table: entries 0 to 2 are font sizes, 3 to 7 image qualities and 10 to
            // 11 the pre-read choices.
            String[] labels = {"Small", "Medium", "Large",
                "No Image", "Micro", "Low Color", "Standard",
                "Full Color", "Monternet", "Direct Internet",
                "Clear", "Open"};

            Vector choices = new Vector(3);
            for (int i = 0; i < 3; i++) {

                String label = labels[i];
                Object[] entry = PageBuilder.makeEntry(label,
                        String.valueOf(i), Config.fontSize == i);

                choices.addElement(entry);
            }
            byte[] fontBytes = "ext:bs_font".getBytes("UTF-8");
            builder.addChoice(fontBytes, fontBytes, false, false, -1,
                    -1, Config.fontSize, choices, contentWidth);

            builder.addLine("Sub-Paragraph");

            String[] choiceLabels = {"Don\"t Use Sub-paragraph",
                "8K", "15K", "25K", "50K", "100K", "200K"};

            choices = new Vector(7);
            for (int i = 0; i < 7; i++) {

                String label = choiceLabels[i];
                Object[] options = PageBuilder.makeEntry(label, String.valueOf(i), Config.dataSize == i);

                choices.addElement(options);
            }

            byte[] dataSizeBytes = "ext:bs_data_size".getBytes("UTF-8");
            builder.addChoice(dataSizeBytes, dataSizeBytes, false, false, -1, -1, Config.dataSize,
                    choices, contentWidth);

            builder.addLine("Picture Quality");

            choices = new Vector(5);

            for (int i = 0; i < 5; i++) {
                // Quality i uses label i + 3. Example: quality 3 is shown as Standard.
                String label = labels[i + 3];

                String value = String.valueOf(i);
                Object[] entry = PageBuilder.makeEntry(label, value, Config.imageQuality == i);

                choices.addElement(entry);
            }

            byte[] imageBytes = "ext:bs_image".getBytes("UTF-8");
            builder.addChoice(imageBytes, imageBytes, false, false, -1,
                    -1, Config.imageQuality, choices, contentWidth);

            byte[] fullscreenBytes = "ext:bs_ful_sc".getBytes("UTF-8");
            // The box is ticked when full screen is on, and applySettings reads it back through
            // closed.
            builder.addToggle(fullscreenBytes, fullscreenBytes, -1, Config.fullScreen,
                    2, fullscreenBytes, false, false);

            builder.addLine("Full-Screen");
            builder.breakAndFlag();
            builder.addLine("User-Agent");

            choices = new Vector(5);
            // User-agent choice i is stored directly in Config.userAgentType.
            String[] agentLabels = {"Don\"t Use",
                "PHONE UA", "OPENWAVE", "OPERA"};

            for (int i = 0; i < agentLabels.length; i++) {
                String label = agentLabels[i];

                String value = String.valueOf(i);
                Object[] entry = PageBuilder.makeEntry(label,
                        value, Config.userAgentType == i);
                choices.addElement(entry);
            }
            byte[] uaBytes = "ext:bh_uat".getBytes("UTF-8");
            builder.addChoice(uaBytes, uaBytes, false, false, -1,
                    -1, Config.userAgentType, choices, contentWidth);

            builder.breakAndFlag();
            builder.addLine("Pre-Read Type");
            choices = new Vector(2);

            // Pre-read choices 0 and 1 use labels 10 and 11, so 0 is Clear and 1 is Open.
            for (int i = 0; i < 2; i++) {
                String label = labels[i + 10];

                String value = String.valueOf(i);
                Object[] wapPreOptions = PageBuilder.makeEntry(
                        label, value, Config.wapPreRead == i);

                choices.addElement(wapPreOptions);
            }

            byte[] wapPreBytes = "ext:bs_wap_pre".getBytes("UTF-8");
            builder.addChoice(wapPreBytes, wapPreBytes, false, false, -1, -1, Config.wapPreRead,
                    choices, contentWidth);

            byte[] dwapBytes = "ext:bh_dwap".getBytes("UTF-8");
            builder.addToggle(dwapBytes, dwapBytes, -1, !Config.wapMode,
                    2, dwapBytes, false, false);

            builder.addLine("WAP Compression Transit");
            builder.breakAndFlag();
            builder.scrollToCursor();
            builder.release();
            Util.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the deck as the ext:lp:lp_history page listing recent entries.
     */
    private static void showHistory(Deck deck) {
        try {
            deck.title = "History";
            deck.setUrl("ext:lp:lp_history");
            deck.contentType = 0;

            PageBuilder builder = PageBuilder.create(deck);

            builder.initPage(512, 0);
            builder.newLine();
            builder.addHistory();
            builder.scrollToCursor();
            builder.release();

        } catch (Exception e) {
        }

    }

    /**
     * Fills the deck as the ext:lp:lp_help page: a version line, the first eleven key
     * descriptions, a link to further help, and a dial link that handleTelUrl turns into a tel:
     * request.
     */
    private static void showHelp(Deck deck) {
        try {
            String[] keyDescs = {"0\uff1aHome",
                "1\uff1a1\uff1aQuick Menu", "2\uff1aMove Up", "3\uff1aSwitch",
                "4\uff1aPage Up", "5\uff1aOk", "6\uff1aPage Down", "7\uff1aBack",
                "8\uff1aMove Down", "9\uff1aForward", "*: Refresh",
                "More Help", "Customer Service Tel: (9:00-18:00)",
                "(020)55501234"};
            deck.setUrl("ext:lp:lp_help");
            PageBuilder builder = PageBuilder.create(deck);
            builder.initPage(512, 0);
            builder.newLine();

            String version = new StringBuffer().append("Version: MiniWeb 6.3.4.29. Translated by jdoe")
                    .append(buildCode).append("(CN) (Build time ")
                    .append("09031214").append(")").toString();

            builder.addLine(version);
            builder.breakAndFlag();
            // Only the first eleven entries are key help. Entries 11 to 13 are the link text, the
            // service line and the dial label.
            for (int i = 0; i < 11; i++) {
                String desc = keyDescs[i];
                builder.addLine(desc);
                builder.breakAndFlag();
            }

            builder.addLabeledLink(keyDescs[11],
                    "ext:e:http://wap.miniweb.example/dl_platform/publish/scripts/ota/waphelp/index.wml");

            builder.addLine(keyDescs[12]);
            builder.breakAndFlag();
            builder.addLabeledLink(keyDescs[13], "wtai://wp/mc;02055501234");

            builder.scrollToCursor();
            builder.release();
        } catch (Exception e) {
        }
    }

    /**
     * Moves text to the front of the input history without duplicates and keeps at most six
     * entries. Example: ["a","b","c"] plus "b" gives ["b","a","c"]; adding "a" to ["a","b"]
     * changes nothing.
     */
    private static void addInputHistory(String text) {
        if (Strings.isEmpty(text)) {
            return;
        }
        int existing = inputHistory.size();

        int k = 0;
        while (k < existing) {
            if (!text.equals(inputHistory.elementAt(k))) {
                k++;

            } else {
                if (k == 0) {
                    return;
                }

                inputHistory.removeElementAt(k);
                break;
            }
        }
        inputHistory.insertElementAt(text, 0);
        // Only one entry can be over the limit, so removing the last one restores the cap of six.
        if (inputHistory.size() > 6) {
            inputHistory.removeElementAt(
                    inputHistory.size() - 1);
        }
    }

    /**
     * Adds a visited page to recent history, preferring the deck's own address over url. Decks of
     * content type above 1, ext: addresses and empty addresses are skipped. At five entries the
     * oldest, first one is dropped.
     */
    public static void addRecentEntry(Deck deck, String url) {

        String entryUrl = url;

        if (deck != null && deck.url != null) {
            entryUrl = deck.url;
        }
        if (deck.contentType > 1 || Strings.isEmpty(entryUrl)) {
            return;
        }

        if (entryUrl.startsWith("ext:")) {
            return;
        }
        MenuItem entry = new MenuItem();
        entry.label = Strings.isEmpty(deck.title) ? entryUrl : deck.title;
        // The content type is kept in flags so it is saved and restored with the entry.
        entry.flags = deck.contentType;
        entry.value = entryUrl;

        if (historyEntries.size() < 5) {
            historyEntries.addElement(entry);
            return;
        }

        historyEntries.removeElementAt(0);
        historyEntries.addElement(entry);
    }

    /**
     * On platform 0 the application exits once the platform request is made.
     */
    public final void openExternalLink(String url) {
        platformOpen(url);

        if (Util.platform == 0) {
            exitApp();
        }
    }

    /**
     * Keeps the cookies sent with a download ("dwcookie", a Cookie header such as "a=1; b=2") for
     * the download address, so later requests to it carry them.
     */
    public final void setCookie(String url, String cookies) {
        if (url == null || cookies == null) {
            return;
        }
        // Example: "a=1; ;b=2" is split into three pieces, and only "a=1" and "b=2" remain after
        // trimming empties.
        String[] pairs = Strings.split(cookies, ";");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            if (pair.length() > 0) {
                cookieJar.addCookie(url, pair);
            }
        }
    }

    /**
     * Returns false when platformRequest throws anything, and true otherwise.
     */
    private final boolean platformOpen(String url) {
        boolean ok = true;
        try {
            webClient.platformRequest(url);
        } catch (Throwable th) {
            ok = false;
        }
        return ok;
    }

    /**
     * Shows a two-second alert that returns to the given screen, or to the one current now when
     * none is given.
     */
    private void showMessage(String text, Displayable returnTo) {
        Displayable current = returnTo != null ? returnTo : display.getCurrent();
        Util.showAlert(display, text, current, 2000);
    }

    public final void showNotice(String text) {
        showMessage(text, null);
    }

    /**
     * Both phases are used, with at least the given number of free bytes.
     */
    public final boolean ensureFreeMemory(int min) {
        return reclaimMemory(min, 3);

    }

    /**
     * Frees memory step by step until more than max(65536, min) bytes are free. Example: min
     * 100000 aims for 100000 bytes, and min 0 aims for 65536. phases bit 1 allows the processItems
     * action 2 steps, and bit 2 allows the action 3 and 4 steps. Returns false when every step
     * fails, and refuses further work for five seconds after that.
     */
    public final boolean reclaimMemory(int min, int phases) {
        int target = 65536 > min ? 65536 : min;
        boolean ok = true;
        long now = System.currentTimeMillis();
        if (memoryLowBlock) {
            if (now - lastMemoryFailTime < 5000L) {
                return false;
            }
            memoryLowBlock = false;
        }
        try {
            long freeMem = Runtime.getRuntime().freeMemory();
            // With enough free memory and at least one tab open, one gc is enough.
            if (freeMem > target && tabs != null
                    && tabs.size() != 0) {
                Util.gc();
                return true;
            }

            int step = 0;
            freeing: while (true) {
                switch (step) {
                    // Step 0 always clears the image cache, whatever the phase mask.
                    case 0:
                        clearImageCache();
                        if (Util.hasFlag(phases, 1)) {
                            applyToTabs((byte) 2, -1, 3, 0);
                        }
                        break;
                    case 1:
                        if (Util.hasFlag(phases, 1)) {
                            applyToTabs((byte) 2, -1, 4, 0);
                        }
                        break;
                    case 2:
                        if (Util.hasFlag(phases, 1)) {
                            applyToTabs((byte) 2, -1, 8, 0);
                        }
                        break;
                    case 3:
                        if (Util.hasFlag(phases, 2)) {
                            applyToTabs((byte) 3, -1, 2, 0);
                        }
                        break;
                    case 4:
                        if (Util.hasFlag(phases, 2)) {
                            applyToTabs((byte) 3, -1, 5, 0);
                        }
                        break;
                    case 5:
                        if (Util.hasFlag(phases, 2)) {
                            applyToTabs((byte) 3, -1, 8, 0);
                        }
                        break;
                    case 6:
                        if (Util.hasFlag(phases, 2)) {
                            applyToTabs((byte) 4, -1, 6, 0);
                        }
                        break;
                    // The last tab step passes the focused tab's item count less two as the bound.
                    case 7:
                        if (Util.hasFlag(phases, 2)) {
                            try {
                                applyToTabs((byte) 4, -1,
                                        getFocusedTab().items.size() - 2, 0);
                            } catch (Exception ex) {
                            }

                        }
                        break;
                    // Bar images go last because paint can rebuild them.
                    case 8:
                        clearBarImages();
                        break;
                    // Past step 8, the failure time is recorded and memoryLowBlock makes calls in
                    // the next five seconds return false at once.
                    default:
                        ok = false;
                        this.memoryLowBlock = true;
                        this.lastMemoryFailTime = System.currentTimeMillis();
                        break freeing;
                }
                // After each step memory is collected, the thread waits 50 ms and free memory is
                // measured again; the loop ends as soon as it exceeds the goal.
                Util.gc();

                Thread.sleep(50L);

                freeMem = Runtime.getRuntime().freeMemory();
                if (freeMem > target) {
                    break;
                }
                step++;
            }
        } catch (Throwable ex) {
        }

        Util.gc();

        return ok;
    }

    /**
     * Runs processItems with the action and bound on every tab and returns the sum of the results.
     * A failure stops the loop and keeps the sum so far.
     */
    private final int applyToTabs(byte action, int value, int target, int mode) {
        int total = 0;
        try {
            int tabCount = tabs.size();
            for (int i = 0; i < tabCount; i++) {

                MenuNavigator tab = (MenuNavigator) tabs.elementAt(i);

                total += tab.processItems(action, target, 0);
            }
        } catch (Throwable ex) {
        }

        return total;
    }

    public final boolean reclaimMemoryDefault() {
        return reclaimMemory(0, 3);
    }

    /**
     * Advances the phase and fills the shared buffer with one more dot each time, wrapping after
     * three. Example: from phase 0 the first call gives phase 1 and "..", then "...", then ". "
     * with two spaces.
     */
    public final char[] nextLoadingDots() {
        this.dotsPhase++;
        this.dotsPhase %= this.loadingDots.length;

        for (int i = 0; i < this.loadingDots.length; i++) {
            if (i > this.dotsPhase) {
                this.loadingDots[i] = ' ';
            } else {
                this.loadingDots[i] = '.';
            }
        }

        return this.loadingDots;
    }

    /**
     * -1 stands for the 2048-byte default. The result is true when free memory is at or below the
     * threshold.
     */
    public static final boolean isMemoryLow(int min) {
        int threshold = min == -1 ? 2048 : min;
        return Runtime.getRuntime().freeMemory() <= threshold;
    }

    /**
     * Tests bit 2 of deviceCaps.
     */
    public static boolean isLowColorDisplay() {
        return Util.hasFlag(deviceCaps, 2);
    }

    /**
     * Draws the tab strip as one small trapezoid per tab, 3 px tall and ending at the strip's
     * bottom. Nothing is drawn with fewer than two tabs.
     */
    private void drawTabBar(OffsetGraphics g) {

        int count = tabs.size();

        if (count < 2) {
            return;
        }
        // Tabs share the width less a pixel on each side, and the active tab also takes the
        // remainder. Example: 240 px and three tabs give 79 px each and 80 px for the active one.
        int tabWidth = (screenWidth - 2) / count;
        int remainder = (screenWidth - 2) % count;
        int x = 1;

        int baseY = tabStripBounds[1];
        g.saveState();
        g.saveClip();
        g.g.setClip(0, 0, screenWidth, baseY);
        // The strip's own background is filled only in modes with no toolbar behind it.
        if (layoutMode == 2
                || layoutMode == 1) {
            g.g.setColor(1513500);
            g.g.fillRect(0, 0, screenWidth, baseY);
        }

        for (int i = 0; i < count; i++) {
            boolean active = i == currentTabIndex;

            int w = active ? tabWidth + remainder : tabWidth;

            int color = active ? highlightColor
                    : 5000528;
            g.g.setColor(color);
            // A triangle on each side of the bar slopes the ends inward.
            g.g.fillTriangle(x, baseY, x + 3,
                    baseY, x + 3, baseY - 3);

            g.g.fillRect(x + 3, baseY - 3, w - 6, 3);
            g.g.fillTriangle(x + w, baseY,
                    (x + w) - 3, baseY, (x + w) - 3,
                    baseY - 3);
            x += w;
        }

        g.restoreClip();
        g.restoreState();
    }

    /**
     * Translates the key and dispatches it or queues it. When no native repeat will follow, it
     * also starts a one-second timer that repeats the last key.
     */
    protected final void keyPressed(int keyCode) {
        // A press while a repeat or queued action is pending cancels it first and marks the key as
        // held, which skips the timer below.
        if (!keyHeld && pendingAction != 0) {
            keyHeld = true;
            cancelTimer();
            pendingAction = 0;
        }

        try {
            int mapped = translateKey(keyCode);
            scheduleKeyAction(mapped);
        } catch (Exception e) {
        }

        if (!keyHeld) {
            // Native repeat events are trusted except on platforms -1 and 4.
            boolean nativeHandles = hasRepeatEvents()
                    && Util.platform != -1
                    && Util.platform != 4;

            if (!nativeHandles) {
                lastKeyCode = keyCode;
                cancelTimer();
                keyTimer = new Timer();
                keyTimer.schedule(new KeyRepeatTask(this), 1000L);
            }
        }
    }

    /**
     * Clears the pending action and keyHeld, so the next press may start the repeat timer again.
     * If a repeat was running, a repaint is requested so the final state is drawn.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
        cancelTimer();
        try {
            int mapped = translateKey(keyCode);
            byte prevAction = pendingAction;
            setPendingState(mapped, 0);
            if (prevAction == 2) {
                requestFullRepaint();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A native repeat replaces the fallback timer and turns the key into a pending repeat that
     * paint dispatches.
     */
    protected final void keyRepeated(int keyCode) {
        keyHeld = true;
        cancelTimer();
        try {
            int mapped = translateKey(keyCode);
            requestAction(mapped);
        } catch (Exception e) {
        }
    }

    /**
     * Paints the parts selected by repaintFlags in this order: content with the focus border and
     * scroll bar, the bottom status bar, the toolbar with the title and tab strip, then the
     * overlay and the panel. Afterwards it dispatches any pending key, so key handling and drawing
     * alternate on the paint thread.
     */
    protected final void paint(Graphics g) {
        // The shared wrapper is created once and then pointed at each new Graphics.
        if (Browser.graphicsWrapper == null) {
            Browser.graphicsWrapper = new OffsetGraphics(g);
        } else {
            Browser.graphicsWrapper.setGraphics(g);
        }

        try {
            OffsetGraphics graphics = Browser.graphicsWrapper;

            long paintStart = System.currentTimeMillis();
            MenuNavigator focusedTab = null;
            // Flags are taken and cleared first, so requests made during this paint are kept for
            // the next one.
            int flags = repaintFlags;
            repaintFlags = 0;
            try {
                // The layout is redone when the height changed or the tab count crossed one since
                // the last layout.
                if (getHeight() != screenHeight
                        || (hasMultipleTabs && tabs.size() == 1)
                        || (!hasMultipleTabs && tabs.size() > 1)) {
                    updateLayout();
                }

                focusedTab = getFocusedTab();

                if ((!Util.hasFlag(flags, 16) || Util.hasFlag(flags, 30))
                        && (Util.hasFlag(flags, 2) || flags == 0)) {
                    graphics.saveClip();
                    // Content drawing is clipped to the content band.
                    graphics.g.setClip(0, contentTop,
                            Browser.screenWidth, contentHeight);
                    // paintItems returns whether the page needs a scroll bar.
                    boolean showScrollBar = focusedTab.paintItems(graphics);

                    Deck currentDeck = focusedTab.getCurrentItem();
                    short selectedIndex = currentDeck.selected;

                    if (selectedIndex != -1) {

                        byte fieldType = currentDeck.types[selectedIndex];

                        byte fieldState = currentDeck.subtypes[selectedIndex];

                        short fieldX = currentDeck.xPos[selectedIndex];

                        int fieldY = currentDeck.yPos[selectedIndex];

                        short fieldWidth = currentDeck.widths[selectedIndex];

                        int fieldHeight = currentDeck.heights[selectedIndex];

                        // The visible height excludes the deck's vertical scroll offset when it
                        // has one.
                        int visibleHeight = contentHeight
                                - (currentDeck.scrollOffsets == null
                                ? 0 : currentDeck.scrollOffsets[1]);

                        // The focus border is drawn only for item types that can be highlighted
                        // and only when visibilityOf returns 0 for the item.
                        if (Util.isHighlightable(fieldType, fieldState)
                                && Util.visibilityOf(currentDeck,
                                        selectedIndex,
                                        currentDeck.font.getHeight(),
                                        visibleHeight) == 0) {
                            graphics.saveState();
                            focusedTab.drawBorder(graphics, fieldX,
                                    fieldY, fieldWidth,
                                    fieldHeight, fieldType,
                                    fieldState, true);
                            graphics.restoreState();
                        }
                    }

                    if (showScrollBar) {
                        Deck deck = focusedTab.getCurrentItem();

                        // The bar starts below any vertical offset and runs to the bottom of the
                        // content band.
                        int barY = contentTop
                                + (deck.scrollOffsets != null
                                ? deck.scrollOffsets[1] : 0);

                        int barHeight = contentHeight
                                - (barY - contentTop);

                        if (deck == null) {
                            deck = focusedTab.getCurrentItem();
                        }

                        int totalHeight = deck.contentHeight;
                        int barX = Browser.screenWidth
                                - Browser.scrollBarWidth;

                        byte barWidth = Browser.scrollBarWidth;

                        int scrollY = deck.scrollY;

                        // A deck background of -1140850689 is drawn with highlightColor instead.
                        int trackColor = -1140850689
                                == deck.backgroundColor
                                ? Browser.highlightColor
                                : deck.backgroundColor;

                        if (barWidth > 0 && totalHeight >= barHeight) {
                            int thumbHeight;
                            // The thumb shrinks with page length but never below 10 px. Example: a
                            // 280 px bar and a 1400 px page give 280*280/1400 = 56 px.
                            if ((thumbHeight = barHeight * barHeight / totalHeight) < 10) {
                                thumbHeight = 10;
                            }

                            // The thumb moves over the bar less its own height in step with
                            // scrollY. Example: scrollY 560 of the 1120 px range gives
                            // 560*224/1120 = 112 px. An exact fit divides by 1 to avoid dividing
                            // by zero.
                            int thumbOffset = scrollY * (barHeight - thumbHeight)
                                    / (totalHeight - barHeight == 0 ? 1 : totalHeight - barHeight);

                            graphics.saveState();
                            graphics.setColor(15263976);
                            graphics.g.fillRect(barX, barY, barWidth, barHeight);
                            int thumbY = barY + thumbOffset;
                            graphics.setColor(10329501);
                            graphics.g.fillRect(barX, thumbY + 2, barWidth, thumbHeight - 4);
                            graphics.g.drawLine(barX + 1, thumbY + 1, barX + barWidth - 2, thumbY + 1);
                            graphics.g.drawLine(barX + 1, thumbY + thumbHeight - 2, barX + barWidth - 2, thumbY + thumbHeight - 2);
                            graphics.restoreState();
                        } else {
                            // A page no taller than the bar shows only the track colour.
                            graphics.setColor(trackColor);
                            graphics.g.fillRect(barX, barY, barWidth, barHeight);
                        }
                    }

                    graphics.restoreClip();
                    System.currentTimeMillis();
                }

                // The status bar is drawn when all parts are repainted or when bit 8 or bit 2 is
                // set.
                if (flags == 0 || Util.hasFlag(flags, 8)
                        || Util.hasFlag(flags, 2)) {
                    statusBar: {
                        if (layoutMode != 2) {
                            int[] barColors = new int[]{
                                1974052, 1842465, 1645086, 1513242,
                                1315862, 1118739, 987153};

                            int barHeight = bottomBarBounds[1]
                                    - bottomBarBounds[0];

                            // The clip starts 2 px above the bar so the two separator lines fit.
                            graphics.g.setClip(0,
                                    bottomBarBounds[0] - 2,
                                    Browser.screenWidth, barHeight + 2);
                            int edgeColor = 3026489;

                            Image barImage = barImages[1];

                            int imageHeight = 0;
                            int imageWidth = 0;
                            if (barImage != null) {
                                imageHeight = barImage.getHeight();
                                imageWidth = barImage.getWidth();
                            }

                            // The cached bar image is rebuilt whenever the bar size or the screen
                            // width changes.
                            if (imageHeight != barHeight
                                    || imageWidth != Browser.screenWidth
                                    || barImage == null) {

                                Image newImage = Image.createImage(
                                        Browser.screenWidth, barHeight);

                                OffsetGraphics imageGraphics = new OffsetGraphics(
                                        newImage.getGraphics());

                                imageGraphics.fillStripes(barColors, 0, 0,
                                        Browser.screenWidth, barHeight - 2,
                                        false);

                                imageGraphics.setColor(0);

                                int lineY = barHeight - 2;
                                imageGraphics.fillRect(0, lineY,
                                        Browser.screenWidth, 2);

                                imageGraphics.setColor(barColors[5]);

                                imageGraphics.drawLine(1, lineY,
                                        Browser.screenWidth - 2, lineY);

                                imageGraphics.setColor(barColors[6]);

                                lineY++;
                                imageGraphics.drawLine(2, lineY,
                                        Browser.screenWidth - 3, lineY);

                                barImages[1] = null;

                                graphics.g.drawImage(newImage, 0,
                                        bottomBarBounds[0],
                                        Graphics.TOP | Graphics.LEFT);

                                barImages[1] = null;
                                barImages[1] = newImage;
                                barImage = newImage;
                            }

                            if (barImage != null) {
                                int lineY = bottomBarBounds[0] - 2;

                                graphics.g.setColor(0);

                                graphics.g.drawLine(0, lineY,
                                        Browser.screenWidth, lineY);

                                graphics.g.setColor(edgeColor);

                                lineY++;
                                graphics.g.drawLine(0, lineY,
                                        Browser.screenWidth, lineY);

                                graphics.g.drawImage(barImage, 0, ++lineY,
                                        Graphics.TOP | Graphics.LEFT);

                            }
                        }

                        MenuNavigator nav = focusedTab;

                        int y = bottomBarBounds[0] - 2;
                        int barWidth = Browser.screenWidth;
                        int barHeight = bottomBarBounds[1]
                                - bottomBarBounds[0];

                        // Mode 2 has no bottom bar, so a status strip is drawn over the bottom of
                        // the content only while the tab is busy.
                        if (nav.app.layoutMode == 2) {
                            if (!nav.isBusy()) {
                                break statusBar;
                            }

                            int statusH = nav.app.smallFont.getHeight() + 2;

                            y = contentTop + contentHeight - statusH;
                            barWidth = Browser.screenWidth;
                            barHeight = statusH;

                            graphics.setColor(2829618);

                            graphics.g.fillRect(0, y, barWidth, barHeight);
                        }

                        graphics.g.setClip(0, y, barWidth, barHeight);

                        graphics.saveState();
                        graphics.setColor(12699857);

                        graphics.setFont(nav.app.font);
                        String leftLabel = null;
                        String rightLabel = null;
                        int labelWidth = barWidth;

                        long now = System.currentTimeMillis();
                        if (!nav.isPrimaryMode()) {

                            // The clock text is refreshed at most once a minute, in the shared
                            // Util fields.
                            if (now - Util.clockUpdated > 60000L) {
                                Util.clockUpdated = now;
                                Util.clockText = Util.formatTime(0, now);
                            }

                            graphics.drawString(Util.clockText, 2, y, barWidth - 2, barHeight,
                                    2, 2, false);

                        }

                        // The left label comes from the tab's current link command and the right
                        // label from its pending link command.
                        ActionCommand leftCommand = nav.currentLink;

                        ActionCommand rightCommand = nav.pendingLink;

                        if (leftCommand != null) {
                            leftLabel = leftCommand.getLabel();

                        }

                        if (rightCommand != null) {
                            rightLabel = rightCommand.getLabel();

                        }

                        // An open panel or overlay in state 1 makes the left key read Choose.
                        if (!nav.isPrimaryMode()
                                && nav.currentPanel != null
                                && nav.currentPanel.state == 1) {
                            leftLabel = "Choose";
                        } else if (nav.overlay != null
                                && nav.overlay.state == 1) {
                            leftLabel = "Choose";
                        }

                        // In primary mode a caption replaces the left label, and the loading dots
                        // are appended.
                        if (nav.isPrimaryMode()) {
                            if (nav.caption != null
                                    && nav.caption.length() > 0) {

                                leftLabel = nav.caption;

                            }

                            leftLabel = new StringBuffer().append(leftLabel)
                                    .append(new String(nav.app.nextLoadingDots())).toString();

                        }
                        // In primary mode the label area gives up the right label's width plus 5
                        // px.
                        if (rightLabel != null && nav.isPrimaryMode()) {
                            labelWidth -= nav.app.font.stringWidth(rightLabel) + 5;
                        }

                        int progressHeight = barHeight + 1;
                        // The progress bar is drawn while the primary mode's scrollPos is above
                        // zero.
                        if (nav.isPrimaryMode()
                                && nav.scrollPos > 0) {
                            graphics.saveClip();
                            Image trackImage;
                            // Track and fill images are cached in slots 7 and 4 and rebuilt only
                            // when the label width or bar height changes.
                            if (nav.app.barImages[7] != null
                                    && nav.app.barImages[7].getHeight() == progressHeight
                                    && nav.app.barImages[7].getWidth() == labelWidth) {
                                trackImage = nav.app.barImages[7];
                            } else {
                                trackImage = nav.app.barImages[7] = Image.createImage(
                                        labelWidth, progressHeight);

                                OffsetGraphics trackGraphics = new OffsetGraphics(
                                        trackImage.getGraphics());

                                int topColor = 7895160;
                                int secondColor = 10197915;
                                int[] trackColors = {
                                    11513775, 12105912, 12829635,
                                    13553358, 13553358};

                                trackGraphics.setColor(topColor);

                                trackGraphics.drawLine(0, 0, labelWidth, 0);

                                trackGraphics.setColor(secondColor);

                                trackGraphics.drawLine(0, 1, labelWidth, 1);

                                trackGraphics.fillStripes(trackColors, 0, 2, labelWidth, progressHeight - 2,
                                        false);
                            }

                            Image fillImage;
                            if (nav.app.barImages[4] != null
                                    && nav.app.barImages[4].getHeight() == progressHeight
                                    && nav.app.barImages[4].getWidth() == labelWidth) {
                                fillImage = nav.app.barImages[4];
                            } else {
                                nav.app.barImages[4] = null;

                                fillImage = nav.app.barImages[4] = Image.createImage(
                                        labelWidth, progressHeight);

                                OffsetGraphics fillGraphics = new OffsetGraphics(
                                        fillImage.getGraphics());

                                int topColor = 6920681;
                                int secondColor = 4292321;
                                int[] fillColors = {
                                    4292321, 3437518, 2648509,
                                    677803, 1138864};

                                fillGraphics.setColor(topColor);

                                fillGraphics.drawLine(0, 0, labelWidth, 0);

                                fillGraphics.setColor(secondColor);

                                fillGraphics.drawLine(0, 1, labelWidth, 1);

                                fillGraphics.fillStripes(fillColors, 0, 2, labelWidth, progressHeight - 2,
                                        false);
                            }

                            graphics.g.setClip(0, y, labelWidth, progressHeight + 1);

                            graphics.g.drawImage(trackImage, 0, y + 1,
                                    Graphics.TOP | Graphics.LEFT);

                            // The fill covers the share of scrollPos over scrollStep. Example: a
                            // 200 px area at 3 of 10 shows a 60 px fill.
                            int fillWidth = labelWidth * nav.scrollPos / nav.scrollStep;
                            graphics.g.setClip(0, y,
                                    fillWidth, progressHeight + 1);
                            graphics.g.drawImage(fillImage, 0, y + 1,
                                    Graphics.TOP | Graphics.LEFT);

                            if (leftLabel != null) {

                                int textColor = 16777215;

                                // The label is drawn in black across the full width and then again
                                // in white clipped to the fill, so each part stays readable on its
                                // own background.
                                graphics.setColor(0);
                                graphics.drawString(leftLabel, 2, y, labelWidth - 2, barHeight,
                                        1, 2, false);
                                graphics.setColor(textColor);
                                graphics.g.setClip(0, y, fillWidth, progressHeight);
                                graphics.drawAlignedString(leftLabel, 2, y, labelWidth - 2, barHeight,
                                        1, 2, false, 1);
                            }

                            graphics.restoreClip();
                            graphics.setColor(12699857);
                        } else if (leftLabel != null) {
                            // Without a progress bar, the left label gives up the right label's
                            // width.
                            int leftWidth = barWidth - 2;
                            if (rightLabel != null) {
                                leftWidth -= nav.app.font.stringWidth(rightLabel);
                            }

                            graphics.drawString(leftLabel, 2, y, leftWidth, barHeight,
                                    1, 2, false);
                        }

                        if (rightLabel != null) {
                            graphics.drawString(rightLabel, 2, y, barWidth - 4, barHeight,
                                    3, 2, false);
                        }

                        graphics.restoreState();
                    }
                }

                // The toolbar and tab strip are drawn when all parts are repainted or when bit 2
                // or bit 4 is set.
                if (flags == 0 || Util.hasFlag(flags, 2)
                        || Util.hasFlag(flags, 4)) {
                    if (layoutMode == 0
                            || layoutMode == 4) {
                        // The toolbar only shows in modes 0 and 4 when its bounds are not empty.
                        if (toolbarBounds[1] != toolbarBounds[0]) {

                            int toolbarHeight = toolbarBounds[1]
                                    - toolbarBounds[0];

                            graphics.g.setClip(0,
                                    toolbarBounds[0],
                                    Browser.screenWidth, toolbarHeight + 1);

                            int toolbarWidth = Browser.screenWidth;
                            int[] toolbarColors = new int[]{
                                3026997, 2961204, 2829618, 2697775,
                                2500396, 2303017, 2040101,
                                1842722, 1645343, 1513500,
                                1381914};

                            Image toolbarImage = barImages[0];
                            int imageHeight = 0;
                            int imageWidth = 0;
                            if (toolbarImage != null) {
                                imageHeight = toolbarImage.getHeight();
                                imageWidth = toolbarImage.getWidth();
                            }

                            // The toolbar image is rebuilt when missing or when its size no longer
                            // matches.
                            if (toolbarImage == null || imageHeight != toolbarHeight
                                    || imageWidth != toolbarWidth) {

                                Image newImage = Image.createImage(toolbarWidth, toolbarHeight);
                                OffsetGraphics imageGraphics = new OffsetGraphics(
                                        newImage.getGraphics());

                                imageGraphics.fillStripes(toolbarColors, 0, 0,
                                        toolbarWidth, toolbarHeight, false);

                                barImages[0] = null;
                                barImages[0] = newImage;
                                toolbarImage = newImage;
                            }

                            if (toolbarImage != null) {
                                graphics.g.drawImage(toolbarImage, 0, 0,
                                        Graphics.TOP | Graphics.LEFT);

                                graphics.g.setColor(0);
                                graphics.g.fillRect(0, 0, toolbarWidth, 2);

                                graphics.g.setColor(toolbarColors[0]);

                                graphics.g.drawLine(2, 0,
                                        toolbarWidth - 3, 0);

                                graphics.g.setColor(toolbarColors[1]);

                                graphics.g.drawLine(1, 1, toolbarWidth
                                        - 2, 1);

                            }

                        }

                        Deck titleDeck = focusedTab.getCurrentItem();
                        if (titleDeck != null && contentTop != 0) {

                            // The title keeps a margin of the width of "GU" plus 4 px on each
                            // side, and is cut with "...." to fit.
                            int margin = 4 + focusedTab.app.font.stringWidth("GU");
                            int titleHeight = toolbarBounds[1]
                                    - toolbarBounds[0];

                            int titleWidth = Browser.screenWidth - margin
                                    - margin;

                            int clipWidth = Browser.screenWidth - margin;

                            graphics.g.setClip(margin, -2, clipWidth, titleHeight);

                            String title;
                            // A page with no title shows a fixed fallback title.
                            if (Strings.isEmpty(title = titleDeck.title)) {
                                title = "MiniWeb";
                            }

                            graphics.saveState();
                            graphics.setColor(12699857);

                            graphics.setFont(focusedTab.app.font);
                            graphics.drawString(Strings.truncate(title, titleWidth, focusedTab.app.font,
                                    "...."), margin, 0, titleWidth,
                                    toolbarBounds[1]
                                    - toolbarBounds[0],
                                    1, 2, false);

                            graphics.restoreState();
                        }

                    }

                    drawTabBar(graphics);

                }

                // The overlay and panel are drawn last, over both the content and the toolbar
                // area.
                if (flags == 0 || Util.hasFlag(flags, 2)
                        || Util.hasFlag(flags, 4) || Util.hasFlag(flags, 16)) {
                    ActionMenu overlay;

                    if (focusedTab.overlay != null
                            && focusedTab.overlay.state != 0
                            && (overlay = focusedTab.overlay).state == 1) {

                        graphics.g.setClip(0, 0, Browser.screenWidth,
                                contentHeight + contentTop);

                        graphics.saveState();

                        graphics.setFont(focusedTab.app.font);

                        overlay.paint(graphics);

                        graphics.restoreState();
                    }

                }

                if (flags == 0 || Util.hasFlag(flags, 2)
                        || Util.hasFlag(flags, 4) || Util.hasFlag(flags, 16)) {
                    ActionMenu panel;
                    if ((panel = focusedTab.currentPanel) != null
                            && panel.state == 1) {
                        graphics.g.setClip(0, 0,
                                Browser.screenWidth, contentHeight
                                + contentTop);

                        graphics.saveState();
                        graphics.setFont(focusedTab.app.font);
                        panel.paint(graphics);

                        graphics.restoreState();
                    }

                }

            } catch (OutOfMemoryError oom) {
                // Running out of memory while painting starts a full reclaim; other errors are
                // dropped so the frame still finishes.
                reclaimMemoryDefault();
            } catch (Throwable th) {
            } finally {

                // While more work is pending, a frame takes at least 30 ms. Example: a 12 ms paint
                // sleeps 18 ms.
                if (focusedTab != null && pendingAction != 0
                        || repaintFlags != 0) {

                    int elapsed;
                    if ((elapsed = (int) (System.currentTimeMillis() - paintStart)) < 30) {
                        Util.sleep(30 - elapsed);
                    }

                }

                // The pending key is dispatched after drawing, as a repeat for action 2 and as a
                // single press otherwise. pendingAction is not cleared here, so each later paint
                // dispatches it again until keyReleased or another press resets it.
                if (focusedTab != null && pendingAction != 0) {
                    try {
                        if (pendingAction == 2) {
                            try {
                                dispatchToTab(pendingValue, 1);
                            } catch (Exception ex) {
                            }
                        } else {
                            dispatchToTab(pendingValue, 0);
                        }
                    } catch (Exception ex) {
                    }

                } else {
                    repaintIfPending();
                }
            }

        } catch (Exception ex) {
        }
        // Releasing the Graphics keeps the shared wrapper from being used outside paint.
        if (Browser.graphicsWrapper != null) {
            Browser.graphicsWrapper.setGraphics(null);
        }
    }

    public final void requestFullRepaint() {
        // 30 is the sum of bits 2, 4, 8 and 16, which requests every part of the frame.
        repaintFlags |= 30;
        repaint();
    }

    /**
     * Repaints only when a part was requested, for example during the previous paint.
     */
    public final void repaintIfPending() {
        if (repaintFlags != 0) {
            repaint();
        }
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * The press point is both the start of any drag and the first drag reference.
     */
    protected final void pointerPressed(int x, int y) {
        pressStartX = dragX = (short) x;
        pressStartY = dragY = (short) y;
    }

    /**
     * Scrolls the focused page as the pointer moves, at most once every 40 ms. Nothing happens
     * while a menu screen is active or when the press started outside the content band.
     */
    protected final void pointerDragged(int x, int y) {
        if (getFocusedTab().getActiveScreen() != null) {
            return;
        }
        if (pressStartY <= contentTop
                || pressStartY >= contentTop + contentHeight
                || System.currentTimeMillis() - lastDragTime <= 40L) {
            return;
        }

        lastDragTime = System.currentTimeMillis();

        MenuNavigator nav = getFocusedTab();

        Deck deck = nav.getCurrentItem();

        // View mode -9, used for the zoomed image page, also pans sideways through the deck's
        // first scroll offset.
        if (deck.viewMode == -9) {
            int dx = x - dragX;
            if (deck.scrollOffsets == null) {
                deck.scrollOffsets = new short[2];
            }

            deck.scrollOffsets[0] += dx;

            // The page scrolls against the finger: dragging down by 10 px scrolls up by 10 px.
            int scrollAmount = -(y - dragY);

            getFocusedTab();

            MenuNavigator.scrollBy(deck,
                    scrollAmount);
        } else {
            int scrollDelta;
            // A drag that starts on the scroll bar, or within 5 px left of it, moves through the
            // page in proportion to its full height. Example: a 280 px view and a 1400 px page
            // turn a 10 px drag into a 50 px scroll. Elsewhere the page follows the finger.
            if (pressStartX > contentWidth - 5) {
                scrollDelta = (y - dragY) * deck.contentHeight
                        / contentHeight;
            } else {
                scrollDelta = -(y - dragY);
            }

            getFocusedTab();

            MenuNavigator.scrollBy(deck, scrollDelta);
        }

        requestFullRepaint();
        dragX = (short) x;
        dragY = (short) y;
    }

    protected final void pointerReleased(int x, int y) {
        // A tap is a release within 10 px of the press on both axes. A longer horizontal move is
        // checked as a swipe further down.
        if (Math.abs(pressStartX - x) < 10
                && Math.abs(pressStartY - y) < 10) {

            MenuNavigator nav = getFocusedTab();

            ActionMenu overlay;
            if ((overlay = nav.getActiveScreen()) == null) {
                // In the bottom bar, a tap narrower than the sample label's width from the left
                // edge is the left soft key (-6), and one inside that width from the right edge is
                // the right soft key (-7). The middle does nothing.
                if (y > bottomBarBounds[0]
                        && y < bottomBarBounds[1]) {

                    int labelWidth = font.stringWidth("1To Determine1");

                    if (x >= labelWidth) {
                        if (x < screenWidth) {
                            if (x > screenWidth - labelWidth) {
                                scheduleKeyAction(-7);
                            }

                        }
                    } else {
                        scheduleKeyAction(-6);
                    }

                } else if (y > 0
                        && y <= tabStripBounds[1]) {
                    // The tab hit test splits the full width evenly and gives the remainder to the
                    // current tab. Example: 240 px, three tabs, tab 1 current: tab 0 ends at 80
                    // and tab 1 at 160.
                    if (tabs.size() <= 1) {
                        return;
                    }

                    int tabCount = tabs.size();
                    int tabWidth = screenWidth / tabCount;
                    int extraPixels = screenWidth % tabCount;

                    int clickedTab = -1;
                    int currentX = 0;

                    for (int i = 0; i < tabCount; i++) {
                        currentX += tabWidth;

                        if (currentTabIndex == i) {
                            currentX += extraPixels;
                        }

                        if (x <= currentX) {
                            clickedTab = i;
                            break;
                        }

                    }
                    if (clickedTab >= 0
                            && clickedTab < tabCount) {
                        currentTabIndex = clickedTab;
                    }
                    requestFullRepaint();
                } else if (y > contentTop
                        && y < contentTop + contentHeight
                        && x < contentWidth) {

                    Deck deck;
                    // Content coordinates add the page's scrollY to the tap's offset below
                    // contentTop.
                    int contentY = y - contentTop
                            + (deck = nav.getCurrentItem()).scrollY;

                    short[] range;
                    // Only items in the visible range, entries 2 and 3 of getVisibleRange, are
                    // tested.
                    short firstVisible = (range = nav.getVisibleRange(deck))[2];
                    short lastVisible = range[3];
                    int hitIndex = -1;

                    for (int i = firstVisible; i <= lastVisible; i++) {
                        short fieldX = deck.xPos[i];
                        int fieldY = deck.yPos[i];
                        short fieldW = deck.widths[i];
                        int fieldH = deck.heights[i];
                        // Items with a positive size are hit-tested as rectangles.
                        if (fieldW > 0 && fieldH > 0) {
                            if (x >= fieldX
                                    && x <= fieldX + fieldW
                                    && contentY >= fieldY
                                    && contentY <= fieldY + fieldH) {
                                hitIndex = i;
                                break;
                            }

                        } else {
                            // Wrapped items store their start and end points negated.
                            int lineHeight = deck.font.getHeight();
                            int startX = -fieldX;
                            int startY = -fieldY;
                            int endX = -fieldW;
                            int endY = -fieldH;
                            if (contentY <= lineHeight + endY
                                    && contentY >= startY) {
                                if (contentY >= startY - lineHeight
                                        && contentY <= endY
                                        || contentY >= startY
                                        && contentY <= startY + lineHeight
                                        && x >= startX
                                        || contentY >= endY
                                        && contentY <= endY + lineHeight
                                        && x <= endX) {
                                    hitIndex = i;
                                    break;
                                }

                            }

                        }

                    }

                    // A navigable hit becomes the selection. Any hit then fires FIRE, which acts
                    // on the current selection.
                    if (hitIndex != -1) {
                        byte hitType = deck.types[hitIndex];

                        boolean isSelectable = Strings.isNavigable(hitType,
                                deck.subtypes[hitIndex]);

                        if (isSelectable) {
                            deck.selected = deck.previousSelected = (short) hitIndex;
                        }

                    }

                    if (hitIndex != -1) {
                        scheduleKeyAction(FIRE);
                    }

                    requestFullRepaint();
                }

            } else {
                overlay.handlePointer(x, y);

                repaintIfPending();
            }
        } else {

            // A swipe needs an earlier drag, less than 20 px of vertical travel and more than a
            // third of the content width sideways. Example: on a 236 px wide view the finger must
            // move over 78 px. Zoomed image pages are excluded.
            MenuNavigator nav = getFocusedTab();

            if ((nav.getCurrentItem()).viewMode != -9) {
                if (pressStartX != dragX
                        && Math.abs(pressStartY - y) < 20
                        && Math.abs(pressStartX - x) > contentWidth / 3) {

                    MenuNavigator activeTab = getFocusedTab();
                    byte direction;
                    // Swiping right goes back and swiping left goes forward.
                    if (x > pressStartX) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }

                    activeTab.moveCursor(direction);
                }
            }
        }
    }

    /**
     * Turns a raw key code into the codes the tabs expect: -6 and -7 for the soft keys, -8 for
     * clear, FIRE, the game directions, and -10000 for a group of device keys. Digit, star and
     * pound keys pass through unchanged.
     */
    private int translateKey(int keyCode) {
        if (isNumericKey(keyCode)) {
            return keyCode;
        }
        int mapped = 0;
        String keyName = null;
        try {
            keyName = getKeyName(keyCode);
        } catch (Exception ex) {
        }
        // Key names are tried first, in lower case, because soft keys use different raw codes on
        // different devices.
        if (keyName != null) {
            if (!Strings.isEmpty(keyName)) {
                String lower;
                if ((lower = keyName.toLowerCase()).equals("sk2(left)")) {
                    mapped = -6;
                } else if (lower.equals("sk1(right)")) {
                    mapped = -7;
                } else {
                    // A soft key name ending in '1' or starting with "left" is the left key,
                    // unless the raw code is -7. Example: "soft1" with code -6 gives -6.
                    if (lower.indexOf("soft") != -1) {
                        if (lower.charAt(lower.length() - 1) == '1'
                                || lower.startsWith("left")) {
                            mapped = keyCode != -7
                                    ? -6 : -7;
                            return mapped;
                        }
                        // A name ending in '2' or '4', or starting with "right", is the right key,
                        // unless the raw code is -6.
                        if (lower.charAt(lower.length() - 1) == '2'
                                || lower.startsWith("right")
                                || lower.charAt(lower.length()
                                        - 1) == '4') {
                            mapped = keyCode != -6
                                    ? -7 : -6;
                            return mapped;
                        }
                    }
                    if (lower.equals("clear")) {
                        mapped = -8;
                    } else if (lower.equals("select")
                            || lower.equals("ok")
                            || lower.equals("send")
                            || lower.equals("fire")
                            || lower.equals("navi-center")
                            || lower.equals("start")
                            || lower.equals("enter")) {
                        mapped = FIRE;
                    } else if (lower.equals("up")
                            || lower.equals("navi-up")
                            || lower.equals("up arrow")
                            || lower.equals("\u2191")) {
                        mapped = UP;
                    } else if (lower.equals("down")
                            || lower.equals("navi-down")
                            || lower.equals("down arrow")
                            || lower.equals("\u2193")) {
                        mapped = DOWN;
                    } else if (lower.equals("left")
                            || lower.equals("navi-left")
                            || lower.equals("left arrow")
                            || lower.equals("sideup")
                            || lower.equals("\u2190")) {
                        mapped = LEFT;
                    } else if (lower.equals("right")
                            || lower.equals("navi-right")
                            || lower.equals("right arrow")
                            || lower.equals("sidedown")
                            || lower.equals("\u2192")) {
                        mapped = RIGHT;
                    } else {
                        // -99999 means the name gave no answer, so the raw-code table below is
                        // tried.
                        mapped = -99999;
                    }
                }
            } else {
                mapped = -99999;
            }

            if (mapped != -99999) {
                return mapped;
            }
        }
        int code = keyCode;

        // Letters pass through first. Code -11 on platform 0 and -22 on platform 2 become 0. The
        // remaining lists map raw codes to the left soft key, the right soft key, FIRE, clear and
        // -10000; anything else gets -99999.
        mapped = keyCode >= 97
                && code <= 122
                || code >= 65
                && code <= 90
                ? code
                : code == -11
                && Util.platform == 0
                ? 0
                : code == -22
                && Util.platform == 2
                ? 0
                : code != -6
                && code != -21 && code != 21
                && code != -202 && code != 57345
                && code != 113 && code != 65
                && code != 66 ? code != -7
                && code != -22
                && code != 22
                && code != -203
                && code != 57346 && code != 68
                && code != 67 && code != 112
                && code != 106 ? code != -5
                && code != -10 && code != -20
                && code != 20 && code != 23
                && code != -14 && code != -26
                && code != -200 && code != 13
                ? code != -8 && code != 8
                ? code != -11 && code != -16
                && code != -19 && code != -204 ? -99999 : -10000 : -8 : FIRE : -7 : -6;

        // Unknown codes fall back to the game action, and to the raw code when there is none.
        if (mapped == -99999) {
            int gameKey;
            if ((gameKey = mapGameKey(keyCode)) != 0) {
                return gameKey;
            }
            return keyCode;
        }
        return mapped;
    }

    public static boolean isNumericKey(int keyCode) {
        return keyCode >= KEY_NUM0
                && keyCode <= KEY_NUM9 || keyCode == KEY_STAR
                || keyCode == KEY_POUND;
    }

    private int mapGameKey(int keyCode) {
        int gameKey = 0;
        // Letters, -8, -11, '!', '?' and '+' to '-' are returned unchanged. Other codes go to
        // getGameAction, and 0 is returned when it has no mapping or throws.
        if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90 || keyCode == -8 || keyCode == -11 || keyCode == 33
                || keyCode == 63 || keyCode >= 43
                && keyCode <= 45) {
            return keyCode;
        }

        try {
            gameKey = getGameAction(keyCode);

        } catch (Exception ex) {
        }
        return gameKey;
    }

    // Gives the key repeat task access to the key translation.
    static int translateKeyFor(Browser browser, int keyCode) {
        // Called from outside the instance, so the key translation itself can stay private.
        return browser.translateKey(keyCode);
    }
}
