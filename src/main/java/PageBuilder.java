/*
 * Lays parsed page content into a Deck as a flat list of items plus a table of lines. Each add
 * method appends an item through appendOp or writeOperand, writes that item's operands to the page
 * stream through headerWriter, and places it with layoutItem or wrapText, which move
 * cursorX/cursorY and open new lines through breakLine. Link records go to a separate entry
 * stream, and the offset returned by addRecord is passed as actionRef to text or blocks. setupPage
 * (or initPage) must run before any add call, because it creates both writers. Row colours live on
 * stateStack through pushState/popState, and render later replays layout from deck.restartItem
 * once setImage has supplied image sizes.
 */
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out parsed page content into a Deck.
 * Supports text flow, inline records (links, images, form controls)
 * with line-breaking.
 */
public final class PageBuilder
{
   // --- Core state ---
   private Deck deck = null;
   /**
    * Font used by wrapText to measure text; it is set to the deck's font in the constructor and
    * again before each text item in renderFrom.
    */
   private Font font = null;
   /**
    * Used only to size form controls and menu rows; their heights derive from its getHeight().
    */
   public Font defaultFont = null;
   /**
    * Holds Integer row colours, with the deck background at the bottom; zero entries only mark
    * nesting. It stays null when the builder is created with fullInit false, so setPageId and
    * pushState need a fully initialised builder.
    */
   private Stack stateStack = null;

   // --- Current style / navigation IDs ---
   private int rowColor = -1140850689;
   /**
    * Anchor value written into every text item; resetAnchor restores this sentinel, and writeChars
    * treats the sentinel as "no anchor" for link text.
    */
   private int anchorId = -1577058305;
   /**
    * Written in place of anchorId for link text while anchorId holds its sentinel; setPageId
    * replaces it only with a positive group.
    */
   private int anchorGroup = -1560281089;

   // --- Layout geometry ---
   private int lineWidth = Browser.contentWidth;
   /**
    * Three quarters of the line width.
    */
   private int wrapWidth = lineWidth - (lineWidth >> 2);
   /**
    * Horizontal pen position on the open line; after any break it equals leftMargin.
    */
   private int cursorX = 0;
   /**
    * Top of the open line; pendingY holds the tallest item height placed on it so far, so the next
    * line starts at cursorY + pendingY + lineGap.
    */
   public int cursorY = 2;
   private int pendingY = 0;

   // --- Text-flow defaults ---
   public static int defaultLeftMargin = 3;
   public static int defaultLineGap = 3;
   public static int defaultItemGap = 3;

   /**
    * Minimum x after a break; a line whose cursorX is at or below it counts as empty, so
    * tryBreakLine and layoutItem do not break it again.
    */
   private int leftMargin = defaultLeftMargin;
   private int lineGap = defaultLineGap;
   private int itemGap = defaultItemGap;

   // --- Internal writers ---
   private boolean dirty = false;
   /**
    * Appends item operands to deck.pageBytes; appendOp records pageBytes.size() as each item's
    * offset, so the operands written right after an appendOp belong to that item.
    */
   private DataOutputStream headerWriter = null;
   /**
    * Appends link records to deck.entryBytes; addRecord returns the offset at which each record
    * starts.
    */
   private DataOutputStream dataWriter = null;
   /**
    * Reused by writeBytes for decoding, to avoid allocating a new buffer for each text run.
    */
   private StringBuffer textBuffer = null;

   // --- Construction ---

   public static PageBuilder create(Deck deck)
   {
      // Delegates with fullInit true, so the stack, fonts and row colour are all set up.
      return create(deck, true, 0);
   }

   /**
    * A null deck raises an Exception inside the try, and rethrow passes it, or any other Throwable
    * from construction, straight to the caller.
    */
   public static PageBuilder create(Deck deck, boolean fullInit, int unused)
   {
      try
      {
         if (deck == null)
         {
            throw new Exception();
         }
         return new PageBuilder(deck, fullInit);
      }
      catch (Throwable t)
      {
         // rethrow throws t itself, so callers receive the original Throwable, not a wrapper; the
         // outer throw is never reached.
         throw rethrow(t);
      }
   }

   /**
    * With fullInit false only the deck is stored: fonts and the stack stay null and rowColor keeps
    * its field default.
    */
   private PageBuilder(Deck deck, boolean fullInit)
   {
      this.deck = deck;

      if (fullInit)
      {
         stateStack = new Stack();
         rowColor = this.deck.backgroundColor;
         lineWidth = Browser.contentWidth;
         defaultFont = Util.font;

         // Navigation page uses a narrower left margin
         if ("ext:lp:lp_navi".equals(this.deck.url))
         {
            // Pages with URL "ext:lp:lp_navi" use a left margin of 1 instead of defaultLeftMargin.
            leftMargin = 1;
         }

         // Builder and deck share the same font object from the start.
         font = this.deck.font = defaultFont;

         // The background colour sits at the bottom of the stack; popState falls back to
         // deck.backgroundColor when no non-zero entry remains.
         stateStack.push(new Integer(rowColor));
      }
   }

   // --- Page setup ---

   public final void initPage(int version, int maxCards)
   {
      // version is not read; the page stream starts at 512 bytes, and the entry stream at 64 bytes
      // (one eighth).
      setupPage(512, maxCards, true, true);
   }

   /**
    * With allocate false, or a null deck, existing deck buffers are kept, but fresh writers are
    * still bound to deck.pageBytes and deck.entryBytes.
    */
   public final void setupPage(int bufferSize, int maxCards, boolean allocate, boolean flag)
   {
      if (allocate && deck != null)
      {
         deck.ensureItems(64);
         deck.ensureLines(32);

         // Allocate page arrays
         deck.cardCount = (short) maxCards;
         deck.images = new Vector(maxCards);
         deck.imageData = new Vector(maxCards);
         deck.imageSources = new Vector(maxCards);
         // Both arrays have maxCards + 1 entries, filled with -1 to mean that no item or image is
         // assigned yet.
         deck.imageItems = Deck.resize((short[])null, maxCards + 1, -1);
         deck.imageSlots = Deck.resize((short[])null, maxCards + 1, -1);
         deck.pendingFrames = new Vector();
         deck.resources = new Vector(32);
         deck.pageBytes = new ByteBuffer(bufferSize);
         deck.entryBytes = new ByteBuffer(bufferSize >> 3);

         // The text-id table is reset along with the other buffers, so slot numbers from a
         // previous page are not reused.
         Strings.initTable(deck.textIds);
      }

      // The writers wrap whichever byte buffers the deck holds now; if setupPage has not run,
      // every add method that writes operands fails on null writers.
      headerWriter = new DataOutputStream(deck.pageBytes);
      dataWriter = new DataOutputStream(deck.entryBytes);
   }

   // --- Line management ---

