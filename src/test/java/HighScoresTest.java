/*
 * Opens the table from menu item 2 on fresh records. It checks there are maxHighScores rows, with
 * the first named text 34 and scored 0, and that SOFT_LEFT returns with item 2 still selected.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 8: the high-score table opens and the left soft key returns. */
public class HighScoresTest {

    @Test
    public void tableOpensAndLeftSoftKeyReturns() throws Exception {
        Game.start(Game.home());
        Game.open(2, 400);
        Vector<?> names = (Vector<?>) Game.get("highNames");
        assertEquals(Game.i("maxHighScores"), names.size());
        assertEquals(Game.text(34), names.get(0));
        assertEquals(0, ((Vector<?>) Game.get("highScores")).get(0));
        Game.key(Game.SOFT_LEFT);
        Game.waitState(10);
        assertEquals(2, Game.i("menuIndex"));
    }
}
