import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game as MicroEmulator's headless host does, presses its keys and reads its screen. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int TITLE = 2, MENU = 3, LEVELS = 4, BOARD = 5, CHOICE = 6, JUMP = 7, RETRY = 9, RESULT = 10;
    static PegSolitaire midlet;
    static PegSolitaireScreen screen;

    /** Starts the MIDlet and waits for its title screen. */
    static void start(String... args) throws Exception {
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "PegSolitaire";
        Headless.main(all);
        while (MIDletBridge.getCurrentMIDlet() == null) {
            Thread.sleep(50);
        }
        midlet = (PegSolitaire) MIDletBridge.getCurrentMIDlet();
        screen = (PegSolitaireScreen) field(midlet, PegSolitaire.class, "canvas");
        waitFor(TITLE);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
            Thread.sleep(250);
        }
    }

    /** The screen whose update logic runs: screenHistory[0] of PegSolitaireScreen. */
    static int current() throws Exception {
        return ((int[]) get("screenHistory"))[0];
    }

    static void waitFor(int screenId) throws Exception {
        for (int i = 0; i < 200 && (current() != screenId || GameCanvas.frameCounter == 0); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    static int pixel(int x, int y) {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(x, y) & 0xffffff;
    }

    /** Pixel colour at the centre of board cell (x, y). */
    static int cell(int x, int y) throws Exception {
        return pixel(31 + 21 * x + 10, 31 + 21 * y - 13 + 10);
    }

    static Object get(String name) throws Exception {
        return field(null, PegSolitaireScreen.class, name);
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(String name, Object value) throws Exception {
        Field f = PegSolitaireScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static boolean shown() {
        return Display.getDisplay(midlet).getCurrent() == screen;
    }
}