   public final void newLine()
   {
      // Forces a break even on an empty line, so repeated calls add blank vertical space of
      // lineGap each.
      breakLine(true, false);
   }

   /**
    * Content height counts the still-open line. scrollY is pulled back so that it sits at least
    * scrollOffset above the end, then clamped at 0: contentHeight 100, scrollOffset 30, scrollY 90
    * gives 100 < 120, so scrollY becomes 70.
    */
   public final void scrollToCursor()
   {
      deck.contentHeight = cursorY + pendingY;
      int margin = Browser.scrollOffset;
      if (deck.contentHeight < deck.scrollY + margin)
      {
         deck.scrollY = deck.contentHeight - margin;
      }
      if (deck.scrollY < 0)
      {
         deck.scrollY = 0;
      }
   }

   /**
    * Only grows pendingY, so the line height is the tallest item on it, and contentHeight keeps
    * covering the open line.
    */
   private void updateHeight(int h)
   {
      if (h > pendingY)
      {
         pendingY = h;
         deck.contentHeight = cursorY + pendingY;
      }
   }

   /**
    * appendOp first moves itemIndex to the new slot, so the subtype lands on the item just
    * appended.
    */
   private void writeOperand(int type, int subtype)
   {
      appendOp(type);
      deck.subtypes[deck.itemIndex] = (byte) subtype;
   }

   /**
    * Item slots are used starting one past the previous itemIndex; arrays grow by half when at
    * most one free slot remains.
    */
   private void appendOp(int type)
   {
      // Grow arrays if needed
      if (deck.itemCount >= deck.types.length - 1)
      {
         deck.ensureItems(deck.itemCount + (deck.itemCount / 2));
      }

      deck.itemCount++;
      deck.itemIndex++;

      deck.types[deck.itemIndex] = (byte) type;
      // The offset is taken before any operands are written, so it points at this item's first
      // operand byte.
      deck.offsets[deck.itemIndex] = deck.pageBytes.size();

      // Flush pending text line if dirty
      if (dirty)
      {
         // A line opened by breakLine without markNow has its first item recorded here, when the
         // next item is appended.
         markLine();
         dirty = false;
      }
   }

   /**
    * Returns false and changes nothing when the open line is still empty.
    */
   public final boolean tryBreakLine()
   {
      return breakLine(false, false);
   }

   /**
    * force breaks even an empty line. markNow records colStart at once with the current itemIndex,
    * which layoutItem and wrapText use because their item is already appended and becomes the
    * first on the new line.
    */
   private boolean breakLine(boolean force, boolean markNow)
   {
      if (!force && cursorX <= leftMargin)
      {
         return false;
      }

      // Setting 0 and then raising it to leftMargin leaves every new line starting at leftMargin.
      cursorX = 0;

      // Advance vertical position
      cursorY += pendingY + lineGap;
      // The new line starts with no height; items placed on it raise pendingY through
      // updateHeight.
      pendingY = 0;

      if (cursorX < leftMargin)
      {
         cursorX = leftMargin;
      }

      // Record line start
      if (deck.lineCount >= deck.rowTops.length)
      {
         // The line tables grow by half when full, before the new line index is used.
         deck.ensureLines(deck.lineCount + (deck.lineCount / 2));
      }
      deck.lineCount++;
      deck.lineIndex++;
      // Line tops are absolute y values indexed by lineIndex; renderFrom reads the gap between
      // consecutive tops to restore pendingY.
      deck.rowTops[deck.lineIndex] = cursorY;
      deck.contentHeight = cursorY;

      // Record line style
      deck.rowColors[deck.lineIndex] = rowColor;

      // colStart for the new line is deferred until the next appendOp, unless markNow is set.
      dirty = true;

      if (markNow)
      {
         markLine();
         dirty = false;
      }

      return true;
   }

   // --- Anchors and markers ---

   public final void setAnchorId(int id)
   {
      anchorId = id;
   }

   public final void resetAnchor()
   {
      // Restores the sentinel that writeChars checks before choosing between anchorGroup and
      // anchorId.
      anchorId = -1577058305;
   }

   /**
    * The current line's first item is the item now at itemIndex.
    */
   private void markLine()
   {
      deck.colStart[deck.lineIndex] = deck.itemIndex;
   }

   /**
    * Maps the current item to its line; renderFrom reads this to find the line it must restart
    * from.
    */
   private void markOffset()
   {
      deck.colorIndex[deck.itemIndex] = deck.lineIndex;
   }

   /**
    * Re-colours the current line with rowColor after a push or pop changes it.
    */
   private void markId()
   {
      deck.rowColors[deck.lineIndex] = rowColor;
   }

   /**
    * Maps an anchor name to the top of the current line, and a later anchor with the same name
    * replaces it. Blank names are ignored, and names starting with "ucfocus|" are never stored.
    */
   public final void addAnchor(String anchor)
   {
      if (Strings.isBlank(anchor))
      {
         return;
      }

      final String prefix = "ucfocus|";
      if (anchor.startsWith(prefix))
      {
         "normal".equals(
            anchor.substring(prefix.length(), anchor.length()).toLowerCase());
         return;
      }

      deck.anchors.put(anchor, new Integer(cursorY));
   }

   // --- Item layout ---

   private void layoutItem(int itemW, int itemH, boolean centered)
   {
      // A centered item first breaks a non-empty line, then shifts right by half the free space:
      // lineWidth 240, cursorX 3 and itemW 100 give 3 + (240 - 3 - 100) / 2 = 71.
      if (centered && itemW > 0)
      {
         breakLine(false, true);
         // Center horizontally
         cursorX += (lineWidth - cursorX - itemW) / 2;
      }
      else if (itemW >= lineWidth - cursorX && cursorX > leftMargin)
      {
         // An item that does not fit the remaining width moves to a new line, unless the line is
         // empty; an item wider than the whole line stays on its own line.
         breakLine(false, true);
      }

      // The item is tied to the line it actually lands on, after any break above.
      markOffset();
      updateHeight(itemH);

      // Record position data
      deck.xPos[deck.itemIndex] = (short) cursorX;
      deck.yPos[deck.itemIndex] = cursorY;
      deck.widths[deck.itemIndex] = (short) itemW;
      deck.heights[deck.itemIndex] = itemH;

      // The pen moves past the item plus itemGap, so the gap also counts against the next item's
      // fit test.
      cursorX += itemW;
      cursorX += itemGap;

      if (centered)
      {
         // A centered item keeps its line to itself; this breaks after it, which has effect
         // because cursorX is now past leftMargin.
         breakLine(false, false);
      }
   }

   // --- Text flow ---

