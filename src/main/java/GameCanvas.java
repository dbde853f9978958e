/*
 * Runs the game as a state machine inside the loop in run: the init state sets up layout and
 * sound, the running state calls the empty update, postUpdate and drawGame hooks in frames of
 * about 100 ms, and when translated is set a hide goes through hidden and suspended to a pause
 * screen that the left soft key leaves. Key callbacks set bits in a held-key mask and push action
 * numbers onto a 16-slot ring queue. pollKeys takes at most one action per pass and copies the
 * mask. Most state is static and shared by the loop, paint and the event callbacks, and the loop
 * resets its per-pass flags at the end of each pass.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base game canvas: state machine, key queue and soft key drawing */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Size of the content area; initLayout takes it from ScreenSize and centers it in the fixed
     * screen, with the margins in offsetX and offsetY.
     */
    public static int contentWidth;
    public static int contentHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Either 1 or 2; loadGame drops it from 2 to 1 when the mode 2 controller reports not
     * available, and the loop only marks repeating sound as due in mode 2.
     */
    public static int audioMode;
    private static final String[] LANGUAGES = {"en", "zh-tw", "zh-cn"};
    /**
     * Copy of keyState made by pollKeys each pass, with one bit per action (1 << action).
     */
    protected int heldKeys;
    /**
     * Action number taken from the queue this pass, or 0 when the queue was empty.
     */
    protected int currentAction;
    /**
     * Together with commandsChanged, decides whether paint draws the soft key bar.
     */
    public boolean showSoftKeys = false;
    public static final Font largeFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font defaultFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldSmallFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font boldFont =
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int frameCounter = 0;
    /**
     * While 0, the loop marks the screen dirty on every running pass that has borders; leaving the
     * pause screen sets it back to 0.
     */
    public static int phase = 0;
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrationOn;
    public static boolean backlightOn;
    /**
     * resetFlags sets both to 100; playSound uses only the first.
     */
    public static int[] volumes = new int[2];
    private static PegSolitaire game;
    /**
     * Holds one of the STATE_ constants, which are only compared for equality; it changes through
     * setState, except when update throws.
     */
    private static int state;
    private static int prevState;
    /**
     * Reset by each setState; only the error screen counts it up, once per paint.
     */
    private static int stateFrames = 0;
    /**
     * Set while paint runs, so a nested paint call returns at once.
     */
    private static boolean painting = false;
    private static String message = "";
    /**
     * Set true on each running pass; clearUpdating lets the hooks skip that frame's repaint and
     * its pacing sleep.
     */
    private static boolean updating = true;
    private static int frameMillis = 0;
    private static final int STATE_RUNNING = 0xff0000;
    private static final int STATE_INIT = 0xff0010;
    private static final int STATE_HIDDEN = 0xff0020;
    private static final int STATE_SUSPENDED = 0xff0030;
    private static final int STATE_RESUME = 0xff0040;
    private static final int STATE_PAUSED = 0xff0050;
    private static final int STATE_ERROR = 0xff00ff;
    private static final Command continueCommand = new Command("继续 ", Command.SCREEN, 0);
    private static final Command emptyCommand = new Command(" ", Command.SCREEN, 0);
    private static boolean running = true;
    public static boolean soundDue = false;
    public static boolean homeDialogCancelled = false;
    public static boolean soundChanged = false;
    private static GameController sound;
    private static TickListener device;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * The command pair to restore when the pause screen is left; setCommands does not overwrite it
     * while the continue command is on the left.
     */
    private static Command savedLeft;
    private static Command savedRight;
    private static boolean spareFlag = false;
    /**
     * Set when either soft key command changes and cleared when both are set to null; paint draws
     * the bar only while it is set.
     */
    private static boolean commandsChanged = false;
    /**
     * Counts loop passes; hasFlag tests its bits, so hasFlag(8) is true for 8 passes and then
     * false for the next 8.
     */
    public static int flags = 0;
    public static boolean dirty = false;
    private static boolean dirtyPrev = false;
    static boolean translated = false;
    /**
     * Start time of the current running frame; frame pacing and vibrate both count from it.
     */
    long now;
    long remaining;
    private static int keyState = 0;
    /**
     * Head and tail of a ring queue over keyQueue, each wrapped into 0..15 with & 0xf.
     */
    private static int queueHead = 0;
    private static int queueTail = 0;
    private static int[] keyQueue = new int[16];
    private static boolean soundLoops = false;
    /**
     * Time in ms after which the loop stops a vibration that is still running, with 100 ms to
     * spare.
     */
    public long vibrationEnd = 0;
    public boolean vibrating = false;

    /**
     * Only stores the game and builds the device hooks; layout and sound wait for the loop's init
     * state.
     */
    public GameCanvas(PegSolitaire game) {
        this.game = game;
        state = STATE_INIT;
        // The device's vibrator and backlight, through the Display of the game's MIDlet.
        device = new TickListener() {
            public void backlight(boolean on) {
                Display.getDisplay(GameCanvas.game).flashBacklight(on ? 1000 : 0);
            }

            public void vibrate(long duration) {
                Display.getDisplay(GameCanvas.game).vibrate((int) duration);
            }

            public void stopVibration() {
                Display.getDisplay(GameCanvas.game).vibrate(0);
            }
        };
    }

    protected void hideNotify() {
        // The sound is stopped on every hide; the state only changes to hidden when translated
        // is set.
        stopSound();
        if (translated)
            setState(STATE_HIDDEN);
    }

    /**
     * Goes to resume only from suspended or hidden, and only when translated; dirty makes the next
     * running paint black out the borders again.
     */
    protected synchronized void showNotify() {
        if ((state == STATE_SUSPENDED || state == STATE_HIDDEN) && translated)
            setState(STATE_RESUME);
        dirty = true;
    }

    /**
     * A press is queued, so pollKeys sees it once, and is also marked held until the key is
     * released.
     */
    protected synchronized void keyPressed(int key) {
        int action = keyToAction(key);
        if (action != 0) {
            enqueueKey(action);
            keyState |= 1 << action;
        }
    }

    /**
     * Repeats only keep the held bit set and are not queued, so holding a key gives one queued
     * action.
     */
    protected synchronized void keyRepeated(int key) {
        int action = keyToAction(key);
        if (action != 0) {
            keyState |= 1 << action;
        }
    }

    /**
     * Clears only the held bit; a queued press of the same key stays in the queue.
     */
    protected synchronized void keyReleased(int key) {
        int action = keyToAction(key);
        if (action != 0) {
            keyState &= ~(1 << action);
        }
    }

    /**
     * Each pass reads one key, handles the states other than running, runs a frame when running,
     * then counts the pass and ages the per-pass flags; once exit clears running, the loop ends
     * and asks the game to exit.
     */
    public void run() {
        while (running) {
            pollKeys();
            // handleState returns true only in the running state, so this switch covers hidden,
            // suspended, resume and paused; init turns into running inside handleState, so its
            // first frame runs in the same pass.
            if (!handleState()) {
                switch (state) {
                    case STATE_HIDDEN:
                        // A hidden canvas becomes suspended on the next pass. After that the loop
                        // only sleeps until showNotify, unless showNotify came in between.
                        synchronized (this) {
                            if (state == STATE_HIDDEN)
                                setState(STATE_SUSPENDED);
                        }
                        break;
                    case STATE_SUSPENDED:
                        sleep(100L);
                        break;
                    case STATE_RESUME:
                        // The running commands survive in savedLeft and savedRight because
                        // setCommands skips saving them while continueCommand is on the left;
                        // commandsChanged is forced so the pause bar is drawn.
                        commandsChanged = true;
                        setCommands(continueCommand, emptyCommand);
                        setState(STATE_PAUSED);
                        refresh();
                        break;
                    case STATE_PAUSED:
                        stopSound();
                        refresh();
                        // left soft key resumes the game
                        if (isActionPressed(262144)) {
                            phase = 0;
                            dirty = true;
                            soundDue = true;
                            // Drops the key that resumed and anything pressed during the pause, so
                            // none of them acts in the first running frame.
                            clearKeys();
                            setCommands(savedLeft, savedRight);
                            setState(STATE_RUNNING);
                        }
                        sleep(50L);
                        break;
                }
            }
            if (state == STATE_RUNNING) {
                if (phase == 0) {
                    // With borders, the screen is marked dirty on every pass, so paint keeps
                    // filling the margins with black.
                    if (offsetX > 0 || offsetY > 0)
                        dirty = true;
                }
                // In mode 2, with sound and music on, a looping sound marks sound as due again on
                // every pass.
                if (audioMode == 2) {
                    if (soundOn && musicOn) {
                        if (soundLoops)
                            soundDue = true;
                    }
                }
                // Frame target of 100 ms; for example, an update and paint that take 30 ms leave a
                // 70 ms sleep below.
                frameMillis = 100;
                now = System.currentTimeMillis();
                // A vibration that has gone more than 100 ms past its end is stopped.
                if (vibrating && now > vibrationEnd + 100L) {
                    stopVibration();
                }
                updating = true;
                try {
                    // star key toggles sound
                    if (isActionPressed(2048)) {
                        soundOn = !soundOn;
                        soundChanged = true;
                        if (soundOn)
                            soundDue = true;
                        else
                            stopSound();
                    }
                    if (device != null) {
                        // The backlight hook is called on every running frame with the current
                        // setting.
                        device.backlight(backlightOn);
                    }
                    update();
                } catch (Exception e) {
                    // state is set directly, so prevState and stateFrames keep their old values;
                    // the next pass's handleState repaints the error screen.
                    message = "" + e;
                    state = STATE_ERROR;
                }
                if (updating)
                    refresh();
                postUpdate();
                if (updating) {
                    remaining = now + frameMillis - System.currentTimeMillis();
                    if (remaining > 0)
                        sleep(remaining);
                }
                // Yields even when no sleep was due.
                Thread.yield();
            }
            // Counted on every pass, running or not; paintPause blinks its text from these bits.
            flags++;
            soundDue = false;
            // A dirty mark lasts one more pass: the first end-of-pass check only records it in
            // dirtyPrev, the second clears both.
            if (dirty && !dirtyPrev) {
                dirtyPrev = true;
            } else if (dirty && dirtyPrev) {
                dirty = false;
                dirtyPrev = false;
            }
            // soundDue and soundChanged last only for the pass that set them.
            soundChanged = false;
        }
        game.exit();
    }

    public void exit() {
        running = false;
    }

    public void setTranslated(boolean value) {
        translated = value;
    }

    public void clearUpdating() {
        updating = false;
    }

    /**
     * serviceRepaints waits for the paint to finish, so the loop does not run ahead of the screen.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (painting)
            return;
        painting = true;
        switch (state) {
            case STATE_RUNNING:
                // Borders are filled only on dirty frames; the game area is drawn on every running
                // frame.
                if (dirty) {
                    g.setColor(0);
                    if (offsetX > 0) {
                        g.fillRect(0, 0, offsetX, screenHeight);
                        g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
                    }
                    if (offsetY > 0) {
                        g.fillRect(0, 0, screenWidth, offsetY);
                        g.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
                    }
                }
                // When translated, drawGame works in content coordinates with (0, 0) at the
                // content's top-left corner.
                if (translated)
                    g.translate(offsetX, offsetY);
                drawGame(g);
                if (translated)
                    g.translate(-offsetX, -offsetY);
                break;
            case STATE_PAUSED:
                paintPause(g);
                break;
            case STATE_ERROR:
                paintError(g);
                stateFrames++;
                break;
        }
        // The bar is drawn over whichever state's screen was painted.
        if (showSoftKeys && commandsChanged)
            paintSoftKeys(g, leftCommand, rightCommand);
        painting = false;
    }

    public void update() {
    }

    public void postUpdate() {
    }

    public void drawGame(Graphics g) {
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    private boolean handleState() {
        switch (state) {
            case STATE_INIT:
                refresh();
                loadGame();
                setState(STATE_RUNNING);
                break;
            case STATE_ERROR:
                refresh();
                break;
        }
        if (state == STATE_RUNNING)
            return true;
        return false;
    }

    private void setState(int newState) {
        stateFrames = 0;
        // prevState keeps the state being left.
        prevState = state;
        state = newState;
    }

    public void showError(String msg) {
        message = msg;
        setState(STATE_ERROR);
    }

    private void loadGame() {
        stateFrames = 0;
        // Must run first, as it sets the audioMode that chooses the controller below.
        initLayout();
        resetFlags();
        // initLayout always sets mode 2, so the first controller is built with 14. If it does not
        // report every sound available, the game falls back to mode 1 with 0.
        if (audioMode == 1) {
            sound = new GameController(audioMode, 0);
        }
        if (audioMode == 2) {
            sound = new GameController(audioMode, 14);
        }
        if (audioMode == 2) {
            if (!sound.isAvailable()) {
                audioMode = 1;
                sound = null;
                System.gc();
                sound = new GameController(audioMode, 0);
            }
        }
    }

    /**
     * Turns every option on and both volumes to full; loadGame calls it on each start.
     */
    public void resetFlags() {
        soundOn = true;
        musicOn = true;
        vibrationOn = true;
        backlightOn = true;
        volumes[0] = 100;
        volumes[1] = 100;
    }

    /**
     * For example, a content width of 128 gives offsetX (176 - 128) / 2 = 24; a ScreenSize.height
     * of 0 makes the content fill the screen height, with offsetY 0. A content larger than the
     * screen gives a negative offset, which the loop and paint treat as having no border.
     */
    private void initLayout() {
        screenWidth = 176;
        screenHeight = 208;
        contentWidth = ScreenSize.width;
        if (ScreenSize.height == 0)
            contentHeight = screenHeight;
        else
            contentHeight = ScreenSize.height;
        offsetX = (screenWidth - contentWidth) / 2;
        offsetY = (screenHeight - contentHeight) / 2;
        audioMode = 2;
    }

    private void paintPause(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The text shows only on passes where bit 3 of flags is set, so it blinks 8 passes on and
        // 8 off; a content width of 240 picks the large font.
        if (hasFlag(8)) {
            if (contentWidth == 240) {
                g.setFont(largeFont);
            } else {
                g.setFont(smallFont);
            }
            g.setColor(0xffffff);
            g.drawString("暂停", screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void paintError(Graphics g) {
        // Splits the message into 10-character lines; for example, 25 characters give 3 slots
        // holding 0 to 9, 10 to 19 and 20 to 24.
        int lineLength = 10;
        int length = message.length();
        String[] lines = new String[length / lineLength + 1];
        int i;
        for (i = 0; i + lineLength < length; i += lineLength) {
            lines[i / lineLength] = message.substring(i, i + lineLength);
        }
        lines[i / lineLength] = message.substring(i, length);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        // The null check stops at an unused last slot, as with a 20-character message that leaves
        // lines[2] empty.
        for (i = 0; i < lines.length && lines[i] != null; i++) {
            g.drawString(lines[i], 0, i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void resetFrames() {
        flags = 0;
    }

    public static boolean hasFlag(int mask) {
        if ((flags & mask) != 0)
            return true;
        return false;
    }

    /**
     * action is a bit mask, not an action number; it matches when bit currentAction is set in it,
     * for example 2048 for action 11.
     */
    protected boolean isActionPressed(int action) {
        if ((1 << currentAction & action) != 0)
            return true;
        return false;
    }

    /**
     * Also true while the key is still held, according to the heldKeys copy.
     */
    protected boolean isActionOrHeld(int action) {
        return isActionPressed(action) || (heldKeys & action) != 0;
    }

    /**
     * 0 means no action and is never queued or added to the mask; the action numbers are bit
     * positions below 32, so 1 << action fits in an int.
     */
    protected synchronized int keyToAction(int key) {
        int action;
        switch (key) {
            case Canvas.KEY_NUM0:
                action = 1;
                break;
            case Canvas.KEY_NUM1:
                action = 2;
                break;
            case Canvas.KEY_NUM2:
                action = 3;
                break;
            case Canvas.KEY_NUM3:
                action = 4;
                break;
            case Canvas.KEY_NUM4:
                action = 5;
                break;
            case Canvas.KEY_NUM5:
                action = 6;
                break;
            case Canvas.KEY_NUM6:
                action = 7;
                break;
            case Canvas.KEY_NUM7:
                action = 8;
                break;
            case Canvas.KEY_NUM8:
                action = 9;
                break;
            case Canvas.KEY_NUM9:
                action = 10;
                break;
            case Canvas.KEY_STAR:
                action = 11;
                break;
            case Canvas.KEY_POUND:
                action = 12;
                break;
            case -5: // select
                action = 13;
                break;
            case -3: // left
                action = 14;
                break;
            case -4: // right
                action = 15;
                break;
            case -1: // up
                action = 16;
                break;
            case -2: // down
                action = 17;
                break;
            case -6: // left soft key
                action = 18;
                break;
            case -7: // right soft key
                action = 19;
                break;
            case -10: // send
                action = 22;
                break;
            default:
                action = 0;
        }
        return action;
    }

    private int dequeueKey() {
        // An empty queue, with head equal to tail, gives 0, which pollKeys treats as no key.
        if (queueHead == queueTail)
            return 0;
        int key = keyQueue[queueHead++];
        queueHead &= 0xf;
        return key;
    }

    private void enqueueKey(int key) {
        // Drops the key when 14 or more are pending; for example, head 15 and tail 13 give (13 -
        // 15) & 0xf = 14 pending.
        int head = queueHead & 0xf;
        if ((queueTail - head & 0xf) >= 14)
            return;
        keyQueue[queueTail++] = key;
        queueTail &= 0xf;
    }

    public void clearKeys() {
        // Empties the queue by moving the head to the tail, and forgets the held and current keys.
        queueHead = queueTail;
        keyState = 0;
        heldKeys = 0;
        currentAction = 0;
    }

    /**
     * Called once per pass and takes at most one queued action, so presses that come faster than
     * the loop are handled on later passes.
     */
    protected void pollKeys() {
        int key = dequeueKey();
        heldKeys = keyState;
        currentAction = 0;
        if (key != 0)
            currentAction = key;
    }

    /**
     * Only a change of Command object counts as a change; passing both as null hides the bar by
     * clearing commandsChanged.
     */
    public void setCommands(Command left, Command right) {
        if (right != rightCommand) {
            commandsChanged = true;
            rightCommand = right;
        }
        if (left != leftCommand) {
            commandsChanged = true;
            leftCommand = left;
        }
        if (left == null && right == null)
            commandsChanged = false;
        if (leftCommand != continueCommand) {
            savedRight = rightCommand;
            savedLeft = leftCommand;
        }
    }

    private void paintSoftKeys(Graphics g, Command leftCommand, Command rightCommand) {
        // A 26-pixel strip at the bottom of the screen; the clip set here stays on g after the
        // method returns.
        g.setClip(0, screenHeight - 26, screenWidth, 26);
        g.setColor(0x663300);
        g.fillRect(0, screenHeight - 26, screenWidth, 26);
        g.setFont(smallFont);
        if (leftCommand != null) {
            // Each label is drawn in black one pixel down and right, then in white on top, which
            // gives it a shadow.
            g.setColor(0);
            g.drawString(leftCommand.getLabel(), 3, screenHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(leftCommand.getLabel(), 2, screenHeight - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightCommand != null) {
            g.setColor(0);
            g.drawString(rightCommand.getLabel(), screenWidth - 1, screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffffff);
            g.drawString(rightCommand.getLabel(), screenWidth - 2, screenHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Does nothing while sound is off. Bits 20-23 give the type and bits 8-15 the loop count, 0
     * looping for ever and setting soundLoops. For example, 0x200105 is type 2 played once. Type 2
     * reaches the controller only when musicOn, and type 1 only when not musicOn.
     */
    public void playSound(int value) {
        if (!soundOn)
            return;
        // For example, 0x000300 is type 0 with loop count 3; it reaches the controller whenever
        // sound is on and clears soundLoops.
        int type = (value & 0xf00000) >> 20;
        if (type == 0 || (type == 2 && musicOn)) {
            if ((value & 0xff00) >> 8 == 0)
                soundLoops = true;
            else
                soundLoops = false;
            sound.play(value, volumes[0]);
        } else if (type == 1 && !musicOn) {
            sound.play(value, volumes[0]);
        }
    }

    public void stopSound() {
        soundLoops = false;
        // The controller is built by the loop's first pass; a hide can come before it.
        if (sound != null)
            sound.stop();
    }

    /**
     * Volume 0 stops the sound before it is passed on.
     */
    public void setVolume(int volume, boolean first) {
        if (volume == 0)
            stopSound();
        sound.setVolume(volume, first);
    }

    /**
     * Does nothing without a device. When vibration is off, any running vibration is stopped
     * instead. The end time is counted from this frame's start.
     */
    public void vibrate(int duration) {
        if (device != null) {
            if (vibrationOn) {
                device.vibrate(duration);
                vibrationEnd = now + duration;
                vibrating = true;
            } else {
                stopVibration();
            }
        }
    }

    /**
     * The loop also calls this once a running vibration has passed its end time.
     */
    public void stopVibration() {
        if (device != null) {
            device.stopVibration();
            vibrating = false;
        }
    }

    /**
     * Reads two big-endian 16-bit numbers i and j, reads j bytes into the buffer at offset i, then
     * builds the image from the first i + j bytes, so the first i bytes of the buffer are used as
     * they stand; on failure it shows the error screen and returns null.
     */
    Image loadImage(InputStream stream, byte[] buffer) {
        try {
            int i = (stream.read() << 8) + stream.read();
            int j = (stream.read() << 8) + stream.read();
            readFully(stream, buffer, i, j);
            return Image.createImage(buffer, 0, i + j);
        } catch (Exception e) {
            showError("" + e);
        }
        return null;
    }

    /**
     * Returns true whether or not length bytes arrived before the end of the stream; it returns
     * false only when reading throws.
     */
    public boolean readFully(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            int read;
            int total = 0;
            do {
                read = stream.read(buffer, offset + total, length - total);
                total += read;
            } while (read != -1 && total < length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
