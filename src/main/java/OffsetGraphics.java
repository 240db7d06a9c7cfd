import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper around MIDP Graphics that adds a pixel offset for widget positioning.
 */
public final class OffsetGraphics {

   public Graphics g;
   public int offsetX;
   public int offsetY;

   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   private int textColor;
   private int textStyle;
   private Font textFont;

   public OffsetGraphics(final Graphics graphics) {
      offsetY = 0;
      offsetX = 0;
      minX = 0;
      minY = 0;
      maxX = 0;
      maxY = 0;
      textColor = 0;
      textStyle = 0;
      textFont = Font.getDefaultFont();
      g = graphics;
   }

   /**
    * Resets the offset to zero, so callers must set offsetX and offsetY again after switching to a
    * new Graphics.
    */
   public final void setGraphics(final Graphics graphics) {
      g = graphics;
      offsetX = 0;
      offsetY = 0;
   }

   // --- State save/restore ---

   public final void saveState() {
      // Only color, stroke style and font are captured; the clip is saved separately by saveClip,
      // and a second call overwrites the earlier snapshot.
      textColor = g.getColor();
      textStyle = g.getStrokeStyle();
      textFont = g.getFont();
   }

   public final void restoreState() {
      g.setColor(textColor);
      g.setStrokeStyle(textStyle);
      g.setFont(textFont);
   }

   /**
    * Stores the clip x, y, width and height; maxX and maxY hold the width and height rather than a
    * far corner, which lets restoreClip pass them straight back to setClip.
    */
   public final void saveClip() {
      minX = g.getClipX();
      minY = g.getClipY();
      maxX = g.getClipWidth();
      maxY = g.getClipHeight();
   }

   public final void restoreClip() {
      g.setClip(minX, minY, maxX, maxY);
   }

   // --- Graphics operations with offset ---

   public final void setColor(final int color) {
      g.setColor(color);
   }

   public final void setStrokeStyle(final int style) {
      g.setStrokeStyle(style);
   }

   public final void setFont(final Font font) {
      g.setFont(font);
   }

   /**
    * Only the origin is shifted by the offset; width and height pass through unchanged, as in
    * every wrapped drawing call here.
    */
   public final void setClipRect(final int x, final int y, final int w, final int h) {
      g.setClip(x + offsetX, y + offsetY, w, h);
   }

