import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings and stored records. Each kind of record is the single record of its own record store.
 * The settings and navigation entries are read when the class is first used.
 */
public final class Config {

    /** 0 small, 1 medium, 2 large. */
    public static byte fontSize;
    public static boolean fullScreen;
    /** 0 no images, 1 micro, 2 low colour, 3 standard, 4 full colour. */
    public static byte imageQuality;
    /** Index into BrowserCanvas.userAgents; 0 sends none. */
    public static byte userAgentType;
    /** true: WAP pages are fetched directly; false: every page goes through the gateway. */
    public static boolean wapMode;
    /** 0 off, 1 on. */
    public static byte wapPreRead;
    /** Sub-paragraph size: 0 none, 1 8K, 2 15K, 3 25K, 4 50K, 5 100K, 6 200K. */
    public static byte dataSize;
    public static byte network;
    /** Time of the last start-up command query, kept by save. */
    public static long lastQueryTime = 0L;
    /** Whether picking a bookmark in selection mode opens it. */
    public static boolean directOpenAllowed = true;
    /** Whether the links of a WML page from the gateway are followed as WAP pages. */
    public static boolean reloadEnabled = true;

    /** Navigation entries by name; sync writes them when changed. */
    private static Hashtable entries = new Hashtable();
    private static boolean entriesChanged = false;

    static {
        // Defaults come first, so any value missing from a short or unreadable record keeps its
        // default.
        setDefaults();
        load();
    }

    private Config() {
    }

    private static void setDefaults() {
        fontSize = 1;
        fullScreen = false;
        imageQuality = 3;
        userAgentType = 0;
        wapMode = true;
        wapPreRead = 0;
        dataSize = 0;
        network = 0;
    }

    /**
     * Reads the settings and the navigation entries. A missing or short record leaves the
     * remaining values as they are.
     */
    private static void load() {
        try {
            byte[] data = readRecord("settings");
            if (data != null) {
                // The field order must match save exactly. A new field goes at the end, so an
                // older, shorter record still loads. A 9-byte record without lastQueryTime fails
                // at readLong, and lastQueryTime keeps 0.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                fontSize = in.readByte();
                fullScreen = in.readBoolean();
                imageQuality = in.readByte();
                userAgentType = in.readByte();
                wapMode = in.readBoolean();
                wapPreRead = in.readByte();
                dataSize = in.readByte();
                network = in.readByte();
                lastQueryTime = in.readLong();
            }
        } catch (Exception e) {
        }
        // A separate try, so a bad settings record does not stop the navigation entries from
        // loading.
        try {
            byte[] data = readRecord("navi");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Layout, the same as in sync: int count, then per entry name UTF, value UTF, int
                // length and the bytes. Entries read before a failure stay in the table.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    MenuItem item = new MenuItem();
                    item.name = in.readUTF();
                    item.value = in.readUTF();
                    byte[] content = new byte[in.readInt()];
                    in.readFully(content);
                    item.data = content;
                    entries.put(item.name, item);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the settings and lastQueryTime. A failure is ignored.
     */
    public static void save() {
        try {
            // The record is replaced only after every field is written, so a failure leaves the
            // old record.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(fontSize);
            out.writeBoolean(fullScreen);
            out.writeByte(imageQuality);
            out.writeByte(userAgentType);
            out.writeBoolean(wapMode);
            out.writeByte(wapPreRead);
            out.writeByte(dataSize);
            out.writeByte(network);
            out.writeLong(lastQueryTime);
            writeRecord("settings", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Writes the navigation entries if any changed since they were read or last written.
     */
    public static void sync() {
        if (!entriesChanged) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (Enumeration e = entries.elements(); e.hasMoreElements();) {
                MenuItem item = (MenuItem) e.nextElement();
                byte[] content = (byte[]) item.data;
                out.writeUTF(item.name);
                // A null value is stored as "", and an entry loaded back has "" rather than null.
                out.writeUTF(item.value != null ? item.value : "");
                // Null data is stored as length 0 and loads back as an empty array, not null.
                out.writeInt(content != null ? content.length : 0);
                if (content != null) {
                    out.write(content);
                }
            }
            writeRecord("navi", bytes.toByteArray());
            // Cleared only after the write succeeds, so a failed write is tried again at the next
            // sync.
            entriesChanged = false;
        } catch (Exception e) {
        }
    }

    /**
     * Puts the settings back to their defaults and saves them.
     */
    public static void restoreDefaults() {
        setDefaults();
        save();
    }

    /**
     * Stores a navigation entry under item.name, replacing the one of the same name.
     */
    public static void addMenuItem(MenuItem item) {
        entries.put(item.name, item);
        // Only this marks the entries changed. sync skips the write otherwise.
        entriesChanged = true;
    }

    public static int commandCount() {
        return entries.size();
    }

    /**
     * The navigation entry stored under name, or null.
     */
    public static MenuItem getEntry(String name) {
        return (MenuItem) entries.get(name);
    }

    /**
     * The stored bookmark record, or null when there is none or it cannot be read.
     */
    public static byte[] loadBytes() {
        try {
            // Unlike loadRecords, this one turns a store failure into null.
            return readRecord("bookmarks");
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void saveBytes(byte[] data) throws RecordStoreException {
        writeRecord("bookmarks", data);
    }

    /**
     * The stored session record (history, clipboard, input history, loader state), or null.
     */
    public static byte[] loadRecords() throws RecordStoreException {
        return readRecord("session");
    }

    public static void storeRecords(byte[] data) throws RecordStoreException {
        writeRecord("session", data);
    }

    /**
     * The record of the store, or null when it holds none. Record ids start at 1.
     */
    private static byte[] readRecord(String storeName) throws RecordStoreException {
        // true creates a missing store, so a first run reads null instead of failing.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // Each store holds one record, and only record 1 is read.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } finally {
            // Closed in finally, because every openRecordStore needs its own closeRecordStore
            // before the store is really closed.
            store.closeRecordStore();
        }
    }

    private static void writeRecord(String storeName, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            if (store.getNumRecords() > 0) {
                // An existing record is replaced rather than added to, so the store never holds a
                // second record.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
