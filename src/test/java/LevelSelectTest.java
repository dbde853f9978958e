/*
 * Walks level select. LEFT from level 1 wraps to the last of 22 levels and RIGHT comes back. DOWN
 * or UP steps the image set, which runs from -1, following the level, to 3 and wraps. The chosen
 * set is checked by the peg colour at cell (2,1) and by byte 25 of the record. SELECT opens the
 * board, and the right soft key leads back to level select and then to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest {

    /** Presses a key that may start a wipe and waits for it to end. */
    private static void wipe(int key) throws Exception {
        Phone.press(key);
        Thread.sleep(1200);
    }

    @Test
    public void levelsAndImageSetsWrapAreShownAndSaved() throws Exception {
        Phone.start();
        Phone.levels();
        assertEquals(0, Phone.get("currentLevel"));
        assertEquals("tens digit", 0xf0f0a0, Phone.pixel(104, 8));
        assertEquals("units digit", 0xf0f0a0, Phone.pixel(112, 8));
        assertEquals("level 1 pegs in set 1's colour", 0x1030a0, Phone.cell(2, 1));
        wipe(Phone.LEFT);
        assertEquals(21, Phone.get("currentLevel"));
        assertEquals("level 22 follows set 4", 0x303030, Phone.cell(2, 1));
        wipe(Phone.RIGHT);
        assertEquals(0, Phone.get("currentLevel"));
        wipe(Phone.DOWN);
        wipe(Phone.DOWN);
        assertEquals(1, Phone.get("imageSet"));
        assertEquals("set 2 chosen", 0xa01010, Phone.cell(2, 1));
        assertEquals("the choice is saved", 1, Phone.record()[25]);
        wipe(Phone.UP);
        wipe(Phone.UP);
        wipe(Phone.UP);
        // Three presses up from set 1 go to 0, then to -1, then wrap to 3.
        assertEquals("wraps from follows-the-level to set 4", 3, Phone.get("imageSet"));
        Phone.press(Phone.SELECT);
        assertEquals(Phone.BOARD, Phone.current());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.LEVELS);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, Phone.current());
    }
}
