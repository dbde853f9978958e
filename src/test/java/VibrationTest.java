/*
 * Runs the game on a device that records vibrate requests, checks that a capture asks for 200,
 * then turns vibration off, undoes the jump and replays it with SELECT, expecting moveIndex 1 and
 * no such request.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class VibrationTest {

    /** MicroEmulator's device, recording what the game asks its vibrator. */
    public static class Recorder extends J2SEDevice {
        /**
         * Static, so the test reads it without a reference to the device that MicroEmulator
         * creates from the class name.
         */
        static List<Integer> asked = new Vector<Integer>();

        public boolean vibrate(int duration) {
            asked.add(duration);
            return true;
        }
    }

    @Test
    public void aCaptureVibratesOnlyWhenVibrationIsOn() throws Exception {
        Phone.start("--device", Recorder.class.getName());
        Phone.board();
        Phone.jump(2, 1);
        Phone.waitFor(Phone.BOARD);
        assertTrue(Recorder.asked.contains(200));
        GameCanvas.vibrationOn = false;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.BOARD);
        // Cleared after the undo so only the replayed capture's requests are checked.
        Recorder.asked.clear();
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.BOARD);
        assertEquals(1, Phone.get("moveIndex"));
        assertFalse(Recorder.asked.contains(200));
    }
}
