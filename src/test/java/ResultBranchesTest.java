/*
 * Plays level 1 to each ending and checks the result colours and the status saved in byte 0. One
 * peg off the centre saves 2 and one peg on it saves 1, and a later off-centre finish keeps the 1.
 * The test then checks level select's marker, and that a stuck board opens the retry screen, whose
 * right soft key undoes the jump and whose SELECT goes to level select.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultBranchesTest {

    private static void play(int... pegs) throws Exception {
        Phone.board();
        for (int i = 0; i < pegs.length; i += 2) {
            // Waiting before each jump lets the previous jump's animation end first.
            Phone.waitFor(Phone.BOARD);
            Phone.jump(pegs[i], pegs[i + 1]);
        }
    }

    private static void home() throws Exception {
        Phone.waitFor(Phone.RESULT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.TITLE);
    }

    @Test
    public void offCentreStuckAndTheStatusesAMarkerShows() throws Exception {
        Phone.start();
        play(2, 1, 2, 3);
        Phone.waitFor(Phone.RESULT);
        assertEquals("result: one peg elsewhere", 0xc0c0c0, Phone.pixel(88, 160));
        assertEquals(2, Phone.record()[0]);
        home();
        play(2, 1, 1, 3);
        home();
        assertEquals("on the centre raises it", 1, Phone.record()[0]);
        play(2, 1, 2, 3);
        home();
        assertEquals("a status 1 stays", 1, Phone.record()[0]);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitFor(Phone.LEVELS);
        assertEquals("marker: finished on the centre", 0xffff00, Phone.pixel(52, 39));
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.BOARD);
        Phone.jump(2, 2);
        Phone.waitFor(Phone.RETRY);
        assertEquals("result: no move left", 0x800000, Phone.pixel(88, 160));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.BOARD);
        assertEquals("back undid the jump", 0, Phone.get("moveIndex"));
        Phone.jump(2, 2);
        Phone.waitFor(Phone.RETRY);
        Phone.press(Phone.SELECT);
        assertEquals("retry goes to level select", Phone.LEVELS, Phone.current());
    }
}
