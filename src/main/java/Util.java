/*
 * Gathers static helpers for loading resources and binary data, a seeded random range, and anchor
 * arithmetic using MIDP Graphics constants. Frames are drawn with drawRGB after being cut to the
 * current clip rectangle by hand. initRandom must be called before randomRange.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Util {
  

    public static InputStream openResource(String resource) {
        return main.instance.getClass().getResourceAsStream(resource);
    }
    
    /**
     * For a positive len, the array is exactly len long and stays zero past the end of a short
     * stream.
     */
    public static byte[] readFully(InputStream in, int len) throws IOException {
        return readFullyCounted(in, len, null);
    }
    
    // a negative len reads until end of stream, growing the buffer as needed
    private static byte[] readFullyCounted(InputStream in, int len, int[] outLen) throws IOException {
        
        int size = len;
        // A len of 0 also gets 1024 bytes and stops once they fill.
        if (size <= 0) {
            size = 1024;
        }
        
        int i = 0;
        byte[] data = new byte[size];
        
        int n;
        while ((n = in.read(data, i, size - i)) != -1) {
            i += n;
            if (i == size) {
                
                if (len >= 0) {
                    break;
                }
                
                // The buffer grows by half plus one, so 1024 becomes 1537, and the returned array
                // can be longer than the bytes read, which outLen reports.
                size = ((size * 3) / 2) + 1;
                byte[] newData = new byte[size];
                System.arraycopy(data, 0, newData, 0, data.length);
                data = newData;
            }
        }
        
        if (outLen != null) {
            outLen[0] = i;
        }
        return data;
    }
    
    /**
     * Each two characters form one byte, a trailing odd character is ignored, and a non-hex pair
     * throws NumberFormatException.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length() / 2;
        byte[] hex = new byte[len];
        for (int i = 0; i < len; i++) {
            hex[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return hex;
    }
    
    
    /**
     * Reads four bytes big-endian, so 00 00 01 02 gives 258.
     */
    public static int readInt(byte data[], int ofs) {
         int r = (data[ofs++] & 0xFF) << 24;
             r |= (data[ofs++] & 0xFF) << 16;
             r |= (data[ofs++] & 0xFF) << 8;
             r |= (data[ofs++] & 0xFF);
             return r;
    }
    
    private static Random random;
    
    public static void initRandom()
    {
        random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Returns a value from a inclusive to b exclusive, and b equal to a divides by zero.
     */
    public static int randomRange( int a, int b )
    {
        return a + randomBelow( b - a );
    }      

    private static int nextNonNegative()
    {
        // Clearing the sign bit keeps the modulo in randomBelow non-negative.
        return random.nextInt() & 0x7FFFFFFF;
    }

    private static int randomBelow( int max )
    {
        return nextNonNegative() % max;
    }
    
    
    /**
     * LEFT keeps x and RIGHT subtracts the width, while any other bits centre: x = 100 with width
     * 20 gives 80 for RIGHT and 90 centred.
     */
    public static int anchorX(int x, int width, int a) {
        switch (a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
            case Graphics.LEFT:
                return x;
            case Graphics.RIGHT:
                return x - width;
            default:
                return x - (width >> 1);
        }
    }
    
    public static int anchorY(int y, int height, int a) {
        switch (a & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
            case Graphics.TOP:
                return y;
            case Graphics.BOTTOM:
                return y - height;
            default:
                return y - (height >> 1);
        }
    }
    
    
    public static int getClipX(Graphics g) {
        return g.getClipX();
    }
    
    public static int getClipY(Graphics g) {
        return g.getClipY();
    }
    
    public static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }
    
    public static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }
    
    private static int getFrameWidth(Frame frame) {
        return frame.width;
    }
    
    private static int getFrameHeight(Frame frame) {
        return frame.height;
    }
    
    /**
     * Each of these returns its argument unchanged.
     */
    private static int keepX(int x) {
        return x;
    }
    
    private static int keepY(int y) {
        return y;
    }
    private static int keepWidth(int width) {
        return width;
    }
    
    private static int keepHeight(int height) {
        return height;
    }
    
    /**
     * MIDP drawRect covers one pixel more than its size in each direction, so 1 is taken off to
     * outline exactly width by height pixels.
     */
    public static void drawClippedRect(Graphics g, int x, int y, int width, int height) {
         g.drawRect(keepX(x), keepY(y), keepWidth(width) - 1, keepHeight(height) - 1);
    }
    
    /**
     * The frame width serves as the scan length, alpha is honoured, and only width * height pixels
     * are drawn.
     */
    public static void drawFrame(Graphics g, Frame frame, int x, int y) {
        drawPixelsClipped(g, frame.pixels, 0, getFrameWidth(frame), x, y, getFrameWidth(frame), getFrameHeight(frame), true);
    }
    
    private static void drawPixelsClipped(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        
        int fx = keepX(x);
        int fy = keepY(y);
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Clipping on the left or top moves the start offset: x = -5 with clipX = 0 and width 20
        // skips 5 pixels per row and draws 15.
        if (fx < clipX) {
            offset += clipX - fx;
            width -= clipX - fx;
            fx = clipX;
        }
        if (fy < clipY) {
            offset += (clipY - fy) * scanLength;
            height -= clipY - fy;
            fy = clipY;
        }
        if (fx + width > clipX + clipWidth) {
            width = clipX + clipWidth - fx;
        }
        if (fy + height > clipY + clipHeight) {
            height = clipY + clipHeight - fy;
        }
        
        // A frame entirely outside the clip ends with no positive size and draws nothing.
        if (width > 0 && height > 0) {
            g.drawRGB(pixels, offset, scanLength, fx, fy, width, height, processAlpha);
        }
    }
    
}
