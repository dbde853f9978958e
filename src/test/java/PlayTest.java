/*
 * On level 1's board, checks that the cursor stops at row 0 and cannot step left past x = 2 there.
 * Then checks that selecting the peg at (2,1) starts the animation and ends with (2,1) and (2,2)
 * empty, (2,3) holding the peg, and the cursor on it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    @Test
    public void cursorStopsAtTheEdgeAndSelectJumps() throws Exception {
        Phone.start();
        Phone.board();
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals("stops at the top edge", 0, Phone.cursor()[1]);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("stops before a cell outside the cross", 2, Phone.cursor()[0]);
        Phone.jump(2, 1);
        assertEquals("the jump animation", 7, Phone.current());
        Phone.waitFor(Phone.BOARD);
        byte[][] board = Phone.pegs();
        assertEquals("hole, hole, peg", "001", "" + board[2][1] + board[2][2] + board[2][3]);
        assertEquals("the jumped peg is gone", 0x205020, Phone.cell(2, 2));
        assertEquals("the cursor on the landed peg", 0xffffff, Phone.cell(2, 3));
    }
}
