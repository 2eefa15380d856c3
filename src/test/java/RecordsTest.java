/*
 * Changes settings and the first high-score row, exits so they are written, then starts a new JVM
 * on the same home through main. That run prints what the MIDlet read and exits again. The parent
 * matches the printed lines: points 10, music on, sound off, WINNER with 900 first and the default
 * text 34 row next. It also checks that no exception appears in the whole output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Job 12: settings and high scores written at exit are read back at the next start. */
public class RecordsTest {

    /** The restarted MIDlet: prints what it read, then saves again at EXIT. */
    public static void main(String[] args) {
        try {
            Game.start(new File(args[0]));
            System.out.println("settings=" + Game.i("winningPoints") + "," + Game.b("musicEnabled") + ","
                    + Game.b("soundEnabled"));
            System.out.println("names=" + Game.get("highNames"));
            System.out.println("scores=" + Game.get("highScores"));
            // This second EXIT writes the records again, so the run also shows that a read
            // followed by a save completes without errors.
            Game.exit();
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsAndHighScoresSurviveARestart() throws Exception {
        File home = Game.home();
        Game.start(home);
        Game.open(3, 300);
        // Two FIRE presses set winningPoints to 10; the two DOWN and FIRE pairs turn music on and
        // sound off.
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.waitState(10);
        ((Vector<String>) Game.get("highNames")).set(0, "WINNER");
        ((Vector<Integer>) Game.get("highScores")).set(0, 900);
        Game.exit();

        // Only the record files under home carry the changes into the new process.
        List<String> run = Game.restart(RecordsTest.class, home);
        assertEquals("10,true,false", Game.value(run, "settings"));
        String names = Game.value(run, "names");
        assertTrue(names, names.startsWith("[WINNER, " + Game.text(34)));
        assertTrue(Game.value(run, "scores").startsWith("[900, 0"));
        // Game.restart merges standard error into the output, so a stack trace from either side
        // would show up here.
        assertTrue(String.join("\n", run), !String.join("\n", run).contains("Exception"));
    }
}