   private int addTextRun(char[] text, boolean rewrap, int textSlot, boolean centered)
   {
      // With rewrap, the fresh break array replaces the one in textSlot during replay. Otherwise a
      // new slot is bound to the current item and its number returned; a null break array yields
      // -1.
      int[] wrapPoints = wrapText(text, centered);
      short result = -1;

      if (rewrap)
      {
         deck.lineBreaks[textSlot] = wrapPoints;
      }
      else
      {
         short itemIdx = deck.itemIndex;
         if (wrapPoints != null)
         {
            // Double the text tables when full
            if (deck.textCount == deck.textIds.length - 1)
            {
               // textIds and lineBreaks double together when only one slot remains, so both stay
               // indexed by the same slot number.
               int newSize = deck.textIds.length << 1;
               deck.textIds = Deck.resize(deck.textIds, newSize, -1);
               Object[] grown = new Object[newSize];
               if (deck.lineBreaks != null)
               {
                  System.arraycopy(deck.lineBreaks, 0, grown, 0, deck.lineBreaks.length);
               }
               deck.lineBreaks = grown;
            }
            // Pre-increment: the returned slot number is the new textCount.
            deck.textIds[++deck.textCount] = itemIdx;
            deck.lineBreaks[deck.textCount] = wrapPoints;
            result = deck.textCount;
         }
      }

      return result;
   }

   /**
    * Returns {0} when the text fits on one line. Otherwise breaks[0] holds the number of entries
    * used and later entries are exclusive end indices of rows: 10 characters split after 4 give
    * {3, 4, 10}. Wrapped items store their start and end positions negated in xPos/yPos and
    * widths/heights.
    */
   private int[] wrapText(char[] text, boolean centered)
   {
      if (text == null)
      {
         return null;
      }

      int[] breaks = null;

      try
      {
         Font f = font;
         int textW = f.charsWidth(text, 0, text.length);
         int lineH = f.getHeight();
         boolean fitsOnLine = false;

         // Three cases: the text fits in the remaining space; it fits a fresh line, which is
         // opened only if cursorX is past wrapWidth; or it must wrap. With lineWidth 240,
         // leftMargin 3 and cursorX 200, text 100 wide breaks and fits at x 3; with cursorX 100,
         // text 150 wide wraps from mid-line.
         if (textW <= lineWidth - leftMargin - cursorX)
         {
            fitsOnLine = true;
         }
         else if (textW <= lineWidth - leftMargin)
         {
            if (cursorX > wrapWidth)
            {
               breakLine(false, true);
            }
            fitsOnLine = textW <= lineWidth - leftMargin - cursorX;
         }

         if (fitsOnLine)
         {
            layoutItem(textW, lineH, centered);
            return new int[] { 0 };
         }

         // Width of a wide character, used for the break array size
         int cjkW = f.charWidth('\u4F60');
         // If fewer than two wide characters fit in what remains, wrapping starts on a new line.
         if ((cjkW << 1) > lineWidth - leftMargin - cursorX)
         {
            breakLine(false, true);
         }

         markOffset();
         updateHeight(lineH);

         // Estimate number of break points
         int breakCapacity = (cjkW * text.length) / (lineWidth - leftMargin) + 4;
         breaks = new int[breakCapacity + 2];

         int rowWidth = 0;
         int rowLimit = 0;
         int charW = f.charWidth(text[0]);
         boolean firstChar = true;
         int breakIdx = 0;

         // Negated start position marks this item as wrapped text; renderFrom uses Math.abs to
         // recover it.
         deck.xPos[deck.itemIndex] = (short) (-cursorX);
         deck.yPos[deck.itemIndex] = -cursorY;

         for (int i = 0; i < text.length; i++)
         {
            // charW was measured one step ahead, so it is the width of text[i].
            rowWidth += charW;

            if (firstChar)
            {
               // The first row gets the space left after cursorX. Later rows start at cursorX =
               // leftMargin, so their limit is lineWidth - 2 * leftMargin.
               rowLimit = lineWidth - cursorX - leftMargin;
               firstChar = false;
            }

            // Look-ahead width is 0 at the last character, so the last character never triggers a
            // break by itself.
            charW = (i == text.length - 1)
               ? 0
               : f.charWidth(text[i + 1]);

            // A row ends when adding the next character would pass the limit; i + 1 becomes its
            // exclusive end index.
            if (rowWidth + charW > rowLimit)
            {
               // Grow break array if needed
               if (breaks.length - 1 == breakIdx)
               {
                  breaks = Deck.resize(
                     breaks, breaks.length + (breaks.length >> 1), 0);
               }

               breakIdx++;
               breaks[breakIdx] = i + 1;
               // The row width is added before breaking, so if this is the final character cursorX
               // is left at the end of the text.
               cursorX += rowWidth;

               // No line is opened after the final character, so a following item can continue on
               // the same line.
               if (i != text.length - 1)
               {
                  breakLine(false, true);
               }

               // Each new row is at least one text line tall.
               updateHeight(lineH);
               rowWidth = 0;
               firstChar = true;
            }

            if (i != text.length - 1)
            {
               continue;
            }

            // End of text
            if (breaks.length - 1 == breakIdx)
            {
               breaks = Deck.resize(
                  breaks, breaks.length + (breaks.length >> 1), 0);
            }

            breakIdx++;
            breaks[breakIdx] = i + 1;
            cursorX += rowWidth;
            updateHeight(lineH);
            break;
         }

         // Stores the count of entries used, including this one, in slot 0.
         breaks[0] = breakIdx + 1;
         // The end pen position, negated, takes the place of width and height for wrapped items.
         deck.widths[deck.itemIndex] = (short) (-cursorX);
         deck.heights[deck.itemIndex] = -cursorY;
      }
      catch (Exception e)
      {
         // Return whatever we have on error
      }

      // After an exception the array is returned as far as it was filled; null only if nothing was
      // allocated.
      return breaks;
   }

   // --- Page rendering ---

   public final void render(boolean preload)
   {
      // restartItem stays -1 until an item of zero size is added, so there is nothing to re-lay.
      if (deck.restartItem == -1)
      {
         return;
      }

      try
      {
         // On OutOfMemoryError the web cache is cleared and layout restarts from item 1.
         renderFrom(deck.restartItem);
      }
      catch (OutOfMemoryError e)
      {
         WebClient.cache.clear();
         deck.restartItem = 1;
         renderFrom(deck.restartItem);
      }

      // preload clears restartItem, so later calls return early; otherwise a later call repeats
      // the same replay.
      if (preload)
      {
         deck.restartItem = -1;
      }
   }

