import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * XML pull tokenizer for WML decks. The caller sets up the input through the fields: it
 * pre-fills buffer[bufferPos..bufferLength), sets either reader or stream (decoded here as
 * UTF-8 or UTF-16 by encoding) and resets the state fields.
 * Event types follow the XmlPull numbering: 0 start of document, 1 end of document,
 * 2 start tag, 3 end tag, 4 text. next() reports text whole: entity references, CDATA
 * sections, comments and processing instructions inside it do not split it.
 * In relaxed mode malformed markup is read as well as possible: unknown entities and stray
 * '&' or '<' stay text, attribute values may be unquoted or missing, an end tag without a
 * matching start tag is skipped, and open elements are closed by their parent's end tag or
 * at the end of the input.
 */
public final class Parser {

    char[] buffer;
    int bufferPos;
    int bufferLength;
    Reader reader;
    InputStream stream;
    String encoding;
    /** Charset the caller fell back to; kept for the caller. */
    String defaultCharset;
    int lineNumber = 1;
    int columnNumber;

    int type;
    String name;
    String text;
    boolean emptyElement;
    boolean whitespace;
    /**
     * -1 outside a start tag, so getAttribute finds nothing and the index getters throw.
     */
    int attributeCount = -1;
    /** Name and value of each attribute, in pairs. */
    String[] attributes = new String[16];
    int depth;
    /** Names of the open elements; stackSize of them are in use. */
    String[] elementStack = new String[16];
    int stackSize;
    /** Cleared by WmlParser.release(); no namespace processing is done here. */
    String[] nspStack;
    Hashtable entities = new Hashtable();

    /** Raw bytes read from stream, decoded from srcPos up to srcCount. */
    byte[] srcBuffer;
    private int srcPos;
    private int srcCount;
    /**
     * Shared by text, tag names and attribute values; each use resets it first, so a result must
     * be turned into a String before the next use.
     */
    StringBuffer textBuilder = new StringBuffer(256);

    private final boolean relaxed;
    /** Name of an end tag that closes elements still open inside it, while they are reported. */
    private String pendingEnd;

    /**
     * Starts with the five entities XML predefines; every named reference is looked up in this
     * table.
     */
    public Parser(final boolean relaxed) {
        this.relaxed = relaxed;
        this.buffer = new char[1024];
        this.entities.put("amp", "&");
        this.entities.put("apos", "'");
        this.entities.put("gt", ">");
        this.entities.put("lt", "<");
        this.entities.put("quot", "\"");
    }

    /**
     * Throws unless the current event has the given type and, when name is not null, that name.
     */
    public void require(final int type, final String name) throws IOException {
        // Types are compared as numbers, for example require(2, "card") on the start tag of a
        // card.
        if (type != this.type || (name != null && !name.equals(this.name))) {
            throw new IOException("expected " + type + " " + name + " but found " + this.type + " " + this.name);
        }
    }

    /**
     * Advances to the next start tag, end tag, text or end of document and returns its type.
     */
    public int next() throws IOException {
        // Read before the fields are reset. An empty element such as <br/> was pushed by
        // readStartTag, so its end tag is reported now without reading input.
        final boolean closeEmpty = this.type == 2 && this.emptyElement;
        this.text = null;
        this.whitespace = false;
        this.emptyElement = false;
        this.attributeCount = -1;
        this.depth = this.stackSize;
        // While an end tag closes inner elements, each call reports one more end tag until
        // popEndTag reaches the named one.
        if (closeEmpty || this.pendingEnd != null) {
            popEndTag();
            return this.type;
        }
        final StringBuffer sb = this.textBuilder;
        sb.setLength(0);
        while (true) {
            final int c = peek(0);
            if (c == -1) {
                // Text collected so far is reported first; the end of input is seen again on the
                // next call.
                if (sb.length() > 0) {
                    break;
                }
                // Elements still open at the end get one end tag per call, innermost first; in
                // strict mode this throws instead.
                if (this.stackSize > 0) {
                    relaxedError("unexpected end of input");
                    popEndTag();
                    return this.type;
                }
                this.name = null;
                this.type = 1;
                return 1;
            }
            if (c == '&') {
                read();
                readReference(sb);
                continue;
            }
            if (c != '<') {
                sb.append((char) read());
                continue;
            }
            final int c1 = peek(1);
            if (c1 == '!' || c1 == '?') {
                read();
                read();
                if (c1 == '?') {
                    skipTo("?>");
                }
                else {
                    skipDeclaration(sb);
                }
            }
            else if (c1 == '/') {
                // Text is reported first. Nothing has been consumed yet, so the tag is read on the
                // next call, with textBuilder empty, as readName needs.
                if (sb.length() > 0) {
                    break;
                }
                read();
                read();
                if (readEndTag()) {
                    return this.type;
                }
                // the skipped tag's name was read into the builder
                sb.setLength(0);
            }
            else if (isNameStart(c1)) {
                if (sb.length() > 0) {
                    break;
                }
                read();
                readStartTag();
                return this.type;
            }
            else {
                // A '<' not followed by markup stays in the text as a literal char.
                relaxedError("markup expected after '<'");
                sb.append((char) read());
            }
        }
        // whitespace outside the root element is not reported
        if (this.stackSize == 0 && isWhitespace(sb)) {
            sb.setLength(0);
            // The recursion consumes input before it can return here again, so it ends.
            return next();
        }
        this.name = null;
        this.text = sb.toString();
        this.whitespace = isWhitespace(sb);
        this.type = 4;
        return 4;
    }

