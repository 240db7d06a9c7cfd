import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for text, byte records and item kinds. Text is kept as UTF-8 bytes; numbers in
 * byte records are big-endian, as DataOutputStream writes them.
 */
public final class Strings {

    private static Hashtable icons = new Hashtable();

    private Strings() {
    }

    // --- Text and bytes ---

    /**
     * UTF-8 bytes of s, or null for null.
     */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is unavailable, the platform default encoding is used, so the bytes may not
            // be UTF-8.
            return s.getBytes();
        }
    }

    /**
     * The text of UTF-8 bytes, or null for null.
     */
    public static String toText(byte[] b) {
        if (b == null) {
            return null;
        }
        return decode(b, 0, b.length);
    }

    private static String decode(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    /**
     * Decodes len UTF-8 bytes of src from off and inserts the text into dst at index at.
     */
    public static void decodeInto(byte[] src, int off, int len, StringBuffer dst, int at) {
        dst.insert(at, decode(src, off, len));
    }

    public static char[] toChars(StringBuffer sb) {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    /**
     * Byte-wise equality; two nulls are equal.
     */
    public static boolean equalsBytes(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // --- Byte records ---

    public static int readInt(byte[] b, int off) {
        // The first byte needs no mask because shifting by 24 puts its sign bit in bit 31. Bytes
        // FF FF FF FE give -2.
        return (b[off] << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8)
                | (b[off + 3] & 255);
    }

    /**
     * Signed 16-bit value, so a stored -1 reads back as -1.
     */
    public static int readShort(byte[] b, int off) {
        // The short cast sign-extends, so bytes FF FF give -1 and 80 00 give -32768.
        return (short) ((b[off] << 8) | (b[off + 1] & 255));
    }

    public static void writeInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 24);
        b[off + 1] = (byte) (value >> 16);
        b[off + 2] = (byte) (value >> 8);
        // Big-endian, the inverse of readInt.
        b[off + 3] = (byte) value;
    }

    /**
     * Writes a block: a 16-bit length, then the bytes. null is written as an empty block.
     */
    public static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            // null and an empty array give the same block, so reading it back yields an empty
            // array, not null.
            out.writeShort(0);
            return;
        }
        // The length must fit in 16 bits, because writeShort keeps only its low 16 bits.
        out.writeShort(data.length);
        out.write(data);
    }

    /**
     * Reads the block written by writeBlock at off; [0] is its text.
     */
    public static Object[] readLabel(byte[] b, int off) {
        // The text starts after the 2-byte length.
        return new Object[] { decode(b, off + 2, readShort(b, off)) };
    }

    /**
     * Reads a block from the stream: an unsigned 16-bit length, then that many bytes.
     */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        return readBytes(in, in.readUnsignedShort(), -1);
    }

    /**
     * Reads exactly length bytes. A length above limit fails; limit -1 means no limit.
     */
    public static byte[] readBytes(DataInputStream in, int length, int limit) throws IOException {
        // A negative or too large length fails before anything is allocated or read.
        if (length < 0 || (limit >= 0 && length > limit)) {
            throw new IOException();
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    // --- Strings ---

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * True for null and for text of whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The parts joined in order; null parts are left out.
     */
    public static String concat(String[] parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The pieces between occurrences of sep, empty pieces included. Without sep the result is {s}.
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        // The tail after the last sep is always added, so "a," split on "," gives {"a", ""}.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits like StringTokenizer: every char of delims separates, empty tokens are skipped, and
     * with returnDelims each delimiter is a token of its own.
     */
    public static String[] splitTokens(String s, String delims, boolean returnDelims) {
        Vector tokens = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (delims.indexOf(s.charAt(i)) != -1) {
                // Adjacent delimiters give no empty token: "a,,b" gives {"a", "b"}, or {"a", ",",
                // ",", "b"} with returnDelims.
                if (i > start) {
                    tokens.addElement(s.substring(start, i));
                }
                if (returnDelims) {
                    tokens.addElement(s.substring(i, i + 1));
                }
                start = i + 1;
            }
        }
        if (s.length() > start) {
            tokens.addElement(s.substring(start));
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Decimal value of s, or 0 when s is null or not a number.
     */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is dropped, so " 42 " gives 42.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether s holds a digit. null holds none.
     */
    public static boolean hasNumber(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Value of the first run of digits in s; digits beyond the int range are ignored.
     */
    public static int parseNumber(String s) {
        int value = 0;
        int i = 0;
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        for (; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            // (MAX_VALUE - 9) / 10 is 214748363, so value * 10 + 9 cannot overflow. Parsing stops
            // once value passes it: "2147483647" gives 214748364.
            if (value > (Integer.MAX_VALUE - 9) / 10) {
                break;
            }
            value = value * 10 + (s.charAt(i) - '0');
        }
        return value;
    }

    /**
     * ASCII letters and digits, the characters of a WML variable name besides ':' and '_'.
     */
    public static boolean isLetterOrDigit(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Bookmark text: control characters and the record separators '|' and '`' are removed, then
     * the text is trimmed.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Chars below space, such as tab and newline, are dropped too.
            if (c >= ' ' && c != '|' && c != '`') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    // --- Fitting text to a width ---

    public static String ellipsize(String s, String suffix) {
        return s.concat(suffix);
    }

    /**
     * How many leading chars of s fit in width pixels of f.
     */
    public static int fitWidth(String s, int width, Font f) {
        int used = 0;
        for (int i = 0; i < s.length(); i++) {
            used += f.charWidth(s.charAt(i));
            // This returns the index of the first char that does not fit, so a negative width
            // gives 0.
            if (used > width) {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Like fitWidth, and with wrap the line ends after a newline or after the last space that
     * fits. A non-empty s always gives at least one char, so a line never stays empty.
     */
    public static int fitWidth(String s, int width, Font f, boolean wrap) {
        int count = fitWidth(s, width, f);
        if (wrap) {
            int newline = s.indexOf('\n');
            if (newline != -1 && newline < count) {
                // The newline counts as part of this line, so the next line starts after it.
                return newline + 1;
            }
            if (count < s.length()) {
                // The break space must be among the chars that fit, and it stays at the end of
                // this line.
                int space = s.lastIndexOf(' ', count - 1);
                // A space at index 0 is not used as a break, and the line then ends at the width.
                if (space > 0) {
                    count = space + 1;
                }
            }
            // A char wider than width still goes on a line of its own, so callers always advance.
            if (count == 0 && s.length() > 0) {
                count = 1;
            }
        }
        return count;
    }

    /**
     * text when it fits in width, else the longest prefix that fits together with ellipsis,
     * followed by ellipsis.
     */
    public static String truncate(String text, int width, Font f, String ellipsis) {
        if (text == null || f.stringWidth(text) <= width) {
            return text;
        }
        // The ellipsis width is taken off first so the prefix and ellipsis fit together. If the
        // ellipsis alone is wider, count is 0 and only the ellipsis is returned.
        int count = fitWidth(text, width - f.stringWidth(ellipsis), f);
        return text.substring(0, count).concat(ellipsis);
    }

    /**
     * Whether point (px, py) lies in the rectangle at (rx, ry) of size rw by rh.
     */
    public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        // The right and bottom edges are exclusive.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    // --- Item kinds (type and subtype as PageBuilder writes them) ---

    /**
     * A text link: its record starts with the 4-byte link reference.
     */
    public static boolean isTextLink(int type, int subtype) {
        return type == 4 && subtype == 0;
    }

    /**
     * Any text run, plain or linked.
     */
    public static boolean isTextRun(int type, int subtype) {
        return type == 0 || isTextLink(type, subtype);
    }

    /**
     * A form control.
     */
    public static boolean isInput(int type) {
        return type == 12;
    }

    /**
     * Items that take the focus: links, bookmark rows and form controls other than hidden ones.
     */
    public static boolean isNavigable(int type, int subtype) {
        return type == 4 || type == -120 || (type == 12 && subtype != 7);
    }

    /**
     * Whether code is one of the page codes a response starts with (1, 20001, 20003 to 20005).
     */
    public static boolean isPageCode(int code) {
        return code == 1 || code == 20001 || (code >= 20003 && code <= 20005);
    }

    /**
     * Marks every slot of the wrap-slot table as free (-1).
     */
    public static void initTable(short[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = -1;
        }
    }

    /**
     * How many earlier pages a tab keeps for Back: 4, or 2 on a heap under 1 MB.
     */
    public static int historyLimit() {
        // totalMemory is the heap as currently sized, which may grow later.
        return Runtime.getRuntime().totalMemory() < 1048576L ? 2 : 4;
    }

    /**
     * The image resource "/name.png", kept once loaded; null when it cannot be loaded.
     */
    public static Image loadIcon(String name) {
        Image icon = (Image) icons.get(name);
        if (icon == null) {
            try {
                String path = new StringBuffer("/").append(name).append(".png").toString();
                icon = Image.createImage(path);
                // Only a successful load is cached, so a failed name is tried again on every call.
                icons.put(name, icon);
            } catch (IOException e) {
                return null;
            }
        }
        return icon;
    }
}
