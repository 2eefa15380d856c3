/*
 * Tests Screen's static entity-table helpers, its string splitter and its key-code matcher. Each
 * table test builds its own table through table and add, so only the type column and the choice of
 * end vary between entries. The matchKey test depends on typed input being kept inside Screen
 * between calls, so its assertions must run in the order written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Screen: the entity table, splitting and the codes. */
public class ScreenTest {

    static int[][] table(int rows) {
        // Twelve columns per row, one for each value addEntry is given after the table.
        int[][] db = new int[rows][12];
        // Clearing first marks every row free, so countFree starts at the row count.
        Screen.clearAll(db);
        return db;
    }

    static int add(int[][] db, int type, boolean first) {
        // Values 0 to 11 are fixed except the type in column 6, which the row checked in
        // addEntryFillsFromEitherEndUntilFull shows stored as given.
        return Screen.addEntry(db, 0, 0, 1, 2, 3, 4, type, 7, 8, 9, 10, 11, first);
    }

    @Test
    public void addEntryFillsFromEitherEndUntilFull() {
        int[][] db = table(3);
        // With false the lowest free row is taken (0, then 1), with true the highest (2); a fourth
        // add into three rows returns -1.
        assertEquals(0, add(db, 300, false));
        assertEquals(2, add(db, 301, true));
        assertEquals(1, add(db, 300, false));
        assertEquals(-1, add(db, 300, true));
        assertArrayEquals(new int[] {0, 0, 1, 2, 3, 4, 300, 7, 8, 9, 10, 11}, db[0]);
        assertEquals(0, Screen.countFree(db));
    }

    @Test
    public void findAndRemoveByType() {
        int[][] db = table(5);
        add(db, 300, false);
        add(db, 301, false);
        add(db, 300, false);
        // findIndex searches from the given row onward: starting at 1 skips row 0 and finds row 2,
        // while starting at 3 finds none.
        assertEquals(0, Screen.findIndex(db, 0, 300));
        assertEquals(2, Screen.findIndex(db, 1, 300));
        assertEquals(-1, Screen.findIndex(db, 3, 300));
        assertEquals(-1, Screen.findIndex(db, 0, 0));
        // Both removals return how many rows they freed: one row of type 301, then the two of type
        // 300.
        assertEquals(1, Screen.removeOtherTypes(db, 300));
        assertEquals(2, Screen.removeByType(db, 300));
        assertEquals(5, Screen.countFree(db));
    }

    @Test
    public void splitKeepsEmptyParts() {
        // Trailing and inner empty parts are kept, and text with no delimiter comes back as one
        // part.
        assertArrayEquals(new String[] {"A", "B", ""}, Screen.split("A,B,", ","));
        assertArrayEquals(new String[] {"A", "", "B"}, Screen.split("A,,B", ","));
        assertArrayEquals(new String[] {"AB"}, Screen.split("AB", ","));
    }

    static int type(String digits) {
        int result = 0;
        for (char c : digits.toCharArray()) {
            // Each digit is pressed and then released with 0, so repeated digits count as separate
            // presses; only the last press's result is returned.
            result = Screen.matchKey(c);
            Screen.matchKey(0);
        }
        return result;
    }

    @Test
    public void matchKeyFindsWholeCodesOnly() {
        Screen.setTokens("25933,54565", ',');
        // -1 marks a prefix still in progress, so "33" completes 25933 and returns its index 0,
        // while "257" leaves both codes and returns Integer.MAX_VALUE.
        assertEquals(-1, type("259"));
        assertEquals(0, type("33"));
        assertEquals(Integer.MAX_VALUE, type("257"));
        assertEquals(1, type("54565"));
        // a held key counts once
        assertEquals(-1, Screen.matchKey('5'));
        assertEquals(Integer.MAX_VALUE, Screen.matchKey('5'));
        // "4" alone starts neither code, so -1 shows the earlier '5' is still held in the input,
        // giving "54".
        assertEquals(-1, type("4"));
    }
}
