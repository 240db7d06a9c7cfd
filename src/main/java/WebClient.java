import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the splash, creates the browser and restores the saved session, and saves
 * the session again on pause and exit.
 */
public final class WebClient extends MIDlet {

    public static Display display = null;
    public static Browser browser = null;

    /**
     * Memory held back while pages are laid out (PageLoader reserves four times the page size).
     * A layout that runs out of memory clears it and lays out again.
     */
    public static ByteBuffer cache = new ByteBuffer(0);

    /**
     * Shown until start-up ends. Browser.showNotify drops it.
     */
    public SplashScreen splash = null;

    /**
     * MIDP calls startApp again after pauseApp, so the build must run only once.
     */
    private boolean started = false;

    /**
     * The first call builds everything; a call after pauseApp only shows the browser again,
     * unless the splash is still up.
     */
    protected final void startApp() {
        if (started) {
            // While the splash is up, start-up has not ended, and event 4 will show the browser.
            if (splash == null) {
                display.setCurrent(browser);
            }
            return;
        }
        started = true;
        // display must be set first, because SplashScreen.onEvent uses it to show the browser.
        display = Display.getDisplay(this);
        // Reading Config.fontSize loads the settings.
        Util.loadFonts();
        splash = new SplashScreen();
        display.setCurrent(splash);
        browser = new Browser(this);
        // canvas must be set before restoreSession, which may send event 4 and show it straight
        // away.
        splash.canvas = browser;
        browser.restoreSession(false);
        // The daily command query, unless restoreSession has just made it.
        browser.queryCommandIfDue();
    }

    protected final void pauseApp() {
        if (browser != null) {
            // browser is null if startApp never got that far, so there is nothing to save.
            browser.saveState();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (browser != null) {
            browser.saveState();
        }
    }
}
