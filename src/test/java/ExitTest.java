/*
 * Sets winningPoints to 15, exits from the main menu and reads record 1 of the VolleyBall store
 * directly. It checks that the game thread was cleared and that the byte after three booleans
 * holds 15.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: EXIT saves the records and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Game.start(Game.home());
        Game.set("winningPoints", (byte) 15);
        Game.exit();
        assertEquals(null, Game.get("thread"));
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("VolleyBall", false);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The three leading booleans are read only to skip to the points byte.
        settings.readBoolean();
        settings.readBoolean();
        settings.readBoolean();
        assertEquals(15, settings.readByte());
    }
}
