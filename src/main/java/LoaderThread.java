import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads the images queued by Browser.enqueueLoad, one at a time. A request is an Object[3]: an
 * Integer image index, the deck and the image URL. An index of -1 means the image is not in the
 * page yet and is downloaded; otherwise the deck's own bytes for that index are decoded.
 */
final class LoaderThread extends Thread {

    public Vector queue = new Vector();
    public final Object lock = new Object();

    private final Browser browser;

    LoaderThread(Browser browser) {
        this.browser = browser;
    }

    /**
     * Waits on lock while the queue is empty. The wait is timed because wakeLoader does not
     * notify on every platform. After a wait with nothing queued the thread ends, and
     * enqueueLoad starts a new one.
     */
    public final void run() {
        for (;;) {
            Object[] request = null;
            synchronized (lock) {
                if (queue.isEmpty()) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                // Checked again after waking, because the wait also ends on timeout or interrupt
                // with nothing queued.
                if (queue.isEmpty()) {
                    return;
                }
                // Requests are taken first in, first out, and removed while lock is held.
                request = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                // A failed load is dropped so the thread goes on to the next request; that image
                // stays unloaded and no repaint is asked for.
                load(((Integer) request[0]).intValue(), (Deck) request[1], (String) request[2]);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A cached image is not loaded again; a downloaded one is still placed in the deck that asked.
     */
    private void load(int index, Deck deck, String url) throws Exception {
        Image image = browser.getCachedImage(url);
        // With an index, a URL already in the cache means there is nothing to do, and no repaint
        // follows.
        if (index >= 0) {
            if (image != null) {
                return;
            }
            image = deck.getImage(index);
        } else {
            // Only an uncached URL costs a download; a cached image is still placed, since this
            // deck may not have it yet.
            if (image == null) {
                image = download(deck, url);
            }
            place(deck, url, image);
        }
        browser.cacheImage(url, image);
        browser.requestFullRepaint();
    }

    private Image download(Deck deck, String url) throws Exception {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            BrowserCanvas.prepare(browser, connection, url, deck.url);
            // Any status but 200 fails the load, and cookies are stored only after the status has
            // passed.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage());
            }
            BrowserCanvas.storeCookies(browser, connection, url);
            in = connection.openInputStream();
            // getLength gives -1 when the server sends no length, which readAll takes as reading
            // to the end.
            byte[] data = readAll(in, (int) connection.getLength());
            return Image.createImage(data, 0, data.length);
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The rest of the stream; length is its size, or -1 when unknown.
     */
    private static byte[] readAll(InputStream in, int length) throws IOException {
        // A known length is read exactly: readFully throws EOFException if the stream ends early,
        // and 0 gives an empty array.
        if (length >= 0) {
            byte[] data = new byte[length];
            new DataInputStream(in).readFully(data);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gives the image's place in the page its size and lays the page out again from the first
     * item that shows it. BrowserCanvas holds the deck while the page is parsed.
     */
    private static void place(Deck deck, String url, Image image) {
        synchronized (deck) {
            if (deck.imageSources == null) {
                return;
            }
            // A URL not in this deck's page leaves the deck untouched.
            int slot = deck.imageSources.indexOf(url);
            if (slot == -1) {
                return;
            }
            PageBuilder builder = PageBuilder.create(deck);
            builder.setImage(url, image, null, image.getWidth(), image.getHeight());
            short item = deck.imageItems[slot];
            // restartItem keeps the earliest item to lay out again, -1 meaning none, so several
            // images in one pass restart from the first of them.
            if (deck.restartItem == -1 || item < deck.restartItem) {
                deck.restartItem = item;
            }
            builder.render(true);
            builder.release();
        }
    }
}
