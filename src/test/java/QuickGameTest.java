import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3: a quick game against the computer, from the serve to the end of the match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameTest {

    /**
     * One MIDlet serves both tests in name order, aFourthTouchIsAFault first, so each must end on
     * the main menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start(Game.home());
    }

    static long[] players(String field) {
        return (long[]) Game.get(field);
    }

    @Test
    public void serveScoreAndMatchEnd() throws Exception {
        Game.open(1, 200);
        // Server 1 is the player, index 1 in points and the player arrays.
        assertEquals(1, Game.i("server"));
        // the player serves: walk under the hanging ball and jump into it
        long ballX = (Long) Game.get("ballX");
        Game.hold(Game.LEFT, "the player under the ball", () -> players("playerX")[1] <= ballX);
        Game.hold(Game.UP, "the serve", () -> (Long) Game.get("ballVY") != 0L);
        // the ball rests on the computer's side: the player scores and keeps the serve
        int[] points = (int[]) Game.get("points");
        // Zeroed so the counts below do not depend on where the serve went.
        points[0] = 0;
        points[1] = 0;
        Game.land(true);
        assertArrayEquals(new int[] {0, 1}, points);
        assertEquals(1, Game.i("server"));
        // the ball rests on the player's side: the serve passes, and the computer serves by itself
        Game.land(false);
        assertArrayEquals(new int[] {1, 1}, points);
        assertEquals(0, Game.i("server"));
        Game.waitFor("the computer's serve", () -> (Long) Game.get("ballVY") != 0L);
        // the match needs the winning points and a lead of two
        Game.set("winningPoints", (byte) 5);
        points[0] = 4;
        points[1] = 4;
        // 5 to 4 is not yet a win; 6 to 4 ends the match in state 201.
        Game.land(true);
        assertEquals(200, Game.i("state"));
        Game.land(true);
        assertEquals(201, Game.i("state"));
        Game.key(Game.FIRE);
        Game.waitState(10);
        // FIRE on the result goes back to the menu on the quick-game item.
        assertEquals(1, Game.i("menuIndex"));
    }

    @Test
    public void aFourthTouchIsAFault() throws Exception {
        Game.open(1, 200);
        int[] points = (int[]) Game.get("points");
        int[] touches = (int[]) Game.get("touchCount");
        // The player already has three touches; the ball placed 18 units above the player makes a
        // fourth.
        Game.set("lastHitter", 1);
        touches[1] = 3;
        Game.set("ballX", players("playerX")[1]);
        Game.set("ballY", players("playerY")[1] - (18L << 22));
        Game.waitFor("the fault", () -> points[0] == 1);
        assertEquals(0, points[1]);
        // The fault gives both the point and the serve to the computer.
        assertEquals(0, Game.i("server"));
        // Leaves through the pause menu so the next test starts from the main menu.
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitState(10);
    }
}