    /**
     * Returns the value of the attribute with the given name in the current start tag, or null.
     */
    public String getAttribute(final String namespace, final String name) {
        // No attribute here has a namespace, so any non-empty namespace finds nothing.
        if (namespace != null && namespace.length() > 0) {
            return null;
        }
        for (int i = 0; i < this.attributeCount; i++) {
            // Names match case-sensitively, and with a duplicate name the first one wins.
            if (name.equals(this.attributes[i << 1])) {
                return this.attributes[(i << 1) + 1];
            }
        }
        return null;
    }

    public String getAttributeName(final int index) {
        if (index < 0 || index >= this.attributeCount) {
            throw new IndexOutOfBoundsException();
        }
        return this.attributes[index << 1];
    }

    public String getAttributeValue(final int index) {
        if (index < 0 || index >= this.attributeCount) {
            throw new IndexOutOfBoundsException();
        }
        return this.attributes[(index << 1) + 1];
    }

    /**
     * Returns the text of the current text event from the given offset, or null for other events.
     */
    public String getText(final int start) {
        // Throws StringIndexOutOfBoundsException when start is past the end of the text.
        return this.text == null ? null : this.text.substring(start);
    }

    /** Reports the end tag of the innermost open element and removes it from the stack. */
    private void popEndTag() {
        this.depth = this.stackSize;
        // Every caller makes sure stackSize > 0. The slot is cleared so the stack holds no stale
        // names.
        this.name = this.elementStack[--this.stackSize];
        this.elementStack[this.stackSize] = null;
        // The element named by the end tag is reached, and later calls read input again.
        if (this.name.equals(this.pendingEnd)) {
            this.pendingEnd = null;
        }
        this.type = 3;
    }

    /**
     * Reads an end tag after "</". Returns false when the tag closes no open element and is
     * skipped.
     */
    private boolean readEndTag() throws IOException {
        final String tag = readName();
        skipWhitespace();
        if (peek(0) != '>') {
            relaxedError("'>' expected in end tag");
            skipTo(">");
        }
        else {
            read();
        }
        int i = this.stackSize - 1;
        // Searching outward from the innermost element matches the nearest open element of that
        // name.
        while (i >= 0 && !this.elementStack[i].equals(tag)) {
            i--;
        }
        if (i < 0) {
            relaxedError("end tag </" + tag + "> without start tag");
            return false;
        }
        // For <a><b></a>, </b> is reported now and </a> on the next call.
        if (i != this.stackSize - 1) {
            relaxedError("end tag </" + tag + "> closes </" + this.elementStack[this.stackSize - 1] + ">");
            this.pendingEnd = tag;
        }
        popEndTag();
        return true;
    }

