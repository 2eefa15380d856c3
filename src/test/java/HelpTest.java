/*
 * Opens help from menu item 5 and walks the three topics, states 601 to 603. Holding DOWN scrolls
 * until charIndex is 320 or less, lowering cursor. One more DOWN leaves cursor unchanged, and UP
 * stops at the starting value, so both ends of the page are bounded. On the third topic SOFT_RIGHT
 * sends text 32 to the host as a request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: three help topics, each a scrolling page; the about page asks the host to open the address. */
public class HelpTest {

    @Test
    public void topicsOpenScrollAndReturn() throws Exception {
        Game.start(Game.home());
        Game.open(5, 600);
        for (int topic = 0; topic < 3; topic++) {
            Game.key(Game.FIRE);
            Game.waitState(601 + topic);
            int top = Game.i("cursor");
            Game.hold(Game.DOWN, "the end of the page", () -> Game.i("charIndex") <= 320);
            int bottom = Game.i("cursor");
            assertTrue(bottom < top);
            Game.key(Game.DOWN);
            assertEquals(bottom, Game.i("cursor"));
            Game.hold(Game.UP, "the top of the page", () -> Game.i("cursor") >= top);
            Game.key(Game.UP);
            assertEquals(top, Game.i("cursor"));
            if (topic == 2) {
                Game.key(Game.SOFT_RIGHT);
                assertEquals(Game.text(32), Game.requests.get(0));
            }
            Game.key(Game.SOFT_LEFT);
            Game.waitState(600);
            // DOWN in the topic list selects the next topic for the following pass.
            Game.key(Game.DOWN);
        }
        Game.key(Game.SOFT_LEFT);
        Game.waitState(10);
        assertEquals(5, Game.i("menuIndex"));
    }
}
