/*
 * Part of the plain stand-in for the maker's transcoding gateway (see Gateway.java).
 * Writes one page in the layout that PageLoader.processStream and parseTokens read:
 * a command 1 page block holding the token stream, then one command 2 block per image.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class GatewayPage {

    // Tokens read by PageLoader.parseTokens; a closing token is the negative value.
    static final int TEXT = 0;
    static final int BREAK = 1;
    static final int TITLE = 2;
    static final int FORM = 3;
    static final int LINK = 4;
    static final int IMAGE = 6;
    static final int CONTROL = 12;
    static final int SELECT = 14;
    static final int OPTION = 16;
    static final int TEXTAREA = 18;
    static final int PARAM = 19;
    static final int PARAGRAPH = 23;
    static final int PAGE = 26;
    static final int RULE = 27;

    // Control types of token 12 (PageLoader case 12).
    static final int TEXT_FIELD = 0;
    static final int PASSWORD = 1;
    static final int CHECKBOX = 2;
    static final int RADIO = 3;
    static final int SUBMIT = 4;
    static final int RESET = 5;
    static final int HIDDEN = 7;
    static final int IMAGE_BUTTON = 8;

    /** Command codes of processStream. */
    static final int CMD_PAGE = 1;
    /**
     * The page code of a WML deck: the client substitutes its $(field) variables
     * (Util.supportsVariables) and, with Config.reloadEnabled, loads its links and forms as WAP.
     */
    static final int CMD_DECK = 20003;
    static final int CMD_IMAGE = 2;
    static final int CMD_LINKS = 40002;
    static final int CMD_NAVI = 40003;

    /** Longest text token, in chars, so that its UTF-8 bytes fit a 16-bit length. */
    private static final int TEXT_CHUNK = 8000;

    /** Opening tag with its attributes, in the layout readToken reads. */
    static final class Tag {
        final int token;
        private int type = -1;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Tag(int token) {
            this.token = token;
        }

        /** String attribute id 0..4: byte 80+id, then the bytes as Strings.readBytes reads them. */
        Tag str(int id, String value) {
            if (value != null) {
                try {
                    out.writeByte(80 + id);
                    writeBytes(out, utf8(value));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        /** Int attribute id 0..3: byte 60+id, then a big-endian int. */
        Tag num(int id, int value) {
            try {
                out.writeByte(60 + id);
                out.writeInt(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** Boolean attribute id 0..3: byte 40+id when set, nothing otherwise. */
        Tag flag(int id, boolean on) {
            if (on) {
                bytes.write(40 + id);
            }
            return this;
        }

        /** Byte attribute id 0..1: byte 20+id, then the value byte. */
        Tag small(int id, int value) {
            if (id == 1) {
                type = value;
            }
            bytes.write(20 + id);
            bytes.write(value);
            return this;
        }
    }

    private static final class Picture {
        final byte[] data;
        final int width;
        final int height;

        Picture(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    private final ByteArrayOutputStream tokens = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(tokens);
    private final StringBuilder pending = new StringBuilder();
    private final Map<String, Picture> pictures = new LinkedHashMap<String, Picture>();
    private boolean lineStart = true;
    private boolean pendingSpace = false;
    private int imageItems = 0;
    private boolean ended = false;

    /** Opens the page (token 26) and writes its title (token 2). */
    GatewayPage(String title) {
        raw(PAGE);
        if (title != null && title.trim().length() > 0) {
            raw(TITLE);
            writeText(collapse(title).trim());
            raw(-TITLE);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The layout of Strings.readBytes(DataInputStream): a 16-bit length, then the bytes. */
    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data.length > 0xFFFF) {
            throw new IOException("block longer than 65535 bytes");
        }
        out.writeShort(data.length);
        out.write(data);
    }

    private static String collapse(String s) {
        StringBuilder b = new StringBuilder(s.length());
        boolean white = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isWhite(c)) {
                white = true;
            } else {
                if (white && b.length() > 0) {
                    b.append(' ');
                }
                white = false;
                b.append(c);
            }
        }
        if (white && b.length() > 0) {
            b.append(' ');
        }
        return b.toString();
    }

    static boolean isWhite(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private void raw(int token) {
        tokens.write(token);
    }

    private void writeText(String s) {
        int start = 0;
        while (start < s.length()) {
            int end = Math.min(s.length(), start + TEXT_CHUNK);
            if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) {
                end--;
            }
            try {
                out.writeByte(TEXT);
                writeBytes(out, utf8(s.substring(start, end)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            start = end;
        }
    }

    private static final int BEFORE_ITEM = 0;
    private static final int AT_CLOSE = 1;
    private static final int AT_BREAK = 2;

    /**
     * Writes the collected text. A space before an item goes with the text before it; a space
     * before a closing tag waits for the text after it; a space before a line break is dropped.
     */
    private void flush(int where) {
        if (pending.length() > 0) {
            if (pendingSpace && where == BEFORE_ITEM) {
                pending.append(' ');
                pendingSpace = false;
            }
            writeText(pending.toString());
            pending.setLength(0);
        }
        if (where == AT_BREAK) {
            pendingSpace = false;
        }
    }

    /** Flowing text: white space collapses as in HTML, and none is kept at a line start. */
    void text(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isWhite(c)) {
                pendingSpace = true;
            } else {
                if (pendingSpace && !lineStart) {
                    pending.append(' ');
                }
                pendingSpace = false;
                pending.append(c);
                lineStart = false;
            }
        }
    }

    /** Preformatted text: spaces are kept and each newline is a line break. */
    void preformatted(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lineBreak(true);
            } else if (c != '\r') {
                if (pendingSpace) {
                    pending.append(' ');
                    pendingSpace = false;
                }
                pending.append(c == '\t' ? ' ' : c);
                lineStart = false;
            }
        }
    }

    /** A line break (token 1), or a block edge (token 23) that is dropped at a line start. */
    void lineBreak(boolean force) {
        flush(AT_BREAK);
        if (force) {
            raw(BREAK);
        } else if (!lineStart) {
            raw(PARAGRAPH);
        }
        lineStart = true;
    }

    /** A horizontal rule (token 27) on a line of its own. */
    void rule() {
        lineBreak(false);
        raw(RULE);
        lineStart = true;
    }

    void open(Tag tag) {
        flush(BEFORE_ITEM);
        byte[] attributes = tag.bytes.toByteArray();
        if (attributes.length == 0) {
            raw(tag.token);
        } else {
            raw(tag.token + 60);
            tokens.write(attributes, 0, attributes.length);
            raw(-1);
        }
        if (tag.token == IMAGE || tag.token == CONTROL && tag.type == IMAGE_BUTTON) {
            imageItems++;
        }
        if (tag.token != LINK && tag.token != FORM && tag.token != OPTION) {
            lineStart = false;
        }
    }

    void close(int token) {
        flush(token == FORM ? AT_BREAK : AT_CLOSE);
        raw(-token);
        if (token == FORM) {
            // The client breaks the line when a form closes.
            lineStart = true;
        }
    }

    /** Text as it stands (the content of a textarea or an option): one token, no collapsing. */
    void literal(String s) {
        flush(BEFORE_ITEM);
        if (s.length() > 0) {
            writeText(s);
        }
    }

    /** A name=value parameter (token 19), which PageLoader.handleParameter takes. */
    void parameter(String name, String value) {
        open(new Tag(PARAM).str(0, name).str(1, value));
    }

    /** Whether an image block for src is already part of the page. */
    boolean hasPicture(String src) {
        return pictures.containsKey(src);
    }

    /** Adds the command 2 block for src; data is a PNG or JPEG of width x height. */
    void addPicture(String src, byte[] data, int width, int height) {
        if (!pictures.containsKey(src)) {
            pictures.put(src, new Picture(data, width, height));
        }
    }

    /** Closes the page (token -26). */
    void end() {
        if (!ended) {
            flush(AT_BREAK);
            raw(-PAGE);
            ended = true;
        }
    }

    /** The page block with command 1. */
    byte[] toBytes(String address) {
        return toBytes(address, CMD_PAGE);
    }

    /**
     * The page block: int command (1, or 20003 for a WML deck); int byte count of what follows up
     * to the end of the image blocks; UTF page address; int token byte count (setupPage's buffer
     * size, and the token limit of command 20001); int image item count (setupPage's image
     * capacity); the tokens; then per image int 2, int byte count, UTF "src#width,height" and
     * the image bytes.
     */
    byte[] toBytes(String address, int command) {
        end();
        try {
            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            DataOutputStream t = new DataOutputStream(tail);
            t.writeUTF(address == null ? "" : address);
            t.writeInt(tokens.size());
            t.writeInt(imageItems);
            tokens.writeTo(t);
            for (Map.Entry<String, Picture> e : pictures.entrySet()) {
                Picture p = e.getValue();
                t.writeInt(CMD_IMAGE);
                t.writeInt(p.data.length);
                t.writeUTF(e.getKey() + "#" + p.width + "," + p.height);
                t.write(p.data);
            }
            t.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(all);
            a.writeInt(command);
            a.writeInt(tail.size());
            tail.writeTo(a);
            a.flush();
            return all.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
