import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the pause menu during a match, from the right soft key or from the host pausing the MIDlet. */
public class PauseTest {

    @Test
    public void resumeToggleSoundAndMusicAndGoBackToTheMenu() throws Exception {
        Game.start(Game.home());
        Game.open(1, 200);
        // State 250 is the pause menu, and FIRE on its first item resumes.
        Game.key(Game.SOFT_RIGHT);
        assertEquals(250, Game.i("state"));
        Game.key(Game.FIRE);
        assertEquals(200, Game.i("state"));
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(false, Game.b("soundEnabled"));
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(true, Game.b("musicEnabled"));
        // The third RIGHT reaches item 4, which leaves for the main menu on item 0.
        Game.key(Game.RIGHT);
        assertEquals(4, Game.i("menuIndex"));
        Game.key(Game.FIRE);
        Game.waitState(10);
        assertEquals(0, Game.i("menuIndex"));
        // the host pausing the MIDlet opens the pause menu too
        Game.open(1, 200);
        Game.access().pauseApp();
        // The pause may land after pauseApp returns, so the test waits for it.
        Game.waitFor("the pause menu", () -> Game.i("state") == 250);
    }
}
