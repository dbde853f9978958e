/** The device's backlight and vibrator */
public class TickListener {

    /**
     * Empty defaults; subclasses override only the hooks they need.
     */
    public void backlight(boolean on) {
    }

    public void vibrate(long duration) {
    }

    public void stopVibration() {
    }
}
