import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Standard web pages through the gateway stand-in (stubs/, started in-process), from
 * site/web-*.html on a local origin. Uses the steps of WapSteps with a phone whose Gateway-URL is
 * that gateway.
 */
public class GatewayPageTest extends WapSteps {
    /**
     * One gateway for the class; the first test stops it and starts it again on the same port.
     */
    static Gateway gateway;

    /** Shadows WapSteps.startPhone: this phone's gateway answers. */
    @BeforeClass
    public static void startPhone() throws Exception {
        origin = new Origin();
        gateway = Gateway.start(0, null);
        // No start-page file is passed to this gateway, unlike the gateway command tests.
        Phone.start("http://127.0.0.1:" + gateway.port() + "/");
    }

    static void typeInto(int item, String text) throws Exception {
        focus(item);
        // Key 5 on a text field opens its box.
        Phone.key('5');
        ((TextBox) Phone.current()).setString(text);
        command("Ok");
    }

    static Envelope field(int item) {
        return (Envelope) deck().resources.elementAt(deck().resourceIds[item]);
    }

    /** Menu > Preference > Basic Settings, then the focus down to the field named name. */
    static void basicSetting(String name) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        // Two up from the Menu's first item reach Preference; Fire twice opens Basic Settings.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        // At most 20 steps down; a field's header bytes carry the setting's name.
        for (int i = 0; i < 20 && (deck().selected < 0 || !name.equals(new String(field(deck().selected).header))); i++) {
            Phone.key(Phone.DOWN);
        }
    }

    @Test
    public void htmlPageLinkFormsCookieWmlTransitAndGatewayDown() throws Exception {
        open("web-page.html");
        assertEquals("Web Page", deck().title);
        assertEquals(1, deck().viewMode); // read from the gateway's token stream
        assertEquals("Plain bold text|Next page|", text());
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                BufferedImage screen = Phone.screen(null);
                for (int y = 0; y < screen.getHeight(); y++) {
                    int rgb = screen.getRGB(20, y);
                    // Red means R above 0xe0 with the top three bits of G and B clear.
                    if ((rgb >> 16 & 0xff) > 0xe0 && (rgb & 0xe0e0) == 0) {
                        return true; // the red picture, as the gateway encoded it
                    }
                }
                return false;
            }
        }, 5000);
        select(1);
        assertEquals("Next Page", deck().title);
        assertEquals(origin.url("web-next.html"), deck().url);
        assertEquals("GET /web-next.html|", last());
        // The last request stays the same after '*': no new request reaches the origin.
        key('*');
        assertEquals("Second page text|", text());
        assertEquals("GET /web-next.html|", last());

        open("web-form.html");
        typeInto(1, "Ann Lee");
        focus(2);
        Phone.key('5'); // checkbox on
        focus(3);
        // 5 opens the list, 8 moves to B, 5 picks it.
        Phone.keys("585"); // option list: A, B
        select(4); // Find
        assertEquals("GET /web-get.echo?q=Ann%20Lee&c=yes&s=b|", last());
        assertEquals("Echo", deck().title);
        assertEquals("q=Ann%20Lee&c=yes&s=b|", text());
        // The request count now is the value of the cookie the GET's answer set, which the POST
        // must send.
        String seen = "seen=" + origin.requests.size();
        key('7');
        typeInto(5, "B&B");
        focus(6);
        Phone.key('5');
        focus(7);
        Phone.keys("585");
        select(8); // Send
        // The ampersand typed into the field is sent encoded as %26.
        assertEquals("POST /web-post.echo|n=B%26B&k=on&t=two", last());
        assertEquals(seen, cookie()); // the cookie the last answer set
        assertEquals("n=B%26B&k=on&t=two|", text());

        basicSetting("ext:bh_dwap");
        // Fire toggles the setting off; Save then writes it, so wapMode reads false.
        Phone.key(Phone.FIRE); // WAP Compression Transit
        Phone.key(Phone.LEFT_SOFT); // Save
        assertFalse(Config.wapMode);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.current() == WebClient.browser; // the notice has gone
            }
        }, 10000);
        open("wap-a.wml");
        assertEquals("First Card", deck().title);
        assertEquals(20003, deck().viewMode); // a WML deck from the gateway
        assertEquals("Hello & welcome|Next deck|Card two|", text());

        int port = gateway.port();
        // With the gateway stopped the client shows its own error deck.
        gateway.stop();
        try {
            open("web-page.html");
            assertEquals("Error!", deck().title);
            assertTrue(text(), text().startsWith("Error code:2|"));
        } finally {
            // Restarted on the same port, since the phone's gateway address does not change
            // between tests.
            gateway = Gateway.start(port, null);
        }
    }

    @Test
    public void eachElementKindIsReadAndTheFormSendsItsFields() throws Exception {
        open("web-kinds.html");
        assertEquals("Kinds & more", deck().title);
        // Items: text, text after <br>, rule, image in a link, password, 2 radios, textarea,
        // select, image button; the hidden field has no item.
        assertTrue(deck().yPos[1] > deck().yPos[0]);
        assertNotNull(deck().imageData.elementAt(0)); // the image block's bytes are kept
        assertEquals(2, field(7).scratch[0]); // textarea rows="2": two lines
        assertArrayEquals(new byte[] {1, 0, 1}, field(8).buffer); // X and Z preselected
        select(3); // the image link
        assertEquals("Next Page", deck().title);
        key('7');
        focus(6);
        Phone.key('5'); // the second radio
        select(9); // the image button
        assertEquals("POST /web-kinds.echo|pw=p&h=hv&r=2&m=hello&ms=x&ms=z&go.x=0&go.y=0", last());
    }

    @Test
    public void subParagraph8KCutsALongPageIntoLinkedParts() throws Exception {
        basicSetting("ext:bs_data_size");
        Phone.key(Phone.FIRE); // Sub-Paragraph's options
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // 8K
        Phone.key(Phone.LEFT_SOFT); // Save
        try {
            assertEquals(1, Config.dataSize);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    return Phone.current() == WebClient.browser;
                }
            }, 10000);
            open("web-long.html");
            String part = text(); // the heading and paragraphs 1-20 (8009 chars), then the link
            assertEquals(22, deck().itemCount);
            assertTrue(part, part.startsWith("Long Page|Paragraph 01. ") && part.contains("|Paragraph 20. ")
                    && part.endsWith(" long.|Next part (2/2)|"));
            int link = deck().itemCount - 1;
            // At most 40 rounds, so a link that never appears fails instead of looping.
            for (int i = 0; i < 40 && deck().selected != link; i++) {
                Phone.keys("68"); // a screen down, then the focus to the link once it shows
            }
            key('5');
            assertEquals(origin.url("web-long.html?subpara=2"), deck().url);
            // The second part is cut by the gateway; the origin only ever served the whole page.
            assertEquals("GET /web-long.html|", last()); // the origin is asked for the whole page
            assertEquals(10, deck().itemCount); // paragraphs 21-30, and no link
            assertTrue(text(), text().startsWith("Paragraph 21. ") && text().contains("|Paragraph 30. "));
        } finally {
            // The default is put back and saved, so other tests get pages uncut.
            Config.dataSize = 0;
            Config.save();
        }
    }
}
