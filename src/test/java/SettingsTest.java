/*
 * Opens the settings menu and steps the sound entry through its three modes, checking each against
 * the two saved flags. It then confirms restoring defaults, which keeps progress, and clearing the
 * records, which returns to the title and zeroes that progress. levelStatus[3] is set in memory
 * first, so any save shows in byte 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    /** The sound mode the settings entry shows, and the soundOn and musicOn flags saved. */
    private static String sound() throws Exception {
        byte[] saved = Phone.record();
        return ((MenuItem[]) Phone.get("menuItems"))[0].extra + " " + saved[26] + saved[27];
    }

    @Test
    public void soundCyclesDefaultsRestoreAndInitialisingClearsProgress() throws Exception {
        Phone.start();
        ((byte[]) Phone.get("levelStatus"))[3] = 2;
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitFor(Phone.MENU);
        assertEquals("设置", Phone.field(Phone.get("menuRenderer"), BoardRenderer.class, "title"));
        Phone.press(Phone.SELECT);
        assertEquals("效果", "1 10", sound());
        Phone.press(Phone.RIGHT);
        // Modes run 0, 1, 2 and wrap. Mode 2 clears the first flag and leaves the second as it
        // was: 00 after mode 1, 01 after mode 0.
        assertEquals("关", "2 00", sound());
        Phone.press(Phone.SELECT);
        assertEquals("背景", "0 11", sound());
        Phone.press(Phone.LEFT);
        assertEquals("left goes back to 关", "2 01", sound());
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("要回到初期设定吗？", 2, Phone.dialog());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("defaults saved", 1, Phone.record()[26] & Phone.record()[27]);
        assertEquals("progress kept", 2, Phone.record()[3]);
        Phone.waitFor(Phone.MENU);
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals("清除所有的游戏记录吗？", 3, Phone.dialog());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.TITLE, Phone.current());
        assertEquals("progress cleared and saved", 0, Phone.record()[3]);
    }
}
