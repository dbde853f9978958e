/*
 * Plays the third level, reached with two presses right, and checks four things. A peg with two
 * jumps opens the direction choice with orange arrows. SELECT or the right soft key cancels the
 * choice. A direction with no jump keeps it open. DOWN then makes the jump.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChoiceTest {

    @Test
    public void severalJumpsAskForADirectionThatSelectOrBackCancel() throws Exception {
        Phone.start();
        Phone.levels();
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        Phone.waitFor(Phone.BOARD);
        Phone.jump(4, 3);
        assertEquals(Phone.CHOICE, Phone.current());
        assertEquals("arrow right", 0xff8000, Phone.cell(5, 3));
        assertEquals("arrow down", 0xff8000, Phone.cell(4, 4));
        Phone.press(Phone.SELECT);
        assertEquals(Phone.BOARD, Phone.current());
        Phone.press(Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals(Phone.BOARD, Phone.current());
        Phone.press(Phone.SELECT, Phone.LEFT);
        assertEquals("no jump to the left", Phone.CHOICE, Phone.current());
        Phone.press(Phone.DOWN);
        Phone.waitFor(Phone.BOARD);
        byte[][] board = Phone.pegs();
        assertEquals("hole, hole, peg", "001", "" + board[4][3] + board[4][4] + board[4][5]);
    }
}
