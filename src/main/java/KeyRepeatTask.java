import java.util.TimerTask;

/**
 * Stands in for key repeat: when it fires, the key last pressed is handed to the browser as a
 * repeating action.
 */
final class KeyRepeatTask extends TimerTask {

    private final Browser browser;

    KeyRepeatTask(Browser browser) {
        this.browser = browser;
    }

    public final void run() {
        // lastKeyCode is read when the timer fires, not when it was scheduled, so the newest key
        // press is the one repeated.
        browser.requestAction(Browser.translateKeyFor(browser, browser.lastKeyCode));
    }
}
