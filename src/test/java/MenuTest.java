import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: LEFT and RIGHT cycle the main menu's items and wrap; FIRE opens the item. */
public class MenuTest {

    @Test
    public void leftAndRightCycleEveryItemAndWrap() throws Exception {
        Game.start(Game.home());
        // RIGHT runs 1 to 5, then -1, and wraps back to 1; LEFT walks the same order backwards.
        for (int item : new int[] {2, 3, 4, 5, -1, 1}) {
            Game.key(Game.RIGHT);
            assertEquals(item, Game.i("menuIndex"));
        }
        for (int item : new int[] {-1, 5, 4, 3, 2, 1}) {
            Game.key(Game.LEFT);
            assertEquals(item, Game.i("menuIndex"));
        }
        Game.key(Game.FIRE);
        Game.waitState(200);
        // Item 1 starts a quick game, which keeps level at -1.
        assertEquals(-1, Game.i("level"));
    }
}
