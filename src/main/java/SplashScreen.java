import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen. It stays up until start-up has ended (event 4), then shows canvas.
 */
public final class SplashScreen extends Canvas {

    /**
     * 0 while start-up runs, -1 once canvas has been shown.
     */
    public int state = 0;

    /**
     * The screen shown when start-up ends.
     */
    public Displayable canvas = null;

    SplashScreen() {
        setFullScreenMode(true);
    }

    /**
     * Event 4 ends start-up: it comes from restoreSession when no command query is needed, or from
     * the start-up query when it has ended.
     */
    public final void onEvent(int event) {
        // A repeated event 4 returns here, so canvas is made current at most once.
        if (event != 4 || state == -1) {
            return;
        }
        state = -1;
        // A null canvas still sets state to -1, so no later event 4 shows anything.
        if (canvas != null) {
            WebClient.display.setCurrent(canvas);
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(3437518);
        // The line's top goes at half the space left over, which centres the text vertically.
        g.drawString("Loading...", width / 2, (height - font.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }
}
