/*
 * Reads a sprite sheet stream of frame offsets, palettes and one block of palette-indexed pixels,
 * and decodes frames into ARGB Frame objects on request. offsets stores two ints per frame: a
 * palette index, then a byte offset into pixels. At that offset a frame starts with a big-endian
 * width and height, followed by one index byte per pixel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheet {
    
    private int offsets[];
    private int palettes[][];
    private byte[] pixels;
    
    public SpriteSheet(InputStream stream) throws IOException {
        load(stream);
    }
    
    public final int getCount() {
        return offsets.length / 2;
    }
    
    public final int getWidth(int index) {
        return Util.readInt(pixels, offsets[index * 2 + 1]);
    }
    
    public final int getHeight(int index) {
        return Util.readInt(pixels, offsets[index * 2 + 1] + 4);
    }
    
    private Frame getFrame(int index) {
        return decodeFrame(index);
    }
    
    public final Frame getTintedFrame(int index, int tint, boolean isAddRGB) {
        return decodeTintedFrame(index, tint, isAddRGB);
    }
    
    public final Frame[] getAllFrames() {
        int count = getCount();
        Frame[] frames = new Frame[count];
        for (int i = 0; i < count; i++) {
            frames[i] = getFrame(i);
        }
        return frames;
    }
    
    
    private Frame decodeFrame(int index) {
        int offset = offsets[index * 2 + 1];
        
        int w = Util.readInt(pixels, offset);
         
        offset+=4;
        int h = Util.readInt(pixels, offset);
        offset+=4;
        
        // One spare row is allocated beyond w * h, and only the first w * h entries are filled.
        int[] data = new int[(w*h)+w];
        
        int[] palette = palettes[offsets[index * 2]];
        int pi = offset;
        for (int i = 0, lim = w * h; i < lim; i++) {
            // Index bytes are read unsigned, so a palette can supply up to 256 colors.
            data[i] = palette[pixels[pi++] & 0xff];
        }
        
        return new Frame(data, w, h);
    }
    
    private Frame decodeTintedFrame(int index, int tint, boolean isAddRGB) {
        int offset = offsets[index * 2 + 1];
        
        int w = Util.readInt(pixels, offset);
        offset+=4;


        int h = Util.readInt(pixels, offset);
        offset+=4;

        int[] data = new int[(w*h)+w];

        int[] palette = palettes[offsets[index * 2]];
        
        int pi = offset;
        
        // Each tint channel is pre-multiplied by the tint alpha a, and each pixel channel becomes
        // (c * (255 - a) + t * a) >>> 8: red 200 with tint red 100 at a = 128 gives 38200 >>> 8 =
        // 149.
        int aTint = (tint >>> 24) & 0xFF;
        int rTint = ((tint >>> 16) & 0xFF) * aTint;
        int gTint = ((tint >>> 8) & 0xFF) * aTint;
        int bTint = (tint & 0xFF) * aTint;
        int tintAlphaInverse = 255 - aTint;
        for (int i = 0, lim = w * h; i < lim; i++) {
            int c = palette[pixels[pi++] & 0xff];
            // With isAddRGB, the source alpha grows by its own (255 - a) share, so alpha 128 with
            // a = 0 becomes 255. Otherwise the source alpha is kept.
            data[i] = ((isAddRGB ? (((((c >>> 24) * tintAlphaInverse) >>> 8) + (c >>> 24)) << 24) : c & 0xff000000) |
            ((((((c >>> 16) & 0xff) * tintAlphaInverse) + rTint) >>> 8) << 16) |
            ((((((c >>> 8) & 0xff) * tintAlphaInverse) + gTint) >>> 8) << 8) |
            (((((c & 0xff) * tintAlphaInverse) + bTint) >>> 8)));
        }
        
        return new Frame(data, w, h);
    }
    
    private void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        
        int frameCount = in.readInt();
        offsets = new int[frameCount * 2];
        int paletteOffset = 0;
        int pixelOffset = 0;
        int oi = 0, field = 0;
        int len = frameCount * 2;
        // The stream stores deltas, so offsets are running sums: deltas (0,0) and then (1,108) put
        // frame 1 at palette 1, byte 108.
        while (field < len) {
            int poDelta = in.readInt();
            int doDelta = in.readInt();
            offsets[oi++] = paletteOffset + poDelta;
            offsets[oi++] = pixelOffset + doDelta;
            paletteOffset += poDelta;
            pixelOffset += doDelta;
            field += 2;
        }
        
        int paletteCount = in.readInt();
        palettes = new int[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            int[] palette = palettes[i] = new int[in.readInt()];
            for (int ci = 0, lim = palette.length; ci < lim; ci++) {
                // Colors are read as opaque RGB triples, and the next alphaCount bytes then
                // replace the alpha of the first entries, so alpha 0x80 gives 0x80RRGGBB.
                palette[ci] = 0xff000000 |
                ((in.readByte() & 0xff) << 16) | ((in.readByte() & 0xff) << 8) | (in.readByte() & 0xff);
            }
            int alphaCount = in.readInt();
            for (int ci = 0; ci < alphaCount; ci++) {
                palette[ci] &= ((in.readByte() & 0xff) << 24) | 0x00ffffff;
            }
        }
        
        pixels = Util.readFully(in, in.readInt());
    }
    
}
