import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The rules WAP pages rest on: form fields sent, variables substituted, cookies kept,
 * encodings and entities read. Pages: site/wap-*.wml.
 */
public class WapFormTest extends WapSteps {
    @Test
    public void formSendsTypedAndChosenValuesByPostAndGet() throws Exception {
        open("wap-form.wml");
        // Kind's value names no option: it shows its first, whatever Size before it chose.
        Deck form = deck();
        // resourceIds[itemCount - 1] is the last field, Kind, and a buffer[0] of 0 means its first
        // option.
        assertEquals(0, ((Envelope) form.resources.elementAt(form.resourceIds[form.itemCount - 1])).buffer[0]);
        focus(1);
        // 5 on a text field opens its TextBox.
        Phone.key('5');
        ((TextBox) Phone.current()).setString("Ann Lee");
        command("Ok");
        focus(3);
        Phone.key('5');
        ((TextBox) Phone.current()).setString("s&cret");
        command("Ok");
        focus(5);
        Phone.key('5'); // option list: Red, Blue
        Phone.key('8');
        Phone.key('5');
        focus(7);
        Phone.key('5'); // checkboxes A, B, C
        Phone.keys("85885"); // A on, C on
        Phone.keys("25"); // B on
        Phone.key('5'); // B off
        Phone.key(Phone.LEFT_SOFT);
        select(8); // Send
        // Fields go in page order. The chosen checkboxes are joined by ';' and sent as %3b, the
        // '&' of the password as %26, and the space as %20.
        assertEquals("POST /wap-form.echo|name=Ann%20Lee&pw=s%26cret&color=blue&top=a%3bc",
                last());
        assertEquals("Echo", deck().title);
        assertTrue(text(), text().indexOf("color=blue") != -1);
        // 7 is Back.
        key('7');
        select(9); // Find
        // A GET has an empty body, so nothing follows the '|'.
        assertEquals("GET /wap-find.echo?s=1&q=Ann%20Lee|", last());
    }

    @Test
    public void setvarAndVariablesAreSubstituted() throws Exception {
        open("wap-var.wml");
        select(0); // <go href="#v"><setvar name="x" value="hi"/>
        assertEquals("Vars", deck().title);
        assertEquals("X is hi and hi|Send x|", text());
        select(1);
        assertEquals("GET /wap-var.echo?x=hi&y=hi|", last());
    }

    @Test
    public void parserReadsEntitiesAndEncodings() throws Exception {
        open("wap-latin.wml"); // ISO-8859-1, entities, char references, CDATA, comment
        assertEquals("caf\u00e9 <b> AB \u00a9 <raw>|", text());
        open("wap-utf16.wml"); // UTF-16 with a byte order mark
        assertEquals("\u00fcber \u4e2d|", text());
    }

    @Test
    public void cookiesAreStoredAndSentBack() throws Exception {
        open("wap-b.wml");
        select(2); // Echo: each answer sets seen=<request number>
        // The refresh sends back the cookie of the Echo answer, whose number is the request count
        // now.
        String seen = "seen=" + origin.requests.size() + ";";
        key('*');
        assertEquals("GET /wap-b.echo|", last());
        assertEquals(seen, cookie());
        seen = "seen=" + origin.requests.size() + ";";
        // A deck from another path on the same origin still gets the cookie.
        open("wap-a.wml");
        assertEquals(seen, cookie());
    }
}
