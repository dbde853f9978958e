/*
 * Opens the main menu from the title and checks its title and four entries, and that part of the
 * entry area differs from 0x339966. Then checks that the cursor moves down and wraps from the
 * first entry to the last, and that the right soft key returns to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void listsItsEntriesMovesTheCursorAndGoesBack() throws Exception {
        Phone.start();
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.MENU);
        BoardRenderer menu = (BoardRenderer) Phone.get("menuRenderer");
        MenuItem[] items = (MenuItem[]) Phone.get("menuItems");
        assertEquals("智跃九宫", Phone.field(menu, BoardRenderer.class, "title"));
        assertEquals("选择场面设置帮助退出", items[0].text + items[1].text + items[2].text + items[3].text);
        // The rectangle holds 70 by 20 pixels, so a count below 1400 means something is drawn over
        // that colour.
        assertTrue("the entry's name is drawn", Phone.count(0x339966, 30, 30, 100, 50) < 70 * 20);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.selectedIndex);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals("wraps to the last", 3, menu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.TITLE, Phone.current());
    }
}
