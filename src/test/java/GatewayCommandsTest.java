import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway commands, against the stand-in gateway, from the program's own start. The
 * record store is kept in files, so a second start (a JVM of its own, main below) finds what the
 * first one saved on Exit.
 */
public class GatewayCommandsTest {
    static Origin origin;
    static Gateway gateway;
    /**
     * The record store's files live here, so the second start can read them; removed after the
     * class.
     */
    static File home;

    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        gateway = Gateway.start(0, "src/test/resources/site/gateway-start.html");
        home = Files.createTempDirectory("home").toFile();
        Phone.start(gatewayUrl(), home);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        gateway.stop();
        origin.stop();
        // Reverse order deletes each file before the directory holding it.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    static String gatewayUrl() {
        return "http://127.0.0.1:" + gateway.port() + "/";
    }

    @Test
    public void gatewayCommandsAcrossTwoStarts() throws Exception {
        // A first start with an empty record store shows the start page the gateway's query brought.
        assertEquals("Gateway Start", WapSteps.deck().title);
        assertTrue(WapSteps.text().contains("Welcome from the gateway"));

        // Clear History with Cookies checked: the gateway drops this client's cookies.
        open("gateway-c.echo");
        open("gateway-c.echo");
        // lastCookie is the text after the last bar of the origin's latest request.
        assertTrue(lastCookie().startsWith("seen="));
        menu(3, 3);
        List clear = (List) Phone.current();
        // Only the fifth choice, Cookies, is checked.
        clear.setSelectedFlags(new boolean[] {false, false, false, false, true});
        WapSteps.command("Ok");
        // The Ok is done once the browser is shown again.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.current() == WebClient.browser;
            }
        }, 5000);
        Phone.waitLoaded();
        open("gateway-c.echo");
        assertEquals("", lastCookie());

        // Image Zoom on the focused image at 500%: a larger image, panned by drag and keys.
        open("gateway-page.html");
        Phone.key('8');
        // Key 8 moves the focus to the 40-pixel image.
        assertEquals(40, WapSteps.deck().widths[WapSteps.deck().selected]);
        menu(3, 1);
        ((List) Phone.current()).setSelectedIndex(2, true);
        WapSteps.command("Ok");
        Phone.waitLoaded();
        Deck zoom = WapSteps.deck();
        assertEquals(-9, zoom.viewMode);
        assertEquals(200, zoom.widths[1]);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return redWidth() > 150;
            }
        }, 5000);
        // A drag 60 pixels left pans the zoomed image, so the offset turns negative.
        Phone.drag(150, 100, 90, 100);
        int panned = zoom.scrollOffsets[0];
        assertTrue(panned < -40);
        // Key 4 pans back, so the offset rises from the dragged one.
        Phone.key('4');
        assertTrue(zoom.scrollOffsets[0] > panned);

        // The page's counted link (ext:es:) is followed; the click is kept across starts.
        Phone.key('7');
        Phone.waitLoaded();
        // At most four moves, so a link that is missing fails the next check rather than hanging.
        for (int i = 0; i < 4 && WapSteps.deck().selected != 2; i++) {
            Phone.key('8');
        }
        Phone.key('5');
        Phone.waitLoaded();
        assertEquals(origin.url("gateway-page.html"), WapSteps.deck().url);

        // A bookmark of the page, uploaded from the Sync Bookmark page, then the list emptied.
        Phone.keys("#4");
        Phone.key(Phone.LEFT_SOFT);
        syncBookmarkLink(1);
        Phone.keys("#2");
        Phone.key(Phone.LEFT_SOFT);
        // Menu, two down to Manage, then two down to Delete All.
        keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, WapSteps.deck().itemCount);
        // The second start must report this same time: it sends no query of its own.
        long queried = Config.lastQueryTime;

        // Exit saves the state; the second start the same day sends no query and downloads the
        // bookmarks into the emptied list.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT_SOFT); // Menu > Exit
        Phone.key(Phone.UP);
        Phone.exit(Phone.FIRE);
        // A JVM of its own runs main below on the same gateway and home, headless.
        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", getClass().getName(), gatewayUrl(),
                home.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"));
        StringBuffer report = new StringBuffer();
        StringBuffer all = new StringBuffer();
        // Reads until the second start exits; every line goes into the failure message, only ">> "
        // lines into the report.
        for (String line; (line = out.readLine()) != null;) {
            all.append(line).append('\n');
            if (line.startsWith(">> ")) {
                report.append(line.substring(3)).append('\n');
            }
        }
        // Query time unchanged, the one counted click kept, one bookmark downloaded into the
        // emptied list.
        assertEquals(all.toString(), "query " + queried + ", Gateway Start\nclicks again=1\n1 `Gateway Page||" + origin.url("gateway-page.html") + "`\n",
                report.toString());
    }

    /** The second start: reports its query time and start page, downloads the bookmarks and lists them. */
    public static void main(String[] args) throws Exception {
        try {
            Phone.start(args[0], new File(args[1]));
            System.out.println(">> query " + Config.lastQueryTime + ", " + WapSteps.deck().title);
            ByteArrayOutputStream state = new ByteArrayOutputStream();
            BrowserCanvas.writeState(new DataOutputStream(state));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state.toByteArray()));
            // The first string of the saved state is skipped; then a count, and with exactly one
            // entry its name and clicks.
            in.readUTF();
            System.out.println(">> clicks " + (in.readInt() == 1 ? in.readUTF() + "=" + in.readInt() : "?"));
            syncBookmarkLink(2);
            Phone.keys("#2");
            String saved = FavoriteHandler.exportEntries();
            System.out.println(">> " + WapSteps.deck().itemCount + " " + saved.substring(saved.indexOf("URL ") + 4));
        } finally {
            // Exit even when a step throws, so the first JVM's read loop ends.
            System.exit(0);
        }
    }

    /** The widest run of red pixels (the test image) on a row of the screen. */
    static int redWidth() throws Exception {
        BufferedImage screen = Phone.screen(null);
        int widest = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            int run = 0;
            for (int x = 0; x < screen.getWidth(); x++) {
                int rgb = screen.getRGB(x, y);
                // A pixel counts as red with R above 200 and G and B below 60; any other pixel
                // ends the run.
                run = (rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) < 60 && (rgb & 255) < 60 ? run + 1 : 0;
                widest = Math.max(widest, run);
            }
        }
        return widest;
    }

    static String lastCookie() {
        String request = origin.requests.get(origin.requests.size() - 1);
        // With no cookie sent the text after the bar is empty, so "" means none.
        return request.substring(request.lastIndexOf('|') + 1);
    }

    /** Opens the origin's page by the URL box (# then 0). */
    static void open(String path) throws Exception {
        Phone.keys("#0");
        ((TextBox) Phone.current()).setString(origin.url(path));
        WapSteps.command("Ok");
        Phone.waitLoaded();
    }

    /** Main menu: the group, then its item. */
    static void menu(int group, int item) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        for (int i = 0; i < group; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        for (int i = 0; i < item; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /** Bookmarks (# 2), Menu > Sync Bookmark, then the link (1 Upload, 2 Download) of its page. */
    static void syncBookmarkLink(int link) throws Exception {
        Phone.keys("#2");
        Phone.key(Phone.LEFT_SOFT);
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitLoaded();
        // Link n is reached by n presses of 8; 5 then follows it.
        for (int i = 0; i < link; i++) {
            Phone.key('8');
        }
        Phone.key('5');
        Phone.waitLoaded();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.key(code);
        }
    }
}
