/*
 * Types two codes during a quick game: 25933 opens state 251, which FIRE leaves for play, and
 * 54565 wins the match at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: codes typed during a match. */
public class CodesTest {

    @Test
    public void creditsAndInstantWin() throws Exception {
        Game.start(Game.home());
        Game.open(1, 200);
        Game.keys("25933");
        assertEquals(251, Game.i("state"));
        Game.key(Game.FIRE);
        assertEquals(200, Game.i("state"));
        Game.keys("54565");
        assertEquals(201, Game.i("state"));
    }
}