   /**
    * Restores the cursor from the start item's recorded position, cuts the line table back to that
    * item's line, and replays every item up to itemCount. Text is re-wrapped, other items are
    * re-placed, and flags 16 (push), 32 (pop), 2 (centered) and 4 (break) are applied again.
    */
   private void renderFrom(int startItem)
   {
      int i;

      // Restore state from the starting item
      cursorX = Math.abs(deck.xPos[startItem]);
      cursorY = Math.abs(deck.yPos[startItem]);

      // A centered start item recorded in the left half restarts at leftMargin, so layoutItem
      // centres it again from the line start.
      if (Util.hasFlag(deck.itemFlags[startItem], 2)
          && cursorX < (lineWidth >> 1))
      {
         cursorX = leftMargin;
      }

      int startLine = deck.colorIndex[startItem];

      // Calculate remaining pending height on this line
      if (startLine == deck.lineCount - 1)
      {
         pendingY = pendingY;
      }
      else
      {
         // Line height is recovered from consecutive line tops: tops 40 and 58 with lineGap 3 give
         // pendingY 15. For the last line the current pendingY is kept.
         pendingY = deck.rowTops[startLine + 1] - deck.rowTops[startLine];
      }
      pendingY -= lineGap;

      // The line table is truncated to the start line; breakLine rebuilds every later line during
      // replay.
      deck.itemIndex = (short) startItem;
      deck.lineIndex = (short) startLine;
      deck.lineCount = (short) (startLine + 1);

      dirty = false;
      // The colour state starts again from the background; container states inside the replayed
      // range come back through their flag-16 items.
      rowColor = deck.backgroundColor;

      // Reset and rebuild state stack
      if (stateStack != null)
      {
         stateStack.removeAllElements();
         stateStack = null;
      }

      stateStack = new Stack();
      stateStack.push(new Integer(rowColor));

      // Navigation page uses a smaller line gap
      if ("ext:lp:lp_navi".equals(deck.url))
      {
         // The navigation page gets lineGap 1 for the replay; the constructor changes only its
         // margin.
         lineGap = 1;
      }

      try
      {
         deck.reset();

         for (i = startItem; i < deck.itemCount; i++)
         {
            try
            {
               if (dirty)
               {
                  markLine();
                  dirty = false;
               }

               // Re-enter a container state recorded at this item
               if (Util.hasFlag(deck.itemFlags[i], 16))
               {
                  // Re-applies the state recorded for this item with isContainer false, so replay
                  // adds no new frames or flags.
                  pushState(Deck.itemAt(deck, i), false);
               }

               markOffset();

               if (dirty)
               {
                  markLine();
                  dirty = false;
               }

               byte itemType = deck.types[i];
               byte itemSub = deck.subtypes[i];

               if (itemType == 0
                   || (itemType == 4 && itemSub == 0))
               {
                  // Text item: re-wrap from source
                  int offset = deck.offsets[i];
                  if (itemType == 4)
                  {
                     offset += 4;
                  }
                  // Skips the operands writeChars wrote before the text id: an actionRef for link
                  // text, then the anchor and two zero ints, leaving offset at the text-store
                  // index followed by the short slot number.
                  offset += 8;
                  offset += 4;
                  int textId = Strings.readInt(deck.data, offset);
                  offset += 4;
                  int textSlot = Strings.readShort(deck.data, offset);
                  font = deck.font;
                  char[] textData = (char[]) deck.textStore.elementAt(textId);
                  // Re-wraps into the same slot, replacing its break array for the current width.
                  addTextRun(textData, true, textSlot,
                             Util.hasFlag(deck.itemFlags[i], 2));
               }
               else
               {
                  // Non-text item: restore width/height if overridden
                  if (deck.altWidths[i] > 0 && deck.altHeights[i] > 0)
                  {
                     // Sizes supplied by setImage replace the recorded ones once both are
                     // positive.
                     deck.widths[i] = deck.altWidths[i];
                     deck.heights[i] = deck.altHeights[i];
                  }
                  layoutItem(deck.widths[i], deck.heights[i],
                             Util.hasFlag(deck.itemFlags[i], 2));
               }

               if (dirty)
               {
                  markLine();
                  dirty = false;
               }

               // Leave a container state closed at this item
               if (Util.hasFlag(deck.itemFlags[i], 32))
               {
                  // Flag 32 marks the item where a container closed, so the colour pops after
                  // laying it out.
                  popState(false);
               }

               if (dirty)
               {
                  markLine();
                  dirty = false;
               }

               // Line break recorded after this item
               if (Util.hasFlag(deck.itemFlags[i], 4))
               {
                  // Flag 4 replays a break recorded through breakAndFlag or setBreakFlag.
                  breakLine(false, false);
               }

               // Items are re-laid at their own indexes, so itemIndex moves in step with i.
               deck.itemIndex++;
            }
            catch (Exception e)
            {
               // Skip items that fail to render; the next item takes the next slot
               deck.itemIndex++;
            }
         }
      }
      catch (Exception e)
      {
         // Stop on fatal error
      }
      finally
      {
         // Status bit 2 is set even when the replay stopped on an error.
         deck.status |= 2;
      }
   }

   // --- Navigation state ---

   public final void setPageId(int id, int group)
   {
      // A positive id becomes the deck background and the current row colour, and is pushed on top
      // of the stack; a positive group replaces anchorGroup.
      if (id > 0)
      {
         deck.backgroundColor = id;
         rowColor = id;
         stateStack.addElement(new Integer(rowColor));
      }
      if (group > 0)
      {
         anchorGroup = group;
      }
   }

   public final void setTitle(String title)
   {
      deck.title = title;
   }

   // --- Record methods (clickable/interactive items) ---

   public final void addLabeledLink(String text, String url)
   {
      // The url becomes a type-0 record and the text is bound to its offset; an empty url gives
      // -1, so the text is written as plain text.
      int actionRef = addRecord(-1, -1, false, false, (byte) 0, Strings.toBytes(url));
      writeText(text, actionRef);
   }

   public final int addRecord(int cardIndex, boolean newLine, boolean force, byte type, byte[] data)
   {
      return addRecord(cardIndex, -1, newLine, force, type, data);
   }

   /**
    * Record layout: byte 4, int cardIndex, boolean newLine, boolean force, byte type, data block,
    * int actionIndex. The starting offset is returned, or -1 for null or empty data; it is taken
    * before writing, so a failed write still returns it.
    */
   public final int addRecord(int cardIndex, int actionIndex, boolean newLine, boolean force, byte type, byte[] data)
   {
      if (data == null || data.length == 0)
      {
         return -1;
      }

      int result = -1;
      try
      {
         result = deck.entryBytes.size();
         dataWriter.writeByte(4);
         dataWriter.writeInt(cardIndex);
         dataWriter.writeBoolean(newLine);
         dataWriter.writeBoolean(force);
         dataWriter.writeByte(type);
         Strings.writeBlock(dataWriter, data);
         dataWriter.writeInt(actionIndex);
      }
      catch (Exception e)
      {
         // Keep the offset already taken
      }
      return result;
   }

   public final void addBytes(byte[] textBytes, int actionRef)
   {
      writeBytes(textBytes, actionRef);
   }

   public final void addString(String text, int actionRef)
   {
      writeText(text, actionRef);
   }

   public final void addBytes(byte[] textBytes)
   {
      writeBytes(textBytes, -1);
   }

