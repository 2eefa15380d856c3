/*
 * Collects static helpers: a canvas whose repaint can be requested from anywhere, a bounded random
 * draw, and tables of int rows where column 0 holds -1 for a free row and column 6 holds a type.
 * split and setTokens turn a delimited string into tokens, which matchKey compares against the
 * digit keys typed so far, kept in buffer along with lastKey.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;


public final class Screen {

    private static Canvas canvas;
    private static Random random = new Random();

    public static final void setCanvas(Canvas ca) {
        canvas = ca;
    }

    /**
     * setCanvas must run first, since canvas stays null until then.
     */
    public static final synchronized void repaint() {
        canvas.repaint();
    }

    /**
     * Follows the algorithm of java.util.Random.nextInt(int) and returns 0 to n-1, or 0 after a
     * message when n <= 0.
     */
    public static final int nextBelow(int n) {
        if (n <= 0) {
            System.out.println("nextInt: n is <=0;return 0 value!!!");
            return 0;
        }

        if ((n & -n) == n)
        {
            // For a power of two, the top bits of a 31-bit draw are used: with n = 8, bits * 8 >>
            // 31 falls in 0..7.
            return (int) ((n * (long) (random.nextInt() >>> 1)) >> 31);
        }

        int bits;
        int result;
        // The loop test goes negative only when bits lies in the last incomplete block of n
        // values, and such draws are redrawn so every result stays equally likely.
        do {
            bits = random.nextInt() >>> 1;
            result = bits % n;
        } while (bits - result + (n - 1) < 0);

        return result;

    }

    /**
     * Fills the first row whose column 0 is -1, scanning from the end when first is true and from
     * row 0 otherwise. Rows need at least 12 columns, and a kind_ of -1 leaves the row counted as
     * free. Returns the row index, or -1 after a message when no row is free.
     */
    public static final int addEntry(int[][] db, int kind_, int image_, int x_,
            int y_, int anchor_, int transform_,
            int type_, int data7_, int data8_, int data9_,
            int data10_, int data11_, boolean first) {
        int result = -1;

        int start = 0, end = db.length, step = 1;
        if (first) {
            step = -1;
            end = -1;
            start = db.length - 1;
        }
        for (int i = start; i != end; i += step) {
            if (db[i][0] != -1) {
                continue;
            }

            db[i][0] = kind_;
            db[i][1] = image_;
            db[i][2] = x_;
            db[i][3] = y_;
            db[i][4] = anchor_;
            db[i][5] = transform_;
            db[i][6] = type_;
            db[i][7] = data7_;
            db[i][8] = data8_;
            db[i][9] = data9_;
            db[i][10] = data10_;
            db[i][11] = data11_;
            result = i;
            break;
        }
        if (result == -1) {
            System.out.println("E!!!!! NO MORE PLACE for object in DB:" + db.toString() + "\nSIZE:" + db.length);
        }
        return result;
    }

    public static final void clearAll(int[][] db) {
        for (int i = 0; i < db.length; i++) {
            resetRow(db[i]);
        }
    }

    /**
     * Marks a row free by setting column 0 to -1 and zeroes the rest.
     */
    public static final void resetRow(int[] row) {
        row[0] = -1;
        for (int j = 1; j < row.length; j++) {
            row[j] = 0;
        }
    }

    /**
     * Scans upward from index and returns the first occupied row whose type column equals what, or
     * -1.
     */
    public static final int findIndex(int[][] db, int index, int what) {
        for (int i = index; i < db.length; i++) {
            if (db[i][6] == what && db[i][0] > -1) {
                return i;
            }
        }
        return -1;
    }

    public static final int removeByType(int[][] db, int what) {
        int n = 0;
        for (int i = 0; i < db.length; i++) {
            if (db[i][0] >= 0 && db[i][6] == what) {
                resetRow(db[i]);
                n++;
            }
        }
        return n;
    }

    public static final int removeOtherTypes(int[][] db, int what) {
        int n = 0;
        for (int i = 0; i < db.length; i++) {
            if (db[i][0] >= 0 && db[i][6] != what) {
                resetRow(db[i]);
                n++;
            }
        }
        return n;
    }

    public static final int countFree(int[][] db) {
        int result = 0;
        for (int i = 0; i < db.length; i++) {
            if (db[i][0] == -1) {
                result++;
            }
        }
        return result;
    }

    /**
     * delim must be non-empty, because indexOf would otherwise match at lastPos forever. Empty
     * fields are kept: "a,,b" gives a, an empty string and b, and "a,b," ends with an empty
     * string.
     */
    public static final String[] split(String text, String delim) {
        Vector v = new Vector();
        int lastPos = 0;
        int currPos = 0;
        int dLength = delim.length();
        int sLength = text.length();
        do {
            currPos = text.indexOf(delim, lastPos);
            if (currPos >= 0) {
                v.addElement(text.substring(lastPos, currPos));
                lastPos = currPos + dLength;
            }
        } while (currPos >= 0);

        if (text.endsWith(delim)) {
            v.addElement(new String());
        } else {
            v.addElement(text.substring(lastPos));
        }
        String[] parts = new String[v.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = (String) v.elementAt(i);
        }
        v.removeAllElements();
        return parts;
    }

    public static String[] tokens = new String[0];

    /**
     * A null string leaves tokens empty, so matchKey then matches nothing.
     */
    public static final void setTokens(String what, char delimiter) {
        if (what != null) {
            tokens = split(what, "" + delimiter);
        } else {
            tokens = new String[0];
        }
    }

    public static StringBuffer buffer = new StringBuffer(5);
    public static int lastKey = 0;

    /**
     * Returns a token's index once the typed digits spell it whole, -1 while they are still a
     * prefix of some token, and Integer.MAX_VALUE otherwise. A key equal to the previous call's
     * key is ignored, so repeating a digit needs a call with another code, such as 0, in between.
     */
    public static final int matchKey(int keyCode) {
        int result = Integer.MAX_VALUE;
        if (lastKey != keyCode && keyCode != 0) {
            // key codes from '0' up to ':'
            if (keyCode >= 48 && keyCode <= 58) {
                buffer.append((char) keyCode);
                int tokenBegin = -1;
                int length = buffer.length();
                // The first token in array order that starts with the buffer wins: with tokens "1"
                // and "12", a typed 1 returns 0 at once and "12" is never reached.
                for (int i = 0; i < tokens.length; i++) {
                    boolean valid = true;
                    int tL = tokens[i].length();
                    for (int j = 0; j < length; j++) {
                        if ((j < tL)
                                && tokens[i].charAt(j) == buffer.charAt(j)) {
                            ;
                        } else {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        tokenBegin = i;
                        break;
                    }
                }
                if (tokenBegin > -1) {
                    if (buffer.length() == tokens[tokenBegin].length()) {
                        result = tokenBegin;
                        buffer.delete(0, buffer.length());
                    } else {
                        result = -1;
                    }
                } else {
                    // An unmatched digit, or a key outside 48..58, drops the partial input.
                    buffer.delete(0, buffer.length());
                }
            } else {
                buffer.delete(0, buffer.length());
            }
        }
        lastKey = keyCode;
        return result;
    }

}
