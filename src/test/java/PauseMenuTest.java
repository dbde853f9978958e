/*
 * Opens the pause menu after one jump on the board and tries its entries: continue keeps the jump,
 * retry restores level 1's start, and exit and home each open their own dialog. choose counts
 * entries from 0 at the top.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {

    private static void choose(int entry) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.MENU);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void continueRetryHomeAndExitFromTheBoard() throws Exception {
        Phone.start();
        Phone.board();
        Phone.jump(2, 1);
        Phone.waitFor(Phone.BOARD);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.MENU);
        MenuItem[] items = (MenuItem[]) Phone.get("menuItems");
        String names = "";
        for (int i = 0; i < 6; i++) {
            names += items[i].text + " ";
        }
        assertEquals("继续游戏 重试 设置 帮助 首页 退出 ", names);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.BOARD);
        assertEquals("continue keeps the jump", 1, Phone.get("moveIndex"));
        choose(1);
        Phone.waitFor(Phone.BOARD);
        assertEquals("retry starts the level again", 0, Phone.get("moveIndex"));
        assertEquals(1, Phone.pegs()[2][1]);
        // The right soft key below closes the exit dialog with the cursor still on entry 5, so UP
        // reaches home at 4.
        choose(5);
        assertEquals("要退出游戏吗？", 1, Phone.dialog());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP, Phone.SELECT);
        assertEquals("要返回首页吗？", 4, Phone.dialog());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.TITLE, Phone.current());
    }
}
