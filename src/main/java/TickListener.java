/** Tick listener base class */
public class TickListener {

    /**
     * Empty defaults; subclasses override only the hooks they need.
     */
    public void onFlag(boolean flag) {
    }

    public void onWait(long timeout) {
    }

    public void onTick() {
    }
}
