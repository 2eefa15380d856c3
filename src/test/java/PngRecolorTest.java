/*
 * Runs the private recolorPng on mback.png with a one-entry colour map. It then walks the PNG
 * chunks to PLTE, checks that chunk's CRC32 against the stored value, and reads the first palette
 * entry. Mode 1 blends that entry, mode 0 replaces it only on an exact colour match, and
 * Integer.MIN_VALUE replaces it by position. Decoding with ImageIO shows the output is still a
 * readable PNG.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** PngRecolor: the palette of mback recoloured, with a right CRC, still a PNG. */
public class PngRecolorTest {

    static byte[] recolor(byte[] png, int mode, int from, int to) throws Exception {
        Method recolor = PngRecolor.class.getDeclaredMethod("recolorPng", InputStream.class, OutputStream.class,
                int[].class, int[].class, int.class);
        recolor.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each map holds one colour, so only one palette entry can change.
        recolor.invoke(null, new ByteArrayInputStream(png), out, new int[] {from}, new int[] {to}, mode);
        return out.toByteArray();
    }

    static byte[] mback() throws Exception {
        return Files.readAllBytes(Paths.get(PngRecolorTest.class.getResource("/mback.png").toURI()));
    }

    static int paletteAt(byte[] png) {
        // Starts at byte 8, after the PNG signature. Each chunk is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so the next chunk is 12 + length bytes on.
        for (int i = 8; ; ) {
            int length = ((png[i] & 255) << 24) | ((png[i + 1] & 255) << 16) | ((png[i + 2] & 255) << 8) | (png[i + 3] & 255);
            if (new String(png, i + 4, 4).equals("PLTE")) {
                CRC32 crc = new CRC32();
                // The CRC covers the type and the data, 4 + length bytes from i + 4, but not the
                // length field.
                crc.update(png, i + 4, 4 + length);
                int stored = ((png[i + 8 + length] & 255) << 24) | ((png[i + 9 + length] & 255) << 16)
                        | ((png[i + 10 + length] & 255) << 8) | (png[i + 11 + length] & 255);
                assertEquals(crc.getValue(), stored & 0xFFFFFFFFL);
                // Returns where the first palette entry begins, past the length and the type.
                return i + 8;
            }
            i += 12 + length;
        }
    }

    /**
     * A palette entry is three bytes, R, G and B, packed here as 0xRRGGBB.
     */
    static int rgb(byte[] png, int at) {
        return ((png[at] & 255) << 16) | ((png[at + 1] & 255) << 8) | (png[at + 2] & 255);
    }

    @Test
    public void blendDarkensThePaletteAndTheImageStillDecodes() throws Exception {
        // In mode 1 the pair 0 and 200 gives the result blendColor(0x3070c0, 0, 200), so from acts
        // as the colour blended in and to as the weight.
        byte[] dark = recolor(mback(), 1, 0, 200);
        int expected = PngRecolor.blendColor(0x3070c0, 0, 200);
        assertEquals(expected, rgb(dark, paletteAt(dark)));
        // getRGB returns ARGB, so the opaque alpha byte is added to the expected colour.
        assertEquals(0xFF000000 | expected, ImageIO.read(new ByteArrayInputStream(dark)).getRGB(10, 10));
    }

    @Test
    public void exactAndPositionalReplacement() throws Exception {
        // 0x123456 is not in the palette, so exact mode leaves entry 0 at 0x3070c0.
        byte[] same = recolor(mback(), 0, 0x123456, 0xFF0000);
        assertEquals(0x3070c0, rgb(same, paletteAt(same)));
        byte[] swapped = recolor(mback(), 0, 0x3070c0, 0xFF0000);
        assertEquals(0xFF0000, rgb(swapped, paletteAt(swapped)));
        // Positional mode writes entry 0 whatever colour it held.
        byte[] placed = recolor(mback(), Integer.MIN_VALUE, 0, 0x00FF00);
        assertEquals(0x00FF00, rgb(placed, paletteAt(placed)));
    }

    @Test
    public void blendColorMixesByAlpha() {
        // At 255 the result is wholly the second colour; the mask drops any bits above RGB.
        assertEquals(0x000000, PngRecolor.blendColor(0xFFFFFF, 0x000000, 255) & 0xFFFFFF);
        // Both colours are grey, so all three channels come out the same, 0x3A.
        assertEquals(0x3A3A3A, PngRecolor.blendColor(0xFFFFFF, 0x000000, 196));
    }
}
