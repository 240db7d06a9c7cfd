/*
 * Starts the phone once for the whole class, then checks that the focused tab first shows the
 * ext:startpage page with at least one item, saving a screenshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("http://127.0.0.1:1/");
    }

    @Test
    public void startShowsTheStartPage() throws Exception {
        Deck page = WebClient.browser.getFocusedTab().getCurrentItem();
        Phone.screen(new File("target/start.png"));
        assertEquals("ext:startpage", page.url);
        assertTrue(page.itemCount > 0);
    }
}
