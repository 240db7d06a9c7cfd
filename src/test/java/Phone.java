import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet the way the phone does, in MicroEmulator without a window, and
 * presses its keys and taps its screen. One start per JVM (surefire forks one per test class).
 */
final class Phone {
    /**
     * MIDP key codes as MicroEmulator delivers them; digits and * # use their characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = '*', POUND = '#';

    private Phone() {
    }

    /** Starts WebClient with a JAD whose Gateway-URL is the given address. */
    static void start(String gatewayUrl) throws Exception {
        start(gatewayUrl, null);
    }

    /** As start(gatewayUrl), with the record store kept in files under home (null: in memory). */
    static void start(String gatewayUrl, File home) throws Exception {
        File jad = File.createTempFile("WebClient", ".jad");
        jad.deleteOnExit();
        java.io.Writer w = new java.io.FileWriter(jad);
        // The minimum JAD that starts the MIDlet; Gateway-URL is the property the MIDlet reads.
        w.write("MIDlet-1: WebClient,,WebClient\nMIDlet-Name: WebClient\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: WebClient\nGateway-URL: " + gatewayUrl + "\n");
        w.close();
        if (home != null) {
            // File record stores live under user.home, so it must be set before the emulator
            // starts.
            System.setProperty("user.home", home.getPath());
        }
        // The system class loader lets the tests read the MIDlet's static fields, such as
        // WebClient.browser.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", home != null ? "file" : "memory",
            "--propertiesjad", jad.getPath(), "WebClient"});
        waitFor(new Check() {
            public boolean done() {
                // The browser may exist before it is on screen; keys sent earlier would reach
                // another screen.
                return WebClient.browser != null && display().getCurrent() == WebClient.browser;
            }
        }, 20000);
    }

    /**
     * Presses the key that chooses Exit and waits until the MIDlet has exited. No repaint is
     * awaited: the screen of the exited MIDlet paints no more, and a wait for one never ends.
     */
    static void exit(int exitKey) throws Exception {
        Browser old = WebClient.browser;
        DisplayAccess exiting = display();
        exiting.keyPressed(exitKey);
        exiting.keyReleased(exitKey);
        // webClient becomes null on exit; 400 tries of 50 ms give up after 20 s.
        for (int i = 0; old.webClient != null; i++) {
            if (i == 400) {
                throw new AssertionError("no exit");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Exits as exit does and starts the MIDlet again in this JVM, as a new start does. Record
     * stores survive; class statics (e.g. the settings Config reads once) do not start over.
     */
    static void exitAndStart(int exitKey) throws Exception {
        final Browser old = WebClient.browser;
        exit(exitKey);
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Check() {
            public boolean done() {
                // Compared with the old browser, because it stays current until the new one
                // replaces it.
                return WebClient.browser != old && display().getCurrent() == WebClient.browser;
            }
        }, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then lets the canvas paint. */
    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // Each character is sent as its own key code, so "#0" presses # and then 0.
            key(digits.charAt(i));
        }
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        display().pointerPressed(x1, y1);
        for (int i = 1; i <= 4; i++) {
            // Four quarter steps 20 ms apart, so the browser sees a drag and not a jump.
            display().pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            Thread.sleep(20);
        }
        display().pointerReleased(x2, y2);
        settle();
    }

    /** Paints the current screen and returns it; writes it as PNG when a file is given. */
    static BufferedImage screen(File png) throws Exception {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(img.getGraphics());
        BufferedImage out = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The MIDP image has no direct view of its pixels; they are copied through an int array.
        int[] rgb = new int[d.getWidth() * d.getHeight()];
        img.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        out.setRGB(0, 0, d.getWidth(), d.getHeight(), rgb, 0, d.getWidth());
        if (png != null) {
            ImageIO.write(out, "png", png);
        }
        return out;
    }

    static void settle() throws Exception {
        display().serviceRepaints();
        // Gives work started by the key or paint, such as timers and threads, time to run.
        Thread.sleep(150);
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs at least once, so a condition already met returns at once.
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
        settle();
    }

    /** Waits until the focused tab has finished loading. */
    static void waitLoaded() throws Exception {
        // The wait comes first so that loading has begun; otherwise the check could pass before
        // the load starts.
        Thread.sleep(200);
        waitFor(new Check() {
            public boolean done() {
                return !WebClient.browser.getFocusedTab().isPrimaryMode();
            }
        }, 20000);
    }
}
