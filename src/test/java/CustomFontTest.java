/*
 * Builds the text font once through the private int constructor and readFrom, both reached by
 * reflection, and loads it from fonts1.sgp. Every check is expressed in terms of the width of W.
 * The asserts show 'i' is as wide as W, characters are separated by charSpacing, '%' has no width
 * and é takes maxCharWidth.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** CustomFont with the shipped text font: widths, heights and wrapping. */
public class CustomFontTest {

    static CustomFont font;
    static int w;

    @BeforeClass
    public static void load() throws Exception {
        Constructor<CustomFont> create = CustomFont.class.getDeclaredConstructor(int.class);
        create.setAccessible(true);
        font = create.newInstance(1);
        Method readFrom = CustomFont.class.getDeclaredMethod("readFrom", InputStream.class);
        readFrom.setAccessible(true);
        try (InputStream in = CustomFontTest.class.getResourceAsStream("/fonts1.sgp")) {
            readFrom.invoke(font, in);
        }
        w = font.getCharWidth('W');
    }

    @Test
    public void widthsAndHeights() {
        assertEquals(w, font.getCharWidth('i'));
        // The range runs from index 1 up to 4 exclusive, so "ABC" measures three widths and two
        // gaps; an empty range, 2 to 2, measures 0.
        assertEquals(3 * w + 2 * font.charSpacing, font.measureString("xABCx", 1, 4));
        assertEquals(0, font.measureString("ABC", 2, 2));
        assertEquals(w + font.charSpacing + font.getCharWidth(' ') + font.charSpacing + w, font.stringWidth("A B"));
        assertEquals(0, font.getCharWidth('%'));
        assertEquals(font.maxCharWidth, font.getCharWidth('\u00e9'));
        // n lines take n line heights and n - 1 gaps, so 3 * (h + s) - s; the array holds only
        // nulls, and the asserted height depends on its length.
        assertEquals(3 * (font.lineHeight + font.lineSpacing) - font.lineSpacing, font.textHeight(new String[3]));
        assertEquals(0, font.textHeight(new String[0]));
    }

    @Test
    public void wrapBreaksAtPercentAndAtTheWidth() {
        // '%' breaks the line, so "%%" yields an empty line between, and the trailing '%' adds no
        // line.
        assertArrayEquals(new String[] {"AB", "", "CD"}, font.wrapText("AB%%CD%", 240));
        String[] lines = font.wrapText("ONE TWO THREE FOUR", 9 * w);
        assertArrayEquals(new String[] {"ONE TWO", "THREE", "FOUR"}, lines);
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 9 * w);
        }
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        // A word wider than the line first fills the rest of the current one ("AB A"), then is cut
        // into four-letter pieces.
        assertArrayEquals(new String[] {"AB A", "BCDA", "BCDA", "B"}, font.wrapText("AB ABCDABCDAB", 4 * w));
    }
}