    /** Reads a start tag after '<' with its attributes. */
    private void readStartTag() throws IOException {
        final String tag = readName();
        int count = 0;
        while (true) {
            skipWhitespace();
            final int c = peek(0);
            if (c == -1) {
                relaxedError("unexpected end of input in start tag");
                break;
            }
            if (c == '>') {
                read();
                break;
            }
            if (c == '/') {
                read();
                if (peek(0) == '>') {
                    read();
                    this.emptyElement = true;
                    break;
                }
                relaxedError("'>' expected after '/'");
                continue;
            }
            // The '<' is not consumed, so it starts the next tag.
            if (c == '<') {
                relaxedError("'>' expected in start tag");
                break;
            }
            final String attributeName = readName();
            if (attributeName.length() == 0) {
                relaxedError("attribute name expected");
                // The char that cannot start a name is dropped so the loop always advances.
                read();
                continue;
            }
            String value;
            skipWhitespace();
            if (peek(0) == '=') {
                read();
                skipWhitespace();
                value = readAttributeValue();
            }
            else {
                relaxedError("value expected for attribute " + attributeName);
                // A bare attribute such as checked gets its own name as value.
                value = attributeName;
            }
            // Pairs of name and value: count 8 needs 18 slots, more than 16, so the array doubles
            // to 32.
            if ((count + 1) << 1 > this.attributes.length) {
                final String[] grown = new String[this.attributes.length << 1];
                System.arraycopy(this.attributes, 0, grown, 0, this.attributes.length);
                this.attributes = grown;
            }
            this.attributes[count << 1] = attributeName;
            this.attributes[(count << 1) + 1] = value;
            count++;
        }
        if (this.stackSize == this.elementStack.length) {
            final String[] grown = new String[this.stackSize << 1];
            System.arraycopy(this.elementStack, 0, grown, 0, this.stackSize);
            this.elementStack = grown;
        }
        this.elementStack[this.stackSize++] = tag;
        this.depth = this.stackSize;
        this.name = tag;
        this.attributeCount = count;
        this.type = 2;
    }

