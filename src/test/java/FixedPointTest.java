/*
 * Tests FixedPoint at 22 fractional bits, so one unit is 1 << 22 and each expected value is a
 * multiple of ONE. setPrecision runs once before all tests, and every expected number assumes that
 * scale. The checks cover parsing, multiplying and dividing across signs, and rounding half away
 * from zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** FixedPoint at the precision the game sets (22 bits). */
public class FixedPointTest {

    static final long ONE = 1L << 22;

    @BeforeClass
    public static void precision() {
        assertEquals(7, FixedPoint.setPrecision(22));
    }

    @Test
    public void parseReadsWholeFractionalAndNegativeNumbers() {
        assertEquals(2 * ONE, FixedPoint.parse("2.0"));
        assertEquals(3 * ONE, FixedPoint.parse("3"));
        assertEquals(ONE / 2, FixedPoint.parse("0.5"));
        assertEquals(-ONE / 2, FixedPoint.parse("-0.5"));
        // 0.00000009 is about 0.38 of one step of 1/4194304, so the extra digits vanish and the
        // result is exactly 1.5.
        assertEquals(6 * ONE / 4, FixedPoint.parse("1.50000009"));
    }

    @Test
    public void multiplyAndDivideKeepSigns() {
        long a = FixedPoint.parse("1.5");
        long b = FixedPoint.parse("2.5");
        assertEquals(FixedPoint.parse("3.75"), FixedPoint.multiply(a, b));
        // A single negative operand gives a negative product; two negatives give a positive one.
        assertEquals(-FixedPoint.parse("3.75"), FixedPoint.multiply(-a, b));
        assertEquals(FixedPoint.parse("3.75"), FixedPoint.multiply(-a, -b));
        assertEquals(3 * ONE, FixedPoint.multiply(a, 2 * ONE));
        assertEquals(b, FixedPoint.divide(FixedPoint.parse("3.75"), a));
        // A negative divisor flips the quotient's sign: 3.75 / -1.5 = -2.5.
        assertEquals(-b, FixedPoint.divide(FixedPoint.parse("3.75"), -a));
        assertEquals(a, FixedPoint.divide(3 * ONE, 2 * ONE));
        assertEquals(a, FixedPoint.divide(a, ONE));
    }

    @Test
    public void roundGoesHalfAwayFromZero() {
        assertEquals(2, FixedPoint.round(FixedPoint.parse("1.5")));
        assertEquals(1, FixedPoint.round(FixedPoint.parse("1.49")));
        // Half away from zero: -1.5 rounds to -2, not to -1.
        assertEquals(-2, FixedPoint.round(FixedPoint.parse("-1.5")));
        assertEquals(-1, FixedPoint.round(FixedPoint.parse("-1.3")));
        // Whole numbers from fromInt round back to themselves.
        assertEquals(240, FixedPoint.round(FixedPoint.fromInt(240)));
    }
}
