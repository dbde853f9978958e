/*
 * Drives the title screen's keys: star leaves it in place, the right soft key opens an exit dialog
 * that a second press closes, and hash moves to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

    @Test
    public void rightSoftKeyAsksToExitAndAnyOtherKeyButStarOpensTheMenu() throws Exception {
        Phone.start();
        Phone.press('*');
        assertEquals(Phone.TITLE, Phone.current());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("要退出游戏吗？", 1, Phone.dialog());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.dialog());
        assertEquals(Phone.TITLE, Phone.current());
        Phone.press('#');
        assertEquals(Phone.MENU, Phone.current());
    }
}
