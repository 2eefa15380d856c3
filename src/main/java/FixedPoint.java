/**
 * Implements signed fixed-point arithmetic on long values whose low shift bits hold the fraction,
 * with shift, one, fracMask, digits and scale kept as shared static state. setPrecision recomputes
 * all of these together, so values made before a change are read at the new scale. parse and
 * fromInt build values, multiply and divide combine them after trading precision for headroom, and
 * round turns one back into a whole number.
 */
public final class FixedPoint {
    
    private static int shift = 24;
    private static int digits = 8;
    private static long one = 16777216L;
    private static long fracMask = 16777215L;
    private static long scale = 100000000L;
    private static long spare = 0L;
    // pi in 24-bit fixed point
    private static long pi = 52707178L;
    // e^0 .. e^4 in 24-bit fixed point
    private static long[] expTable;

    /**
     * Only 0 to 24 fractional bits are accepted, and anything else changes nothing. digits counts
     * how many divisions by 10 take one to zero, and scale ends as 10^digits: for n = 24, one =
     * 16777216 has eight digits, so scale = 100000000, while n = 0 still gives one digit.
     */
    public static int setPrecision(int n) {
        if (n <= 24 && n >= 0) {
            shift = n;
            one = 1L << n;
            spare = 24 - n;
            digits = 0;
            scale = 1L;
            fracMask = one - 1L;
            for (long i = one; i != 0L; scale *= 10L) {
                i /= 10L;
                ++digits;
            }
        }

        return digits;
    }

    public static long round(long value) {
        // Adds half a unit with the value's sign and truncates the magnitude, so ties go away from
        // zero: 2.5 gives 3 and -2.5 gives -3. The result is a plain integer, not fixed point.
        long rounded;
        return (rounded = roundAt(value, 0)) < 0L ? -(-rounded >> shift) : rounded >> shift;
    }

    public static long fromInt(long value) {
        return value << shift;
    }

    public static long parse(String s) {
        int start = 0;
        if (s.charAt(0) == '-') {
            start = 1;
        }

        // The -1 default makes a missing fraction contribute nothing once 1 is added below, and a
        // present fraction is padded or cut to digits places.
        String fraction = "-1";
        int dot;
        if ((dot = s.indexOf('.')) >= 0) {
            fraction = s.substring(dot + 1, s.length());

            while (fraction.length() < digits) {
                fraction = new StringBuffer().append(fraction).append("0").toString();
            }

            if (fraction.length() > digits) {
                fraction = fraction.substring(0, digits);
            }
        } else {
            dot = s.length();
        }

        long whole = 0L;
        if (start != dot) {
            whole = Long.parseLong(s.substring(start, dot));
        }

        // For "2.5" at 24 bits, (50000001 << 24) / 10^8 truncates to 8388608, so the result is
        // 41943040, which is exactly 2.5.
        long fractionValue = Long.parseLong(fraction) + 1L;
        long result = (whole << shift) + (fractionValue << shift) / scale;
        if (start == 1) {
            result = -result;
        }

        return result;
    }

    private static long max(long a, long b) {
        if (a >= b) {
            return a;
        } else {
            return b;
        }
    }

    /**
     * Adds 5 / 10^(places+1) in fixed point with value's sign, so places = 0 adds 0.5.
     */
    private static long roundAt(long value, int places) {
        long divisor = 10L;

        long half;
        for (half = fromInt(5L); places > 0; --places) {
            divisor *= 10L;
        }

        half = divide(half, fromInt(divisor));
        if (value < 0L) {
            half = -half;
        }

        return value + half;
    }

    public static long multiply(long a, long b) {
        int negative = 0;
        int bits = shift;
        long mask = fracMask;

        // When either factor has no fraction bits, one integer multiply gives the exact product.
        if ((a & mask) == 0L) {
                return (a >> bits) * b;
        } else if ((b & mask) == 0L) {
                return a * (b >> bits);
        }

        if (a < 0L && b > 0L || a > 0L && b < 0L) {
            negative = 1;
        }

        if (a < 0L) {
            a = -a;
        }

        if (b < 0L) {
            b = -b;
        }

        // Halving both operands and dropping one fraction bit keeps every partial product below
        // 2^63, and the final shift by shift - bits restores the scale.
        while (max(a, b) >= 1L << 63 - bits) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            bits--;
        }

        long product;
        // Each operand is split into whole and fraction parts: 1.5 times 2.5 sums 2 + 0.25 + 0.5 +
        // 1, giving 3.75. A sum that wraps negative is reported as overflow.
        if ((product = ((a >> bits) * (b >> bits) << bits)
                + ((a & mask) * (b & mask) >> bits)
                + ((a & ~mask) * (b & mask) >> bits)
                + ((a & mask) * (b & ~mask) >> bits) << shift - bits) < 0L) {
            throw new ArithmeticException("Overflow");
        } else if (negative != 0) {
            return -product;
        } else {
            return product;
        }
    }

    public static long divide(long a, long b) {
        int negative = 0;

        int bits = shift;

        // An integral divisor uses plain long division, so a zero divisor throws
        // ArithmeticException here.
        if (b == one) {
            return a;
        } else if ((b & fracMask) == 0L) {
            return a / (b >> bits);
        }

        if (a < 0L && b > 0L || a > 0L && b < 0L) {
            negative = 1;
        }

        if (a < 0L) {
            a = -a;
        }

        if (b < 0L) {
            b = -b;
        }

        while (max(a, b) >= 1L << 63 - bits) {
            a >>= 1;
            b >>= 1;
            bits--;
        }

        // Reduction keeps a << bits below 2^63. For 1.0 / 1.5 this gives 2^48 / 25165824 =
        // 11184810, about 0.6667.
        long quotient = (a << bits) / b << (shift - bits);

        if (negative != 0) {
            return -quotient;
        } else {
            return quotient;
        }
    }

    static {
        expTable = (new long[] { one, 45605201L, 123967790L, 336979391L, 916004956L });
    }
}