   public final void addLine(String text)
   {
      writeText(text, -1);
   }

   public final void writeText(String text, int actionRef)
   {
      // Null or empty text adds nothing.
      if (text != null && text.length() != 0)
      {
         char[] chars = text.toCharArray();
         writeChars(chars, actionRef, 0);
      }
   }

   /**
    * Decodes the bytes into the shared buffer, reset on each call, then lays out the result as one
    * text run.
    */
   private void writeBytes(byte[] textBytes, int actionRef)
   {
      if (textBytes != null && textBytes.length != 0)
      {
         if (textBuffer == null)
         {
            textBuffer = new StringBuffer(128);
         }
         else
         {
            textBuffer.setLength(0);
         }

         Strings.decodeInto(textBytes, 0, textBytes.length, textBuffer, 0);

         char[] chars = Strings.toChars(textBuffer);
         writeChars(chars, actionRef, 0);
      }
   }

   /**
    * Operands: [actionRef for links], anchor, two zero ints, text-store index, short slot. Without
    * an action the item is type 0; with one it is type 4, subtype 0.
    */
   private void writeChars(char[] chars, int actionRef, int extra)
   {
      if (chars == null || chars.length == 0)
      {
         return;
      }

      try
      {
         if (actionRef == -1)
         {
            appendOp(0);
         }
         else
         {
            writeOperand(4, 0);
            headerWriter.writeInt(actionRef);
         }

         // Write the anchor id, or the group id for a link without one
         if (actionRef != -1 && anchorId == -1577058305)
         {
            // Link text without its own anchor takes the current group instead.
            headerWriter.writeInt(anchorGroup);
         }
         else
         {
            headerWriter.writeInt(anchorId);
         }

         headerWriter.writeInt(0);
         headerWriter.writeInt(0);

         // Store text in deck and write reference
         if (deck.textStore == null)
         {
            deck.textStore = new Vector();
         }
         // The index is written before adding, so it equals the new element's position, which
         // renderFrom reads back.
         headerWriter.writeInt(deck.textStore.size());
         deck.textStore.addElement(chars);

         // Layout happens here; the slot number, or -1 if nothing was wrapped, completes the
         // operands.
         int txtRef = addTextRun(chars, false, -1, false);
         headerWriter.writeShort(txtRef);
      }
      catch (Exception e)
      {
         // Skip on write error
      }
   }

   // --- Binary block ---

   public final int addBlock(byte[] thumbBytes, int imgW, int imgH, boolean centered,
                              int actionRef, byte[] dataBytes)
   {
      // Adds an image-style block as type 6, or as type 4 subtype 6 behind a link record. Operands
      // are actionRef if present, image source index and data block. Returns the item index, or -1
      // for an empty source or a negative size.
      if (thumbBytes == null || thumbBytes.length == 0)
      {
         return -1;
      }

      if (imgW < 0 || imgH < 0)
      {
         return -1;
      }

      int itemIdx = -1;
      try
      {
         if (actionRef == -1)
         {
            appendOp(6);
         }
         else
         {
            writeOperand(4, 6);
            headerWriter.writeInt(actionRef);
         }

         // Remember the first item of unknown size so layout can be redone from it
         if (imgW == 0 && imgH == 0 && deck.restartItem == -1)
         {
            // Only the first zero-size block is remembered; render replays layout from it once
            // sizes are known.
            deck.restartItem = deck.itemIndex;
         }

         if (centered)
         {
            // Flag 2 lets renderFrom centre the block again during replay.
            deck.itemFlags[deck.itemIndex] =
               (short) Util.setFlag(deck.itemFlags[deck.itemIndex], 2);
         }

         itemIdx = deck.itemIndex;

         layoutItem(imgW, imgH, centered);

         // Register the image source
         int bytesIndex = deck.imageSources.size();
         headerWriter.writeInt(bytesIndex);

         deck.addItemSlot(deck.itemIndex);
         // The source is stored as text; setImage finds its entries with equals.
         deck.imageSources.addElement(Strings.toText(thumbBytes));

         Strings.writeBlock(headerWriter, dataBytes);
      }
      catch (Exception e)
      {
         // Keep the index already taken
      }
      return itemIdx;
   }

   // --- Image placement ---

   public final void setImage(String ref, Image img, byte[] data, int width, int height)
   {
      // Every source equal to ref gets imageSlots[i] set to the index the image is about to take,
      // and items lacking a positive size get fallback sizes that renderFrom applies. The loop
      // stops early once cardCount equals maxCards.
      try
      {
         int count = deck.imageSources.size();

         for (int i = 0; i < count; i++)
         {
            if (!ref.equals(deck.imageSources.elementAt(i)))
            {
               continue;
            }

            int imgIdx = deck.images.size();
            deck.imageSlots[i] = (short) imgIdx;
            short itemId = deck.imageItems[i];

            // Set fallback dimensions if item has no explicit dimensions
            if (deck.widths[itemId] <= 0 || deck.heights[itemId] <= 0)
            {
               deck.altWidths[itemId] = (short) width;
               deck.altHeights[itemId] = (short) height;
            }

            if (deck.cardCount == deck.maxCards)
            {
               break;
            }
         }

         if (data == null)
         {
            // Either the Image or a null placeholder is added, and data is always added, so images
            // and imageData stay parallel by index.
            deck.images.addElement(img);
         }
         else
         {
            deck.images.addElement(null);
         }
         deck.imageData.addElement(data);
      }
      catch (Exception e)
      {
         // Image handling failed
      }
      finally
      {
         // Util.gc runs whether or not placement succeeded.
         Util.gc();
      }
   }

   // --- Form resource ---

   public final int addResource(byte[] url, byte[] function, byte[] defaultVal, byte flag,
                                 byte contentType)
   {
      // sendReferer defaults to 1.
      return addResource(url, function, defaultVal, flag, contentType, (byte) 1);
   }

   /**
    * Stores a type-3 envelope with three entries and three scratch bytes; the returned id is its
    * position in deck.resources.
    */
   public final int addResource(byte[] url, byte[] function, byte[] defaultVal,
                                 byte flag, byte contentType, byte sendReferer)
   {
      Envelope res = new Envelope((byte) 3);
      res.entries.addElement(url);
      res.entries.addElement(function);
      res.entries.addElement(defaultVal);
      res.scratch[0] = flag;
      res.scratch[1] = contentType;
      res.scratch[2] = sendReferer;

      int id = deck.resources.size();
      deck.resources.addElement(res);
      return id;
   }

   /**
    * Adds a type-41 envelope with three null entries and no item. When formMode is 0 and viewMode
    * is not a page code, viewMode becomes 20003.
    */
   public final int addCard()
   {
      Envelope res = new Envelope((byte) 41);
      res.entries.addElement(null);
      res.entries.addElement(null);
      res.entries.addElement(null);

      int id = deck.resources.size();
      deck.resources.addElement(res);

      if (deck.formMode == 0
          && !Strings.isPageCode(deck.viewMode))
      {
         deck.viewMode = 20003;
      }

      return id;
   }

