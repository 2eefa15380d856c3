/*
 * Starts the game once, then checks the loaded resources, the menu entities and the effect of LEFT
 * on the menu index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the host starts main; texts, fonts, images, sounds and records load; the menu comes up. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        // One start serves the whole class, so later tests see the state this one leaves.
        Game.start(Game.home());
    }

    @Test
    public void menuComesUpOnQuickGameWithItsLettersBetweenArrows() throws Exception {
        assertEquals(46, ((String[]) Game.get("texts")).length);
        assertNotNull(Game.get("titleFont"));
        assertNotNull(Game.get("textFont"));
        int loaded = 0;
        for (Object image : (Object[]) Game.get("images")) {
            loaded += image == null ? 0 : 1;
        }
        assertEquals(26, loaded);
        assertEquals(0, Game.i("musicMenu"));
        assertEquals(3, Game.i("soundLose"));
        assertEquals(1, Game.i("menuIndex"));
        int[][] entities = (int[][]) Game.get("entities");
        StringBuilder letters = new StringBuilder();
        // Each hit is skipped by i++ before findIndex searches again, and the walk ends at -1;
        // column 7 holds the letter's character code.
        for (int i = 0; (i = Screen.findIndex(entities, i, 300)) >= 0; i++) {
            letters.append((char) entities[i][7]);
        }
        // Spaces are removed on both sides, so only the order of the letters has to match text 1.
        assertEquals(Game.text(1).replace(" ", ""), letters.toString().replace(" ", ""));
        // At least one entity of each of the types 301 and 302 must exist.
        assertTrue(Screen.findIndex(entities, 0, 301) >= 0);
        assertTrue(Screen.findIndex(entities, 0, 302) >= 0);
        // no career saved: LEFT skips CONTINUE
        Game.key(Game.LEFT);
        assertEquals(-1, Game.i("menuIndex"));
    }
}
