/*
 * Checks Page Info, Help, tel, wtai and download links, the Basic Settings form, night and normal
 * mode, and what survives an exit and restart. Assertions read Config statics, browser fields, and
 * the requests and agents recorded by the origin. Class statics persist across a restart in the
 * same JVM, so tests call Restore Default, which puts the settings back to the values settings()
 * shows as "1 3 0 false true 0 0 0".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Page Info, Help, download and tel links, settings, and what a new start keeps.
 */
public class SettingsAndStateTest extends ToolsSteps {
    @Test
    public void pageInfoHelpDownloadAndTelLinks() throws Exception {
        open("tools-a.wml");
        focus("tools-b.wml");
        menu(3, -1); // Tools > Page Info
        // Page Info text is item 2 of the info page; its labels and values run together with no
        // separators.
        String info = WebClient.browser.getFocusedTab().getItemText(page(), 2);
        assertTrue(info, info.startsWith("Page Title:Page APage URL:" + origin.url("tools-a.wml")
                + "The focus of the link URL:" + origin.url("tools-b.wml") + "Total Memory:"));
        Phone.key(Phone.RIGHT_SOFT);
        menu(0, -1); // Open > Help
        assertEquals("ext:lp:lp_help", page().url);
        Phone.key(Phone.RIGHT_SOFT);
        for (String link : new String[] {"tel:5551234", "wtai://wp/mc;5556789", "tools-file.bin"}) {
            focus(link);
            Phone.key(Phone.FIRE);
        }
        Phone.waitLoaded();
        assertEquals("Download", page().title);
        focus("ext:dwbywap:||" + origin.url("tools-file.bin")); // Ok
        Phone.key(Phone.FIRE);
        // Each link ends in a request for the device to handle a URL; the wtai link becomes
        // tel:5556789 and the download's Ok the file URL, and the test waits until phone holds all
        // three messages.
        String asked = "MIDlet requests that the device handle the following URL: ";
        java.util.List<String> requests = Arrays.asList(asked + "tel:5551234", asked + "tel:5556789",
                asked + origin.url("tools-file.bin"));
        Phone.waitFor(() -> phone.containsAll(requests), 5000);
    }

    @Test
    public void basicSettingsShowSaveAndTakeEffect() throws Exception {
        // Starting from the defaults makes the "1 3" field values below predictable.
        menu(-2, -1); // Preference > Restore Default
        assertEquals("Operation Successful!", alert());
        open("tools-a.wml");
        // Waiting until the page's image is fetched gives the baseline count compared at the later
        // check.
        Phone.waitFor(() -> images() > 0, 5000);
        menu(-2, 0); // Preference > Basic Settings
        assertEquals("Basic Settings", page().title);
        assertEquals("1 3", field("ext:bs_font").buffer[0] + " " + field("ext:bs_image").buffer[0]);
        choose("ext:bs_font", 2); // Large
        choose("ext:bs_image", 0); // No Image
        // FIRE toggles the full-screen field, which shows up as "true" in the settings string.
        focusField("ext:bs_ful_sc");
        Phone.key(Phone.FIRE);
        choose("ext:bh_uat", 3);
        byte layout = WebClient.browser.layoutMode;
        Phone.key(Phone.LEFT_SOFT); // Save
        assertEquals("Saved Successfully", alert());
        // "2 0 3 true" is font 2, image quality 0, user agent 3 and full screen on, the first four
        // values of settings().
        assertEquals("2 0 3 true", settings().substring(0, 10));
        assertEquals(Font.SIZE_LARGE, WebClient.browser.font.getSize());
        assertNotEquals(layout, WebClient.browser.layoutMode);
        int images = images();
        open("tools-a.wml");
        Thread.sleep(500);
        // With images off, reopening the page fetches no image, so the count stays the same after
        // half a second.
        assertEquals(images, images());
        // The request list and the agent list are appended per request, so the index of the last
        // plain GET also locates its User-Agent.
        int at = origin.requests.lastIndexOf("GET /tools-a.wml||");
        assertEquals(BrowserCanvas.userAgents[3], origin.agents.get(at));

        menu(-2, 2); // Night Mode
        assertEquals(723984, Browser.highlightColor);
        // The pixel at (150, 150) lies on the page's background, which takes the same color as the
        // highlight.
        assertEquals(723984, Phone.screen(null).getRGB(150, 150) & 0xFFFFFF); // the page's background
        menu(-2, 1); // Normal Mode
        assertEquals(16316671, Browser.highlightColor);

        menu(-2, -1);
        assertEquals("Operation Successful!", alert());
        assertEquals(Font.SIZE_MEDIUM, WebClient.browser.font.getSize());
        assertEquals("1 3 0 false true 0 0 0", settings());
    }

    @Test
    public void settingsHistoryClipboardAndInputAreKeptAcrossANewStart() throws Exception {
        open("tools-b.wml");
        urlBox().setString("kept");
        command("Copy");
        assertEquals("Operation Successful!", alert());
        command("Cancel");
        menu(-2, 0);
        choose("ext:bs_data_size", 5);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Saved Successfully", alert());

        Phone.key(Phone.LEFT_SOFT); // Menu > Exit, then a new start
        Phone.key(Phone.UP);
        Phone.exitAndStart(Phone.FIRE);
        String shown = WebClient.browser.getFocusedTab().getItemText(page(), 2);
        assertEquals("ext:startpage", page().url);
        // After the restart the start page lists the kept history, beginning with Page B.
        assertTrue(shown, shown.startsWith(">>Page B"));
        assertTrue(clipboard().startsWith("kept, "));
        urlBox();
        command("Input History");
        assertEquals(origin.url("tools-b.wml"), ((List) Phone.current()).getString(0));
        command("Back");
        command("Cancel");
        menu(-2, 0);
        assertEquals(5, field("ext:bs_data_size").buffer[0]);
        Phone.key(Phone.RIGHT_SOFT);
        // Restoring the defaults matters because the Config statics outlive the restart and later
        // tests in this JVM read them.
        menu(-2, -1); // Restore Default
        assertEquals("Operation Successful!", alert());
    }

    static int images() {
        // Copying the synchronized list into an ArrayList takes a snapshot under the list's lock
        // before counting the exact image GET line.
        return java.util.Collections.frequency(new java.util.ArrayList<String>(origin.requests), "GET /tools-img.png||");
    }

    static String settings() {
        // The values are joined with spaces in a fixed order, so tests can compare a prefix or the
        // whole string.
        return Config.fontSize + " " + Config.imageQuality + " " + Config.userAgentType + " " + Config.fullScreen
                + " " + Config.wapMode + " " + Config.wapPreRead + " " + Config.dataSize + " " + Config.network;
    }
}