   // --- Text field ---

   public final int addTextField(byte[] type, byte[] key, byte[] style, int lines, int minWidth,
                                  int maxWidth, int fieldFormat, int fieldType, int maxLen,
                                  boolean editable, boolean newLine, boolean underline)
   {
      String keyStr = null;
      try
      {
         // If conversion throws, the key stays null and is passed on as null.
         keyStr = Strings.toText(key);
      }
      catch (Exception e)
      {
         // Leave the key unset
      }
      return addTextField(type, keyStr, style, lines, minWidth, maxWidth, fieldFormat,
                          fieldType, maxLen, editable, newLine, 0);
   }

   public final int addTextField(byte[] type, String key, byte[] style, int lines, int minWidth,
                                  int maxWidth, int fieldFormat, int fieldType, int maxLen,
                                  boolean editable, boolean newLine, int extraFlags)
   {
      // Adjust defaults based on field type
      if (lines <= 0 && fieldFormat == 18)
      {
         // Format 18 defaults to 3 lines, other formats to 1, and every field is capped at 5
         // lines.
         lines = 3;
      }
      if (lines <= 0)
      {
         lines = 1;
      }
      if (lines > 5)
      {
         lines = 5;
      }

      if (maxWidth <= 0 || maxWidth > 8192)
      {
         // Missing, non-positive or oversized maximum widths become 8192.
         maxWidth = 8192;
      }

      // Build resource envelope
      Envelope res = new Envelope((byte) 12, (byte) fieldFormat);
      res.header = type;
      res.description = key;
      res.extra = Strings.toBytes(key);
      res.payload = style;
      res.index = fieldType;
      res.flagged = newLine;
      res.scratch[0] = (byte) lines;
      res.scratch[1] = (byte) minWidth;
      // maxWidth is stored as two big-endian bytes (8192 gives 0x20, 0x00); minWidth keeps only
      // its low 8 bits.
      res.scratch[2] = (byte) (maxWidth >> 8);
      res.scratch[3] = (byte) maxWidth;
      Strings.writeInt(res.scratch, 4, extraFlags);

      writeOperand(12, fieldFormat);
      // resources.size() is read before adding, so resourceIds points at this envelope.
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      // Compute layout dimensions
      int charH = defaultFont.getHeight();
      // The field spans the line minus both margins; its height is lines * (charH + 6) + 4, so 3
      // lines at charH 16 give 70.
      int fieldW = lineWidth - (leftMargin << 1);
      int fieldH = lines * (charH + 6);
      fieldH += 4;

      layoutItem(fieldW, fieldH, false);
      return -1;
   }

   private int addUrlField(byte[] type, String key, byte[] style, String path, int lines,
                            int fieldType)
   {
      // URL input is a type-12 envelope with subtype -120; scratch is replaced by the path bytes,
      // or keeps its default if encoding throws.
      Envelope res = new Envelope((byte) 12, (byte) -120);
      res.header = type;
      res.description = key;

      try
      {
         res.scratch = Strings.toBytes(path);
      }
      catch (Exception e)
      {
         // Path encoding failed
      }

      res.payload = style;
      res.index = -1;

      writeOperand(12, -120);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      // Compute layout
      int charH = defaultFont.getHeight();
      int fieldW = lineWidth - (leftMargin << 1);
      // An odd font height is rounded up to even before sizing: 15 becomes 16, giving 16 + 4 + 8 =
      // 28.
      if ((charH & 1) != 0)
      {
         charH++;
      }
      int fieldH = 1 * (charH + 4);
      fieldH += 8;

      layoutItem(fieldW, fieldH, false);
      return -1;
   }

   // --- Interactive controls ---

   public final int addToggle(byte[] type, byte[] key, int fieldType, boolean selected, int format,
                              byte[] style, boolean enabled, boolean flagged)
   {
      final String defaultKey = "on";

      // A blank or unreadable key gets the description "on"; selected sets both closed and locked.
      Envelope res = new Envelope((byte) 12, (byte) format);
      res.header = type;

      try
      {
         res.description = Strings.toText(key);
      }
      catch (Exception e)
      {
         // Leave the description unset
      }

      if (Strings.isBlank(res.description))
      {
         res.description = defaultKey;
      }

      res.extra = key;
      res.payload = style;
      res.index = fieldType;
      res.closed = selected;
      res.locked = selected;
      res.flagged = enabled;
      res.dirty = flagged;

      writeOperand(12, format);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      // Toggles always take a fixed 14 by 14 box.
      layoutItem(14, 14, false);
      return -1;
   }

   public final int addSimpleButton(byte[] type, byte[] key, int fieldType, int format,
                                     byte[] data, byte[] style)
   {
      // data is not read, and the button has no label, so its text comes from the key or the
      // format default.
      return addButton(type, key, null, fieldType, format, style);
   }

   public final int addButton(byte[] type, byte[] key, byte[] label, int fieldType, int format,
                               byte[] style)
   {
      Envelope res = new Envelope((byte) 12, (byte) format);
      res.header = type;

      try
      {
         res.description = Strings.toText(key);
      }
      catch (Exception e)
      {
         // Use default
      }

      try
      {
         res.label = Strings.toText(label);
      }
      catch (Exception e)
      {
         // Use default
      }

      // Displayed text is the label, else the key; if both are blank, formats 4 and 28 show
      // "Button" and format 5 shows "Reset", while other formats stay blank.
      String displayText = res.label;
      if (Strings.isBlank(displayText))
      {
         displayText = res.description;
      }

      if (Strings.isBlank(displayText))
      {
         if (format == 4 || format == 28)
         {
            res.label = "Button";
            displayText = res.label;
         }
         else if (format == 5)
         {
            res.label = "Reset";
            displayText = res.label;
         }
      }

      res.payload = style;
      res.index = fieldType;
      res.extra = Strings.toBytes(res.description);

      // Compute button dimensions
      int textW = defaultFont.stringWidth(displayText);
      int btnH = defaultFont.getHeight();
      btnH += 6;
      textW += 30;

      int maxBtnW = lineWidth - (leftMargin << 1);
      if (textW > maxBtnW)
      {
         textW = maxBtnW;
      }

      writeOperand(12, format);
      // Unlike most controls, the button returns its item index.
      int itemIdx = deck.itemIndex;
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      layoutItem(textW, btnH, false);
      return itemIdx;
   }

