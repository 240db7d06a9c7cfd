import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer. Deck keeps a page's records in two of them and reads the bytes back with
 * toByteArray; WebClient keeps one as its memory reserve.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

    public ByteBuffer(int size) {
        super(size);
    }

    /**
     * Makes room for size bytes in all, keeping what was written. Room that cannot be had leaves
     * the buffer as it is.
     */
    public final void reserve(int size) {
        if (buf.length >= size) {
            return;
        }
        try {
            // The new array is made before buf changes, so an OutOfMemoryError leaves the written
            // bytes in place.
            byte[] grown = new byte[size];
            // Only the count bytes written so far are copied.
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Drops the bytes and the room held for them.
     */
    public final void clear() {
        buf = new byte[0];
        count = 0;
    }
}
