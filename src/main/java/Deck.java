import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page: the items PageBuilder lays out, the records behind them, and the view state a tab
 * keeps for the page. Decks are the history entries of a MenuNavigator.
 */
public final class Deck {

    // --- Per item, indexed 0..itemCount-1 and grown by ensureItems ---

    /**
     * 0 text, 4 link, 6 image, 12 form control, 27 closing rule, -120 list row.
     */
    byte[] types;
    /**
     * Links: 0 text, 6 image. Form controls: the control kind. List rows: 1 for a folder. -1 when
     * the item has none.
     */
    byte[] subtypes;
    /**
     * Offset of the item's record in pageBytes and data.
     */
    int[] offsets;
    /**
     * A wrapped text run stores its start point in xPos and yPos and its end point in widths and
     * heights, all negated.
     */
    short[] xPos;
    int[] yPos;
    short[] widths;
    int[] heights;
    /**
     * Index of the item's Envelope in resources.
     */
    short[] resourceIds;
    /**
     * Line of the item.
     */
    short[] colorIndex;
    /**
     * 2 centred, 4 line break after the item, 16 a container state starts here, 32 one ends here.
     */
    short[] itemFlags;
    /**
     * Size taken from a loaded image when the item was laid out without one.
     */
    short[] altWidths;
    short[] altHeights;

    // --- Per line, indexed 0..lineCount-1 and grown by ensureLines ---

    int[] rowTops;
    /**
     * Background colour of the line; -1140850689 is none.
     */
    int[] rowColors;
    /**
     * First item on the line, or -1.
     */
    short[] colStart;

    /**
     * The arrays may be longer than itemCount. Only the first itemCount entries are items.
     */
    short itemCount = 0;
    /**
     * The item written last, -1 before the first.
     */
    short itemIndex = -1;
    short lineCount = 0;
    short lineIndex = -1;
    /**
     * First item of unknown size, from which the layout is redone once sizes are known; -1 none.
     */
    short restartItem = -1;

    // --- Text ---

    /**
     * The char[] of each text run.
     */
    Vector textStore = null;
    /**
     * Wrap slot to the int[] of row ends of a text run, and to the run's item. textCount is the
     * last slot used.
     */
    Object[] lineBreaks;
    short[] textIds;
    /**
     * -1 means no slot is used yet.
     */
    short textCount = -1;

    // --- Records ---

    /**
     * Item records, and link records; data and stringData hold their bytes as of the last load.
     */
    ByteBuffer pageBytes = null;
    ByteBuffer entryBytes = null;
    byte[] data = null;
    byte[] stringData = null;
    /**
     * Envelopes of the form controls, actions, card separators and list rows.
     */
    Vector resources = null;
    /**
     * {item, state} of each container state, re-entered by PageBuilder at that item.
     */
    Vector pendingFrames = null;
    /**
     * Anchor name to the Integer y of the anchor.
     */
    Hashtable anchors = new Hashtable();
    /**
     * Events of a WML deck, and "name|value" strings of its meta data.
     */
    Vector events = null;
    /**
     * WML variables carried into this deck.
     */
    Hashtable variables = null;

    // --- Images ---

    /**
     * Image source of each slot, the item of each slot, and the index into images and imageData
     * of each slot (-1 before the image has arrived).
     */
    Vector imageSources = null;
    short[] imageItems = null;
    short[] imageSlots = null;
    /**
     * Decoded images; null where the raw bytes are kept in imageData instead.
     */
    Vector images = null;
    Vector imageData = null;
    short cardCount = 0;
    short maxCards = 0;

    // --- View ---

    /**
     * The focused item, or -1.
     */
    short selected = -1;
    /**
     * The item focused at the last paint. When it equals selected the next paint redraws
     * everything, otherwise only the two items.
     */
    short previousSelected = -1;
    int scrollY = 0;
    int contentHeight = 0;
    /**
     * {horizontal pan, height taken from the top of the view}, or null for none.
     */
    short[] scrollOffsets = null;
    /**
     * Lines seen at the last paint, -1 when unknown, and the scroll position then.
     */
    short firstVisible = -1;
    short lastVisible = -1;
    int prevScroll = 0;
    /**
     * 2: the next paint redraws everything.
     */
    byte redrawFlags = 0;

    // --- Page ---

