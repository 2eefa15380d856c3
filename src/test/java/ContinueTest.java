/*
 * Checks that a career left through the pause menu survives in the records and is offered by
 * CONTINUE in a new JVM. The test wins level 1, leaves and exits, then restarts through main with
 * "resume". That run prints the menu index, level and score, resumes with FIRE, then leaves and
 * plays a quick game. A third run, "look", then finds no career offered.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Job 5: a career saved at exit is offered by CONTINUE and resumed after a restart; a left one is not. */
public class ContinueTest {

    /** The restarted MIDlet: prints what it offers; "resume" also resumes, then leaves for a quick game. */
    public static void main(String[] args) {
        try {
            Game.start(new File(args[0]));
            System.out.println("menuIndex=" + Game.i("menuIndex"));
            System.out.println("level=" + Game.i("level"));
            System.out.println("score=" + Game.i("score"));
            if (args[1].equals("resume")) {
                Game.key(Game.FIRE);
                Game.waitState(200);
                System.out.println("resumed=" + Game.i("level") + "," + Game.i("aiAccuracy"));
                leave();
                Game.open(1, 200);
                leave();
                Game.exit();
            }
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Pause menu via the right soft key, then LEFT and FIRE pick the item that returns to the main
     * menu, state 10.
     */
    static void leave() throws InterruptedException {
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitState(10);
    }

    @Test
    public void continueResumesTheSavedCareer() throws Exception {
        File home = Game.home();
        Game.start(home);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitState(200);
        Game.set("winningPoints", (byte) 5);
        ((int[]) Game.get("points"))[1] = 4;
        Game.land(true);
        Game.key(Game.FIRE);
        Game.waitState(200);
        leave();
        Game.exit();

        // The new JVM shares only the home directory, so the printed values come from the records
        // saved at EXIT.
        List<String> resumed = Game.restart(ContinueTest.class, home, "resume");
        assertEquals("0", Game.value(resumed, "menuIndex"));
        assertEquals("2", Game.value(resumed, "level"));
        assertEquals("500", Game.value(resumed, "score"));
        assertEquals("2,256", Game.value(resumed, "resumed"));

        List<String> again = Game.restart(ContinueTest.class, home, "look");
        // After the resumed career was left, menuIndex is 1 and level is -1, the values seen after
        // a plain start.
        assertEquals("1", Game.value(again, "menuIndex"));
        assertEquals("-1", Game.value(again, "level"));
    }
}
