/*
 * Hides the game twice: once before its loop is ready, and once on the board behind another
 * screen. Showing it again must give a paused black screen with blinking text and a left command
 * that returns to the same board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HideShowTest {

    @Test
    public void shownAgainItPausesThenContinuesWhereItLeft() throws Exception {
        Phone.launch();
        // hidden before the loop has built its sound controller
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        Phone.waitFor(Phone.TITLE);
        Phone.board();
        Phone.interrupt();
        Phone.midlet.pauseApp();
        Thread.sleep(300);
        Phone.midlet.startApp();
        Thread.sleep(500);
        assertEquals("继续 ", Phone.label("leftCommand"));
        assertEquals("black", 0, Phone.pixel(5, 5));
        assertTrue("暂停 blinks", Phone.blinks(60, 80, 116, 104));
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(Phone.BOARD, Phone.current());
        assertEquals("the board again", 0x1030a0, Phone.cell(2, 1));
    }
}
