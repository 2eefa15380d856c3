public final class FixedPoint {
    
    private static int shift = 24;
    private static int digits = 8;
    private static long one = 16777216L;
    private static long fracMask = 16777215L;
    private static long scale = 100000000L;
    private static long spare = 0L;
    private static long seed = 52707178L;
    // e^0 .. e^4 in 24-bit fixed point
    private static long[] table;

    public static int setPrecision(int n) {
        if (n <= 24 && n >= 0) {
            shift = n;
            one = 1L << n;
            spare = (long)(24-n);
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

    public static long round(long l) {
        long l1;
        return (l1 = roundAt(l, 0)) < 0L ? -(-l1 >> shift) : l1 >> shift;
    }

    public static long fromInt(long l) {
        return l << shift;
    }

    public static long parse(String s) {
        int i = 0;
        if (s.charAt(0) == '-') {
            i = 1;
        }

        String s1 = "-1";
        int j;
        if ((j = s.indexOf('.')) >= 0) {
            s1 = s.substring(j + 1, s.length());

            while (s1.length() < digits) {
                s1 = new StringBuffer().append(s1).append("0").toString();
            }

            if (s1.length() > digits) {
                s1 = s1.substring(0, digits);
            }
        } else {
            j = s.length();
        }

        long l = 0L;
        if (i != j) {
            l = Long.parseLong(s.substring(i, j));
        }

        long l1 = Long.parseLong(s1) + 1L;
        long l2 = (l << shift) + (l1 << shift) / scale;
        if (i == 1) {
            l2 = -l2;
        }

        return l2;
    }

    private static long max(long l, long l1) {
        if (l >= l1) {
            return l;
        } else {
            return l1;
        }
    }

    private static long roundAt(long l, int i) {
        long l1 = 10L;

        long l2;
        for (l2 = fromInt(5L); i > 0; --i) {
            l1 *= 10L;
        }

        l2 = divide(l2, fromInt(l1));
        if (l < 0L) {
            l2 = -l2;
        }

        return l + l2;
    }

    public static long multiply(long l, long l1) {
        int j = 0;
        int i = shift;
        long l3 = fracMask;

        if ((l & l3) == 0L) {
                return (l >> i) * l1;
        } else if ((l1 & l3) == 0L) {
                return l * (l1 >> i);
        }

        if (l < 0L && l1 > 0L || l > 0L && l1 < 0L) {
            j = 1;
        }

        if (l < 0L) {
            l = -l;
        }

        if (l1 < 0L) {
            l1 = -l1;
        }

        while (max(l, l1) >= 1L << 63 - i) {
            l >>= 1;
            l1 >>= 1;
            l3 >>= 1;
            i--;
        }

        long l4;
        if ((l4 = ((l >> i) * (l1 >> i) << i)
                + ((l & l3) * (l1 & l3) >> i)
                + ((l & ~l3) * (l1 & l3) >> i)
                + ((l & l3) * (l1 & ~l3) >> i) << shift - i) < 0L) {
            throw new ArithmeticException("Overflow");
        } else if (j != 0) {
            return -l4;
        } else {
            return l4;
        }
    }

    public static long divide(long l, long l1) {
        int j = 0;

        int i = shift;

        if (l1 == one) {
            return l;
        } else if ((l1 & fracMask) == 0L) {
            return l / (l1 >> i);
        }

        if (l < 0L && l1 > 0L || l > 0L && l1 < 0L) {
            j = 1;
        }

        if (l < 0L) {
            l = -l;
        }

        if (l1 < 0L) {
            l1 = -l1;
        }

        while (max(l, l1) >= 1L << 63 - i) {
            l >>= 1;
            l1 >>= 1;
            i--;
        }

        long l5 = (l << i) / l1 << (shift - i);

        if (j != 0) {
            return -l5;
        } else {
            return l5;
        }
    }

    static {
        table = (new long[] { one, 45605201L, 123967790L, 336979391L, 916004956L });
    }
}