    /**
     * Reads a quoted attribute value with its references resolved and line breaks and tabs
     * turned into spaces, or in relaxed mode an unquoted value up to whitespace or '>'.
     */
    private String readAttributeValue() throws IOException {
        // Reuses textBuilder, so readStartTag turns the attribute name into a String before this
        // call.
        final StringBuffer sb = this.textBuilder;
        sb.setLength(0);
        int quote = peek(0);
        if (quote == '"' || quote == '\'') {
            read();
        }
        else {
            relaxedError("quote expected for attribute value");
            quote = -1;
        }
        while (true) {
            final int c = peek(0);
            // The end of input ends a value in either mode.
            if (c == -1 || c == quote || (quote == -1 && (c <= ' ' || c == '>'))) {
                break;
            }
            read();
            if (c == '&') {
                readReference(sb);
            }
            else {
                // Only literal chars are turned into spaces; a reference such as &#10; keeps its
                // line break.
                sb.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : (char) c);
            }
        }
        if (quote != -1 && peek(0) == quote) {
            read();
        }
        return sb.toString();
    }

    /**
     * Resolves a reference after '&' into sb: a numeric one, or a named one through entities.
     * In relaxed mode a reference that cannot be resolved is kept as written.
     */
    private void readReference(final StringBuffer sb) throws IOException {
        // The reference is written into sb as it stands so it can be kept on failure; start marks
        // where to cut back to.
        final int start = sb.length();
        sb.append('&');
        int c = peek(0);
        if (c == '#') {
            sb.append((char) read());
            c = peek(0);
        }
        // At most 32 chars are taken, counting the '&', so a stray '&' cannot swallow long text.
        while (c != -1 && c != ';' && (isNameChar(c) || c == '#') && sb.length() - start < 32) {
            sb.append((char) read());
            c = peek(0);
        }
        // Without ';' what was read stays as text: "AT&T " keeps "&T".
        if (c != ';') {
            relaxedError("unterminated reference");
            return;
        }
        read();
        final String reference = sb.toString().substring(start + 1);
        // "&#;" is too short to be numeric and falls through to the entity lookup, which fails.
        if (reference.length() > 1 && reference.charAt(0) == '#') {
            int code = -1;
            try {
                // &#65; and &#x41; both give 'A'; "&#x;" throws NumberFormatException and leaves
                // code at -1.
                code = reference.charAt(1) == 'x' || reference.charAt(1) == 'X'
                        ? Integer.parseInt(reference.substring(2), 16) : Integer.parseInt(reference.substring(1));
            }
            catch (NumberFormatException e) {
                // code stays -1: not a number
            }
            // A negative number such as &#-5; is rejected, since '-' can be read as part of the
            // reference.
            if (code >= 0 && code <= 0x10FFFF) {
                sb.setLength(start);
                // U+1F600 becomes 0xF600 after subtracting, giving the pair 0xD83D 0xDE00.
                if (code > 0xFFFF) {
                    code -= 0x10000;
                    sb.append((char) (0xD800 + (code >> 10)));
                    sb.append((char) (0xDC00 + (code & 0x3FF)));
                }
                else {
                    sb.append((char) code);
                }
                return;
            }
        }
        else {
            final String value = (String) this.entities.get(reference);
            if (value != null) {
                sb.setLength(start);
                sb.append(value);
                return;
            }
        }
        relaxedError("unknown reference &" + reference + ";");
        // The reference stays as written, with its ';' put back.
        sb.append(';');
    }

    /**
     * Skips a comment, the DOCTYPE or another declaration after "<!"; a CDATA section is
     * appended to sb instead.
     */
    private void skipDeclaration(final StringBuffer sb) throws IOException {
        if (peek(0) == '-' && peek(1) == '-') {
            read();
            read();
            skipTo("-->");
            return;
        }
        if (peek(0) == '[') {
            read();
            final String cdata = "CDATA[";
            int i = 0;
            // A partial match such as "<![CDA" goes on to the declaration skip below, from where
            // matching stopped.
            while (i < cdata.length() && peek(0) == cdata.charAt(i)) {
                read();
                i++;
            }
            if (i == cdata.length()) {
                final int start = sb.length();
                while (true) {
                    final int c = read();
                    if (c == -1) {
                        relaxedError("unterminated CDATA section");
                        return;
                    }
                    sb.append((char) c);
                    final int length = sb.length();
                    // The "]]>" is found in the appended text and cut off; length - start >= 3
                    // keeps the check inside this section, so "<![CDATA[]]>" adds nothing.
                    if (c == '>' && length - start >= 3 && sb.charAt(length - 2) == ']' && sb.charAt(length - 3) == ']') {
                        sb.setLength(length - 3);
                        return;
                    }
                }
            }
            relaxedError("CDATA expected");
        }
        // a declaration such as the DOCTYPE, with quoted strings and a bracketed internal subset
        int quote = -1;
        // level counts brackets so a '>' inside the internal subset does not end the DOCTYPE, and
        // quotes hide brackets and '>' alike.
        int level = 0;
        while (true) {
            final int c = read();
            if (c == -1) {
                relaxedError("unterminated declaration");
                return;
            }
            if (quote != -1) {
                if (c == quote) {
                    quote = -1;
                }
            }
            else if (c == '"' || c == '\'') {
                quote = c;
            }
            else if (c == '[') {
                level++;
            }
            else if (c == ']') {
                level--;
            }
            else if (c == '>' && level <= 0) {
                return;
            }
        }
    }

    /** Reads up to and including the given terminator. */
    private void skipTo(final String end) throws IOException {
        // Only a run of the first char is rechecked after a mismatch, which covers "-->", "?>" and
        // ">". With "--->", the third '-' keeps two matched and '>' completes it.
        final int last = end.length() - 1;
        int matched = 0;
        while (true) {
            final int c = read();
            if (c == -1) {
                relaxedError("'" + end + "' expected");
                return;
            }
            if (c == end.charAt(matched)) {
                if (matched == last) {
                    return;
                }
                matched++;
            }
            else if (c == end.charAt(0)) {
                // a run of the first char, as in "--->", keeps the part already matched
                if (matched == 0 || end.charAt(matched - 1) != c) {
                    matched = 1;
                }
            }
            else {
                matched = 0;
            }
        }
    }

    /** Reads a tag or attribute name, possibly empty. */
    private String readName() throws IOException {
        final StringBuffer sb = this.textBuilder;
        sb.setLength(0);
        int c;
        while ((c = peek(0)) != -1 && isNameChar(c)) {
            sb.append((char) read());
        }
        return sb.toString();
    }

    private void skipWhitespace() throws IOException {
        int c;
        // Every char up to ' ' counts as whitespace, control chars included.
        while ((c = peek(0)) != -1 && c <= ' ') {
            read();
        }
    }

    private static boolean isNameStart(final int c) {
        // Every char from 0x80 up counts, so non-ASCII names are not checked further.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c >= 0x80;
    }

    private static boolean isNameChar(final int c) {
        return isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
    }

    private static boolean isWhitespace(final StringBuffer sb) {
        for (int i = sb.length() - 1; i >= 0; i--) {
            // An empty buffer counts as whitespace.
            if (sb.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    /** Throws in strict mode; in relaxed mode the caller goes on. */
    private void relaxedError(final String message) throws IOException {
        if (!this.relaxed) {
            throw new IOException(message + " at " + this.lineNumber + ":" + this.columnNumber);
        }
    }

    /** Returns the char at the given offset ahead (0 or 1) without consuming it, or -1 at the end. */
    private int peek(final int offset) throws IOException {
        // Unread chars are moved to the front before a fill, so the char at offset 1 is kept; the
        // buffer is never grown.
        while (this.bufferPos + offset >= this.bufferLength) {
            if (this.bufferPos > 0) {
                this.bufferLength -= this.bufferPos;
                System.arraycopy(this.buffer, this.bufferPos, this.buffer, 0, this.bufferLength);
                this.bufferPos = 0;
            }
            final int count = fill(this.bufferLength, this.buffer.length - this.bufferLength);
            // A fill of 0 chars counts as the end of input as well.
            if (count <= 0) {
                return -1;
            }
            this.bufferLength += count;
        }
        return this.buffer[this.bufferPos + offset];
    }

    private int read() throws IOException {
        final int c = peek(0);
        if (c == -1) {
            return -1;
        }
        this.bufferPos++;
        // The column counts chars on the line, so a surrogate pair counts as two.
        if (c == '\n') {
            this.lineNumber++;
            this.columnNumber = 0;
        }
        else {
            this.columnNumber++;
        }
        return c;
    }

    /**
     * Reads more chars into buffer[offset..offset+length) from reader, or else by decoding
     * stream. Returns the count, or -1 at the end of the input.
     */
    private int fill(final int offset, final int length) throws IOException {
        if (this.reader != null) {
            return this.reader.read(this.buffer, offset, length);
        }
        if (this.stream == null) {
            return -1;
        }
        if (this.srcBuffer == null) {
            this.srcBuffer = new byte[1024];
        }
        // With no encoding the bytes are read as UTF-8. "UTF-16" without LE is read big-endian,
        // and a byte order mark is decoded like any other char.
        final String charset = this.encoding == null ? "" : this.encoding.toUpperCase();
        final boolean utf16 = charset.startsWith("UTF-16");
        final boolean littleEndian = charset.endsWith("LE");
        int count = 0;
        // one slot is kept free for the second half of a surrogate pair; decoding stops when
        // the bytes of the last read run out, so no more is waited for than the stream gave
        while (count < length - 1 && (this.srcPos < this.srcCount || count == 0)) {
            int b = readByte();
            if (b == -1) {
                break;
            }
            int c;
            if (utf16) {
                final int b2 = readByte();
                // An odd last byte of UTF-16 is dropped.
                if (b2 == -1) {
                    break;
                }
                c = littleEndian ? (b2 << 8 | b) : (b << 8 | b2);
            }
            else if (b < 0x80) {
                c = b;
            }
            else {
                int more;
                // F0-F7 start 4 bytes, E0-EF 3 and C0-DF 2; F8-FF and a lone continuation byte
                // 80-BF give U+FFFD.
                if (b >= 0xF0 && b < 0xF8) {
                    more = 3;
                    c = b & 0x07;
                }
                else if (b >= 0xE0) {
                    more = b < 0xF0 ? 2 : 0;
                    c = b & 0x0F;
                }
                else if (b >= 0xC0) {
                    more = 1;
                    c = b & 0x1F;
                }
                else {
                    more = 0;
                    c = 0xFFFD;
                }
                if (more == 0) {
                    c = 0xFFFD;
                }
                while (more > 0) {
                    b = readByte();
                    if (b == -1) {
                        break;
                    }
                    if ((b & 0xC0) != 0x80) {
                        // not a continuation byte: left for the next char
                        this.srcPos--;
                        break;
                    }
                    c = c << 6 | (b & 0x3F);
                    more--;
                }
                // A sequence cut short, such as E2 82 followed by 'a', gives one U+FFFD, and the
                // 'a' is read next.
                if (more > 0) {
                    c = 0xFFFD;
                }
            }
            // Chars above U+FFFF take two slots, which the bound of length - 1 keeps free.
            if (c > 0xFFFF) {
                c -= 0x10000;
                this.buffer[offset + count++] = (char) (0xD800 + (c >> 10));
                c = 0xDC00 + (c & 0x3FF);
            }
            this.buffer[offset + count++] = (char) c;
        }
        // count is 0 only when the stream has ended, because the first char always waits for
        // bytes.
        return count == 0 ? -1 : count;
    }

    /** Returns the next byte of stream, reading more when srcBuffer is used up, or -1 at the end. */
    private int readByte() throws IOException {
        if (this.srcPos >= this.srcCount) {
            // A read of 0 bytes counts as the end of the stream.
            final int count = this.stream.read(this.srcBuffer, 0, this.srcBuffer.length);
            if (count <= 0) {
                this.srcCount = 0;
                this.srcPos = 0;
                return -1;
            }
            this.srcCount = count;
            this.srcPos = 0;
        }
        return this.srcBuffer[this.srcPos++] & 0xFF;
    }
}
