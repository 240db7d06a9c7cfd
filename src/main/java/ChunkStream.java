import java.io.IOException;
import java.io.InputStream;

/**
 * Pass-through stream over a response that counts the bytes taken from it. It reads nothing
 * ahead, so other readers can share the underlying stream.
 */
public final class ChunkStream extends InputStream {

    /**
     * Set to null by close, so reads after close are not allowed.
     */
    private InputStream in;

    /**
     * Bytes read or skipped through this stream so far.
     */
    public int position = 0;

    public ChunkStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        // Only bytes actually returned are counted. The -1 at the end leaves position as it is.
        int b = in.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public final long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // A skip of 0 or less adds nothing to position.
        if (skipped > 0) {
            position += (int) skipped;
        }
        return skipped;
    }

    public final int available() throws IOException {
        return in.available();
    }

    /**
     * Closes the underlying stream once. Later calls do nothing.
     */
    public final void close() throws IOException {
        // Cleared before closing, so a second close does nothing even if the first one throws.
        InputStream s = in;
        if (s != null) {
            in = null;
            s.close();
        }
    }
}