   /**
    * Adds only a resource, with no item and no layout, and returns its id.
    */
   public final int addHidden(byte[] type, byte[] key, int fieldType, byte[] style)
   {
      Envelope res = new Envelope((byte) 12, (byte) 7);
      res.header = type;
      res.payload = style;
      res.extra = key;
      res.index = fieldType;

      try
      {
         res.description = Strings.toText(key);
      }
      catch (Exception e)
      {
         // Use default
      }

      int id = deck.resources.size();
      deck.resources.addElement(res);
      return id;
   }

   /**
    * Adds an image-backed control as item type 12, subtype 8. It registers an image source like
    * addBlock and also a resource tied to the item. An empty source or a negative size returns -1.
    */
   public final int addFormField(int fieldType, byte[] type, byte[] key, byte[] src,
                                  byte[] altText, int width, int height, boolean centered)
   {
      int itemIndex = -1;

      if (src == null || src.length == 0)
      {
         return -1;
      }

      if (width >= 0 && height >= 0)
      {
         try
         {
            writeOperand(12, 8);

            // A zero-size field becomes the restart point, as in addBlock.
            if (width == 0 && height == 0 && deck.restartItem == -1)
            {
               deck.restartItem = deck.itemIndex;
            }

            if (centered)
            {
               deck.itemFlags[deck.itemIndex] =
                  (short) Util.setFlag(deck.itemFlags[deck.itemIndex], 2);
            }

            itemIndex = deck.itemIndex;

            layoutItem(width, height, centered);

            // Register the image source
            int slot = deck.imageSources.size();
            headerWriter.writeInt(slot);

            deck.addItemSlot(deck.itemIndex);
            deck.imageSources.addElement(Strings.toText(src));

            Strings.writeBlock(headerWriter, altText);

            // Add resource for this field
            Envelope res = new Envelope((byte) 12, (byte) 8);
            res.header = type;
            res.payload = key;
            res.index = fieldType;
            deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
            deck.resources.addElement(res);
         }
         catch (Exception e)
         {
            // Skip on error
         }

         return itemIndex;
      }

      return -1;
   }

   // --- Menu/choice entries ---

   public static final Object[] makeEntry(String label, String value, boolean locked)
   {
      Object[] entry = null;
      try
      {
         entry = new Object[] {
            label,
            Strings.toBytes(value),
            new Boolean(locked)
         };
      }
      catch (Exception e)
      {
         // Entry creation failed
      }
      return entry;
   }

   /**
    * Single choice stores the selected index in buffer[0], turning -1 into 0 when options exist.
    * Multi choice keeps one byte per option, set from each entry's Boolean.
    */
   public final int addChoice(byte[] type, byte[] key, boolean multi, boolean flagged,
                               int fieldType, int name, byte singleVal, Vector options,
                               int width)
   {
      Envelope res = new Envelope((byte) 12, (byte) 14);
      res.header = type;
      res.payload = key;
      res.scratch[0] = multi ? (byte) 1 : (byte) 0;
      res.flagged = flagged;
      res.index = fieldType;
      options.trimToSize();
      res.items = options;

      if (!multi)
      {
         byte defaultVal = singleVal;
         if (defaultVal == -1 && options.size() > 0)
         {
            defaultVal = 0;
         }
         res.buffer = new byte[] { defaultVal };
      }
      else
      {
         // Multi-select: initialize checkmarks
         res.buffer = new byte[options.size()];
         for (int i = 0; i < res.buffer.length; i++)
         {
            Object[] entry = (Object[]) res.items.elementAt(i);
            if (((Boolean) entry[2]).booleanValue())
            {
               res.buffer[i] = 1;
            }
         }
      }

      // The checksum copy keeps the initial selection for later comparison with buffer.
      res.checksum = new byte[res.buffer.length];
      System.arraycopy(res.buffer, 0, res.checksum, 0, res.checksum.length);

      // Calculate field dimensions
      int fieldW = lineWidth - (leftMargin << 1);
      int fieldH = defaultFont.getHeight();
      fieldH += 6;
      // Width grows by 30, then is clamped to the line minus margins and raised to at least 60:
      // 100 becomes 130, and 250 becomes 234 at lineWidth 240.
      width += 20;
      width += 10;

      if (width > fieldW)
      {
         width = fieldW;
      }
      if (width < 60)
      {
         width = 60;
      }

      writeOperand(12, 14);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      layoutItem(width, fieldH, false);
      return -1;
   }

   /**
    * The selection comes from matching option values: the first entry whose value equals
    * selectedValue is marked, otherwise defaultVal (single) or nothing (multi).
    */
   public final int addChoice(byte[] type, byte[] selectedValue, boolean multi, int fieldType,
                               int name, byte defaultVal, Vector options, int width)
   {
      Envelope res = new Envelope((byte) 12, (byte) 14);
      res.header = type;
      res.scratch[0] = multi ? (byte) 1 : (byte) 0;
      res.index = fieldType;
      options.trimToSize();
      res.items = options;

      if (multi)
      {
         res.buffer = new byte[options.size()];
      }
      else
      {
         res.buffer = new byte[] { defaultVal };
      }

      // Find and mark selected option
      try
      {
         int selectedIdx = -1;
         for (int i = 0; i < res.items.size(); i++)
         {
            Object[] entry = (Object[]) res.items.elementAt(i);
            if (Strings.equalsBytes((byte[]) entry[1], selectedValue))
            {
               selectedIdx = i;
               break;
            }
         }

         if (selectedIdx != -1)
         {
            if (multi)
            {
               res.buffer[selectedIdx] = 1;
            }
            else
            {
               res.buffer[0] = (byte) selectedIdx;
            }
         }
      }
      catch (Exception e)
      {
         // Default selection failed
      }

      res.checksum = new byte[res.buffer.length];
      System.arraycopy(res.buffer, 0, res.checksum, 0, res.checksum.length);

      // Calculate field dimensions
      int fieldW = lineWidth - (leftMargin << 1);
      int fieldH = defaultFont.getHeight();
      fieldH += 6;
      width += 20;
      width += 10;

      if (width > fieldW)
      {
         width = fieldW;
      }
      if (width < 60)
      {
         width = 60;
      }

      writeOperand(12, 14);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      layoutItem(width, fieldH, false);
      return -1;
   }

   // --- Flags and state ---

   public final void breakAndFlag()
   {
      // Flag 4 on the current item makes renderFrom repeat this break during replay.
      breakLine(false, false);
      setItemFlag(4);
   }

   public final void setBreakFlag()
   {
      setItemFlag(4);
   }

   public final void finish()
   {
      // Ends the page with a type-27 item one pixel tall spanning the line; its operands are three
      // ints.
      appendOp(27);
      layoutItem(lineWidth, 1, false);

      try
      {
         headerWriter.writeInt(1);
         headerWriter.writeInt(0);
         headerWriter.writeInt(0x00010101);
      }
      catch (Exception e)
      {
         // Finish write failed
      }
   }

