/*
 * Sets the image set to 0, turns sound off with '*' and marks status index 5 in memory.
 * loadProgress after resetProgress must bring all three back from the record. A two-byte record is
 * then written over it, and loadProgress must leave the defaults: image set -1, status 0 and sound
 * on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void theRecordComesBackAtTheNextStartAndAnUnreadableOneLeavesDefaults() throws Exception {
        Phone.start();
        Phone.levels();
        Phone.press(Phone.DOWN);
        Thread.sleep(1200);
        ((byte[]) Phone.get("levelStatus"))[5] = 1;
        Phone.press(Phone.RIGHT_SOFT, '*');
        Phone.screen.resetProgress();
        Phone.screen.loadProgress();
        assertEquals("image set", 0, Phone.get("imageSet"));
        assertEquals("level status", 1, ((byte[]) Phone.get("levelStatus"))[5]);
        assertFalse("sound off", GameCanvas.soundOn);
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        store.setRecord(1, new byte[] {1, 1}, 0, 2);
        store.closeRecordStore();
        Phone.screen.loadProgress();
        assertEquals(-1, Phone.get("imageSet"));
        assertEquals(0, ((byte[]) Phone.get("levelStatus"))[0]);
        assertTrue(GameCanvas.soundOn);
    }
}
