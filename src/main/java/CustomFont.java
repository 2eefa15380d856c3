import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CustomFont {

   private static final int IMAGE_FONT = 1;
   public int mode;
   private Font font;
   private SpriteSheet pixelGlyphs;
   private Frame[] images;
   private int[] charRanges;
   private String extraChars;
   private byte[] glyphHeights;
   private int glyphCount;
   private int spaceWidth;
   public int maxCharWidth;
   public int charSpacing;
   public int lineSpacing;
   public int lineHeight;
   public char escapeChar = '%';  // forces a line break when wrapping text

   private CustomFont(int mode) {
      this.mode = mode;
   }
  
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
  
   public final void drawChar(Graphics graphics, char c, int i, int i0, int i1) {
      switch (this.mode) {
      case 0:
         this.drawSystemChar(graphics, c, i, i0, i1);
         break;
   
      case 1:
      case 2:
         this.drawGlyph(graphics, c, i, i0, i1);
      }
   }
   
   private int systemCharWidth(char c) {
      return this.font.charWidth(c);
   }

   private void drawSystemChar(Graphics graphics, char c, int i, int i0) {
      graphics.setFont(this.font);
      graphics.drawChar(c, i, i0, 20);
   }

   private void drawSystemChar(Graphics graphics, char c, int i, int i0, int i1) {
      graphics.setFont(this.font);
      graphics.drawChar(c, i, i0, i1);
   }
  
   private static CustomFont create(int i, String s) throws IOException {
      InputStream inputstream = null;
      try {
         inputstream = Util.openResource(s);
         return (new CustomFont(i)).readFrom(inputstream);
      } finally {
         if (inputstream != null) {
            inputstream.close();
         }
      }
   }
  
   private int getGlyphWidth(char c) {
      int i;
      if ((i = this.indexOfChar(c)) == -1) {
         if (c == ' ') {
            return this.spaceWidth;
         } else if (c == escapeChar) {
            return 0;
         } else {
            return this.maxCharWidth;
         }
      } else {
         return this.glyphWidth(i);
      }
   }

   private void drawGlyph(Graphics graphics, char c, int i, int i0) {
      int i1;
      if ((i1 = this.indexOfChar(c)) != -1) {
         this.drawGlyphIndex(graphics, i1, i, i0 + (this.glyphHeights[i1] & 255));
      } else if (c != ' ') {
         int i2 = graphics.getColor();
         graphics.setColor(255, 0, 0);
         Util.drawClippedRect(graphics, i, i0, this.maxCharWidth, this.lineHeight);
         graphics.setColor(i2);
      }
   }

   private void drawGlyph(Graphics graphics, char c, int i, int i0, int i1) {
      int i2;
      if ((i2 = this.indexOfChar(c)) != -1) {
         this.drawGlyphIndex(graphics, i2, Util.anchorX(i, this.glyphWidth(i2), i1), Util.anchorY(i0, this.lineHeight, i1) + (this.glyphHeights[i2] & 255));
      } else if (c != ' ') {
         i = Util.anchorX(i, this.maxCharWidth, i1);
         i0 = Util.anchorY(i0, this.lineHeight, i1);
         i1 = graphics.getColor();
         graphics.setColor(255, 0, 0);
         Util.drawClippedRect(graphics, i, i0, this.maxCharWidth, this.lineHeight);
         graphics.setColor(i1);
      }
   }

   private void drawGlyphIndex(Graphics graphics, int i, int i0, int i1) {
      switch (this.mode) {
      case 1:
         this.drawImageGlyph(graphics, i, i0, i1);
         break;
      case 2:
         this.drawPixelGlyph(graphics, i, i0, i1);
      }
   }

   private int glyphWidth(int i) {
      switch (this.mode) {
      case 1:
         return this.imageGlyphWidth(i);
      case 2:
         return this.pixelGlyphWidth(i);
      default:
         return -1;
      }
   }

   private int glyphTop(int i) {
      switch (this.mode) {
      case 1:
         return this.imageGlyphTop(i);
      case 2:
         return this.pixelGlyphTop(i);
      default:
         return -1;
      }
   }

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
   
   private CustomFont readFrom(InputStream inputstream) throws IOException {
      DataInputStream datainputstream = new DataInputStream(inputstream);
      this.readHeader(datainputstream);
      this.glyphCount = this.readGlyphCount(datainputstream);
      this.computeMetrics();
      return this;
   }
   
   private void readHeader(DataInputStream datainputstream) throws IOException {
      this.spaceWidth = datainputstream.readInt();
      this.charSpacing = datainputstream.readInt();
      this.lineSpacing = datainputstream.readInt();
      this.glyphHeights = Util.hexToBytes(datainputstream.readUTF());
      this.charRanges = new int[datainputstream.readInt() * 2];
      int i = this.charRanges.length;
      for (int i0 = 0; i0 < i; i0++) {
         this.charRanges[i0] = datainputstream.readInt();
      }
      this.extraChars = datainputstream.readUTF();
   }
   
   private void computeMetrics() {
      this.maxCharWidth = 0;
      this.lineHeight = 0;
      int i = this.glyphCount;
      for (int i0 = 0; i0 < i; i0++) {
         this.maxCharWidth = Math.max(this.glyphWidth(i0), this.maxCharWidth);
         this.lineHeight = Math.max(this.glyphTop(i0) + (this.glyphHeights[i0] & 255), this.lineHeight);
      }
   }
   
   private int indexOfChar(char c) {
      int i = 0;
      int i0 = this.charRanges.length;
      for (int i1 = 0; i1 < i0; i1 += 2) {
         int first = this.charRanges[i1];
         int last = this.charRanges[i1 + 1];
         if (c >= first && c < last) {
            i += c - first;
            return i;
         }
         
         i += last - first;
      }
      int i3;
      if ((i3 = this.extraChars.indexOf(c)) == -1) {
         return -1;
      }
      i += i3;
      return i;
   }
   
   public static CustomFont loadFont(String fontName) throws IOException {
      return create(IMAGE_FONT, fontName);
   }

   private void drawImageGlyph(Graphics graphics, int i, int i1, int j) {
      Util.drawFrame(graphics, this.images[i], i1, j);
   }
   
   private int imageGlyphWidth(int i) {
      return this.images[i].width;
   }

   private int imageGlyphTop(int i1) {
      return this.images[i1].height;
   }

   private int readImages(InputStream inputstream) throws IOException {
      this.images = (new SpriteSheet(inputstream)).getAllFrames();
      return this.images.length;
   }
   
   private void drawPixelGlyph(Graphics graphics, int i, int i2, int j1) {
      Util.drawFrame(graphics, this.pixelGlyphs.getTintedFrame(i, 0xFF000000 | graphics.getColor(), false), i2, j1);
   }
   
   private int pixelGlyphWidth(int i) {
      return this.pixelGlyphs.getWidth(i);
   }

   private int pixelGlyphTop(int i) {
      return this.pixelGlyphs.getHeight(i);
   }

   private int readPixelData(InputStream inputstream) throws IOException {
      this.pixelGlyphs = new SpriteSheet(inputstream);
      return this.pixelGlyphs.getCount();
   }
   
   public final void drawNumber(Graphics graphics, int i, int i0, int i1, int j) {
      this.drawString(graphics, Integer.toString(i), i0, i1, j);
   }
   
   public final int stringWidth(String s) {
      return this.measureString(s, 0, s.length());
   }
   
   public final int measureString(String s, int i, int i0) {
      if (i == i0) {
         return 0;
      } else {
         int i1 = -this.charSpacing;

         for (int i2 = i; i2 < i0; i2++) {
            i1 += this.charSpacing + this.getCharWidth(s.charAt(i2));
         }

         return i1;
      }
   }
   
   public final int textHeight(String[] lines) {
      return this.linesHeight(0, lines.length);
   }
   
   private int linesHeight(int i, int i1) {
      return Math.max((i1 - i) * (this.lineSpacing + this.lineHeight) - this.lineSpacing, 0);
   }
   
   public final String[] wrapText(String s, int i0) {
      return this.wrapRange(s, 0, s.length(), i0);
   }
   
   private String[] wrapRange(String s, int i, int i0, int i1) {
      // start/end pairs of each wrapped line
      int[] bounds = new int[4];
      int i2 = 0;
      int i3 = 0;
      // spaces kept at the end of the current line
      int i4 = 0;
      int i5 = -this.charSpacing;
      int i6 = this.getCharWidth(' ');

      for (int i7 = i; i7 < i0; i7++) {
         char c;
         int i8;
         int i9;
         if ((c = s.charAt(i7)) == escapeChar) {
            bounds = putPair(bounds, i2, i3, i7);
            ++i2;
            i3 = i7 + 1;
            i5 = -this.charSpacing;
         } else if (c == 32) {
            if (i5 <= 0) {
               i3 = i7 + 1;
            } else if (i5 + this.charSpacing + i6 <= i1) {
               i5 += this.charSpacing + i6;
               i4++;
            } else {
               bounds = putPair(bounds, i2, i3, i7 - i4);
               ++i2;
               i3 = i7 + 1;
               i5 = -this.charSpacing;
            }
         } else {
            i8 = skipToBreak(s, i7, i0);
            i9 = this.measureString(s, i7, i8);
            if (i5 + this.charSpacing + i9 <= i1) {
               i5 += this.charSpacing + i9;
               i7 = i8 - 1;
            } else if (i9 > i1) {
               for (; i7 < i8; ++i7) {
                  int i10 = this.getCharWidth(s.charAt(i7));
                  if (i5 + this.charSpacing + i10 <= i1) {
                     i5 += this.charSpacing + i10;
                  } else {
                     bounds = putPair(bounds, i2, i3, i7);
                     ++i2;
                     i3 = i7;
                     i5 = i10;
                  }
               }

               i7--;
            } else {
               bounds = putPair(bounds, i2, i3, i7 - i4);
               ++i2;
               i3 = i7;
               i5 = i9;
               i7 = i8 - 1;
            }

            i4 = 0;
         }
      }

      if (i3 < i0) {
         bounds = putPair(bounds, i2, i3, i0);
         ++i2;
      }

      String[] lines = new String[i2];
      int i11 = i2;

      for (int i12 = 0; i12 < i11; i12++) {
         String line = s.substring(bounds[i12 << 1], bounds[(i12 << 1) + 1]);
         lines[i12] = line;
      }

      return lines;
   }
   
   public final void drawString(Graphics graphics, String s, int i0, int i1, int j) {
      this.drawString(graphics, s, 0, s.length(), i0, i1, j);
   }
   
   public final void drawString(Graphics graphics, String s, int i, int i1, int j1, int i2, int i3) {
      int i4 = Util.getClipX(graphics);
      int i5 = Util.getClipY(graphics);
      int i6 = Util.getClipWidth(graphics);
      int i7 = Util.getClipHeight(graphics);
      int i8 = Util.anchorX(j1, this.measureString(s, i, i1), i3);
      i2 = Util.anchorY(i2, this.lineHeight, i3);

      if (!(i2 > i5 + i7) && !(i2 + this.lineHeight < i5)) {
         for (i3 = i; i3 < i1; i3++) {
            char c = s.charAt(i3);
            int i9 = this.getCharWidth(c);

            if (i8 + i9 >= i4 && i8 <= i4 + i6) {
               this.drawChar(graphics, c, i8, i2);
            }

            i8 += this.charSpacing + i9;
         }

      }
   }

   public final void drawLines(Graphics graphics, String[] lines, int i0, int i1, int i2) {
      this.drawLines(graphics, lines, 0, lines.length, i0, i1, i2);
   }
   
   private void drawLines(Graphics graphics, String[] lines, int i, int i0, int i1, int j1, int j) {
      j1 = Util.anchorY(j1, this.linesHeight(i, i0), j);
      j = 16 | j & 13;

      for (int i2 = i; i2 < i0; i2++) {
         this.drawString(graphics, lines[i2], i1, j1, j);
         j1 += this.lineSpacing + this.lineHeight;
      }

   }
   
   private static int[] putPair(int[] bounds, int i, int i0, int i1) {
      int[] grown;
      for (; (i << 1) + 1 >= bounds.length; bounds = grown) {
         grown = new int[bounds.length << 1];
         System.arraycopy(bounds, 0, grown, 0, bounds.length);
      }

      bounds[i << 1] = i0;
      bounds[(i << 1) + 1] = i1;
      return bounds;
   }
   
   private int skipToBreak(String s, int i, int i0) {
      while (i < i0) {
         char c;
         if ((c = s.charAt(i)) == 32 || c == escapeChar) {
            break;
         }
         i++;
      }
      return i;
   }
}
