/*
 * Renders and measures text in one of three modes: a system Font (0), per-glyph images from a
 * SpriteSheet (1), or SpriteSheet glyphs tinted with the current drawing color (2). loadFont only
 * builds mode 1. Loading reads a binary header and then glyph data from a resource, and derives
 * maxCharWidth and lineHeight from every glyph. Characters map to glyph indexes through ordered
 * code ranges followed by an extra-character string, and characters with no glyph fall back to
 * fixed widths. On top of the per-character calls sit string measuring, clip-aware drawing, greedy
 * word wrapping that returns substrings, and stacked multi-line drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CustomFont {

   /**
    * Mode value passed by loadFont, selecting image glyphs.
    */
   private static final int IMAGE_FONT = 1;
   public int mode;
   private Font font;
   private SpriteSheet pixelGlyphs;
   private Frame[] images;
   /**
    * Flattened [first, last) pairs of char codes; glyph indexes are numbered through the ranges in
    * order, then through extraChars.
    */
   private int[] charRanges;
   private String extraChars;
   /**
    * Per-glyph vertical offset, read as an unsigned byte. It is added to the glyph's y when drawn
    * and to its height when computing lineHeight, so it needs at least glyphCount entries.
    */
   private byte[] glyphOffsets;
   private int glyphCount;
   private int spaceWidth;
   /**
    * Widest glyph, set by computeMetrics; also the width used for characters that have no glyph.
    */
   public int maxCharWidth;
   public int charSpacing;
   public int lineSpacing;
   /**
    * Tallest glyph height plus its offset, set by computeMetrics.
    */
   public int lineHeight;
   public char escapeChar = '%';  // forces a line break when wrapping text

   private CustomFont(int mode) {
      this.mode = mode;
   }
  
   /**
    * Returns -1 for a mode outside 0..2, and measureString would add that as a width.
    */
   public final int getCharWidth(char ch) {
      switch (this.mode) {
      case 0:
         return this.systemCharWidth(ch);
      case 1:
      case 2:
         return this.getGlyphWidth(ch);
      default:
         return -1;
      }
   }
  
   /**
    * Draws with the top-left corner at x, y; drawString calls this after it has resolved the
    * anchor itself.
    */
   private void drawChar(Graphics g, char ch, int x, int y) {
      switch (this.mode) {
      case 0:
         this.drawSystemChar(g, ch, x, y);
         break;
      case 1:
      case 2:
         this.drawGlyph(g, ch, x, y);
      }
   }
  
   /**
    * Anchored single-character draw; in glyph modes the anchor is resolved against the glyph's own
    * width and lineHeight.
    */
   public final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
      switch (this.mode) {
      case 0:
         this.drawSystemChar(graphics, c, x, y, anchor);
         break;
   
      case 1:
      case 2:
         this.drawGlyph(graphics, c, x, y, anchor);
      }
   }
   
   private int systemCharWidth(char c) {
      return this.font.charWidth(c);
   }

   private void drawSystemChar(Graphics graphics, char c, int x, int y) {
      graphics.setFont(this.font);
      graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
   }

   private void drawSystemChar(Graphics graphics, char c, int x, int y, int anchor) {
      graphics.setFont(this.font);
      graphics.drawChar(c, x, y, anchor);
   }
  
   /**
    * Opens the resource and parses it into a new font, closing the stream in finally even when
    * parsing throws, so the IOException still reaches the caller.
    */
   private static CustomFont create(int mode, String resource) throws IOException {
      InputStream inputstream = null;
      try {
         inputstream = Util.openResource(resource);
         return (new CustomFont(mode)).readFrom(inputstream);
      } finally {
         if (inputstream != null) {
            inputstream.close();
         }
      }
   }
  
   /**
    * Characters with no glyph get fallbacks: a space takes spaceWidth, the escape character takes
    * 0, and anything else takes maxCharWidth, matching the box drawGlyph paints for it.
    */
   private int getGlyphWidth(char c) {
      int index;
      if ((index = this.indexOfChar(c)) == -1) {
         if (c == ' ') {
            return this.spaceWidth;
         } else if (c == escapeChar) {
            return 0;
         } else {
            return this.maxCharWidth;
         }
      } else {
         return this.glyphWidth(index);
      }
   }

   /**
    * A known glyph is drawn shifted down by its offset. An unknown non-space character gets a red
    * maxCharWidth by lineHeight box through Util.drawClippedRect, and the previous color is
    * restored afterwards. A space with no glyph draws nothing.
    */
   private void drawGlyph(Graphics graphics, char c, int x, int y) {
      int index;
      if ((index = this.indexOfChar(c)) != -1) {
         this.drawGlyphIndex(graphics, index, x, y + (this.glyphOffsets[index] & 255));
      } else if (c != ' ') {
         int color = graphics.getColor();
         graphics.setColor(255, 0, 0);
         Util.drawClippedRect(graphics, x, y, this.maxCharWidth, this.lineHeight);
         graphics.setColor(color);
      }
   }

   /**
    * Same fallbacks as the four-argument form, but x and y are anchored first: by the glyph's
    * width for known characters, and by maxCharWidth for the box.
    */
   private void drawGlyph(Graphics graphics, char c, int x, int y, int anchor) {
      int index;
      if ((index = this.indexOfChar(c)) != -1) {
         this.drawGlyphIndex(graphics, index, Util.anchorX(x, this.glyphWidth(index), anchor), Util.anchorY(y, this.lineHeight, anchor) + (this.glyphOffsets[index] & 255));
      } else if (c != ' ') {
         x = Util.anchorX(x, this.maxCharWidth, anchor);
         y = Util.anchorY(y, this.lineHeight, anchor);
         int color = graphics.getColor();
         graphics.setColor(255, 0, 0);
         Util.drawClippedRect(graphics, x, y, this.maxCharWidth, this.lineHeight);
         graphics.setColor(color);
      }
   }

   private void drawGlyphIndex(Graphics graphics, int index, int x, int y) {
      switch (this.mode) {
      case 1:
         this.drawImageGlyph(graphics, index, x, y);
         break;
      case 2:
         this.drawPixelGlyph(graphics, index, x, y);
      }
   }

   private int glyphWidth(int index) {
      switch (this.mode) {
      case 1:
         return this.imageGlyphWidth(index);
      case 2:
         return this.pixelGlyphWidth(index);
      default:
         return -1;
      }
   }

   private int glyphHeight(int index) {
      switch (this.mode) {
      case 1:
         return this.imageGlyphHeight(index);
      case 2:
         return this.pixelGlyphHeight(index);
      default:
         return -1;
      }
   }

   /**
    * Reads glyph data in the mode's format and returns how many glyphs were read, which
    * computeMetrics then loops over.
    */
   private int readGlyphCount(InputStream inputstream) throws IOException {
      switch (this.mode) {
      case 1:
         return this.readImages(inputstream);
      case 2:
         return this.readPixelData(inputstream);
      default:
         return -1;
      }
   }
   
   /**
    * The order matters: the header supplies glyphOffsets, the glyph data supplies the count, and
    * computeMetrics needs both.
    */
   private CustomFont readFrom(InputStream inputstream) throws IOException {
      DataInputStream datainputstream = new DataInputStream(inputstream);
      this.readHeader(datainputstream);
      this.glyphCount = this.readGlyphCount(datainputstream);
      this.computeMetrics();
      return this;
   }
   
   /**
    * Header layout: three ints (space width, character spacing, line spacing), a UTF hex string of
    * glyph offsets, an int count of ranges followed by two ints per range, then a UTF string of
    * extra characters.
    */
   private void readHeader(DataInputStream datainputstream) throws IOException {
      this.spaceWidth = datainputstream.readInt();
      this.charSpacing = datainputstream.readInt();
      this.lineSpacing = datainputstream.readInt();
      this.glyphOffsets = Util.hexToBytes(datainputstream.readUTF());
      // Two ints per range, so a count of 3 gives an array of 6.
      this.charRanges = new int[datainputstream.readInt() * 2];
      int count = this.charRanges.length;
      for (int i = 0; i < count; i++) {
         this.charRanges[i] = datainputstream.readInt();
      }
      this.extraChars = datainputstream.readUTF();
   }
   
   /**
    * Example: a glyph 8 high with offset 2 and another 9 high with offset 0 give lineHeight 10.
    */
   private void computeMetrics() {
      this.maxCharWidth = 0;
      this.lineHeight = 0;
      int count = this.glyphCount;
      for (int i = 0; i < count; i++) {
         this.maxCharWidth = Math.max(this.glyphWidth(i), this.maxCharWidth);
         this.lineHeight = Math.max(this.glyphHeight(i) + (this.glyphOffsets[i] & 255), this.lineHeight);
      }
   }
   
   /**
    * Ranges are half-open. With ranges {48,58, 65,91} and extraChars ".!", 'C' (67) misses the
    * first range, which adds 10, then hits the second at 67-65 = 2, giving 12. '.' misses both
    * ranges, which add 10 + 26, then is found at 0 in extraChars, giving 36.
    */
   private int indexOfChar(char c) {
      int index = 0;
      int count = this.charRanges.length;
      for (int i = 0; i < count; i += 2) {
         int first = this.charRanges[i];
         int last = this.charRanges[i + 1];
         if (c >= first && c < last) {
            index += c - first;
            return index;
         }
         
         index += last - first;
      }
      int extra;
      if ((extra = this.extraChars.indexOf(c)) == -1) {
         return -1;
      }
      index += extra;
      return index;
   }
   
   public static CustomFont loadFont(String fontName) throws IOException {
      return create(IMAGE_FONT, fontName);
   }

   private void drawImageGlyph(Graphics graphics, int index, int x, int y) {
      Util.drawFrame(graphics, this.images[index], x, y);
   }
   
   private int imageGlyphWidth(int index) {
      return this.images[index].width;
   }

   private int imageGlyphHeight(int index) {
      return this.images[index].height;
   }

   private int readImages(InputStream inputstream) throws IOException {
      // Every frame of the sprite sheet becomes one glyph image, in glyph index order.
      this.images = (new SpriteSheet(inputstream)).getAllFrames();
      return this.images.length;
   }
   
   private void drawPixelGlyph(Graphics graphics, int index, int x, int y) {
      // ORing in 0xFF000000 makes the current color fully opaque before the frame is tinted with
      // it.
      Util.drawFrame(graphics, this.pixelGlyphs.getTintedFrame(index, 0xFF000000 | graphics.getColor(), false), x, y);
   }
   
   private int pixelGlyphWidth(int index) {
      return this.pixelGlyphs.getWidth(index);
   }

   private int pixelGlyphHeight(int index) {
      return this.pixelGlyphs.getHeight(index);
   }

   private int readPixelData(InputStream inputstream) throws IOException {
      this.pixelGlyphs = new SpriteSheet(inputstream);
      return this.pixelGlyphs.getCount();
   }
   
   public final void drawNumber(Graphics graphics, int number, int x, int y, int anchor) {
      this.drawString(graphics, Integer.toString(number), x, y, anchor);
   }
   
   public final int stringWidth(String s) {
      return this.measureString(s, 0, s.length());
   }
   
   /**
    * end is exclusive, and an empty range gives 0. Starting at -charSpacing gives n characters n-1
    * gaps: widths 5 and 6 with spacing 1 give -1 + 6 + 7 = 12.
    */
   public final int measureString(String s, int start, int end) {
      if (start == end) {
         return 0;
      } else {
         int width = -this.charSpacing;

         for (int i = start; i < end; i++) {
            width += this.charSpacing + this.getCharWidth(s.charAt(i));
         }

         return width;
      }
   }
   
   public final int textHeight(String[] lines) {
      return this.linesHeight(0, lines.length);
   }
   
   /**
    * n lines have n heights and n-1 gaps: 3 lines of height 10 with spacing 2 give 3*12 - 2 = 34.
    * Zero lines would give -2, which is clamped to 0.
    */
   private int linesHeight(int first, int end) {
      return Math.max((end - first) * (this.lineSpacing + this.lineHeight) - this.lineSpacing, 0);
   }
   
   public final String[] wrapText(String s, int width) {
      return this.wrapRange(s, 0, s.length(), width);
   }
   
   /**
    * Greedy wrap that records [start, end) pairs in bounds and builds the substrings only at the
    * end. lineWidth starts at -charSpacing, the same trick as in measureString, so a value of 0 or
    * less marks an empty line. Each word, a run up to the next space or escape char, is measured
    * as a whole.
    */
   private String[] wrapRange(String s, int start, int end, int width) {
      // start/end pairs of each wrapped line
      int[] bounds = new int[4];
      int count = 0;
      int lineStart = 0;
      // spaces kept at the end of the current line
      int spaces = 0;
      int lineWidth = -this.charSpacing;
      int spaceWidth = this.getCharWidth(' ');

      for (int i = start; i < end; i++) {
         char c;
         int wordEnd;
         int wordWidth;
         // The escape char closes the line without being included in it. Two in a row give an
         // empty line, so "ab%%cd" wraps to "ab", "" and "cd".
         if ((c = s.charAt(i)) == escapeChar) {
            bounds = putPair(bounds, count, lineStart, i);
            ++count;
            lineStart = i + 1;
            lineWidth = -this.charSpacing;
         } else if (c == ' ') {
            // Spaces at the start of a line are dropped by moving lineStart past them.
            if (lineWidth <= 0) {
               lineStart = i + 1;
            } else if (lineWidth + this.charSpacing + spaceWidth <= width) {
               lineWidth += this.charSpacing + spaceWidth;
               spaces++;
            } else {
               // A space that overflows ends the line before any counted trailing spaces and is
               // itself dropped.
               bounds = putPair(bounds, count, lineStart, i - spaces);
               ++count;
               lineStart = i + 1;
               lineWidth = -this.charSpacing;
            }
         } else {
            // wordEnd is the index of the next space or escape char, or end.
            wordEnd = skipToBreak(s, i, end);
            wordWidth = this.measureString(s, i, wordEnd);
            if (lineWidth + this.charSpacing + wordWidth <= width) {
               lineWidth += this.charSpacing + wordWidth;
               // Jump to the word's last character; the loop's increment then lands on the break
               // character.
               i = wordEnd - 1;
            } else if (wordWidth > width) {
               for (; i < wordEnd; ++i) {
                  int charWidth = this.getCharWidth(s.charAt(i));
                  if (lineWidth + this.charSpacing + charWidth <= width) {
                     lineWidth += this.charSpacing + charWidth;
                  } else {
                     bounds = putPair(bounds, count, lineStart, i);
                     ++count;
                     lineStart = i;
                     lineWidth = charWidth;
                  }
               }

               // The inner loop stops at wordEnd, so step back once for the outer increment.
               i--;
            } else {
               // Otherwise the word moves to a new line, and the finished line loses its counted
               // trailing spaces.
               bounds = putPair(bounds, count, lineStart, i - spaces);
               ++count;
               lineStart = i;
               lineWidth = wordWidth;
               i = wordEnd - 1;
            }

            // The counted spaces are now either kept inside the line or trimmed, so the count
            // restarts after each word.
            spaces = 0;
         }
      }

      // Whatever remains from lineStart to end forms the last line; nothing is added when
      // lineStart has already reached end.
      if (lineStart < end) {
         bounds = putPair(bounds, count, lineStart, end);
         ++count;
      }

      String[] lines = new String[count];

      for (int i = 0; i < count; i++) {
         String line = s.substring(bounds[i << 1], bounds[(i << 1) + 1]);
         lines[i] = line;
      }

      return lines;
   }
   
   public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
      this.drawString(graphics, s, 0, s.length(), x, y, anchor);
   }
   
   /**
    * Anchors by the measured width of [start, end) and by lineHeight, then draws each character at
    * its top-left corner.
    */
   public final void drawString(Graphics graphics, String s, int start, int end, int x, int y, int anchor) {
      int clipX = Util.getClipX(graphics);
      int clipY = Util.getClipY(graphics);
      int clipWidth = Util.getClipWidth(graphics);
      int clipHeight = Util.getClipHeight(graphics);
      int charX = Util.anchorX(x, this.measureString(s, start, end), anchor);
      y = Util.anchorY(y, this.lineHeight, anchor);

      // Vertical cull for the whole line: nothing is drawn when the band from y to y + lineHeight
      // lies wholly outside the clip.
      if (!(y > clipY + clipHeight) && !(y + this.lineHeight < clipY)) {
         for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            int charWidth = this.getCharWidth(c);

            // Characters outside the clip horizontally are skipped but still advance charX, so
            // later characters keep their positions.
            if (charX + charWidth >= clipX && charX <= clipX + clipWidth) {
               this.drawChar(graphics, c, charX, y);
            }

            charX += this.charSpacing + charWidth;
         }

      }
   }

   public final void drawLines(Graphics graphics, String[] lines, int x, int y, int anchor) {
      this.drawLines(graphics, lines, 0, lines.length, x, y, anchor);
   }
   
   /**
    * The whole block is anchored vertically by linesHeight. The anchor is then forced to TOP while
    * its horizontal bits are kept, so each line aligns horizontally on x and the lines stack
    * downward from the block's top.
    */
   private void drawLines(Graphics graphics, String[] lines, int first, int end, int x, int y, int anchor) {
      y = Util.anchorY(y, this.linesHeight(first, end), anchor);
      anchor = Graphics.TOP | anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);

      for (int i = first; i < end; i++) {
         this.drawString(graphics, lines[i], x, y, anchor);
         y += this.lineSpacing + this.lineHeight;
      }

   }
   
   /**
    * Stores pair index at slots 2*index and 2*index+1, doubling the array until they fit; callers
    * must keep the returned array, since it may be new. Example: length 4 holds pairs 0 and 1,
    * while index 2 needs slot 5, so the array grows to 8.
    */
   private static int[] putPair(int[] bounds, int index, int start, int end) {
      int[] grown;
      for (; (index << 1) + 1 >= bounds.length; bounds = grown) {
         grown = new int[bounds.length << 1];
         System.arraycopy(bounds, 0, grown, 0, bounds.length);
      }

      bounds[index << 1] = start;
      bounds[(index << 1) + 1] = end;
      return bounds;
   }
   
   private int skipToBreak(String s, int i, int end) {
      while (i < end) {
         char c;
         if ((c = s.charAt(i)) == ' ' || c == escapeChar) {
            break;
         }
         i++;
      }
      return i;
   }
}
