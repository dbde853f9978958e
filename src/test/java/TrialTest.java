/*
 * Relaunches the MIDlet five times after the first start and expects the game shown up to launch
 * five and hidden after, matching the stub's launch-counted trial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {

    @Test
    public void launchesPastTheLimitDoNotShowTheGame() throws Exception {
        Phone.start();
        // Numbering starts at 2, so only launch 6 expects the game hidden.
        for (int launch = 2; launch <= 6; launch++) {
            Phone.interrupt();
            Thread.sleep(300);
            // a new launch loads the MIDlet's class afresh: its trial flag starts unset
            Phone.set(PegSolitaire.class, "isMasTrialStarted", false);
            Phone.midlet.startApp();
            Thread.sleep(300);
            assertEquals("launch " + launch + " shows the game", launch <= 5, Phone.shown());
        }
    }
}
