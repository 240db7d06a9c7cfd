import java.io.IOException;
import java.io.InputStream;

/**
 * A block of limit bytes read from a ChunkStream. Reading stops at the end of the block, and
 * closing it leaves the ChunkStream open.
 */
public final class ChunkInputStream extends InputStream {

    private final ChunkStream source;

    /**
     * 0 by default, so a new block reads nothing until limit is set.
     */
    public int limit = 0;

    /**
     * Bytes of the block read or skipped so far.
     */
    public int consumed = 0;

    public ChunkInputStream(ChunkStream source) {
        this.source = source;
    }

    public final int read() throws IOException {
        // A read at the end of the block returns -1 without touching the source.
        if (consumed >= limit) {
            return -1;
        }
        int b = source.read();
        // The -1 at the end of the source is not counted.
        if (b >= 0) {
            consumed++;
        }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (consumed >= limit) {
            return -1;
        }
        // The read is cut to what is left of the block, so bytes past limit stay in the shared
        // source. For example, limit 100 and consumed 90 turn a 64-byte request into one of 10.
        if (len > limit - consumed) {
            len = limit - consumed;
        }
        int n = source.read(b, off, len);
        if (n > 0) {
            consumed += n;
        }
        return n;
    }

    public final int available() throws IOException {
        return Math.min(source.available(), limit - consumed);
    }

    /**
     * Skips count bytes of the source. skip may skip fewer, so a single byte is read whenever it
     * skips none; the loop ends early only at the end of the source.
     */
    public final void skipRemaining(int count) throws IOException {
        while (count > 0) {
            long skipped = source.skip(count);
            // A skip of 0 may or may not mean the end of the source. Reading one byte tells the
            // two apart.
            if (skipped <= 0) {
                if (source.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            consumed += (int) skipped;
            count -= (int) skipped;
        }
    }
}
