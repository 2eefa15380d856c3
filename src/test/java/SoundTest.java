/*
 * Starts the game, lands with sound on, off and on again, then types a code, and checks whether
 * the matching MMAPI players have started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: points and won rounds play their sounds through loaded MMAPI players while sound is on, none while off. */
public class SoundTest {

    static Player player(String index) throws Exception {
        Object sound = Game.get("sound");
        // The public "players" array is read by reflection from the sound object and indexed by
        // the value Game.i returns for the named field.
        return ((Player[]) sound.getClass().getField("players").get(sound))[Game.i(index)];
    }

    @Test
    public void pointsPlaySoundsOnlyWhenEnabled() throws Exception {
        Game.start(Game.home());
        Game.open(1, 200);
        Game.land(true);
        assertEquals(Player.STARTED, player("soundWin").getState());
        Game.set("soundEnabled", false);
        Game.land(false);
        // With sound off, landing must leave soundLose unstarted.
        assertNotEquals(Player.STARTED, player("soundLose").getState());
        Game.set("soundEnabled", true);
        Game.land(false);
        assertEquals(Player.STARTED, player("soundLose").getState());
        Game.keys("54565");
        assertEquals(Player.STARTED, player("musicLevel").getState());
    }
}
