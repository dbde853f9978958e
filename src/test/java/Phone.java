/*
 * Runs the game inside MicroEmulator's headless host within the test JVM and drives it as a player
 * would. launch starts the MIDlet and keeps its canvas. press sends each key straight to that
 * canvas and waits for the game's key queue to drain, and waitFor polls the running screen id. The
 * other helpers read or write the game's fields by reflection or sample the emulator's display
 * image. Every test calls start or launch first, since the other helpers use midlet and screen.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game as MicroEmulator's headless host does, presses its keys and reads its screen. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These are compared with screenHistory[0]; PlayTest expects 7 while a jump animates.
     */
    static final int INTRO = 1, TITLE = 2, MENU = 3, LEVELS = 4, BOARD = 5, CHOICE = 6, RETRY = 9, RESULT = 10;
    static PegSolitaire midlet;
    static PegSolitaireScreen screen;

    /** Starts the MIDlet; extra arguments go to the emulator. */
    static void launch(String... args) throws Exception {
        // Caller arguments come first, so launch() alone passes --appclassloader system
        // PegSolitaire.
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "PegSolitaire";
        Headless.main(all);
        // Polls every 50 ms, with no time limit, until the host has created the MIDlet.
        while (MIDletBridge.getCurrentMIDlet() == null) {
            Thread.sleep(50);
        }
        midlet = (PegSolitaire) MIDletBridge.getCurrentMIDlet();
        screen = (PegSolitaireScreen) field(midlet, PegSolitaire.class, "canvas");
    }

    static void start(String... args) throws Exception {
        launch(args);
        waitFor(TITLE);
    }

    /** From the title to level select. */
    static void levels() throws Exception {
        press(SELECT);
        waitFor(MENU);
        press(SELECT);
        waitFor(LEVELS);
    }

    /** From the title to the board of level 1. */
    static void board() throws Exception {
        levels();
        press(SELECT);
        waitFor(BOARD);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
            // The game takes one key a pass; on a loaded machine a pass may come late.
            for (int i = 0; i < 100 && !field(null, GameCanvas.class, "queueHead")
                    .equals(field(null, GameCanvas.class, "queueTail")); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(250);
        }
    }

    /** Moves the board cursor to (x, y), along the row first while it is in the cross's band. */
    static void moveTo(int x, int y) throws Exception {
        // Rows 2 to 4 span the full width, so there the row is walked first; elsewhere the column
        // goes first, because a sideways move stops at the cross's edge. For example, from (3,0)
        // to (0,3) the cursor goes down to (3,3) and then left.
        boolean rowFirst = cursor()[1] >= 2 && cursor()[1] <= 4;
        // presses is shared by both passes, which caps the walk at 12 moves, 6 along each axis.
        for (int pass = 0, presses = 0; pass < 2; pass++, rowFirst = !rowFirst) {
            while (rowFirst && cursor()[0] != x && presses++ < 12) {
                press(cursor()[0] < x ? RIGHT : LEFT);
            }
            while (!rowFirst && cursor()[1] != y && presses++ < 12) {
                press(cursor()[1] < y ? DOWN : UP);
            }
        }
        if (cursor()[0] != x || cursor()[1] != y) {
            throw new AssertionError("the cursor stopped at " + cursor()[0] + "," + cursor()[1]);
        }
    }

    /** Moves to the peg at (x, y) and selects it. */
    static void jump(int x, int y) throws Exception {
        moveTo(x, y);
        press(SELECT);
    }

    static byte[] cursor() throws Exception {
        // The cursor is the move stack's current entry. The live array is returned, so writing to
        // it moves the cursor, as RulesTest does.
        return ((byte[][]) get("moveStack"))[(Integer) get("moveIndex")];
    }

    static byte[][] pegs() throws Exception {
        // Returns the live board, indexed [x][y]. The tests use 1 for a peg, 0 for a hole and 2
        // for a cell off the cross.
        return (byte[][]) get("board");
    }

    /** The screen whose update logic runs: slot 0 of PegSolitaireScreen's history. */
    static int current() throws Exception {
        return ((int[]) get("screenHistory"))[0];
    }

    static int dialog() throws Exception {
        return (Integer) get("dialogMode");
    }

    /** Waits for the screen to run, up to a minute, which a loaded machine may need to start. */
    static void waitFor(int screenId) throws Exception {
        // The loop also keeps waiting while GameCanvas.frameCounter is 0. It allows 600 polls of
        // 100 ms, then waits 400 ms more.
        for (int i = 0; current() != screenId || GameCanvas.frameCounter == 0; i++) {
            if (i == 600) {
                throw new AssertionError("screen " + screenId + " not reached; screen " + current() + " runs");
            }
            Thread.sleep(100);
        }
        Thread.sleep(400);
    }

    /** Colour of a pixel on the screen, -1 before the first paint. */
    static int pixel(int x, int y) {
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops alpha, so the tests compare plain 0xRRGGBB values.
        return display == null ? -1 : ((BufferedImage) display.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** Colour at the middle of board cell (x, y). */
    static int cell(int x, int y) {
        // Cells are 21 pixels apart from an origin at (31,18), plus 10 to reach the middle;
        // cell(2,1) reads pixel (83,49).
        return pixel(31 + 21 * x + 10, 31 + 21 * y - 13 + 10);
    }

    /** Whether the rectangle's brightest green turns on and off over two seconds, as blinking text does. */
    static boolean blinks(int x0, int y0, int x1, int y1) throws Exception {
        boolean on = false, off = false;
        for (int i = 0; i < 20; i++) {
            int green = 0;
            for (int x = x0; x < x1; x++) {
                for (int y = y0; y < y1; y++) {
                    // Green is in bits 8 to 15. A sample counts as on above 0xb0, and the twenty
                    // samples taken 100 ms apart must include both states.
                    green = Math.max(green, pixel(x, y) >> 8 & 0xff);
                }
            }
            on |= green > 0xb0;
            off |= green <= 0xb0;
            Thread.sleep(100);
        }
        return on && off;
    }

    /** How many pixels of the rectangle have the colour. */
    static int count(int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        // x1 and y1 are exclusive, so the rectangle holds (x1 - x0) * (y1 - y0) pixels.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                n += pixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    static byte[] record() throws Exception {
        // false means the store is not created, so a missing RECORD store throws. The tests read
        // level statuses from byte 0 on, the image set at byte 25 and the sound flags at bytes 26
        // and 27.
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Puts a screen of the phone's own, such as a call, in front of the game. */
    static void interrupt() {
        // Making another screen current hides the game's canvas, as an incoming call would.
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
    }

    static boolean shown() {
        return Display.getDisplay(midlet).getCurrent() == screen;
    }

    static String label(String command) throws Exception {
        return ((javax.microedition.lcdui.Command) field(null, GameCanvas.class, command)).getLabel();
    }

    static Object get(String name) throws Exception {
        // A null owner reads a static field, so only static fields of PegSolitaireScreen can be
        // read this way.
        return field(null, PegSolitaireScreen.class, name);
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        // getDeclaredField sees only the fields declared in type itself, so callers name the
        // declaring class, GameCanvas or PegSolitaireScreen.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls one of PegSolitaireScreen's private methods. */
    static Object call(String name, Object... args) throws Exception {
        // Takes the first method with the given name, whatever its parameters, so the name has to
        // be unique; invoke unboxes the arguments for primitive parameters.
        for (Method m : PegSolitaireScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