   public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
      g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
   }

   public final void fillRect(final int x, final int y, final int w, final int h) {
      g.fillRect(x + offsetX, y + offsetY, w, h);
   }

   public final void drawRect(final int x, final int y, final int w, final int h) {
      g.drawRect(x + offsetX, y + offsetY, w, h);
   }

   /**
    * The anchor argument is ignored and top-left is always used; platform 4 draws through
    * a String instead of the char array.
    */
   public final void drawChars(final char[] data, final int offset, final int len, final int x, final int y, final int anchor) {
      if (Util.platform != 4) {
         g.drawChars(data, offset, len, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
      } else {
         final String str = new String(data, offset, len);
         g.drawString(str, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
      }
   }

   // --- Text drawing ---

   public final void drawString(final String text, final int x, final int y, final int w, final int h, final int hAlign, final int vAlign) {
      drawString(text, x, y, w, h, hAlign, vAlign, true);
   }

   public final void drawString(final String text, final int x, final int y, final int w, final int h, final int hAlign, final int vAlign, final boolean useOffset) {
      drawAlignedString(text, x, y, w, h, hAlign, vAlign, useOffset, 0);
   }

   /**
    * Draws a string with alignment within a bounding rectangle.
    * Optionally applies pixel offset for viewport-relative drawing.
    *
    * @param text        the text to draw
    * @param x           left edge of bounding box
    * @param y           top edge of bounding box
    * @param w           width of bounding box
    * @param h           height of bounding box
    * @param hAlign      2=center, 3=right, otherwise left; forced to 1 when the text is too wide
    * @param vAlign      2=center, 3=bottom, otherwise top; forced to 3 when the text is too tall
    * @param useOffset   whether the offset is added to the position and clip
    * @param widgetIndex 0 saves, sets and restores the clip around the drawing
    */
   public final void drawAlignedString(final String text, final int x, final int y, final int w, final int h, final int hAlign, final int vAlign, final boolean useOffset, final int widgetIndex) {
      final Font currentFont = g.getFont();
      int horizontalOffset = 0;
      int verticalOffset = 0;

      // Any widgetIndex other than 0 leaves the clip untouched, so the caller must already have
      // clipped to the box.
      if (widgetIndex == 0) {
         saveClip();
         if (useOffset) {
            // The clip starts 2 pixels above y and grows by 2 so glyph tops drawn up to 1 pixel
            // above the box are not cut off.
            setClipRect(x, y - 2, w, h + 2);
         } else {
            g.setClip(x, y - 2, w, h + 2);
         }
      }

      final int textWidth = currentFont.stringWidth(text);
      final int textHeight = currentFont.getHeight();
      int adjustedHAlign = hAlign;
      int adjustedVAlign = vAlign;

      // Text as wide as the box or wider is left-aligned, so its start stays visible and the
      // overflow is clipped on the right.
      if (textWidth >= w) {
         adjustedHAlign = 1;
      }
      if (textHeight >= h) {
         adjustedVAlign = 3;
      }

      // Horizontal alignment
      if (adjustedHAlign == 2) {
         // Centering halves the spare width, e.g. w=100 and textWidth=40 gives an offset of 30.
         horizontalOffset = w - textWidth >> 1;
      }
      if (adjustedHAlign == 3) {
         horizontalOffset = w - textWidth;
      }
      // A negative offset is clamped to 0 so the text never starts left of the box.
      final int drawX = x + (horizontalOffset > 0 ? horizontalOffset : 0);

      // Vertical alignment
      int drawY = y;
      if (h - textHeight >= 0) {
         if (adjustedVAlign == 2) {
            verticalOffset = h - textHeight >> 1;
            // A 1-pixel minimum keeps centered text off the top edge when the spare height is 0 or
            // 1.
            if (verticalOffset == 0) {
               verticalOffset = 1;
            }
         }
         if (adjustedVAlign == 3) {
            verticalOffset = h - textHeight;
         }
      } else {
         // Text taller than the box is raised by half the excess, at least 1 pixel; e.g.
         // textHeight=14 and h=10 gives -2.
         verticalOffset = -((textHeight - h >> 1) == 0 ? 1 : textHeight - h >> 1);
      }
      // Every baseline is pushed down 1 pixel, which the 2-pixel clip margin above the box allows
      // for.
      drawY += verticalOffset + 1;

      if (useOffset) {
         g.drawString(text, drawX + offsetX, drawY + offsetY, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

      if (widgetIndex == 0) {
         restoreClip();
      }
   }

   public final void drawImage(final Image img, final int x, final int y, final int anchor) {
      g.drawImage(img, x + offsetX, y + offsetY, anchor);
   }

   /**
    * Draws a beveled 3D border using line segments.
    */
   public final void drawBeveledBorder(final int x, final int y, final int w, final int h, final int[] highlightColors, final int[] shadowColors, final boolean filled) {
      // The number of rings comes from highlightColors; shadowColors must be at least as long. The
      // filled flag is not read.
      final int borderWidth = highlightColors.length;
      final int savedColor = g.getColor();
      final int rightEdge = x + w - 1;
      final int bottomEdge = y + h - 1;

      // Ring i is inset by i pixels; top and left lines use the highlight color, bottom and right
      // the shadow color.
      for (int i = 0; i < borderWidth; i++) {
         setColor(highlightColors[i]);
         drawLine(x + i, y + i, rightEdge - i, y + i);
         drawLine(x + i, y + i, x + i, bottomEdge - i);

         setColor(shadowColors[i]);
         drawLine(x + 1 + i, bottomEdge - i, rightEdge - i, bottomEdge - i);
         drawLine(rightEdge - i, y + 1 + i, rightEdge - i, bottomEdge - i);

         // The top-right and bottom-left corner pixels are drawn again in the highlight color so
         // the shadow lines do not own those corners.
         setColor(highlightColors[i]);
         drawLine(rightEdge - i, y + i, rightEdge - i, y + i);
         drawLine(x + i, bottomEdge - i, x + i, bottomEdge - i);
      }
      setColor(savedColor);
   }

   /**
    * Fills a rectangular area with horizontal stripes of different colors.
    */
   public final void fillStripes(final int[] colors, final int x, final int y, final int w, final int h, final boolean useOffset) {
      final int savedColor = g.getColor();
      // An empty colors array causes a divide by zero here.
      final int stripeHeight = h / colors.length;
      final int remainder = h % colors.length;
      int currentY = y;

      for (int i = 0; i < colors.length; i++) {
         // The leftover rows go to the first stripe; e.g. h=10 with 3 colors gives heights 4, 3,
         // 3.
         final int currentHeight = stripeHeight + (i == 0 ? remainder : 0);
         setColor(colors[i]);
         if (useOffset) {
            fillRect(x, currentY, w, currentHeight);
         } else {
            // Without the offset, each stripe is drawn at the raw coordinates on the wrapped
            // Graphics.
            g.fillRect(x, currentY, w, currentHeight);
         }
         currentY += currentHeight;
      }
      setColor(savedColor);
   }

   /**
    * Draws a panel with border and optional inset fill.
    */
   public final void drawPanel(final boolean hasBorder, final int x, final int y, final int w, final int h) {
      setColor(0xFFFFFF);
      // Fill and outline use w-1 and h-1 so the outline covers exactly w by h pixels, since
      // drawRect spans width+1 pixels.
      fillRect(x, y, w - 1, h - 1);

      setColor(0x677CA7);
      drawRect(x, y, w - 1, h - 1);

      if (hasBorder) {
         setColor(0x333A49);
         // The inner fill is inset 4 pixels on each side.
         fillRect(x + 4, y + 4, w - 8, h - 8);
      }
   }
}
