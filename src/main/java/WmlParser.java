/*
 * Parses a WML deck from a byte stream and feeds its cards, links, forms, choices, buttons, events
 * and text into a PageBuilder, reporting progress to the canvas as it goes. parse detects the
 * character encoding from the first bytes, prepares the Parser's reader or raw stream and entity
 * table, then hands off to parseTokens, which recurses once per nested element and sends opening
 * tags to the start handlers and closing tags to endElement. Those handlers share in-progress
 * fields (current card, action, link, select, option, anchor, do and event) that an opening sets
 * and the matching close consumes and clears, so calls must follow document order. expand resolves
 * $(name) references, release drops all state, and errorStream builds a one-card error document.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class WmlParser {
	/**
	 * Created once and reused; parse resets its buffer positions and state before each run.
	 */
	private Parser parser = new Parser(true);
	private Event currentEvent = null;
	/**
	 * Non-null only between a template opening and its close, where it lets go, postfield, setvar,
	 * prev, refresh and do work outside a laid-out card.
	 */
	private Object template = null;
	private Browser browser;
	private MenuNavigator navigator;
	private BrowserCanvas canvas;
	public BrowserCanvas imageCanvas;
	private Deck deck = null;
	/**
	 * Record index of the open a element or image record, or -1; text written while it is set
	 * belongs to that link.
	 */
	private int linkIndex = -1;
	/**
	 * Index of the card being laid out, or -1; most handlers do nothing while it is -1.
	 */
	private int cardIndex = -1;
	/**
	 * Item to focus: set by the first anchor whose text has a number, or by the link text with the
	 * smallest number.
	 */
	public int markedIndex = -1;
	/**
	 * Only link numbers at or below this value move the mark, and each match lowers it to that
	 * number.
	 */
	private int minMark = 999;
	PageBuilder builder;
	/**
	 * Resource index from the latest go or prev, or -1; anchors, do, onevent, select, inputs,
	 * images, postfield and setvar attach to it.
	 */
	private int actionIndex = -1;
	private boolean inSelect = false;
	private String selectName = null;
	private String selectValue = null;
	private String selectIname = null;
	private String selectIvalue = null;
	private boolean selectMultiple = false;
	private byte selectedOption = 0;
	private Vector options = null;
	private boolean inOption = false;
	private String optionValue = null;
	private String optionOnpick = null;
	private String optionText = null;
	private Event optionEvent = null;
	private boolean inAnchor = false;
	private String anchorText = null;
	private boolean inDo = false;
	private String doLabel = null;
	String baseUrl;
	/**
	 * Stays -1 unless a timer element inside a laid-out card gives a numeric value.
	 */
	public long timerValue = -1L;
	public Vector events = null;
	/**
	 * When set, only the card with this id is laid out; when null, the first card is.
	 */
	String cardId = null;
	/**
	 * Once true, every nested parseTokens loop stops, so parsing ends at the first laid-out card's
	 * close or at end of document.
	 */
	private boolean finished = false;
	private int optionCounter = 0;
	private Hashtable variables = null;
	/**
	 * Looked up first by expand in mode 1, ahead of the select index defaults.
	 */
	Hashtable contextVariables = null;
	private Hashtable indexVariables = null;
	/**
	 * Cleared after the first repaint so the content-height check triggers at most once.
	 */
	private boolean checkFirstScreen = true;
	private int itemCount = 0;
	private StringBuffer textBuffer = new StringBuffer(128);
	private int tokenCount = 0;

	public WmlParser(Browser browser, MenuNavigator navigator, BrowserCanvas canvas, PageBuilder builder, Deck deck) {
		this.browser = browser;
		this.canvas = canvas;
		this.deck = deck;
		this.navigator = navigator;
		this.builder = builder;
	}

	/**
	 * Throws UnsupportedEncodingException only when the charset cannot be used; every other
	 * failure, including the IllegalArgumentException for a null stream, is swallowed by the outer
	 * catch and simply ends the parse. Reads canvas.charset first, so canvas must be non-null.
	 */
	void parse(final InputStream inputStream) throws UnsupportedEncodingException {
		try {
			final Parser parser = this.parser;
			final String defaultCharset = this.canvas.charset;
			// Cleared so the sniffed bytes land from index 0 and can be replayed as the first
			// characters.
			parser.bufferPos = 0;
			parser.bufferLength = 0;
			String s = null;
			if (inputStream == null) {
				throw new IllegalArgumentException();
			}
			// read up to four bytes to detect a byte order mark or an XML declaration
			int signature = 0;
			int read;
			// Stops at four bytes or end of stream; signature packs them big-endian, so bytes 01
			// 02 03 04 give 0x01020304, while buffer keeps each raw byte as a char in case it must
			// be parsed.
			while (parser.bufferLength < 4 && (read = inputStream.read()) != -1) {
				signature = signature << 8 | read;
				parser.buffer[parser.bufferLength++] = (char) read;
			}
			detectEncoding: {
				// With fewer than four bytes no detection runs; the default charset is used and
				// the bytes stay pending.
				if (parser.bufferLength == 4) {
					matchSignature: switch (signature) {
					// Each whole-pattern case sets the charset and leaves in the buffer only the
					// characters still owed to the parser, since the rest of the stream will be
					// decoded after these bytes; length 0 means all four bytes were a marker.
					case -131072: {
						s = "UTF-32LE";
						parser.bufferLength = 0;
						break detectEncoding;
					}
					case 60: {
						s = "UTF-32BE";
						parser.buffer[0] = '<';
						parser.bufferLength = 1;
						break detectEncoding;
					}
					case 65279: {
						s = "UTF-32BE";
						parser.bufferLength = 0;
						break detectEncoding;
					}
					case 3932223: {
						s = "UTF-16BE";
						parser.buffer[0] = '<';
						parser.buffer[1] = '?';
						parser.bufferLength = 2;
						break detectEncoding;
					}
					case 1006632960: {
						s = "UTF-32LE";
						parser.buffer[0] = '<';
						parser.bufferLength = 1;
						break detectEncoding;
					}
					case 1006649088: {
						s = "UTF-16LE";
						parser.buffer[0] = '<';
						parser.buffer[1] = '?';
						parser.bufferLength = 2;
						break detectEncoding;
					}
					case 1010792557: {
						// "<?xm": read the rest of the declaration and take its encoding
						int declChar;
						do {
							// Reading stops at '>', a full buffer or end of stream; the early exit
							// skips the encoding lookup, leaving s null so the default charset
							// applies.
							if (parser.bufferLength >= parser.buffer.length || (declChar = inputStream.read()) == -1) {
								break matchSignature;
							}
							parser.buffer[parser.bufferLength++] = (char) declChar;
						} while (declChar != '>');
						final String declaration = new String(parser.buffer, 0, parser.bufferLength);
						int index;
						// Takes the text between the quote following "encoding" and the matching
						// quote, so encoding='ISO-8859-1' gives ISO-8859-1; if no quote follows,
						// charAt throws and the outer catch ends the parse.
						if ((index = declaration.indexOf("encoding")) != -1) {
							while (declaration.charAt(index) != '\"' && declaration.charAt(index) != '\'') {
								++index;
							}
							final int end = declaration.indexOf(declaration.charAt(index++), index);
							s = declaration.substring(index, end);
						}
						break;
					}
					default:
						break;
					}
					// Reached for any four bytes not matched by a breaking case; the leading two
					// or three marker bytes are dropped and the rest becomes one pending char, the
					// big-endian form taking byte 2 as high, the little-endian form byte 3, and
					// UTF-8 keeping byte 4.
					if ((signature & 0xFFFF0000) == 0xFEFF0000) {
						s = "UTF-16BE";
						parser.buffer[0] = (char) (parser.buffer[2] << 8 | parser.buffer[3]);
						parser.bufferLength = 1;
					}
					else if ((signature & 0xFFFF0000) == 0xFFFE0000) {
						s = "UTF-16LE";
						parser.buffer[0] = (char) (parser.buffer[3] << 8 | parser.buffer[2]);
						parser.bufferLength = 1;
					}
					else if ((signature & 0xFFFFFF00) == 0xEFBBBF00) {
						s = "UTF-8";
						parser.buffer[0] = parser.buffer[3];
						parser.bufferLength = 1;
					}
				}
			}
			// No marker or declaration gave a name: use the canvas charset, or UTF-8 when that is
			// empty.
			if (s == null) {
				if (Strings.isEmpty(defaultCharset)) {
					s = "UTF-8";
				}
				else {
					s = defaultCharset;
				}
			}
			// Saved because the reset below zeroes bufferLength; restoring it later makes the
			// sniffed characters the first ones parsed.
			final int pending = parser.bufferLength;
			String upperCharset = s;
			String lowerCharset = s;
			// Case variants for a retry; if conversion throws, both keep the original name.
			try {
				upperCharset = s.toUpperCase();
				lowerCharset = s.toLowerCase();
			}
			catch (Exception ex) {}
			try {
				// UTF-8 and any UTF-16 name are decoded by the Parser from the raw stream; every
				// other name goes through InputStreamReader, whose constructor throws
				// UnsupportedEncodingException for an unknown charset.
				if (!"UTF-8".equals(upperCharset) && !upperCharset.startsWith("UTF-16")) {
					parser.reader = new InputStreamReader(inputStream, s);
				}
				else {
					parser.stream = inputStream;
				}
			}
			catch (Exception refused) {
				// Retries the upper-case name, then the lower-case one, each only if it differs
				// from s; the exception is rethrown only when a retry failed with
				// UnsupportedEncodingException, so a name with no differing variant is dropped
				// silently with no reader set.
				boolean retry = true;
				Exception upperError = null;
				Exception lowerError = null;
				if (upperCharset != null && !s.equals(upperCharset)) {
					try {
						parser.reader = new InputStreamReader(inputStream, upperCharset);
						retry = false;
					}
					catch (Exception ex) {
						upperError = ex;
					}
				}
				if (retry && lowerCharset != null && !s.equals(lowerCharset)) {
					try {
						parser.reader = new InputStreamReader(inputStream, lowerCharset);
					}
					catch (Exception ex) {
						lowerError = ex;
					}
				}
				if ((lowerError != null && lowerError instanceof UnsupportedEncodingException) || (upperError != null && upperError instanceof UnsupportedEncodingException)) {
					throw new UnsupportedEncodingException();
				}
			}
			if (parser.reader != null || parser.stream != null) {
				parser.lineNumber = 1;
				parser.columnNumber = 0;
				parser.type = 0;
				parser.name = null;
				parser.text = null;
				parser.emptyElement = false;
				parser.attributeCount = -1;
				parser.defaultCharset = null;
				parser.bufferPos = 0;
				parser.bufferLength = 0;
				parser.depth = 0;
				parser.stackSize = 0;
				// Rebuilt on every parse: the five XML entities plus nbsp, shy and copy mapped to
				// simple replacement characters.
				parser.entities = new Hashtable();
				parser.entities.put("amp", "&");
				parser.entities.put("apos", "'");
				parser.entities.put("gt", ">");
				parser.entities.put("lt", "<");
				parser.entities.put("quot", "\"");
				parser.entities.put("nbsp", " ");
				parser.entities.put("shy", "-");
				parser.entities.put("copy", "\u00a9");
				parser.encoding = s;
				// Kept as the accept-charset fallback for go and the charset for card event
				// resources.
				parser.defaultCharset = defaultCharset;
				parser.bufferLength = pending;
			}
			// Checks the document start, then advances to the first token for the loop.
			this.parser.require(0, null);
			this.parser.next();
			parseTokens();
		}
		catch (Throwable t) {
			if (t instanceof UnsupportedEncodingException) {
				throw new UnsupportedEncodingException();
			}
		}
	}

	/**
	 * Consumes tokens until this level's end tag (type 3), end of document (type 1) or finished;
	 * each non-empty element recurses, so Java call depth follows element nesting. Text tokens
	 * gather in textBuffer and are flushed before any tag or end tag, which keeps text and
	 * elements in document order.
	 */
	private void parseTokens() throws IOException {
		boolean done = false;
		StringBuffer text = this.textBuffer;
		text.setLength(0);
		do {
			try {
				// Yields each token so other threads run; canvas status 0 stops parsing at once.
				Thread.yield();
				if (this.canvas != null && this.canvas.status == 0) {
					return;
				}
				final int type = this.parser.type;
				switch (type) {
				case 1: {
					// End of document ends this level and, through finished, every enclosing one.
					done = true;
					this.finished = true;
					break;
				}
				case 2: {
					// Pending text is written before the tag so it lands ahead of the tag's
					// output.
					if (text != null && text.length() > 0) {
						this.addText(text.toString());
						text.setLength(0);
					}
					final String tag = this.parser.name;
					if ("a".equals(tag)) {
						final int count;
						final String href;
						// Links are recorded only inside a laid-out card and with a non-empty
						// href; a '$' in the resolved URL flags the record for later variable
						// substitution.
						if (this.cardIndex != -1 && (count = this.parser.attributeCount) > 0
								&& (href = this.parser.getAttribute(null, "href")) != null && href.length() != 0) {
							final String resolve = Url.resolve(this.baseUrl, href);
							final boolean hasVariables = resolve.indexOf('$') != -1;
							final byte[] bytes = Strings.toBytes(resolve);
							this.linkIndex = this.builder.addRecord(this.cardIndex, this.actionIndex, false, hasVariables, this.deck.contentType, bytes);
						}
					}
					else if ("anchor".equals(tag)) {
						if (this.cardIndex != -1) {
							this.inAnchor = true;
							this.anchorText = null;
						}
					}
					else if ("go".equals(tag)) {
						// A resource is added only when go has at least one attribute; later
						// postfield, setvar, anchor, do and onevent handlers attach to
						// actionIndex. method is compared lower-cased, so "POST" gives post 1.
						if (this.cardIndex != -1 || this.template != null) {
							String resolve = "";
							String method = "";
							String acceptCharset = "";
							String enctype = "";
							int sendReferer = 0;
							final int count;
							if ((count = this.parser.attributeCount) > 0) {
								for (int i = 0; i < count; ++i) {
									final String attribute = this.parser.getAttributeName(i);
									if ("href".equals(attribute)) {
										resolve = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
									}
									else if ("method".equals(attribute)) {
										method = this.parser.getAttributeValue(i);
									}
									else if ("accept-charset".equals(attribute)) {
										acceptCharset = this.parser.getAttributeValue(i);
									}
									else if ("enctype".equals(attribute)) {
										enctype = this.parser.getAttributeValue(i);
									}
									if ("sendreferer".equals(attribute) && "true".equals(this.parser.getAttributeValue(i))) {
										sendReferer = 1;
									}
								}
								if (acceptCharset == null || acceptCharset.length() == 0) {
									acceptCharset = this.parser.defaultCharset;
								}
								final int post = "post".equals(method.toLowerCase()) ? 1 : 0;
								this.actionIndex = this.builder.addResource(Strings.toBytes(resolve), Strings.toBytes(enctype), Strings.toBytes(acceptCharset), (byte) post, this.deck.contentType, (byte) sendReferer);
							}
						}
					}
					else if ("br".equals(tag)) {
						this.startParagraph();
					}
					else if ("postfield".equals(tag)) {
						final int count;
						// Mode 2 keeps references as $(name) and drops any colon suffix, so value
						// "$(user:e)" is stored as "$(user)"; a field is added only when a go
						// action is open.
						if ((this.cardIndex != -1 || this.template != null) && (count = this.parser.attributeCount) > 0) {
							String fieldName = "";
							String value = "";
							for (int j = 0; j < count; ++j) {
								final String attribute = this.parser.getAttributeName(j);
								if ("name".equals(attribute)) {
									fieldName = this.parser.getAttributeValue(j);
								}
								else if ("value".equals(attribute)) {
									value = this.parser.getAttributeValue(j);
								}
							}
							String expand = value;
							if (expand.indexOf('$') != -1) {
								expand = this.expand(expand, 2);
							}
							if (this.actionIndex != -1) {
								this.builder.addHidden(Strings.toBytes(fieldName), Strings.toBytes(expand), this.actionIndex, null);
							}
						}
					}
					else if ("setvar".equals(tag)) {
						final int count;
						if ((this.cardIndex != -1 || this.template != null) && (count = this.parser.attributeCount) > 0) {
							String varName = "";
							String value = "";
							for (int k = 0; k < count; ++k) {
								final String attribute = this.parser.getAttributeName(k);
								if ("name".equals(attribute)) {
									varName = this.parser.getAttributeValue(k);
								}
								else if ("value".equals(attribute)) {
									value = this.parser.getAttributeValue(k);
								}
							}
							// Inside onevent the pair is stored on the event only if a refresh tag
							// came earlier in that event; otherwise it goes into the properties of
							// the current go resource.
							if (this.currentEvent != null) {
								if (this.currentEvent.refresh > 0) {
									if (this.currentEvent.variables == null) {
										this.currentEvent.variables = new Hashtable();
									}
									if (this.currentEvent.variables instanceof Hashtable) {
										((Hashtable) this.currentEvent.variables).put(varName, value);
									}
								}
							}
							else if (this.actionIndex != -1) {
								((Envelope) this.deck.resources.elementAt(this.actionIndex)).properties.put(varName, value);
							}
						}
					}
					else if ("onevent".equals(tag)) {
						final String eventType;
						// Opens an event only when it has a non-empty type; endElement attaches
						// its action and adds it.
						if (this.cardIndex != -1 && (eventType = this.parser.getAttribute(null, "type")) != null && eventType.length() != 0) {
							this.currentEvent = new Event(eventType);
						}
					}
					else if ("img".equals(tag)) {
						this.startImg();
					}
					else if ("input".equals(tag)) {
						this.startInput();
					}
					else if ("prev".equals(tag)) {
						// Targets the canvas's previous URL unless it is empty or starts with
						// "ext:", falling back to "ext:back"; a resource is added only inside
						// onevent, anchor or do.
						if (this.cardIndex != -1 || this.template != null) {
							String previous = null;
							if (this.canvas != null && this.canvas.previous != null
									&& !this.canvas.previous.startsWith("ext:")) {
								previous = this.canvas.previous;
							}
							final String target = Strings.notEmpty(previous) ? previous : "ext:back";
							if (this.currentEvent != null || this.inAnchor || this.inDo) {
								this.actionIndex = this.builder.addResource(Strings.toBytes(target), null, null, (byte) 0, (byte) 1);
							}
						}
					}
					else if ("refresh".equals(tag)) {
						if ((this.cardIndex != -1 || this.template != null) && this.currentEvent != null) {
							this.currentEvent.refresh = 1;
						}
					}
					else if ("timer".equals(tag)) {
						this.startTimer();
					}
					else if ("select".equals(tag)) {
						this.startSelect();
					}
					else if ("option".equals(tag)) {
						this.startOption();
					}
					else if ("do".equals(tag)) {
						this.startDo();
					}
					else if ("template".equals(tag)) {
						this.template = new Object();
					}
					else if (!"ucf".equals(tag) && "card".equals(tag)) {
						this.startCard();
					}
					// A handler must leave the parser on this opening token; otherwise an
					// IOException propagates out of every level and parse's catch ends the parse.
					if (this.parser.type != 2) {
						throw new IOException();
					}
					// Empty elements have no content to read; others recurse to consume everything
					// up to their end tag.
					if (this.parser.emptyElement) {
						this.parser.next();
					}
					else {
						this.parser.next();
						this.parseTokens();
					}
					// Closing the laid-out card finishes the whole parse; a card that was skipped
					// passes to endElement, which ignores it.
					if ("card".equals(tag)) {
						if (this.cardIndex != -1) {
							this.cardIndex = -1;
							this.finished = true;
							break;
						}
						this.endElement(tag);
					}
					else {
						this.endElement(tag);
					}
					// While not finished the parser must sit on this element's end tag; require
					// checks that and next moves past it.
					if (!this.finished) {
						this.parser.require(3, null);
						this.parser.next();
					}
					break;
				}
				case 3: {
					if (text != null && text.length() > 0) {
						this.addText(text.toString());
						text.setLength(0);
					}
					// Returns to the caller's level, which consumes the end tag itself.
					done = true;
					break;
				}
				default: {
					// Types 4 and above give text except whitespace-only type 6 tokens; only type
					// 4, or type 6 with a name, is kept. Each piece is trimmed before appending,
					// so "a " then " b" joins as "ab".
					final String content = (this.parser.type >= 4 && (this.parser.type != 6 || !this.parser.whitespace)) ? this.parser.getText(0) : null;
					if (content != null && content.length() > 0) {
						final String trim = content.trim();
						if (trim != null && trim.length() > 0) {
							if (type == 4 || (type == 6 && this.parser.name != null)) {
								if (text == null) {
									text = new StringBuffer();
								}
								text.append(trim);
							}
						}
					}
					this.parser.next();
					break;
				}
				}
				// Progress every ten tokens at tokenCount/8 capped at 60, so 200 tokens show 25.
				this.tokenCount++;
				if (this.tokenCount % 10 == 0) {
					this.canvas.showProgress(0, Math.min(this.tokenCount >> 3, 60), 1);
				}
			}
			catch (OutOfMemoryError outOfMemoryError) {
				// After reclaiming memory the loop goes on from the parser's current position.
				this.browser.reclaimMemoryDefault();
			}
		} while (!done && !this.finished);
	}

	/**
	 * Consumes and clears the state set by the matching start handler; tags not listed here do
	 * nothing.
	 */
	private void endElement(final String s) {
		if ("a".equals(s)) {
			// Clearing the link makes later text plain again.
			if (this.cardIndex != -1 && this.linkIndex != -1) {
				this.linkIndex = -1;
			}
		}
		else if ("anchor".equals(s)) {
			if (this.cardIndex != -1 && this.inAnchor) {
				if (Strings.notEmpty(this.anchorText)) {
					final byte[] label = Strings.toBytes("wml:anchor");
					// The button uses text gathered by addText and the action from its go or prev;
					// an anchor without text adds no button but still clears actionIndex.
					this.builder.addSimpleButton(label, Strings.toBytes(this.anchorText), this.actionIndex, 4, null, label);
				}
				this.inAnchor = false;
				this.actionIndex = -1;
				// The first anchor whose text holds a number is marked: the button just written
				// becomes the item to focus.
				if (Strings.hasNumber(this.anchorText) && this.markedIndex == -1) {
					this.markedIndex = this.deck.itemIndex;
				}
			}
		}
		else if (!"go".equals(s)) {
			if ("onevent".equals(s)) {
				if (this.cardIndex != -1 && this.currentEvent != null) {
					// Inside an option the event is held for that option; otherwise it takes the
					// pending action and clears it. In both cases it joins the card's events.
					if (this.inOption) {
						this.optionEvent = this.currentEvent;
					}
					else if (this.actionIndex != -1) {
						this.currentEvent.actionIndex = this.actionIndex;
						this.actionIndex = -1;
					}
					this.addEvent(this.currentEvent);
					this.currentEvent = null;
				}
			}
			else if (!"refresh".equals(s)) {
				if ("select".equals(s)) {
					if (this.cardIndex != -1) {
						final byte[] name = Strings.toBytes(this.selectName);
						final byte[] value = Strings.toBytes(this.selectValue);
						Strings.toBytes(this.selectIname);
						Strings.toBytes(this.selectIvalue);
						// The choice is half the screen wide; all select state and the option
						// counter reset afterwards, so the next select numbers unnamed options
						// from 1 again.
						this.builder.addChoice(name, value, this.selectMultiple, this.cardIndex, this.actionIndex, this.selectedOption, this.options, Browser.screenWidth >> 1);
						this.inOption = false;
						this.inSelect = false;
						this.options = null;
						this.selectName = null;
						this.selectValue = null;
						this.selectIname = null;
						this.selectIvalue = null;
						this.optionCounter = 0;
						this.selectedOption = 0;
					}
				}
				else if ("option".equals(s)) {
					if (this.cardIndex != -1) {
						// Only options opened inside a select are stored; selectedOption is the
						// index this option is about to take, chosen for single selects whose
						// value matches, so a matching third option gives 2.
						if (this.optionText == null) {
							this.optionText = "";
						}
						if (this.inOption) {
							if (!this.selectMultiple && this.optionValue != null && this.optionValue.equals(this.selectValue)) {
								this.selectedOption = (byte) this.options.size();
							}
							this.options.addElement(new Object[] {
									this.optionText,
									Strings.toBytes(this.optionValue),
									this.optionOnpick,
									this.optionEvent
							});
							this.inOption = false;
						}
						this.optionText = null;
						this.optionValue = null;
						this.optionOnpick = null;
						this.optionEvent = null;
					}
				}
				else if ("p".equals(s)) {
					// A closing p breaks the line the same way br does.
					this.startParagraph();
				}
				else if (!"prev".equals(s)) {
					if ("do".equals(s)) {
						if (this.cardIndex != -1 || this.template != null) {
							if (this.inDo) {
								final byte[] label = Strings.toBytes("wml:do");
								// Labelled with the do label, or its type when no label was given.
								this.builder.addSimpleButton(label, Strings.toBytes(this.doLabel), this.actionIndex, 4, null, label);
							}
							this.inDo = false;
							this.actionIndex = -1;
						}
					}
					else if ("template".equals(s)) {
						// Closing a template finishes the builder and clears the template flag.
						this.builder.finish();
						this.template = null;
					}
				}
			}
		}
	}

	/**
	 * Text is used only inside a laid-out card, trimmed and with variables expanded. In a select
	 * it becomes option text and in an anchor the anchor text, with the last piece winning;
	 * otherwise it is written. Link texts "3 News" then "1 Mail" move the mark to the second and
	 * lower minMark to 1.
	 */
	private void addText(final String s) {
		if (this.cardIndex == -1) {
			return;
		}
		if (s == null || s.length() == 0) {
			return;
		}
		final String trim;
		if ((trim = s.trim()) == null || trim.length() == 0) {
			return;
		}
		final String expandVariables = this.expandVariables(trim);
		if (this.inSelect) {
			this.optionText = expandVariables;
			return;
		}
		if (this.inAnchor) {
			this.anchorText = expandVariables;
			return;
		}
		this.builder.writeText(expandVariables, this.linkIndex);
		final int number;
		if (this.linkIndex != -1 && Strings.hasNumber(expandVariables) && (number = Strings.parseNumber(expandVariables)) <= this.minMark) {
			this.minMark = number;
			this.markedIndex = this.deck.itemIndex;
		}
		this.maybeRepaint();
	}

	/**
	 * Each of the three card event attributes gets a resource from its resolved URL and becomes an
	 * event in a fixed slot; id and title are collected for the choice below.
	 */
	private void startCard() {
		String id = null;
		String title = null;
		final Event[] cardEvents = new Event[3];
		for (int i = 0; i < this.parser.attributeCount; ++i) {
			final String attribute = this.parser.getAttributeName(i);
			if ("ontimer".equals(attribute)) {
				cardEvents[0] = new Event("ontimer");
				final String url = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
				final int index = this.builder.addResource(Strings.toBytes(url), null, Strings.toBytes(this.parser.defaultCharset), (byte) 0, this.deck.contentType);
				cardEvents[0].actionIndex = index;
			}
			else if ("onenterforward".equals(attribute)) {
				cardEvents[1] = new Event("onenterforward");
				final String url = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
				final int index = this.builder.addResource(Strings.toBytes(url), null, Strings.toBytes(this.parser.defaultCharset), (byte) 0, this.deck.contentType);
				cardEvents[1].actionIndex = index;
			}
			else if ("onenterbackward".equals(attribute)) {
				cardEvents[2] = new Event("onenterbackward");
				final String url = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
				final int index = this.builder.addResource(Strings.toBytes(url), null, Strings.toBytes(this.parser.defaultCharset), (byte) 0, this.deck.contentType);
				cardEvents[2].actionIndex = index;
			}
			else if ("id".equals(attribute)) {
				id = this.parser.getAttributeValue(i);
			}
			else if ("title".equals(attribute)) {
				title = this.parser.getAttributeValue(i);
			}
		}
		// only the requested card (or the first one) is laid out
		if (this.cardId == null || this.cardId.equals(id)) {
			// A card that is not chosen leaves cardIndex at -1, so addEvent below ignores its
			// events while the title is still set.
			this.cardIndex = this.builder.addCard();
		}
		this.builder.setTitle(title);
		for (int j = 0; j < cardEvents.length; ++j) {
			final Event event;
			if ((event = cardEvents[j]) != null) {
				this.addEvent(event);
			}
			// Slots are cleared after use, though the array is local.
			cardEvents[j] = null;
		}
	}

	/**
	 * Records select attributes for endElement; multiple is true only for a value equal to "true"
	 * ignoring case. Both value and ivalue are expanded in mode 1.
	 */
	private void startSelect() {
		if (this.cardIndex == -1) {
			return;
		}
		final int count = this.parser.attributeCount;
		this.inSelect = true;
		String name = "";
		String value = "";
		String iname = "";
		String ivalue = "";
		boolean multiple = false;
		for (int n = 0; n < count; ++n) {
			final String attribute = this.parser.getAttributeName(n);
			if ("name".equals(attribute)) {
				name = this.parser.getAttributeValue(n);
			}
			else if ("value".equals(attribute)) {
				value = this.parser.getAttributeValue(n);
			}
			else if ("iname".equals(attribute)) {
				iname = this.parser.getAttributeValue(n);
			}
			else if ("ivalue".equals(attribute)) {
				ivalue = this.parser.getAttributeValue(n);
			}
			else {
				final String flag;
				if ("multiple".equals(attribute) && (flag = this.parser.getAttributeValue(n)) != null && "true".equals(flag.toLowerCase())) {
					multiple = true;
				}
			}
		}
		final String expandedValue = this.expandVariables(value);
		final String expandedIvalue = this.expandVariables(ivalue);
		String variable = "";
		if (name != null) {
			variable = name;
		}
		else if (iname != null) {
			variable = iname;
		}
		this.selectName = variable;
		this.selectValue = expandedValue;
		this.selectIname = iname;
		this.selectIvalue = expandedIvalue;
		this.selectMultiple = multiple;
		// Any earlier option list is emptied before a new one starts.
		if (this.options != null) {
			this.options.removeAllElements();
			this.options = null;
		}
		this.options = new Vector();
		// Registers the select's variable with an empty value.
		this.putVariable(variable, "");
		// The iname default goes into indexVariables, which expand consults after
		// contextVariables.
		if (iname != null && iname.length() > 0) {
			final String defaultValue = expandedIvalue != null && expandedIvalue.length() != 0 ? expandedIvalue : "";
			if (this.cardIndex != -1) {
				if (this.indexVariables == null) {
					this.indexVariables = new Hashtable();
				}
				this.indexVariables.put(iname, defaultValue);
			}
		}
	}

	private void startOption() {
		if (this.cardIndex == -1) {
			return;
		}
		final int count = this.parser.attributeCount;
		String onpick = "";
		String value = "";
		for (int i = 0; i < count; ++i) {
			final String attribute = this.parser.getAttributeName(i);
			if ("onpick".equals(attribute)) {
				onpick = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
			}
			else if ("value".equals(attribute)) {
				value = this.parser.getAttributeValue(i);
			}
		}
		// An option with no value gets the next number within its select, so two unnamed options
		// become "1" and "2".
		if (Strings.isEmpty(value)) {
			++this.optionCounter;
			value = String.valueOf(this.optionCounter);
		}
		final String expandVariables = this.expandVariables(value);
		// Outside a select the attributes are read but nothing is kept.
		if (this.inSelect) {
			this.inOption = true;
			this.optionValue = expandVariables;
			this.optionOnpick = onpick;
		}
	}

	private void startInput() {
		if (this.cardIndex == -1) {
			return;
		}
		final int count;
		if ((count = this.parser.attributeCount) <= 0) {
			return;
		}
		String name = "";
		String value = "";
		String inputType = "";
		// Used when no maxlength attribute is given.
		int maxLength = 8192;
		int flags = 0;
		for (int i = 0; i < count; ++i) {
			final String attribute = this.parser.getAttributeName(i);
			if ("name".equals(attribute)) {
				name = this.parser.getAttributeValue(i);
			}
			else if ("value".equals(attribute)) {
				value = this.parser.getAttributeValue(i);
			}
			else if ("type".equals(attribute)) {
				inputType = this.parser.getAttributeValue(i);
			}
			else if ("maxlength".equals(attribute)) {
				maxLength = Strings.parseInt(this.parser.getAttributeValue(i));
			}
			else if ("format".equals(attribute)) {
				final String format = this.parser.getAttributeValue(i);
				// A format containing 'N' sets flag 2 unless Util.platform is 3.
				if (Util.platform != 3 && Strings.notEmpty(format) && format.indexOf('N') != -1) {
					flags |= 2;
				}
			}
		}
		final String expandVariables = this.expandVariables(value);
		int password = 0;
		if ("password".equals(inputType)) {
			password = 1;
		}
		final byte[] nameBytes = Strings.toBytes(name);
		// The field is tied to the current action and card, and its expanded value is recorded as
		// a variable under the field name.
		this.builder.addTextField(nameBytes, expandVariables, nameBytes, 1, -1, maxLength, password, this.actionIndex, this.cardIndex, false, false, flags);
		this.putVariable(name, expandVariables);
	}

	private void startParagraph() {
		if (this.cardIndex == -1) {
			return;
		}
		this.builder.breakAndFlag();
	}

	/**
	 * Placement depends on context: inside a go action the image becomes a form field, inside a
	 * link a block in that link, otherwise it gets its own record, whose index is cleared right
	 * after so following text is not linked. Images with no src are skipped.
	 */
	private void startImg() {
		if (this.cardIndex == -1) {
			return;
		}
		final int count;
		if ((count = this.parser.attributeCount) <= 0) {
			return;
		}
		String src = "";
		int width = 0;
		int height = 0;
		String alt = "";
		for (int i = 0; i < count; ++i) {
			final String attribute = this.parser.getAttributeName(i);
			if ("src".equals(attribute)) {
				src = Url.resolve(this.baseUrl, this.parser.getAttributeValue(i));
			}
			else if (!"width".equals(attribute) && !"height".equals(attribute) && "alt".equals(attribute)) {
				alt = this.parser.getAttributeValue(i);
			}
		}
		if (src == null || src.length() == 0) {
			return;
		}
		final String altText = this.expandVariables(alt);
		if (Config.imageQuality == 0) {
			// When Config.imageQuality is 0, a placeholder box is sized from the font instead. It is
			// widened to fit alt text and capped at two pixels under the screen width.
			width = this.browser.font.charWidth('\u7f2c') + 2;
			height = this.browser.font.getHeight();
			if (Strings.notEmpty(altText)) {
				// Alt text 30 pixels wide gives a 34-pixel box.
				width = this.browser.font.stringWidth(altText) + 4;
			}
			if (width > Browser.screenWidth - 2) {
				width = Browser.screenWidth - 2;
			}
		}
		if (this.actionIndex != -1) {
			final byte[] empty = new byte[1];
			this.builder.addFormField(this.actionIndex, empty, empty, Strings.toBytes(src), Strings.toBytes(altText), width, height, false);
		}
		else if (this.linkIndex != -1) {
			this.builder.addBlock(Strings.toBytes(src), width, height, false, this.linkIndex, Strings.toBytes(altText));
		}
		else {
			this.linkIndex = this.builder.addRecord(this.cardIndex, false, true, (byte) 1, Strings.toBytes("img"));
			this.builder.addBlock(Strings.toBytes(src), width, height, false, this.linkIndex, Strings.toBytes(altText));
			this.linkIndex = -1;
		}
		// Images are fetched only when imageQuality is non-zero; the placeholder case loads
		// nothing.
		if (Config.imageQuality != 0 && src != null && src.length() != 0) {
			this.imageCanvas.loadImage(src);
		}
		// Counts the image as an item toward the periodic repaint.
		this.maybeRepaint();
	}

	/**
	 * Needs at least one attribute; prefers the label and falls back to the type, so a do with
	 * type "accept" and no label shows "accept". The button is built when the do closes.
	 */
	private void startDo() {
		if (this.cardIndex == -1 && this.template == null) {
			return;
		}
		final int count;
		if ((count = this.parser.attributeCount) <= 0) {
			return;
		}
		String doType = "";
		String label = "";
		for (int i = 0; i < count; ++i) {
			final String attribute = this.parser.getAttributeName(i);
			if ("type".equals(attribute)) {
				doType = this.parser.getAttributeValue(i);
			}
			else if ("label".equals(attribute)) {
				label = this.parser.getAttributeValue(i);
			}
		}
		final String text = label != null && label.length() != 0 ? label : doType;
		this.inDo = true;
		this.doLabel = text;
	}

	private void startTimer() {
		if (this.cardIndex == -1) {
			return;
		}
		final String value;
		if ((value = this.parser.getAttribute(null, "value")) == null || value.length() == 0) {
			return;
		}
		try {
			// The attribute is divided by 10, so "50" gives 5; a non-numeric value leaves
			// timerValue unchanged.
			this.timerValue = Long.parseLong(value) / 10L;
		}
		catch (NumberFormatException ex) {}
	}

	/**
	 * Events outside a laid-out card are dropped; the vector is created on first use.
	 */
	private void addEvent(final Event event) {
		if (this.cardIndex == -1) {
			return;
		}
		if (this.events == null) {
			this.events = new Vector();
		}
		this.events.addElement(event);
	}

	/**
	 * Ignored outside a laid-out card; a repeated name replaces the earlier value.
	 */
	private void putVariable(final String name, final String value) {
		if (this.cardIndex == -1) {
			return;
		}
		if (this.variables == null) {
			this.variables = new Hashtable();
		}
		this.variables.put(name, value);
	}

	/**
	 * Strings without '$' are returned without scanning.
	 */
	private String expandVariables(String s) {
		if (s.indexOf('$') != -1) {
			s = this.expand(s, 1);
		}
		return s;
	}

	/**
	 * Closes the reader and stream, drops parser buffers and every table, releases the builder and
	 * requests garbage collection. The Parser buffer is set to null, so this object cannot parse
	 * again afterwards.
	 */
	public final void release() {
		if (this.parser != null) {
			final Parser closing = this.parser;
			try {
				if (closing.reader != null) {
					closing.reader.close();
				}
			}
			catch (Exception ex) {}
			finally {
				if (closing.reader != null) {
					try {
						closing.reader.close();
					}
					catch (Exception ex) {}
				}
			}
			try {
				if (closing.stream != null) {
					closing.stream.close();
				}
			}
			catch (Exception ex) {}
			closing.stream = null;
			closing.reader = null;
			closing.buffer = null;
			closing.attributes = null;
			closing.elementStack = null;
			closing.nspStack = null;
			closing.srcBuffer = null;
			closing.textBuilder = null;
			if (closing.entities != null) {
				closing.entities.clear();
			}
			closing.entities = null;
		}
		this.textBuffer = null;
		if (this.variables != null) {
			this.variables.clear();
		}
		this.variables = null;
		if (this.contextVariables != null) {
			this.contextVariables.clear();
		}
		this.contextVariables = null;
		if (this.indexVariables != null) {
			this.indexVariables.clear();
		}
		this.indexVariables = null;
		this.events = null;
		this.currentEvent = null;
		this.navigator = null;
		this.browser = null;
		this.template = null;
		if (this.builder != null) {
			this.builder.release();
			this.builder = null;
		}
		this.selectValue = null;
		this.selectName = null;
		this.selectIvalue = null;
		this.selectIname = null;
		this.optionValue = null;
		this.optionText = null;
		this.optionOnpick = null;
		this.canvas = null;
		this.cardId = null;
		this.doLabel = null;
		this.baseUrl = null;
		this.anchorText = null;
		System.gc();
	}

	private void maybeRepaint() {
		// Repaints on every 32nd item, and once as soon as content first runs past the screen
		// height so the first screen shows early.
		if (++this.itemCount % 32 == 0 || (this.checkFirstScreen && this.builder.cursorY > Browser.screenHeight)) {
			this.checkFirstScreen = false;
			this.navigator.requestRepaint(30);
		}
	}

	// replaces $(name) references; mode 1 substitutes values, mode 2 keeps the reference
	private String expand(final String s, final int mode) {
		// A two-state scan: state 1 copies characters until '$', state 2 reads a name and appends
		// its value, and the loop ends when state 1 reaches the end of input.
		final char[] charArray = s.toCharArray();
		int pos = 0;
		final int length = s.length();
		final StringBuffer sb = new StringBuffer(length);
		int state = 1;
		boolean more;
		do {
			more = false;
			switch (state) {
			case 1: {
				if (pos < length) {
					final char c;
					if ((c = charArray[pos++]) == '$') {
						state = 2;
						more = true;
						break;
					}
					if (c == -1) {
						more = false;
						break;
					}
					sb.append(c);
					more = true;
				}
				break;
			}
			case 2: {
				final StringBuffer nameBuffer = new StringBuffer();
				char c;
				// Parentheses are skipped and ')' ends the name; any other character that is not a
				// letter, digit, ':' or '_' ends it unread, so it is copied in state 1. "$id."
				// reads "id" and keeps the '.'; a '$' here goes straight to the output, so "$$" in
				// mode 1 gives "$".
				while (pos < length && (c = charArray[pos++]) != ')') {
					if (c == '(') {
						continue;
					}
					if (c == -1) {
						break;
					}
					if (c == '$') {
						sb.append(c);
						continue;
					}
					if (!Strings.isLetterOrDigit(c) && c != ':' && c != '_') {
						--pos;
						break;
					}
					nameBuffer.append(c);
				}
				String name = nameBuffer.toString();
				final int index;
				// Only a colon after at least one character cuts the suffix, so "a:b" reads "a".
				if ((index = name.indexOf(':')) > 0) {
					name = name.substring(0, index);
				}
				String value = null;
				// Context values win over index defaults, and an unknown name becomes empty: with
				// n=5 in contextVariables, "a$(n)b" gives "a5b".
				if (mode == 1) {
					if (this.contextVariables != null && this.contextVariables.containsKey(name)) {
						value = (String) this.contextVariables.get(name);
					}
					else if (this.indexVariables != null && this.indexVariables.containsKey(name)) {
						value = (String) this.indexVariables.get(name);
					}
					else {
						value = "";
					}
				}
				else if (mode == 2) {
					if (this.variables != null && this.variables.containsKey(name)) {
						value = new StringBuffer().append("$(").append(name).append(")").toString();
					}
					else {
						value = new StringBuffer().append("$(").append(name).append(")").toString();
					}
				}
				if (value != null) {
					sb.append(value);
				}
				state = 1;
				more = true;
				break;
			}
			default:
				break;
			}
		} while (more);
		return sb.toString();
	}

	/**
	 * Builds a one-card WML error document as UTF-8 bytes holding the code and message s; codes 2
	 * and 8 add a network-timeout tip. s is inserted as is, so any markup in it is parsed as
	 * markup.
	 */
	public static InputStream errorStream(final int i, final String s) {
		final StringBuffer sb;
		(sb = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(Strings.concat(new String[] {"<card id =\"error\" title=\"Error!\"> Error code:", new StringBuffer().append(i).append("").toString(), "<br/>", s, (i != 2 && i != 8) ? "" : "<br/>Tip: Network timeout, please reduce the multi-window operation at the same time networking, or NovaBrowser restart and try again.", "</card></wml>"}).toString());
		return new ByteArrayInputStream(Strings.toBytes(sb.toString()));
	}
}
