/*
 * Writes a sheet with DataOutputStream, whose ints are big-endian, then checks the decoded frame
 * sizes, the ARGB pixels and a tinted copy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** SpriteSheet decoding: frames, their palettes and the palettes' alpha. */
public class SpriteSheetTest {

    @Test
    public void framesDecodeThroughTheirPalettesWithAlpha() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is the frame count, then a palette index and a byte offset for each frame.
        out.writeInt(2);
        out.writeInt(0); out.writeInt(0);      // frame 0: palette 0, pixels at 0
        out.writeInt(1); out.writeInt(10);     // frame 1: palette 1, pixels at 10
        // Two palettes follow, each with a count of RGB triples, then a count of alpha bytes for
        // its first entries.
        out.writeInt(2);
        out.writeInt(2); out.write(new byte[] {1, 2, 3, 4, 5, 6});
        out.writeInt(1); out.write(0x80);      // the first entry half transparent
        out.writeInt(1); out.write(new byte[] {7, 8, 9});
        out.writeInt(0);
        // The 20 bytes of frame data hold two 10-byte blocks of width, height and one palette
        // index per pixel, so the offsets are 0 and 10.
        out.writeInt(20);
        out.writeInt(2); out.writeInt(1); out.write(new byte[] {0, 1});
        out.writeInt(1); out.writeInt(2); out.write(new byte[] {0, 0});
        SpriteSheet sheet = new SpriteSheet(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(2, sheet.getCount());
        assertEquals(1, sheet.getWidth(1));
        assertEquals(2, sheet.getHeight(1));
        Frame[] frames = sheet.getAllFrames();
        assertEquals(2, frames[0].width);
        // Index 0 in palette 0 gives 01 02 03 with alpha 0x80, while index 1 has no alpha byte and
        // stays opaque (0xFF).
        assertEquals(0x80010203, frames[0].pixels[0]);
        assertEquals(0xFF040506, frames[0].pixels[1]);
        assertEquals(0xFF070809, frames[1].pixels[1]);
        Frame tinted = sheet.getTintedFrame(0, 0xFFFFFFFF, false);
        // Tinting with opaque white turns each colour channel into 0xFE here, and each pixel keeps
        // its own alpha.
        assertArrayEquals(new int[] {0x80FEFEFE, 0xFFFEFEFE}, new int[] {tinted.pixels[0], tinted.pixels[1]});
    }
}