   /**
    * ORs the flag onto the current item; nothing happens before the first item exists.
    */
   private void setItemFlag(int flag)
   {
      if (deck != null && deck.itemIndex >= 0)
      {
         deck.itemFlags[deck.itemIndex] = (short) Util.setFlag(deck.itemFlags[deck.itemIndex], flag);
      }
   }

   // --- Navigation state management ---

   public final void pushState(int stateValue, boolean isContainer)
   {
      // The value is pushed even when zero, but only a non-zero value changes rowColor. The break
      // and markId give the content after the push its own coloured line.
      try
      {
         stateStack.push(new Integer(stateValue));

         if (stateValue != 0)
         {
            rowColor = stateValue;
         }

         if (isContainer)
         {
            // A container flags the next item with 16 and records the frame {item, state}, so
            // renderFrom can push the state again at that item.
            deck.itemFlags[deck.itemIndex + 1] =
               (short) Util.setFlag(deck.itemFlags[deck.itemIndex + 1], 16);
            int[] frameRef = new int[] { deck.itemIndex + 1, stateValue };
            deck.pendingFrames.addElement(frameRef);
         }

         breakLine(false, false);
         markId();
      }
      catch (Exception e)
      {
         // Push failed
      }
   }

   /**
    * Pops the top entry, then searches downward for the nearest non-zero colour. An empty stack or
    * an exception restores the background.
    */
   public final void popState(boolean isContainer)
   {
      try
      {
         // Remove top state
         if (!stateStack.empty())
         {
            stateStack.pop();
         }

         // Find the nearest valid state value
         int size = stateStack.size();
         boolean found = false;

         // The nearest non-zero state below the top becomes current; zero entries only mark
         // nesting and never set the row colour.
         for (int i = size - 1; i >= 0; i--)
         {
            int val = ((Integer) stateStack.elementAt(i)).intValue();
            if (val != 0)
            {
               rowColor = val;
               found = true;
               break;
            }
         }

         if (!found)
         {
            rowColor = deck.backgroundColor;
         }
      }
      catch (Exception e)
      {
         rowColor = deck.backgroundColor;
      }

      if (isContainer)
      {
         int itemPos = deck.itemIndex + 1;
         int[] frameRef = (int[]) deck.pendingFrames.elementAt(deck.pendingFrames.size() - 1);

         // The frame is dropped only if it belongs to the next item, that is, if nothing was added
         // since the push; the current item gets flag 32 either way.
         if (frameRef[0] == itemPos)
         {
            deck.pendingFrames.removeElementAt(deck.pendingFrames.size() - 1);
         }

         setItemFlag(32);
      }

      breakLine(false, false);
      markId();
   }

   // --- Menu item ---

   public final void addMenuItem(MenuItem menuItem)
   {
      // The low bit of the flags is the item subtype; the full flags are kept in scratch[0].
      byte flags = (byte) (menuItem.flags & 0x0001);
      Envelope res = new Envelope((byte) -120, flags);
      res.description = menuItem.label;
      res.payload = Strings.toBytes(menuItem.value);
      res.index = menuItem.id;
      res.scratch[0] = menuItem.flags;

      int itemW = lineWidth - (leftMargin << 1);
      int itemH = defaultFont.getHeight() + 6;

      writeOperand(-120, flags);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      layoutItem(itemW, itemH, false);
   }

   // --- Object embedding ---

   public final void addObject(Object value, boolean fullSize)
   {
      // Format 31 for full size, 30 otherwise; the value travels in a one-element Vector.
      int format = fullSize ? 31 : 30;

      Envelope res = new Envelope((byte) 12, (byte) format);
      Vector vec = new Vector(1);
      vec.addElement(value);
      res.items = vec;

      int itemW = lineWidth - (leftMargin << 1);
      int itemH = defaultFont.getHeight();
      itemH += 6;

      writeOperand(12, format);
      deck.resourceIds[deck.itemIndex] = (short) deck.resources.size();
      deck.resources.addElement(res);

      layoutItem(itemW, itemH, false);
   }

   // --- Host commands ---

   public final void handleCommand(String command)
   {
      // Commands are matched case-insensitively; unknown commands add nothing.
      if (command == null)
      {
         return;
      }

      String cmd = command.toLowerCase();

      if ("url_box".equals(cmd))
      {
         addUrlBox();
      }
      else if ("history_rec".equals(cmd))
      {
         addHistory();
      }
      else if ("traffic_stat".equals(cmd))
      {
         breakAndFlag();

         final int titleColor = 13094650;
         // The title is pushed as a container so it gets its own coloured line, and popState
         // restores the previous colour.
         pushState(titleColor, true);
         writeText("Traffic Statistics", -1);
         popState(true);
         writeText("\u00BB", -1);
         String stat = Util.formatSize(Browser.trafficBytes);
         writeText(stat, -1);
         breakAndFlag();
      }
   }

   public final void addUrlBox()
   {
      byte[] urlType = Strings.toBytes("ext:uip");
      // "ext:uip" serves as both type and style, prefilled with the last typed URL and with the
      // prompt passed as the path.
      addUrlField(urlType, Browser.lastTypedUrl, urlType, "Please enter URL", 1, -1);
   }

   public final void addHistory()
   {
      // History is listed newest first. Each label is cut to the remaining width minus 24 with
      // "..", shown after a ">>" marker as a link to its value, and ended with a flagged break.
      for (int i = Browser.historyEntries.size() - 1; i >= 0; i--)
      {
         MenuItem item = (MenuItem) Browser.historyEntries.elementAt(i);
         String display = Strings.truncate(
            item.label,
            lineWidth - 24 - cursorX,
            font,
            "..");
         writeBytes(Strings.toBytes(">>"), -1);
         byte[] displayBytes = Strings.toBytes(display);
         int refId = addRecord(-1, -1, false, false, item.flags,
                               Strings.toBytes(item.value));
         writeBytes(displayBytes, refId);
         breakAndFlag();
      }
   }

   public final void addHelpTip(int type)
   {
      // Types 1, 2 and 16 add text; any other type only breaks the line.
      switch (type)
      {
         case 1:
            breakLine(false, false);
            writeText(" ", -1);
            writeText("Tips", -1);
            breakLine(false, false);
            break;

         case 2:
            writeText(" ", -1);
            // Platform 0 gets different text for tip 2.
            if (Util.platform != 0)
            {
               writeText("Download with its own browser", -1);
            }
            else
            {
               writeText("Navito automatically quit and bring their own browser download", -1);
            }
            break;

         case 16:
            writeText(" ", -1);
            writeText("Directly view the file contents", -1);
            break;
      }

      breakLine(false, false);
   }

   public final void release()
   {
      // Drops the decode buffer; writeBytes creates a new one if called again.
      if (textBuffer != null)
      {
         textBuffer.setLength(0);
         textBuffer = null;
      }
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The unchecked cast lets any Throwable pass out without a throws clause.
      throw (T) thrown;
   }
}
