/*
 * Drives the emulated phone through WAP decks served by the origin, using WapSteps helpers that
 * press keys, wait for loads and read the focused tab's current deck. Each test compares what the
 * deck shows with the requests the origin logged. The phone and origin are shared by every test,
 * so request counts are read as differences from a snapshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * WAP pages typed into the URL box and browsed with the keypad (pages: site/wap-*.wml).
 */
public class WapPageTest extends WapSteps {
    @Test
    public void typedAddressShowsTheCardAndALinkIsFollowed() throws Exception {
        Phone.key(Phone.LEFT_SOFT); // Menu > Open > URL
        // FIRE enters Open, DOWN moves to URL and FIRE shows the text box that type fills.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        type(origin.url("wap-a.wml"));
        assertEquals("First Card", deck().title);
        assertEquals("Hello & welcome|Next deck|Card two|", text());
        // One press of 8 lands on Next deck and 5 follows it.
        Phone.key('8');
        Phone.key('5');
        Phone.waitLoaded();
        assertEquals(origin.url("wap-b.wml"), deck().url);
        assertEquals("Deck B", deck().title);
        // last() drops the cookie part after the final '|', leaving the empty body's '|'.
        assertEquals("GET /wap-b.wml|", last());
    }

    @Test
    public void cardsBackForwardRefreshPrevDoAndHome() throws Exception {
        open("wap-a.wml");
        select(2); // Card two
        assertEquals("Second Card", deck().title);
        assertEquals("This is card two|", text());
        // Keys 7 and 9 step back and forward between the cards.
        key('7');
        assertEquals("First Card", deck().title);
        key('9');
        assertEquals("Second Card", deck().title);
        // Refresh with * must fetch the deck again: one more request, same card.
        int before = origin.requests.size();
        key('*');
        assertEquals("Second Card", deck().title);
        assertEquals(before + 1, origin.requests.size());
        open("wap-b.wml");
        select(1); // <anchor><prev/></anchor>: the page it came from
        assertEquals("First Card", deck().title);
        key('7');
        select(4); // <do> Home A
        assertEquals(origin.url("wap-a.wml"), deck().url);
        key('0');
        assertEquals("ext:startpage", deck().url);
    }

    @Test
    public void urlBoxIgnoresBlankKeepsSixNewestAndEdits() throws Exception {
        open("wap-b.wml");
        int before = origin.requests.size();
        // Spaces alone must load nothing, so the title and request count stay unchanged.
        Phone.keys("#0");
        ((TextBox) Phone.current()).setString("   ");
        command("Ok");
        assertEquals("Deck B", deck().title);
        assertEquals(before, origin.requests.size());
        // Nothing listens on port 1: each address shows the error page. A repeat moves to the front.
        for (int i : new int[] {1, 2, 3, 4, 5, 6, 7, 3}) {
            Phone.keys("#0");
            type("http://127.0.0.1:1/h" + i + ".wml");
            assertEquals("Error!", deck().title);
            assertTrue(text(), text().startsWith("Error code:2|"));
        }
        Phone.keys("#0");
        // Input History sits in the phone's own command menu, hence menuCommand.
        menuCommand("Input History");
        List list = (List) Phone.current();
        String shown = "";
        for (int i = 0; i < list.size(); i++) {
            shown += list.getString(i).substring("http://127.0.0.1:1/".length()) + " ";
        }
        // Only six are kept, newest first: 1 to 7 leaves 7,6,5,4,3,2, then the repeated 3 moves to
        // the front and 1 is gone.
        assertEquals("h3.wml h7.wml h6.wml h5.wml h4.wml h2.wml ", shown);
        // Index 1 is h7; Ok puts it back into the URL box, which Empty then clears.
        list.setSelectedIndex(1, true);
        command("Ok");
        TextBox box = (TextBox) Phone.current();
        assertEquals("http://127.0.0.1:1/h7.wml", box.getString());
        command("Empty");
        assertEquals("", box.getString());
        command("Cancel");
    }

    @Test
    public void timerForwardImageAndDownload() throws Exception {
        open("wap-timer.wml"); // ontimer after 1 s
        assertEquals("Deck B", deck().title);
        open("wap-fwd.wml"); // onenterforward
        assertEquals("Deck B", deck().title);
        select(3); // a link to a PNG file offers the download dialog
        assertEquals("Download", deck().title);
        assertTrue(text(), text().startsWith("File Name:red.png|"));
        // Requests from here on belong to wap-img.wml alone.
        int asked = origin.requests.size();
        open("wap-img.wml");
        showsRedPicture();
        key(Phone.STAR); // Refresh: the cached picture is placed again, not fetched again
        showsRedPicture();
        select(1); // the picture has no link around it: selecting it loads nothing
        assertEquals("Image", deck().title);
        // The deck, the picture once, and the deck again on refresh; selecting the picture adds
        // nothing.
        assertEquals("[GET /wap-img.wml||, GET /red.png||, GET /wap-img.wml||]",
                origin.requests.subList(asked, origin.requests.size()).toString());
    }

    /**
     * Waits until a screenshot has a pixel in column 20 whose RGB, with alpha masked off, is pure
     * red.
     */
    static void showsRedPicture() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                BufferedImage screen = Phone.screen(null);
                for (int y = 0; y < screen.getHeight(); y++) {
                    if ((screen.getRGB(20, y) & 0xffffff) == 0xff0000) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
    }
}
