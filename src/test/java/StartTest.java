/*
 * Checks the launch sequence: while the intro screen is current it polls one pixel for the
 * progress-bar colour, then waits for the title and checks its picture, soft-key labels and
 * blinking prompt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashShowsLoadingThenTitleWithBlinkingPromptAndSoftKeys() throws Exception {
        Phone.launch();
        boolean bar = false;
        while (Phone.current() == Phone.INTRO) {
            // The |= keeps the flag once set, so one matching sample anywhere in the intro is
            // enough.
            bar |= Phone.pixel(12, 176) == 0xff4488;
            Thread.sleep(50);
        }
        assertTrue("the progress bar fills while the images load", bar);
        Phone.waitFor(Phone.TITLE);
        assertEquals("title picture", 0x203070, Phone.pixel(20, 20));
        assertEquals("开始", Phone.label("leftCommand"));
        assertEquals("退出", Phone.label("rightCommand"));
        assertTrue("the prompt blinks", Phone.blinks(48, 108, 128, 132));
    }
}
