/*
 * Makes one jump, then checks that the right soft key first reverses it and a second press leaves
 * for level selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UndoTest {

    @Test
    public void backUndoesTheLastJumpThenLeavesForLevelSelect() throws Exception {
        Phone.start();
        Phone.board();
        Phone.jump(2, 1);
        Phone.waitFor(Phone.BOARD);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the reverse animation", 7, Phone.current());
        Phone.waitFor(Phone.BOARD);
        byte[][] board = Phone.pegs();
        // The leading "" makes + concatenate the three bytes as digits instead of adding them, so
        // pegs at columns 1 and 2 and a hole at 3 read "110".
        assertEquals("peg, peg, hole", "110", "" + board[2][1] + board[2][2] + board[2][3]);
        assertEquals("the landing hole is empty again", 0x205020, Phone.cell(2, 3));
        // Back to 0 because the only move made was undone.
        assertEquals(0, Phone.get("moveIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.LEVELS, Phone.current());
    }
}
