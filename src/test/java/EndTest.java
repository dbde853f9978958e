/*
 * Finishes level 1 with two jumps that leave one peg on the centre. Then checks the result colour,
 * status 1 in the first saved byte, and that SELECT opens level select on the next level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndTest {

    @Test
    public void onePegOnTheCentreShowsTheFirstResultSavesAndContinuesToTheNextLevel() throws Exception {
        Phone.start();
        Phone.board();
        Phone.jump(2, 1);
        Phone.waitFor(Phone.BOARD);
        Phone.jump(1, 3);
        Phone.waitFor(Phone.RESULT);
        assertEquals("result: on the centre", 0xffd700, Phone.pixel(88, 160));
        assertEquals("status 1 saved", 1, Phone.record()[0]);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.LEVELS);
        assertEquals("the next free level", 1, Phone.get("currentLevel"));
    }
}
