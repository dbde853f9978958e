/*
 * Opens the exit dialog from the title with the right soft key and confirms it with the left. Then
 * checks that the loop flag is cleared and that the bridge no longer reports this MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void yesInTheExitDialogStopsTheLoopAndDestroysTheMIDlet() throws Exception {
        Phone.start();
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertFalse((Boolean) Phone.field(null, GameCanvas.class, "running"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
