import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless runner and drives it through the host, as a player would. */
public final class Game {

    /**
     * Key codes as the emulated device sends them; digits go through keys() as their own
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static MIDlet midlet;
    /** VolleyBallGame as the MIDlet's own class loader holds it. */
    public static Class<?> game;
    /** Addresses the game asked the host to open. */
    public static final List<String> requests = new ArrayList<String>();

    /** Starts the game with its record store in files under home and waits for the main menu. */
    public static void start(File home) throws Exception {
        // Set before the runner starts so the file-backed record store lands under this directory.
        System.setProperty("user.home", home.getPath());
        // A 240 by 320 screen; land() places the ball by these sizes.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "main"});
        // Waits for the MIDlet class named main itself, not just any current MIDlet.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("main"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // Loading through the MIDlet's loader makes reads and writes reach the statics of the
        // running class, not a second copy.
        game = midlet.getClass().getClassLoader().loadClass("VolleyBallGame");
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Wraps the host so platformRequest is only recorded, with false telling the MIDlet it
        // need not exit; every other call goes to the real host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(host, args);
                }));
        waitState(10);
    }

    public static File home() throws Exception {
        // A unique temp name is turned into an empty directory, so each start gets fresh records.
        File home = File.createTempFile("volleyball", "");
        home.delete();
        home.mkdirs();
        return home;
    }

    public static Object get(String field) {
        // Only public static fields are found; a missing name fails the test.
        try {
            return game.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int i(String field) {
        // Number covers byte, int and long fields alike.
        return ((Number) get(field)).intValue();
    }

    public static boolean b(String field) {
        return (Boolean) get(field);
    }

    public static void set(String field, Object value) {
        try {
            game.getField(field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(int index) {
        return ((String[]) get("texts"))[index];
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Holds a key for three frames, then lets it go. */
    public static void key(int code) throws InterruptedException {
        access().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        access().getDisplayAccess().keyReleased(code);
        // The gap after release keeps two key() calls from reading as one held key.
        Thread.sleep(60);
    }

    /** Holds a key until the condition holds. */
    public static void hold(int code, String what, BooleanSupplier until) throws InterruptedException {
        access().getDisplayAccess().keyPressed(code);
        try {
            waitFor(what, until);
        } finally {
            access().getDisplayAccess().keyReleased(code);
        }
        Thread.sleep(60);
    }

    public static void keys(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // MIDP number keys use the digit's character code as key code.
            key(c);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after 30 s, naming the state once the game class is loaded.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + (game == null ? "-" : get("state")) + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game rests in a state, with no curtain moving. */
    public static void waitState(int state) throws InterruptedException {
        // A moving curtain means the screen is still changing even when the state already matches.
        waitFor("state " + state, () -> i("state") == state && i("curtainSpeed") == 0);
        Thread.sleep(60);
    }

    /** Steps RIGHT through the main menu to an item. */
    public static void menuTo(int item) throws InterruptedException {
        // Eight steps cover the six items from any start; the assert catches an item that is never
        // reached.
        for (int n = 0; n < 8 && i("menuIndex") != item; n++) {
            key(RIGHT);
        }
        assertEquals(item, i("menuIndex"));
    }

    /** Opens an item of the main menu and waits for its screen. */
    public static void open(int item, int state) throws InterruptedException {
        menuTo(item);
        key(FIRE);
        waitState(state);
    }

    /** EXIT from the main menu; returns once the MIDlet is gone. */
    public static void exit() throws InterruptedException {
        // Item 4 is EXIT.
        menuTo(4);
        key(FIRE);
        // Another MIDlet, or none, means this one has ended.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Lets the ball come to rest on one side: the other side scores through the game's own rules. */
    public static void land(boolean leftSide) throws InterruptedException {
        // Waits on the sum, so the point counts whichever side takes it.
        int before = ((int[]) get("points"))[0] + ((int[]) get("points"))[1];
        // Positions are 22-bit fixed point: x 40 is left, x 200 is right, and y 320 is the bottom
        // of the screen.
        long one = 1L << 22;
        set("ballVX", 0L);
        set("ballVY", 0L);
        set("ballX", (leftSide ? 40 : 200) * one);
        set("ballY", 320 * one);
        set("ballGrounded", true);
        waitFor("the point", () -> ((int[]) get("points"))[0] + ((int[]) get("points"))[1] != before);
        // Gives the game time to act on the point before the caller checks state or server.
        Thread.sleep(100);
    }

    /** Runs another test class's main in a new JVM on the same records: the MIDlet restarted. */
    public static List<String> restart(Class<?> main, File home, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // A fresh JVM starts with fresh statics, so only the records on disk carry over.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.add(home.getPath());
        for (String a : args) {
            command.add(a);
        }
        // Errors are merged into the output so a child's stack trace shows in the assertion
        // message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Output is read to the end before waitFor, so a full pipe cannot stall the child.
        for (String line; (line = out.readLine()) != null; ) {
            lines.add(line);
        }
        assertEquals(String.join("\n", lines), 0, process.waitFor());
        return lines;
    }

    /** The value printed as "name=value" by a restarted run. */
    public static String value(List<String> lines, String name) {
        for (String line : lines) {
            // The first line with the name and '=' wins.
            if (line.startsWith(name + "=")) {
                return line.substring(name.length() + 1);
            }
        }
        throw new AssertionError("no " + name + " in\n" + String.join("\n", lines));
    }
}
