/*
 * Plays a career from the main menu and forces each match to a quick win. It does this by
 * presetting the points and landing the ball on the computer's side. It checks that level and
 * aiAccuracy rise and that score grows by 500 for a five-point lead and by 200 for a two-point
 * lead. After the last level, it waits for the closing text to settle and then for name entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the career's five levels, their scores, the closing text and name entry. */
public class CareerTest {

    static void win(int lead) throws InterruptedException {
        Game.set("winningPoints", (byte) 5);
        int[] points = (int[]) Game.get("points");
        // Landing on the left scores for points[1], the player, so the player wins 5 to 5 - lead;
        // with lead 5 that is 5-0.
        points[0] = 5 - lead;
        points[1] = 4;
        Game.land(true);
        assertEquals(201, Game.i("state"));
    }

    @Test
    public void levelsRaiseSkillAndScoreUntilTheClosingTextAndNameEntry() throws Exception {
        Game.start(Game.home());
        // LEFT moves the selection from item 1 to item -1, the career, so FIRE starts level 1.
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitState(200);
        assertEquals(1, Game.i("level"));
        assertEquals(0, Game.i("aiAccuracy"));
        win(5);
        assertEquals(500, Game.i("score"));
        Game.key(Game.FIRE);
        Game.waitState(200);
        assertEquals(2, Game.i("level"));
        assertEquals(256, Game.i("aiAccuracy"));
        // Setting level 5 makes the next win the last one, so FIRE leads to the closing text,
        // state 1000, instead of another match.
        Game.set("level", 5);
        win(2);
        assertEquals(700, Game.i("score"));
        Game.key(Game.FIRE);
        Game.waitState(1000);
        int[][] entities = (int[][]) Game.get("entities");
        int line = Screen.findIndex(entities, 0, 303);
        assertEquals(35, entities[line][11]);
        // Column 2 reaching column 10 of entity 303 is taken as the text being in place; FIRE is
        // only pressed after that.
        Game.waitFor("the closing text in place", () -> entities[line][2] == entities[line][10]);
        Game.key(Game.FIRE);
        Game.waitState(399);
        assertEquals(700, Game.i("score"));
    }
}
