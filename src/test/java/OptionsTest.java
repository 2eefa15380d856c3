/*
 * Opens options from menu item 3 and checks the darkened background pixel. That pixel is 0x3070c0
 * blended with 0 at 200, as PngRecolor.blendColor computes. FIRE on the first row steps
 * winningPoints by 5 up to 25 and wraps. The next rows toggle music, which starts or stops the
 * menu player, and sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 9: points to win, music and sound, on the darkened background; the left soft key returns. */
public class OptionsTest {

    static Player menuMusic() throws Exception {
        Object sound = Game.get("sound");
        // The sound object's public players array, indexed by the game's musicMenu field.
        return ((Player[]) sound.getClass().getField("players").get(sound))[Game.i("musicMenu")];
    }

    @Test
    public void pointsStepAndWrapMusicAndSoundToggle() throws Exception {
        Game.start(Game.home());
        Game.open(3, 300);
        int[] pixel = new int[1];
        ((Image) ((Object[]) Game.get("images"))[1]).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF000000 | PngRecolor.blendColor(0x3070c0, 0, 200), pixel[0]);
        // The first press already reads 5, and the sixth wraps from 25 back to 5.
        for (int points : new int[] {5, 10, 15, 20, 25, 5}) {
            Game.key(Game.FIRE);
            assertEquals(points, Game.i("winningPoints"));
        }
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Music is off on fresh records, so the first toggle turns it on and starts the menu
        // player.
        assertEquals(true, Game.b("musicEnabled"));
        assertEquals(Player.STARTED, menuMusic().getState());
        Game.key(Game.FIRE);
        assertEquals(false, Game.b("musicEnabled"));
        assertNotEquals(Player.STARTED, menuMusic().getState());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(false, Game.b("soundEnabled"));
        Game.key(Game.SOFT_LEFT);
        Game.waitState(10);
        assertEquals(3, Game.i("menuIndex"));
    }
}
