import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the gateway commands rest on: the start-up query at most once a day, the
 * navigation records and links the client does not take, bookmark records parsed into folders.
 */
public class GatewayRulesTest {
    static Gateway gateway;

    @BeforeClass
    public static void startPhone() throws Exception {
        gateway = Gateway.start(0, "src/test/resources/site/gateway-start.html");
        Phone.start("http://127.0.0.1:" + gateway.port() + "/");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Test
    public void startUpQueryAtMostOnceADay() throws Exception {
        // The first start, with nothing stored, made the query just now.
        long first = Config.lastQueryTime;
        // The first start's query must be under a minute old.
        assertTrue(System.currentTimeMillis() - first < 60000L);
        assertFalse(WebClient.browser.queryCommandIfDue());
        // A minute short of a day: not yet due.
        Config.lastQueryTime = System.currentTimeMillis() - 86400000L + 60000L;
        assertFalse(WebClient.browser.queryCommandIfDue());
        // A second past a day: due, and the query stamps a fresh time.
        Config.lastQueryTime = System.currentTimeMillis() - 86400000L - 1000L;
        assertTrue(WebClient.browser.queryCommandIfDue());
        assertTrue(Config.lastQueryTime >= first);
        // Waits for the query's BrowserCanvas thread to end so it cannot run into the next test.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof BrowserCanvas && t.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
    }

    @Test
    public void navigationRecordsAndLinksNotTaken() throws Exception {
        MenuItem start = Config.getEntry("lp_navi");
        long queried = Config.lastQueryTime;
        // Another category, a blank address, or the address already stored: nothing is stored and
        // the query does not become due.
        read(navi("other", "http://x/", "lp_navi", " ", "lp_navi", start.value),
                links("other", "http://y/", "lp_navi", start.value));
        // Still the same stored entry: nothing from the first blocks replaced it.
        assertSame(start, Config.getEntry("lp_navi"));
        // Nothing else was added to the stored commands.
        assertEquals(1, Config.commandCount());
        assertEquals(queried, Config.lastQueryTime);
        // A changed start page record replaces the stored one; a changed link makes the query due.
        read(navi("lp_navi", "http://new/"), links("lp_navi", "http://newer/"));
        assertEquals("http://new/", Config.getEntry("lp_navi").value);
        assertEquals(0L, Config.lastQueryTime);
        // The original start entry and query time are put back for the other tests.
        Config.addMenuItem(start);
        Config.lastQueryTime = queried;
    }

    @Test
    public void bookmarkRecordsParsedIntoFolders() throws Exception {
        // Folders (no address) are placed first, so a record finds its folder by label wherever
        // the folder comes; an unknown folder leaves it at the top. They replace the stored list.
        FavoriteHandler.queueEntry("Paper|News|http://p.example/");
        FavoriteHandler.queueEntry("News||");
        FavoriteHandler.queueEntry("Loose|Nowhere|http://l.example/");
        FavoriteHandler.queueEntry("Sport|News|");
        FavoriteHandler.flushPending();
        assertEquals("Name of web | higher level directory | URL `News||`Sport|News|`Paper|News|http://p.example/`"
                + "Loose||http://l.example/`", FavoriteHandler.exportEntries());
    }

    /** Reads the blocks as the client reads a gateway answer, for a start-up query request. */
    static void read(byte[] navi, byte[] links) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(navi);
        all.write(links);
        MenuNavigator tab = WebClient.browser.getFocusedTab();
        Deck deck = new Deck();
        // A request for the query command, so the loader reads the blocks as a start-up query
        // answer.
        BrowserCanvas request = new BrowserCanvas(WebClient.browser, tab, deck, "command/command=null?ctype=cd_query",
                (byte) 0, null, null, null, null, null, (byte) 0, null, 5);
        ChunkStream source = new ChunkStream(new ByteArrayInputStream(all.toByteArray()));
        PageLoader loader = new PageLoader(WebClient.browser, tab, deck, new DataInputStream(source), source);
        // The loader learns from this request which command the answer belongs to.
        loader.loader = request;
        loader.processStream(false);
    }

    /** A navigation block (40003) of category, address pairs. */
    static byte[] navi(String... records) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // The count is of pairs; an odd last item would be dropped.
        out.writeInt(records.length / 2);
        for (int i = 0; i < records.length; i += 2) {
            // Each record starts with "1" and ends with a 3-byte body; only category and address
            // vary.
            out.writeUTF("1");
            out.writeUTF(records[i]);
            out.writeUTF(records[i + 1]);
            out.writeInt(3);
            out.write(new byte[] {1, 2, 3});
        }
        return block(40003, body.toByteArray());
    }

    /** A links block (40002) of category, address pairs. */
    static byte[] links(String... links) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(links.length / 2);
        // Every string is written, two per pair counted above.
        for (int i = 0; i < links.length; i++) {
            out.writeUTF(links[i]);
        }
        return block(40002, body.toByteArray());
    }

    /**
     * Command number, body length, the "cd_query" string, then the body; the length counts the
     * body alone.
     */
    static byte[] block(int command, byte[] body) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(command);
        out.writeInt(body.length);
        out.writeUTF("cd_query");
        out.write(body);
        return all.toByteArray();
    }
}
