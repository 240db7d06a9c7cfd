import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Page Info, Help, download and tel links, settings, and what a new start keeps (issue 8).
 */
public class SettingsAndStateTest extends ToolsSteps {
    @Test
    public void pageInfoHelpDownloadAndTelLinks() throws Exception {
        open("i8-a.wml");
        focus("i8-b.wml");
        menu(3, -1); // Tools > Page Info
        String info = WebClient.browser.getFocusedTab().getItemText(page(), 2);
        assertTrue(info, info.startsWith("Page Title:Page APage URL:" + origin.url("i8-a.wml")
                + "The focus of the link URL:" + origin.url("i8-b.wml") + "Total Memory:"));
        Phone.key(Phone.RIGHT_SOFT);
        menu(0, -1); // Open > Help
        assertEquals("ext:lp:lp_help", page().url);
        Phone.key(Phone.RIGHT_SOFT);
        for (String link : new String[] {"tel:5551234", "wtai://wp/mc;5556789", "i8-file.bin"}) {
            focus(link);
            Phone.key(Phone.FIRE);
        }
        Phone.waitLoaded();
        assertEquals("Download", page().title);
        focus("ext:dwbywap:||" + origin.url("i8-file.bin")); // Ok
        Phone.key(Phone.FIRE);
        String asked = "MIDlet requests that the device handle the following URL: ";
        java.util.List<String> requests = Arrays.asList(asked + "tel:5551234", asked + "tel:5556789",
                asked + origin.url("i8-file.bin"));
        Phone.waitFor(() -> phone.containsAll(requests), 5000);
    }

    @Test
    public void basicSettingsShowSaveAndTakeEffect() throws Exception {
        menu(-2, -1); // Preference > Restore Default
        assertEquals("Operation Successful!", alert());
        open("i8-a.wml");
        Phone.waitFor(() -> images() > 0, 5000);
        menu(-2, 0); // Preference > Basic Settings
        assertEquals("Basic Settings", page().title);
        assertEquals("1 3", field("ext:bs_font").buffer[0] + " " + field("ext:bs_image").buffer[0]);
        choose("ext:bs_font", 2); // Large
        choose("ext:bs_image", 0); // No Image
        focusField("ext:bs_ful_sc");
        Phone.key(Phone.FIRE);
        choose("ext:bh_uat", 3);
        byte layout = WebClient.browser.layoutMode;
        Phone.key(Phone.LEFT_SOFT); // Save
        assertEquals("Saved Successfully", alert());
        assertEquals("2 0 3 true", settings().substring(0, 10));
        assertEquals(Font.SIZE_LARGE, WebClient.browser.font.getSize());
        assertNotEquals(layout, WebClient.browser.layoutMode);
        int images = images();
        open("i8-a.wml");
        Thread.sleep(500);
        assertEquals(images, images());
        int at = origin.requests.lastIndexOf("GET /i8-a.wml||");
        assertEquals(BrowserCanvas.userAgents[3], origin.agents.get(at));

        menu(-2, 2); // Night Mode
        assertEquals(723984, Browser.highlightColor);
        assertEquals(723984, Phone.screen(null).getRGB(150, 150) & 0xFFFFFF); // the page's background
        menu(-2, 1); // Normal Mode
        assertEquals(16316671, Browser.highlightColor);

        menu(-2, -1);
        assertEquals("Operation Successful!", alert());
        assertEquals(Font.SIZE_MEDIUM, WebClient.browser.font.getSize());
        reloadConfig();
        assertEquals("1 3 0 false true 0 0 0", settings());
    }

