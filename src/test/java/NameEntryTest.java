/*
 * Loses a career on purpose and drives name entry. UP and DOWN change the letter at the cursor and
 * wrap from A to the last character of text 42. LEFT and RIGHT move the cursor and wrap from 0 to
 * 6. The table is seeded so 1234 lands second while its length stays the same, and a loss with
 * score 0 goes straight back to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 7: name entry after a lost career that makes the table. */
public class NameEntryTest {

    /**
     * The name being edited; index at is a cursor position.
     */
    static char letter(int at) {
        return ((StringBuffer) Game.get("nameBuffer")).charAt(at);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lettersAndCursorMoveAndTheNameTakesItsPlace() throws Exception {
        Game.start(Game.home());
        Game.key(Game.LEFT);
        loseCareerWithScore(1234);
        Game.waitState(399);
        assertEquals(0, Game.i("cursor"));
        Game.hold(Game.DOWN, "the next letter", () -> letter(0) == 'B');
        Game.hold(Game.UP, "the letter before", () -> letter(0) == 'A');
        Game.hold(Game.UP, "the last letter", () -> letter(0) != 'A');
        assertEquals(Game.text(42).charAt(Game.text(42).length() - 1), letter(0));
        Game.key(Game.RIGHT);
        assertEquals(1, Game.i("cursor"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        // Two LEFT presses from 1 go to 0 and then wrap to 6.
        assertEquals(6, Game.i("cursor"));
        Game.hold(Game.DOWN, "a letter at the cursor", () -> letter(6) == 'B');
        String name = "9AAAAAB";
        assertEquals(name, Game.get("nameBuffer").toString());
        Vector<Integer> scores = (Vector<Integer>) Game.get("highScores");
        Vector<String> names = (Vector<String>) Game.get("highNames");
        int length = names.size();
        // With 5000 first and 1000 second, 1234 must take place 1, pushing 1000 down to place 2.
        scores.set(0, 5000);
        scores.set(1, 1000);
        Game.key(Game.FIRE);
        Game.waitState(10);
        assertEquals(-1, Game.i("menuIndex"));
        assertEquals(length, names.size());
        assertEquals(name, names.get(1));
        assertEquals(Integer.valueOf(1234), scores.get(1));
        assertEquals(Integer.valueOf(1000), scores.get(2));
        // a lost career whose score makes no place leads back to the menu
        loseCareerWithScore(0);
        Game.waitState(10);
        assertEquals(length, names.size());
    }

    /**
     * Starts the career from the selected item and lets the computer take the fifth point with the
     * given score. This ends in the lost state 202, which FIRE then leaves.
     */
    static void loseCareerWithScore(int score) throws InterruptedException {
        Game.key(Game.FIRE);
        Game.waitState(200);
        Game.set("score", score);
        Game.set("winningPoints", (byte) 5);
        ((int[]) Game.get("points"))[0] = 4;
        Game.land(false);
        assertEquals(202, Game.i("state"));
        Game.key(Game.FIRE);
    }
}