    String url = null;
    String title = null;
    /**
     * 0 standard page, 1 WAP page, 2 start page, 4 internal page.
     */
    byte contentType = 0;
    /**
     * The page code from the stream, or -9 for the zoomed-image view.
     */
    short viewMode = 0;
    byte formMode = 0;
    /**
     * -1140850689 is none.
     */
    int backgroundColor = -1140850689;
    Font font = null;
    /**
     * 2: the content was released and the page must be loaded again.
     */
    int flags = 0;
    /**
     * 8: the focus wraps at the ends of the page.
     */
    int displayFlags = 0;
    /**
     * 1 not reachable by Back and Forward, 2 laid out, 4 Back and Forward keys disabled.
     */
    int status = 0;
    /**
     * 1: a pre-read deck.
     */
    byte cacheFlags = 0;
    /**
     * 0 while the page is still being loaded.
     */
    int loadState = 0;
    /**
     * The link pre-read from this page, or -1.
     */
    int preReadIndex = -1;
    /**
     * The request that loaded the page, replayed to load it again.
     */
    BrowserCanvas request = null;

    public Deck() {
        // The item, line and text arrays exist from the start. Only the records, resources and
        // image vectors start as null.
        clearContent();
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setState(int status) {
        this.status = status;
    }

    /**
     * Drops the content before the deck is built again. The focus goes too; the scroll position
     * and page height go only when all is true.
     */
    public final void reset(boolean all) {
        clearContent();
        selected = -1;
        previousSelected = -1;
        if (all) {
            scrollY = 0;
            contentHeight = 0;
            scrollOffsets = null;
        }
        // pageBytes is null after clearContent, so here reset() only marks the view for a full
        // search and redraw.
        reset();
    }

    /**
     * Called before the items are laid out again: data is brought up to date for PageBuilder, and
     * the next paint searches all lines and redraws everything.
     */
    public final void reset() {
        firstVisible = -1;
        lastVisible = -1;
        // |= keeps any other redraw bits.
        redrawFlags |= 2;
        load();
    }

    /**
     * Copies the records written since the last load into data and stringData. A copy of the same
     * size is kept, so values written into data stay.
     */
    public final void load() {
        // A copy is taken only when the size changed. Values written into data survive while
        // pageBytes keeps its size. Once records are added, data is replaced from pageBytes and
        // those values are lost unless onLeave wrote them back first.
        if (pageBytes != null && (data == null || data.length != pageBytes.size())) {
            data = pageBytes.toByteArray();
        }
        if (entryBytes != null && (stringData == null || stringData.length != entryBytes.size())) {
            stringData = entryBytes.toByteArray();
        }
    }

    /**
     * false releases the content; url, request and the scroll position stay so the page can be
     * loaded again. The start page, one deck that the tabs share and only Browser.getStartPage
     * fills, keeps its content. true brings the record copies up to date.
     */
    public final void setActive(boolean active) {
        if (active) {
            load();
        } else if (!"ext:startpage".equals(url)) {
            reset(false);
        }
    }

    public final void onEnter() {
        load();
    }

    /**
     * Drops the record copies, which load makes again. Values written into data are first put
     * back into pageBytes, unless records were added since.
     */
    public final void onLeave() {
        // A copy of another size is older than pageBytes and is dropped without being written
        // back.
        if (data != null && pageBytes != null && data.length == pageBytes.size()) {
            // reset only rewinds the count, so the buffer's array is reused for the write.
            pageBytes.reset();
            pageBytes.write(data, 0, data.length);
        }
        data = null;
        stringData = null;
    }

    /**
     * Decodes the raw bytes kept for image index. The image is not kept.
     */
    public final Image getImage(int index) {
        // Decoded on every call. A caller that needs the image again has to keep it.
        byte[] bytes = (byte[]) imageData.elementAt(index);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Grows every per-item array to at least n entries, keeping the contents.
     */
    public final void ensureItems(int n) {
        // Only types is checked, so the per-item arrays must always be grown together. Otherwise
        // one of them can be shorter than types.
        if (types != null && types.length >= n) {
            return;
        }
        types = resize(types, n, (byte) 0);
        // -1 marks an item with no subtype.
        subtypes = resize(subtypes, n, (byte) -1);
        offsets = resize(offsets, n, 0);
        xPos = resize(xPos, n, 0);
        yPos = resize(yPos, n, 0);
        widths = resize(widths, n, 0);
        heights = resize(heights, n, 0);
        // -1 marks an item with no resource.
        resourceIds = resize(resourceIds, n, -1);
        colorIndex = resize(colorIndex, n, 0);
        itemFlags = resize(itemFlags, n, 0);
        altWidths = resize(altWidths, n, 0);
        altHeights = resize(altHeights, n, 0);
    }

    /**
     * Grows every per-line array to at least n entries, keeping the contents.
     */
    public final void ensureLines(int n) {
        if (rowTops != null && rowTops.length >= n) {
            return;
        }
        rowTops = resize(rowTops, n, 0);
        // New lines start with no background colour and, below, no first item.
        rowColors = resize(rowColors, n, -1140850689);
        colStart = resize(colStart, n, -1);
    }

    /**
     * Adds the image slot imageSources.size() for item itemIndex.
     */
    public final void addItemSlot(int itemIndex) {
        int slot = imageSources.size();
        // Needs imageSources, imageItems and imageSlots set. Slot numbers follow
        // imageSources.size(), so until a source is appended there, a second call writes the same
        // slot.
        if (slot >= imageItems.length) {
            // Grows by half plus one. Slot 16 gives 25 entries.
            int n = slot + (slot >> 1) + 1;
            imageItems = resize(imageItems, n, -1);
            // -1 marks a slot whose image has not arrived.
            imageSlots = resize(imageSlots, n, -1);
        }
        imageItems[slot] = (short) itemIndex;
    }

    /**
     * The state of the container that starts at item index, or 0 when none does.
     */
    public static int itemAt(Deck deck, int index) {
        // Needs pendingFrames set. The search runs from the end, so the last frame added for an
        // item wins.
        for (int i = deck.pendingFrames.size() - 1; i >= 0; i--) {
            int[] frame = (int[]) deck.pendingFrames.elementAt(i);
            if (frame[0] == index) {
                return frame[1];
            }
        }
        return 0;
    }

    /**
     * A copy of a with length n; a may be null, and new entries get fill.
     */
    public static short[] resize(short[] a, int n, int fill) {
        short[] b = new short[n];
        // An n below a.length cuts the copy to n entries.
        int kept = a == null ? 0 : Math.min(a.length, n);
        if (kept > 0) {
            System.arraycopy(a, 0, b, 0, kept);
        }
        for (int i = kept; i < n; i++) {
            b[i] = (short) fill;
        }
        return b;
    }

    public static int[] resize(int[] a, int n, int fill) {
        int[] b = new int[n];
        int kept = a == null ? 0 : Math.min(a.length, n);
        if (kept > 0) {
            System.arraycopy(a, 0, b, 0, kept);
        }
        for (int i = kept; i < n; i++) {
            b[i] = fill;
        }
        return b;
    }

    private static byte[] resize(byte[] a, int n, byte fill) {
        byte[] b = new byte[n];
        int kept = a == null ? 0 : Math.min(a.length, n);
        if (kept > 0) {
            System.arraycopy(a, 0, b, 0, kept);
        }
        for (int i = kept; i < n; i++) {
            b[i] = fill;
        }
        return b;
    }

    /**
     * Empties the deck of everything PageBuilder writes, with small fresh item and line arrays.
     */
    private void clearContent() {
        // The arrays are dropped first because ensureItems and ensureLines return early when types
        // or rowTops is long enough. Without this the old content would stay.
        types = subtypes = null;
        xPos = widths = resourceIds = colorIndex = itemFlags = altWidths = altHeights = null;
        offsets = yPos = heights = null;
        rowTops = rowColors = null;
        colStart = null;
        ensureItems(16);
        ensureLines(8);
        itemCount = 0;
        itemIndex = -1;
        lineCount = 0;
        lineIndex = -1;
        restartItem = -1;

        textStore = null;
        // Every text slot starts unused (-1).
        textIds = resize((short[]) null, 16, -1);
        lineBreaks = new Object[16];
        textCount = -1;

        pageBytes = null;
        entryBytes = null;
        data = null;
        stringData = null;
        resources = null;
        pendingFrames = null;
        // anchors is cleared in place rather than replaced. url, title, request, variables and the
        // scroll state are not touched here.
        anchors.clear();
        events = null;

        imageSources = null;
        imageItems = null;
        imageSlots = null;
        images = null;
        imageData = null;
        backgroundColor = -1140850689;
    }
}