    @Test
    public void settingsHistoryClipboardAndInputAreKeptAcrossANewStart() throws Exception {
        open("i8-b.wml");
        urlBox().setString("kept");
        command("Copy");
        assertEquals("Operation Successful!", alert());
        command("Cancel");
        menu(-2, 0);
        choose("ext:bs_data_size", 5);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("Saved Successfully", alert());
        WebClient.browser.saveState(); // as destroyApp does
        Browser.historyEntries.removeAllElements();
        list("clipboardItems").removeAllElements();
        list("inputHistory").removeAllElements();

        Browser fresh = newStart();
        assertEquals(5, Config.dataSize);
        assertEquals("Page B", ((MenuItem) Browser.historyEntries.lastElement()).label);
        assertEquals("kept", list("clipboardItems").firstElement());
        assertEquals(origin.url("i8-b.wml"), list("inputHistory").firstElement());
        Phone.display().setCurrent(fresh); // its start page lists the pages visited
        Phone.settle();
        Deck start = fresh.getFocusedTab().getCurrentItem();
        String shown = fresh.getFocusedTab().getItemText(start, 2);
        assertEquals("ext:startpage", start.url);
        assertTrue(shown, shown.startsWith(">>Page B"));
        Config.dataSize = 0;
        Config.save();
    }

    @Test
    public void inputHistoryMovesARepeatToTheFrontAndKeepsSix() throws Exception {
        for (String typed : new String[] {"n1", "n2", "n1", "n3", "n4", "n5", "n6", "n7"}) {
            open(typed);
        }
        urlBox();
        command("Input History");
        List list = (List) Phone.current();
        String shown = "";
        for (int i = 0; i < list.size(); i++) {
            shown += list.getString(i).substring(origin.url("").length()) + " ";
        }
        assertEquals("n7 n6 n5 n4 n3 n1 ", shown);
        list.setSelectedIndex(1, true);
        command("Ok"); // the chosen entry goes into the URL box
        assertEquals(origin.url("n6"), ((TextBox) Phone.current()).getString());
    }

    @Test
    public void savedRecordsReadBackSectionBySection() throws Exception {
        open("i8-a.wml");
        urlBox().setString("rec");
        command("Copy");
        alert();
        Browser.lastSavedValue = 4321;
        WebClient.browser.saveState();
        byte[] record = Config.loadRecords();
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        Vector<?> history = Browser.historyEntries;
        assertEquals(history.size(), in.readByte());
        for (Object entry : history) {
            MenuItem item = (MenuItem) entry;
            assertEquals(item.flags + item.label + item.value, in.readByte() + in.readUTF() + in.readUTF());
        }
        assertEquals(4321, in.readInt());
        int clipboardAt = record.length - bytes.available();
        for (String name : new String[] {"clipboardItems", "inputHistory"}) {
            assertEquals(list(name).size(), in.readByte());
            for (Object item : list(name)) {
                assertEquals(item, in.readUTF());
            }
        }
        Field id = BrowserCanvas.class.getDeclaredField("clientId");
        id.setAccessible(true);
        assertEquals(id.get(null), in.readUTF()); // BrowserCanvas: client id, click counts
        in.readInt();
        assertEquals(0, bytes.available());

        // A record cut short in the clipboard: what was read stays, the rest keeps its contents.
        Object input = list("inputHistory").clone();
        Config.storeRecords(Arrays.copyOf(record, clipboardAt + 1));
        Browser.historyEntries.removeAllElements();
        newStart();
        assertEquals(record[0], Browser.historyEntries.size());
        assertEquals(0, list("clipboardItems").size());
        assertEquals(input, list("inputHistory"));

        // The settings record: every setting and the time of the last command query.
        long queried = Config.lastQueryTime;
        Config.fontSize = 2;
        Config.imageQuality = 0;
        Config.userAgentType = 3;
        Config.fullScreen = true;
        Config.wapMode = false;
        Config.wapPreRead = 1;
        Config.dataSize = 4;
        Config.network = 1;
        Config.lastQueryTime = 77;
        Config.save();
        reloadConfig();
        assertEquals("2 0 3 true false 1 4 1 77", settings() + " " + Config.lastQueryTime);
        Config.restoreDefaults();
        Config.lastQueryTime = queried;
        Config.save();
        reloadConfig();
        assertEquals("1 3 0 false true 0 0 0", settings());
    }

    static int images() {
        return java.util.Collections.frequency(new java.util.ArrayList<String>(origin.requests), "GET /i8-img.png||");
    }

    static String settings() {
        return Config.fontSize + " " + Config.imageQuality + " " + Config.userAgentType + " " + Config.fullScreen
                + " " + Config.wapMode + " " + Config.wapPreRead + " " + Config.dataSize + " " + Config.network;
    }
}
