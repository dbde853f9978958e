/*
 * Runs a 7x7 peg solitaire game as a set of screens driven by two loops. update picks the logic
 * step for screenHistory[0], or for the open dialog, and drawGame paints paintScreen, which
 * postUpdate copies from screenHistory[0]. Each screen steps through frameCounter for its setup
 * and input, while GameCanvas.phase records how far its painting has got. Play keeps pegs in board
 * and the jump history in moveStack, and runJump and paintJump animate every jump and undo. Menus
 * nest through menuStack, and level results, the image set and the sound, vibration and backlight
 * settings are saved to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Nearly all game state is static, so it outlives any one canvas instance. Only the loading flags,
 * the image buffer and the wipe flag belong to the instance.
 */
public class PegSolitaireScreen extends GameCanvas {
    /**
     * Screen ids, held in screenHistory and paintScreen and used as the cases of update and
     * drawGame. RETRY is 9 and HOME is 10, and no screen uses 8.
     */
    private static final int INTRO = 1;
    private static final int TITLE = 2;
    private static final int MENU = 3;
    private static final int GAME = 4;
    private static final int MOVE = 5;
    private static final int HINT = 6;
    private static final int JUMP = 7;
    private static final int RETRY = 9;
    private static final int HOME = 10;
    /**
     * Menu ids kept in menuStack[0]. runMainMenu builds its items from whichever id is on top.
     */
    private static final int MENU_MAIN = 100;
    private static final int MENU_PAUSE = 110;
    private static final int MENU_SETTINGS = 120;
    private static final int MENU_HELP = 130;
    private static final int MENU_HELP_ITEM = 140;
    /**
     * Values of dialogMode, where 0 means no dialog. They reuse the numbers of the screen ids, but
     * they live in a separate variable and are never compared with screens.
     */
    private static final int DIALOG_EXIT = 1;
    private static final int DIALOG_RESET_SETTINGS = 2;
    private static final int DIALOG_RESET_GAME = 3;
    private static final int DIALOG_HOME = 4;
    private static PegSolitaire game;
    private boolean splashDone = false;
    /**
     * Index 0 is the screen whose logic update runs and index 1 is the screen before it. The pause
     * menu returns to index 1 on continue or back.
     */
    private static int[] screenHistory = {1, 1};
    /**
     * Screen that drawGame paints. It follows screenHistory[0] only when syncScreen runs from
     * postUpdate, and that step also resets the paint phase.
     */
    private static int paintScreen = 1;
    private static int dialogMode = 0;
    /**
     * Step within runDialog. update sets it back to 0 on every tick without a dialog, so each
     * dialog starts again at its setup step.
     */
    private static int dialogStep = 0;
    private static Image cursorImage;
    private static BoardRenderer menuRenderer;
    /**
     * Seven reusable entries shared with menuRenderer. Each menu rewrites the entries it uses, and
     * the settings menu needs all seven.
     */
    private static MenuItem[] menuItems;
    /**
     * Index last returned by menuRenderer.handleKey. The select handlers in runMainMenu read it,
     * and dialogs save it into menuStack[1].
     */
    private static int selectedIndex = 0;
    /**
     * Set by exitMenu, and by a dialog cancelled while a menu is open. The next menu build may
     * then reselect the index saved in menuStack[1] instead of starting at 0, and it clears the
     * flag afterwards.
     */
    private static boolean restoreSelection = false;
    /**
     * The two commands labelled with a single space give blank soft keys. They are set while the
     * jump and wipe animations run, and the left key uses one of them on a help page.
     */
    private static final Command primaryCommand = new Command(" ", Command.SCREEN, 0);
    private static final Command secondaryCommand = new Command(" ", Command.SCREEN, 0);
    private static final Command startCommand = new Command("\u5f00\u59cb", Command.SCREEN, 0);
    private static final Command exitCommand = new Command("\u9000\u51fa", Command.SCREEN, 0);
    private static final Command selectCommand = new Command("\u9009\u62e9", Command.SCREEN, 0);
    private static final Command backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 0);
    private static final Command undoCommand = new Command("\u9000\u56de", Command.SCREEN, 0);
    private static final Command cancelCommand = new Command("\u53d6\u6d88\u9009\u62e9", Command.SCREEN, 0);
    private static final Command yesCommand = new Command("\u662f", Command.SCREEN, 0);
    private static final Command noCommand = new Command("\u5426", Command.SCREEN, 0);
    private static final Command menuCommand = new Command("\u83dc\u5355", Command.SCREEN, 0);
    private static final Command continueCommand = new Command("\u7ee7\u7eed", Command.SCREEN, 0);
    private static final Command homeCommand = new Command("\u9996\u9875", Command.SCREEN, 0);
    private static final Command retryCommand = new Command("\u91cd\u8bd5", Command.SCREEN, 0);
    /**
     * Incremented by every loadingTick call.
     */
    private static int loadTicks = 0;
    /**
     * Slots 0 to 27 are read from /img_com in order, and slots 28 to 31 come from the current
     * image set. Slot 28 is drawn for pegs and slot 29 for the moving peg. Slot 31 is the board
     * background that every partial repaint draws first.
     */
    private static Image[] images = new Image[32];
    /**
     * Holds one entry per jump made, with moveIndex as the top. Bytes 0 and 1 hold the cursor
     * cell, which the player keeps moving. Bytes 2 and 3 keep the cell the peg landed on when the
     * entry was pushed. Byte 4 holds the direction bit of the jump made from this entry.
     */
    private static byte[][] moveStack = new byte[32][5];
    /**
     * Cursor cell as paintMove last drew it. When it differs from the top of moveStack, paintMove
     * clears the 3x3 area around it before drawing the new cursor.
     */
    private static byte[] lastCursor = new byte[2];
    private static int moveIndex = 0;
    /**
     * Indexed [x][y], where 1 is a peg and 0 an empty hole. The cursor will not enter a cell that
     * cellAt reports as 2, whether the 2 comes from the layout file or from a cell off the grid.
     */
    private static byte[][] board = new byte[7][7];
    /**
     * True while runJump animates a new jump and false for an undo. It decides which moveStack
     * entries give the start and end cells.
     */
    private static boolean forwardMove = true;
    /**
     * A value of -1 lets the image set follow the level through levelImageIndex, and 0 to 3 pins
     * one set. The value is saved with progress.
     */
    private static int imageSet = -1;
    /**
     * Pixels the board is raised by on screens 128 or 130 pixels tall (15) and 208 pixels tall
     * (13). Every board drawing subtracts it from y.
     */
    private static int boardYOffset = 0;
    /**
     * Sound id that each image set assigns in loadLevelImages. The move, hint and jump screens
     * pass it to playSound.
     */
    private static int musicSound;
    /**
     * One byte per level. 0 means unplayed, 1 means finished with the last peg in the centre, and
     * 2 means finished with one peg elsewhere. nextFreeLevel also treats 3 as open.
     */
    private static byte[] levelStatus = new byte[22];
    /**
     * Stays -1 until a level is first picked, when the main menu's first entry sets it to 0. After
     * that it ranges from 0 to 21 and wraps at both ends on level select.
     */
    private static int currentLevel = -1;
    boolean splashPending = false;
    private boolean loading = false;
    private byte[] buffer;
    private static int introTimer = 0;
    /**
     * Row 0 holds the menu id at each depth. Row 1 holds the selection saved at that depth before
     * going deeper or opening a dialog. menuDepth indexes both rows.
     */
    private static int[][] menuStack = new int[2][5];
    private static int menuDepth = 0;
    /**
     * Result of the last finished level, set by runMove. runHome uses it to pick the sound and
     * paintHome uses it to pick the banner image.
     */
    private static boolean solved = true;
    /**
     * Jump mask taken once when the hint screen starts, so the offered directions stay fixed while
     * that screen is open.
     */
    private static int legalMoves = 0;
    /**
     * Start and end cells, in board coordinates, of the jump being animated.
     */
    private static int[] fromPos = new int[2];
    private static int[] toPos = new int[2];
    /**
     * Direction bit of the animated jump. For an undo it is the reverse of the stored direction.
     */
    private static int jumpDirection = 0;
    /**
     * Pixel position of the moving peg, rebuilt at every runJump step.
     */
    private static int[] dotPos = new int[2];
    /**
     * Cell between start and end whose peg is removed on a jump or put back on an undo.
     */
    private static int[] midPos = new int[2];
    /**
     * Set by paintWipe while its wipe is unfinished.
     */
    private boolean wiping = false;

    /**
     * Stores the owner in the static game field, where paintIntro passes it to
     * SplashScreen.drawSplash.
     */
    public PegSolitaireScreen(PegSolitaire g) {
        super(g);
        game = g;
    }

    /**
     * Runs one logic step. It waits in 500 ms sleeps until the canvas is shown, then dispatches on
     * screenHistory[0]. While a dialog is open, the screen's own logic is paused and only
     * runDialog runs.
     */
    public void update() {
        while (!isShown()) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        // Progress is saved whenever the sound is switched.
        if (GameCanvas.soundChanged) {
            saveProgress(0);
        }
        if (dialogMode == 0) {
            dialogStep = 0;
            switch (screenHistory[0]) {
                case INTRO:
                    runIntro();
                    break;
                case TITLE:
                    runStartMenu();
                    break;
                case MENU:
                    runMainMenu();
                    break;
                case GAME:
                    runGame();
                    break;
                case MOVE:
                    runMove();
                    break;
                case HINT:
                    runHint();
                    break;
                case JUMP:
                    runJump();
                    break;
                case RETRY:
                    runRetry();
                    break;
                case HOME:
                    runHome();
                    break;
                default:
                    break;
            }
        } else {
            runDialog();
        }
    }

    /**
     * Paints the screen in paintScreen, then draws the dialog text on top when a dialog is open,
     * so the screen behind stays visible.
     */
    public void drawGame(Graphics g) {
        g.setFont(GameCanvas.defaultFont);
        switch (paintScreen) {
            case INTRO:
                paintIntro(g);
                break;
            case TITLE:
                paintTitle(g);
                break;
            case MENU:
                paintMainMenu(g);
                break;
            case GAME:
                paintGame(g);
                break;
            case MOVE:
                paintMove(g);
                break;
            case HINT:
                paintHint(g);
                break;
            case JUMP:
                paintJump(g);
                break;
            case RETRY:
                paintRetry(g);
                break;
            case HOME:
                paintHome(g);
                break;
            default:
                break;
        }
        if (dialogMode != 0) {
            paintDialogText(g);
        }
    }

    public void postUpdate() {
        syncScreen();
    }

    /**
     * Asking for the screen that is already current does nothing, so its frameCounter keeps
     * counting. A real switch restarts frameCounter at 0 so the new screen runs its setup step,
     * and moves the old screen into screenHistory[1]. For example, setScreen(MENU) called from
     * MOVE leaves {MENU, MOVE}, and continue in the pause menu then passes MOVE back.
     */
    private void setScreen(int screen) {
        if (screenHistory[0] != screen) {
            frameCounter = 0;
            screenHistory[1] = screenHistory[0];
            screenHistory[0] = screen;
            clearUpdating();
        }
    }

    /**
     * On a change, phase is reset to 0 so the new screen paints from its first phase.
     */
    private void syncScreen() {
        if (screenHistory[0] != paintScreen) {
            GameCanvas.phase = 0;
            paintScreen = screenHistory[0];
        }
    }

    private void setDialog(int mode) {
        dialogMode = mode;
    }

    void beginSplash() {
        splashPending = true;
        SplashScreen.showSplash(this, 51);
    }

    /**
     * Draws nothing unless runIntro is loading. Until the first loadingTick has finished its long
     * sleep, the still splash image is shown. After that, every paint advances the splash progress
     * and draws it.
     */
    void paintIntro(Graphics g) {
        if (loading) {
            if (!splashDone) {
                SplashScreen.drawSplashImage(g);
            } else {
                SplashScreen.advanceProgress();
                SplashScreen.drawSplash(g, game);
            }
        }
    }

    /**
     * Loads everything over five update steps, one per frameCounter value, so the loading screen
     * can repaint between them. buffer is sized from the screen width before any image is read,
     * because loadImage decodes into it.
     */
    private void runIntro() {
        beginSplash();
        if (GameCanvas.contentWidth < 210) {
            buffer = new byte[12300];
        }
        if (GameCanvas.contentWidth > 210) {
            buffer = new byte[15000];
        }
        switch (frameCounter) {
            case 0:
                loading = true;
                if (GameCanvas.contentHeight == 128 || GameCanvas.contentHeight == 130) {
                    boardYOffset = 15;
                }
                if (GameCanvas.contentHeight == 208) {
                    boardYOffset = 13;
                }
                // loadingTick is called 48 times over steps 0 to 3 (1 + 1 + 14 + 28 + 4), which
                // matches the figure set here.
                introTimer = 34;
                introTimer += 14;
                loadingTick();
                frameCounter++;
                break;
            case 1:
                // Saved settings and imageSet are read before any images, so step 3 loads the
                // saved image set.
                loadProgress();
                loadingTick();
                frameCounter++;
                break;
            case 2:
                for (int i = 0; i < 14; i++) {
                    loadingTick();
                }
                frameCounter++;
                break;
            case 3:
                try {
                    InputStream in = getClass().getResourceAsStream("/img_com");
                    // Images are read one after another from a single stream, so each index is
                    // fixed by its position in the resource. The loading ticks between reads keep
                    // the loading screen refreshing.
                    for (int i = 0; i < 28; i++) {
                        images[i] = loadImage(in, buffer);
                        loadingTick();
                    }
                    // Passing imageSet makes a saved fixed set load at once. A value of -1 picks
                    // the set from currentLevel.
                    loadLevelImages(imageSet);
                    for (int i = 0; i < 4; i++) {
                        loadingTick();
                    }
                    in.close();
                } catch (Exception ex) {
                    showError("" + ex);
                }
                frameCounter++;
                break;
            case 4:
                try {
                    // A missing cursor image is ignored, and cursorImage stays null when it
                    // reaches the renderer.
                    cursorImage = Image.createImage("/peco.png");
                } catch (Exception ex) {
                }
                menuItems = new MenuItem[7];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = new MenuItem();
                }
                menuRenderer = new BoardRenderer(menuItems, cursorImage, images[27], GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Loading ends by moving to the title screen and clearing loading, which stops
                // paintIntro from drawing.
                setScreen(TITLE);
                loading = false;
                sleep(1500);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads images 28 to 31 from the per-set resource. A negative level means the set follows
     * the current level. Each set also has its own musicSound, which later update steps pass to
     * playSound.
     */
    private void loadLevelImages(int level) {
        // A negative level is replaced by the index derived from currentLevel, and that index
        // names the resource /img_ch0 to /img_ch3.
        int levelImg = level;
        if (levelImg < 0) {
            levelImg = levelImageIndex();
        }
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/img_ch").append(levelImg).toString());
            for (int i = 28; i <= 31; i++) {
                // Each slot is cleared before its replacement is read, so the array no longer
                // holds the old image while the new one is decoded.
                images[i] = null;
                images[i] = loadImage(in, buffer);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("Err");
        }
        // Only indexes 0 to 3 change musicSound. levelImageIndex never returns more than 3 for
        // levels 0 to 21.
        switch (levelImg) {
            case 0:
                musicSound = 2097158;
                break;
            case 1:
                musicSound = 2097159;
                break;
            case 2:
                musicSound = 2097160;
                break;
            case 3:
                musicSound = 2097161;
                break;
            default:
                break;
        }
    }

    /**
     * Groups levels by currentLevel + 1 in sixes. Levels 0 to 4 give 0, 5 to 10 give 1, 11 to 16
     * give 2 and 17 to 21 give 3. An unset level of -1 gives (0) / 6 = 0.
     */
    private int levelImageIndex() {
        int idx = (currentLevel + 1) / 6;
        if (idx >= 4) {
            idx %= 4;
        }
        return idx;
    }

    /**
     * Counts a loading step and repaints at once. The very first call holds the screen for 2.5 s
     * and then sets splashDone, which switches paintIntro from the still splash to the progress
     * display. Later calls during loading pause 100 ms each.
     */
    private void loadingTick() {
        loadTicks++;
        refresh();
        if (!splashDone) {
            try {
                Thread.sleep(2500);
            } catch (Exception e) {
            }
            splashDone = true;
        } else if (loading && splashDone) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        GameCanvas.dirty = false;
    }

    /**
     * Step 0 sets the soft keys and falls through to step 1 in the same tick. Step 1 then waits
     * for input. A key in the start mask opens the main menu at depth 0, and the exit key opens
     * the exit dialog.
     */
    private void runStartMenu() {
        switch (frameCounter) {
            case 0:
                setTranslated(true);
                showSoftKeys = true;
                setCommands(startCommand, exitCommand);
                GameCanvas.soundDue = true;
                frameCounter++;
            case 1:
                if (isActionPressed(4716542)) {
                    setScreen(MENU);
                    enterMenu(MENU_MAIN, true);
                }
                if (isActionPressed(524288)) {
                    setDialog(DIALOG_EXIT);
                }
                break;
            default:
                break;
        }
        if (GameCanvas.soundDue) {
            playSound(1);
        }
    }

    /**
     * Phase 0 draws the title image once and phase 1 draws the prompt text over it.
     */
    private void paintTitle(Graphics g) {
        switch (GameCanvas.phase) {
            case 0:
                int yOffset = 0;
                switch (1) {
                    case 0:
                        g.setColor(15360);
                        g.fillRect(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight);
                        yOffset = 10;
                        break;
                    case 1:
                        // The title image is raised 4 pixels on screens 128 pixels tall and 13
                        // pixels on screens 208 pixels tall.
                        if (GameCanvas.contentHeight == 128) {
                            yOffset = -4;
                        }
                        if (GameCanvas.contentHeight == 208) {
                            yOffset = -13;
                        }
                        break;
                    default:
                        break;
                }
                // The title is drawn through two clips, one for the top half and one for the
                // bottom half. The bottom clip adds contentHeight % 2, so an odd height such as
                // 131 splits into 65 and 66 rows and no row is missed.
                g.setClip(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight / 2);
                g.drawImage(images[17], GameCanvas.contentWidth / 2, yOffset, 1 | 16);
                g.setClip(0, GameCanvas.contentHeight / 2, GameCanvas.contentWidth, (GameCanvas.contentHeight / 2) + (GameCanvas.contentHeight % 2));
                g.drawImage(images[17], GameCanvas.contentWidth / 2, yOffset, 1 | 16);
                g.setClip(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight);
                GameCanvas.phase++;
                break;
            case 1:
                // The prompt uses the large font only on screens 240 pixels wide. Its y is two
                // thirds of the way down the area above the bottom 26 pixels, less half a line:
                // (208 - 26) * 2 / 3 = 121 on a screen 208 pixels tall.
                if (GameCanvas.contentWidth == 240) {
                    g.setFont(GameCanvas.largeFont);
                } else {
                    g.setFont(GameCanvas.smallFont);
                }
                // The prompt's first colour switches with hasFlag(8), so the text alternates
                // between two looks over time.
                if (GameCanvas.hasFlag(8)) {
                    menuRenderer.drawText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameCanvas.contentWidth / 2, (((GameCanvas.contentHeight - 26) * 2) / 3) - (GameCanvas.defaultFont.getHeight() / 2), 17, 16776960, 16744512);
                    break;
                } else {
                    menuRenderer.drawText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameCanvas.contentWidth / 2, (((GameCanvas.contentHeight - 26) * 2) / 3) - (GameCanvas.defaultFont.getHeight() / 2), 17, 0, 16744512);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Drives every menu from the id on top of menuStack. Step 0 fills menuItems for that id and
     * restores or resets the selection, and step 1 handles keys. Settings changes take effect
     * right away and are saved after each one.
     */
    private void runMainMenu() {
        // A sound change while in settings rebuilds the menu so the sound entry matches the
        // current state.
        if (GameCanvas.soundChanged && currentMenuId() == MENU_SETTINGS) {
            frameCounter = 0;
        }
        // direction for the select key; only the left/right keys lower a value
        boolean decrease = false;
        switch (frameCounter) {
            case 0:
                GameCanvas.phase = 0;
                showSoftKeys = true;
                // Help pages have no select action, so the left soft key is left blank there.
                if (currentMenuId() != MENU_HELP_ITEM) {
                    setCommands(selectCommand, backCommand);
                } else {
                    setCommands(primaryCommand, backCommand);
                }
                menuRenderer.clearSelections();
                switch (currentMenuId()) {
                    case MENU_MAIN:
                        GameCanvas.soundDue = true;
                        menuRenderer.setTitle("\u667a\u8dc3\u4e5d\u5bab");
                        menuItems[0].setAll("\u9009\u62e9\u573a\u9762", 0, true);
                        menuItems[1].setAll("\u8bbe\u7f6e", 0, true);
                        menuItems[2].setAll("\u5e2e\u52a9", 0, true);
                        menuItems[3].setAll("\u9000\u51fa", 0, true);
                        // The main menu keeps a restored selection only for index 3, the entry
                        // whose dialog can be cancelled back into this menu. Any other return
                        // starts at 0.
                        if (restoreSelection && savedSelection() == 3) {
                            menuRenderer.updateSelection(savedSelection());
                            break;
                        } else {
                            selectedIndex = 0;
                            menuRenderer.updateSelection(selectedIndex);
                            break;
                        }
                    case MENU_PAUSE:
                        GameCanvas.soundDue = true;
                        menuRenderer.setTitle("\u667a\u8dc3\u4e5d\u5bab");
                        menuItems[0].setAll("\u7ee7\u7eed\u6e38\u620f", 0, true);
                        menuItems[1].setAll("\u91cd\u8bd5", 0, true);
                        menuItems[2].setAll("\u8bbe\u7f6e", 0, true);
                        menuItems[3].setAll("\u5e2e\u52a9", 0, true);
                        menuItems[4].setAll("\u9996\u9875", 0, true);
                        menuItems[5].setAll("\u9000\u51fa", 0, true);
                        // The pause menu restores only indexes 4 and 5, the entries that open
                        // dialogs.
                        if (restoreSelection && (savedSelection() == 4 || savedSelection() == 5)) {
                            menuRenderer.updateSelection(savedSelection());
                            break;
                        } else {
                            selectedIndex = 0;
                            menuRenderer.updateSelection(selectedIndex);
                            break;
                        }
                    case MENU_SETTINGS: {
                        GameCanvas.soundDue = true;
                        menuRenderer.setTitle("\u8bbe\u7f6e");
                        // The three sound states live in two flags: sound and music on is 0, sound
                        // on without music is 1, and sound off is 2.
                        int soundMode;
                        if (GameCanvas.soundOn) {
                            if (GameCanvas.musicOn) {
                                soundMode = 0;
                            } else {
                                soundMode = 1;
                            }
                        } else {
                            soundMode = 2;
                        }
                        String emptyLabel = "";
                        String volumeLabel = "\u97f3\u91cf";
                        menuItems[0].setWithExtra("\u97f3\u6548", 2, true, soundMode);
                        menuItems[1].setWithExtra(volumeLabel, 3, false, GameCanvas.volumes[0]);
                        menuItems[2].setWithExtra(emptyLabel, 3, false, GameCanvas.volumes[1]);
                        menuItems[3].setWithFlag("\u632f\u52a8", 1, false, GameCanvas.vibrationOn);
                        menuItems[4].setWithFlag("\u80cc\u5149", 1, false, GameCanvas.backlightOn);
                        menuItems[5].setAll("\u7f3a\u7701\u8bbe\u5b9a", 0, true);
                        // The last entry is enabled only when the stack starts at the main menu,
                        // so it is disabled when settings is reached from the pause menu during
                        // play.
                        menuItems[6].setAll("\u6e38\u620f\u521d\u59cb\u5316", 0, menuStack[0][0] == MENU_MAIN);
                        // Settings restores only indexes 5 and 6, its two dialog entries.
                        if (restoreSelection && (savedSelection() == 5 || savedSelection() == 6)) {
                            menuRenderer.updateSelection(savedSelection());
                            break;
                        } else {
                            selectedIndex = 0;
                            menuRenderer.updateSelection(selectedIndex);
                            break;
                        }
                    }
                    case MENU_HELP:
                        GameCanvas.soundDue = true;
                        menuRenderer.setTitle("\u5e2e\u52a9");
                        menuItems[0].setWithLabel("\u6e38\u620f\u8bf4\u660e", 4, true, "help3.str");
                        menuItems[1].setWithLabel("\u6e38\u620f\u89c4\u5219", 4, true, "help0.str");
                        menuItems[2].setWithLabel("\u64cd\u4f5c\u8bf4\u660e", 4, true, "help1.str");
                        menuItems[3].setWithLabel("\u5ba2\u670d\u53ca\u7248\u6743\u4fe1\u606f", 4, true, "help2.str");
                        // Help always restores on return, because each of its entries opens a page
                        // that comes back through exitMenu.
                        if (!restoreSelection) {
                            selectedIndex = 0;
                            menuRenderer.updateSelection(selectedIndex);
                            break;
                        } else {
                            menuRenderer.updateSelection(savedSelection());
                            break;
                        }
                    default:
                        break;
                }
                // The flag is cleared so that later rebuilds, such as the one after a sound
                // change, start from the first entry.
                restoreSelection = false;
                frameCounter++;
                break;
            case 1:
                // On a help page, a fresh press of up or down moves at once, and holding the key
                // repeats on ticks where flags is even. In other menus only a fresh press moves
                // the selection.
                if (isActionOrHeld(65544) && MENU_HELP_ITEM == currentMenuId()) {
                    if (isActionPressed(65544) || GameCanvas.flags % 2 == 0) {
                        selectedIndex = menuRenderer.handleKey((byte) 2);
                        GameCanvas.phase = 1;
                    }
                } else if (isActionOrHeld(131584) && MENU_HELP_ITEM == currentMenuId()) {
                    if (isActionPressed(131584) || GameCanvas.flags % 2 == 0) {
                        selectedIndex = menuRenderer.handleKey((byte) 3);
                        GameCanvas.phase = 1;
                    }
                } else if (isActionPressed(65544)) {
                    if (MENU_HELP_ITEM != currentMenuId()) {
                        selectedIndex = menuRenderer.handleKey((byte) 2);
                        GameCanvas.phase = 1;
                    }
                } else if (isActionPressed(131584)) {
                    if (MENU_HELP_ITEM != currentMenuId()) {
                        selectedIndex = menuRenderer.handleKey((byte) 3);
                        GameCanvas.phase = 1;
                    }
                } else if (isActionPressed(4464704)) {
                    switch (currentMenuId()) {
                        case MENU_MAIN:
                            switch (selectedIndex) {
                                case 0:
                                    setScreen(GAME);
                                    // The first visit starts at level 0, and later visits keep the
                                    // level last played.
                                    if (currentLevel < 0) {
                                        currentLevel = 0;
                                        break;
                                    }
                                    break;
                                case 1:
                                    enterMenu(MENU_SETTINGS, false);
                                    break;
                                case 2:
                                    enterMenu(MENU_HELP, false);
                                    break;
                                case 3:
                                    setDialog(DIALOG_EXIT);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case MENU_PAUSE:
                            switch (selectedIndex) {
                                case 0:
                                    // Resumes the screen that opened the pause menu, kept in
                                    // screenHistory[1], with a full redraw from phase 0.
                                    stopSound();
                                    GameCanvas.phase = 0;
                                    GameCanvas.dirty = true;
                                    setScreen(screenHistory[1]);
                                    break;
                                case 1:
                                    stopSound();
                                    // Reloads the level's layout and empties the move history,
                                    // putting the cursor back on the centre cell (3, 3).
                                    loadLayout(currentLevel);
                                    moveIndex = 0;
                                    moveStack[moveIndex][0] = 3;
                                    moveStack[moveIndex][1] = 3;
                                    lastCursor[0] = 3;
                                    lastCursor[1] = 3;
                                    setScreen(MOVE);
                                    break;
                                case 2:
                                    enterMenu(MENU_SETTINGS, false);
                                    break;
                                case 3:
                                    enterMenu(MENU_HELP, false);
                                    break;
                                case 4:
                                    setDialog(DIALOG_HOME);
                                    break;
                                case 5:
                                    setDialog(DIALOG_EXIT);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case MENU_SETTINGS:
                            switch (selectedIndex) {
                                // With decrease false the sound mode advances 0 to 1, 1 to 2 and 2
                                // back to 0. The lowering branch runs 0 to 2, 2 to 1 and 1 to 0.
                                // Both flags are set to match the new mode.
                                case 0: {
                                    int soundMode;
                                    if (decrease) {
                                        if (GameCanvas.soundOn) {
                                            if (GameCanvas.musicOn) {
                                                soundMode = 2;
                                                GameCanvas.soundOn = false;
                                            } else {
                                                soundMode = 0;
                                                GameCanvas.soundOn = true;
                                                GameCanvas.musicOn = true;
                                            }
                                        } else {
                                            soundMode = 1;
                                            GameCanvas.soundOn = true;
                                            GameCanvas.musicOn = false;
                                        }
                                    } else if (GameCanvas.soundOn) {
                                        if (GameCanvas.musicOn) {
                                            soundMode = 1;
                                            GameCanvas.soundOn = true;
                                            GameCanvas.musicOn = false;
                                        } else {
                                            soundMode = 2;
                                            GameCanvas.soundOn = false;
                                        }
                                    } else {
                                        soundMode = 0;
                                        GameCanvas.soundOn = true;
                                        GameCanvas.musicOn = true;
                                    }
                                    menuItems[0].setExtra(soundMode);
                                    GameCanvas.phase = 1;
                                    break;
                                }
                                case 1:
                                    // Volume moves in steps of 10 and is clamped to 0 to 100, so
                                    // 100 + 10 stays at 100 and 0 - 10 stays at 0. With audioMode
                                    // 1, playback is stopped before the change, and setVolume
                                    // applies the new value.
                                    if (GameCanvas.audioMode == 1) {
                                        stopSound();
                                    }
                                    if (decrease) {
                                        GameCanvas.volumes[0] -= 10;
                                        if (GameCanvas.volumes[0] < 0) {
                                            GameCanvas.volumes[0] = 0;
                                        }
                                    } else {
                                        GameCanvas.volumes[0] += 10;
                                        if (GameCanvas.volumes[0] > 100) {
                                            GameCanvas.volumes[0] = 100;
                                        }
                                    }
                                    menuItems[1].setExtra(GameCanvas.volumes[0]);
                                    setVolume(GameCanvas.volumes[0], true);
                                    GameCanvas.phase = 1;
                                    break;
                                case 2:
                                    if (GameCanvas.audioMode == 1) {
                                        stopSound();
                                    }
                                    if (decrease) {
                                        GameCanvas.volumes[1] -= 10;
                                        if (GameCanvas.volumes[1] < 0) {
                                            GameCanvas.volumes[1] = 0;
                                        }
                                    } else {
                                        GameCanvas.volumes[1] += 10;
                                        if (GameCanvas.volumes[1] > 100) {
                                            GameCanvas.volumes[1] = 100;
                                        }
                                    }
                                    menuItems[2].setExtra(GameCanvas.volumes[1]);
                                    setVolume(GameCanvas.volumes[1], false);
                                    GameCanvas.phase = 1;
                                    break;
                                case 3:
                                    // Each toggle is followed by a vibrate(200) and a short sleep.
                                    GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                                    menuItems[3].setFlag(GameCanvas.vibrationOn);
                                    vibrate(200);
                                    sleep(100);
                                    GameCanvas.phase = 1;
                                    break;
                                case 4:
                                    GameCanvas.backlightOn = !GameCanvas.backlightOn;
                                    menuItems[4].setFlag(GameCanvas.backlightOn);
                                    GameCanvas.phase = 1;
                                    break;
                                case 5:
                                    setDialog(DIALOG_RESET_SETTINGS);
                                    break;
                                case 6:
                                    setDialog(DIALOG_RESET_GAME);
                                    break;
                                default:
                                    break;
                            }
                            // After any settings action, the menu sound is requested again if
                            // sound is on or stopped if it is off, and the settings are saved at
                            // once.
                            if (GameCanvas.soundOn) {
                                GameCanvas.soundDue = true;
                            } else {
                                stopSound();
                            }
                            saveProgress(0);
                            break;
                        case MENU_HELP:
                            menuRenderer.handleKey((byte) 1);
                            enterMenu(MENU_HELP_ITEM, false);
                            break;
                        default:
                            break;
                    }
                } else if (isActionPressed(49312)) {
                    boolean leftPressed = isActionPressed(16416);
                    switch (currentMenuId()) {
                        case MENU_SETTINGS:
                            switch (selectedIndex) {
                                case 0: {
                                    int soundMode;
                                    if (leftPressed) {
                                        if (GameCanvas.soundOn) {
                                            if (GameCanvas.musicOn) {
                                                soundMode = 2;
                                                GameCanvas.soundOn = false;
                                            } else {
                                                soundMode = 0;
                                                GameCanvas.soundOn = true;
                                                GameCanvas.musicOn = true;
                                            }
                                        } else {
                                            soundMode = 1;
                                            GameCanvas.soundOn = true;
                                            GameCanvas.musicOn = false;
                                        }
                                    } else if (GameCanvas.soundOn) {
                                        if (GameCanvas.musicOn) {
                                            soundMode = 1;
                                            GameCanvas.soundOn = true;
                                            GameCanvas.musicOn = false;
                                        } else {
                                            soundMode = 2;
                                            GameCanvas.soundOn = false;
                                        }
                                    } else {
                                        soundMode = 0;
                                        GameCanvas.soundOn = true;
                                        GameCanvas.musicOn = true;
                                    }
                                    menuItems[0].setExtra(soundMode);
                                    GameCanvas.phase = 1;
                                    break;
                                }
                                case 1:
                                    if (GameCanvas.audioMode == 1) {
                                        stopSound();
                                    }
                                    if (leftPressed) {
                                        GameCanvas.volumes[0] -= 10;
                                        if (GameCanvas.volumes[0] < 0) {
                                            GameCanvas.volumes[0] = 0;
                                        }
                                    } else {
                                        GameCanvas.volumes[0] += 10;
                                        if (GameCanvas.volumes[0] > 100) {
                                            GameCanvas.volumes[0] = 100;
                                        }
                                    }
                                    menuItems[1].setExtra(GameCanvas.volumes[0]);
                                    setVolume(GameCanvas.volumes[0], true);
                                    GameCanvas.phase = 1;
                                    break;
                                case 2:
                                    if (GameCanvas.audioMode == 1) {
                                        stopSound();
                                    }
                                    if (leftPressed) {
                                        GameCanvas.volumes[1] -= 10;
                                        if (GameCanvas.volumes[1] < 0) {
                                            GameCanvas.volumes[1] = 0;
                                        }
                                    } else {
                                        GameCanvas.volumes[1] += 10;
                                        if (GameCanvas.volumes[1] > 100) {
                                            GameCanvas.volumes[1] = 100;
                                        }
                                    }
                                    menuItems[2].setExtra(GameCanvas.volumes[1]);
                                    setVolume(GameCanvas.volumes[1], false);
                                    GameCanvas.phase = 1;
                                    break;
                                case 3:
                                    GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                                    menuItems[3].setFlag(GameCanvas.vibrationOn);
                                    vibrate(200);
                                    sleep(100);
                                    GameCanvas.phase = 1;
                                    break;
                                case 4:
                                    GameCanvas.backlightOn = !GameCanvas.backlightOn;
                                    menuItems[4].setFlag(GameCanvas.backlightOn);
                                    GameCanvas.phase = 1;
                                    break;
                                default:
                                    break;
                            }
                            if (GameCanvas.soundOn) {
                                GameCanvas.soundDue = true;
                            } else {
                                stopSound();
                            }
                            saveProgress(0);
                            break;
                        default:
                            break;
                    }
                } else if (isActionPressed(524288)) {
                    switch (currentMenuId()) {
                        case MENU_MAIN:
                            stopSound();
                            setScreen(TITLE);
                            break;
                        case MENU_PAUSE:
                            stopSound();
                            GameCanvas.dirty = true;
                            setScreen(screenHistory[1]);
                            break;
                        // A help page first tells the renderer to leave the page, then falls
                        // through to pop the menu stack the same way settings and help do.
                        case MENU_HELP_ITEM:
                            menuRenderer.handleKey((byte) 6);
                        case MENU_SETTINGS:
                        case MENU_HELP:
                            System.gc();
                            exitMenu();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // The dirty flag is cleared while on the menu screen. Leaving to another screen keeps it,
        // so the target screen can repaint in full.
        if (screenHistory[0] == MENU) {
            GameCanvas.dirty = false;
        }
        stopSound();
    }

    /**
     * Paints the renderer's three parts in order. When a key handler sets phase to 1, only parts 1
     * and 2 are repainted on the next frame.
     */
    private void paintMainMenu(Graphics g) {
        switch (GameCanvas.phase) {
            case 0:
                menuRenderer.paintScreen(g, 0);
                GameCanvas.phase++;
            case 1:
                menuRenderer.paintScreen(g, 1);
                GameCanvas.phase++;
            case 2:
                menuRenderer.paintScreen(g, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Together with savedSelection, reads the top row entry at the current depth of menuStack.
     */
    private int currentMenuId() {
        return menuStack[0][menuDepth];
    }

    private int savedSelection() {
        return menuStack[1][menuDepth];
    }

    /**
     * reset puts id at depth 0 and discards the stack. Otherwise the current selection is saved at
     * this depth and id is pushed one deeper, unless id equals the menu just below the top, in
     * which case the call returns with no change. After a push or reset, frameCounter and phase go
     * to 0 so runMainMenu rebuilds the items.
     */
    private void enterMenu(int id, boolean reset) {
        if (reset) {
            menuDepth = 0;
        } else if (menuDepth > 0 && id == menuStack[0][menuDepth - 1]) {
            return;
        } else {
            menuStack[1][menuDepth] = selectedIndex;
            menuDepth++;
        }
        menuStack[0][menuDepth] = id;
        frameCounter = 0;
        GameCanvas.phase = 0;
    }

    /**
     * Pops one level and has the rebuilt menu restore its saved selection. At depth 0 nothing
     * changes.
     */
    private void exitMenu() {
        if (menuDepth > 0) {
            menuDepth--;
            restoreSelection = true;
            frameCounter = 0;
            GameCanvas.phase = 0;
        }
    }

    /**
     * Level select screen. Step 0 resets the move history, loads the layout and falls into step 1,
     * which handles keys. Left and right change the level with wraparound, so 0 goes back to 21
     * and 21 goes on to 0. Up and down cycle imageSet through -1 and 0 to 3. Select starts play on
     * MOVE and back returns to the main menu.
     */
    private void runGame() {
        switch (frameCounter) {
            case 0:
                GameCanvas.soundDue = true;
                setCommands(startCommand, backCommand);
                moveIndex = 0;
                moveStack[moveIndex][0] = 3;
                moveStack[moveIndex][1] = 3;
                lastCursor[0] = 3;
                lastCursor[1] = 3;
                loadLayout(currentLevel);
                GameCanvas.phase = 0;
                frameCounter++;
            case 1:
                int levelImg = levelImageIndex();
                if (isActionPressed(16416)) {
                    // A level change within the same image group only restarts step 0, which
                    // reloads the layout and repaints.
                    frameCounter = 0;
                    clearUpdating();
                    if (currentLevel > 0) {
                        currentLevel--;
                    } else {
                        currentLevel = 21;
                    }
                    // When the new level falls in another image group and images follow the level,
                    // frameCounter goes to 2. runGame has no step 2, so it idles while paintGame's
                    // phase 2 runs the wipe and then sets step 3. For example, going from level 4
                    // to level 5 moves levelImageIndex from 0 to 1.
                    if (levelImg != levelImageIndex() && imageSet < 0) {
                        resetFrames();
                        frameCounter = 2;
                        GameCanvas.phase = 2;
                    }
                    saveProgress(0);
                } else if (isActionPressed(32896)) {
                    clearUpdating();
                    frameCounter = 0;
                    if (currentLevel < 21) {
                        currentLevel++;
                    } else {
                        currentLevel = 0;
                    }
                    if (levelImg != levelImageIndex() && imageSet < 0) {
                        resetFrames();
                        frameCounter = 2;
                        GameCanvas.phase = 2;
                    }
                    saveProgress(0);
                } else if (isActionPressed(131584) || isActionPressed(65544)) {
                    // The down key steps imageSet forward (3 wraps to -1) and the up key steps it
                    // back (-1 wraps to 3). Every change goes through the wipe and reload.
                    if (isActionPressed(131584)) {
                        if (imageSet < 3) {
                            imageSet++;
                        } else {
                            imageSet = -1;
                        }
                    } else if (imageSet > -1) {
                        imageSet--;
                    } else {
                        imageSet = 3;
                    }
                    resetFrames();
                    frameCounter = 2;
                    GameCanvas.phase = 2;
                    saveProgress(0);
                } else if (isActionPressed(4464704)) {
                    playSound(1048837);
                    setScreen(MOVE);
                    saveProgress(0);
                } else if (isActionPressed(524288)) {
                    setScreen(MENU);
                    enterMenu(MENU_MAIN, true);
                }
                break;
            // Reached when the wipe has finished. It reloads the layout and the image set, where
            // -1 follows the level, and returns to input with a full repaint from phase 0.
            case 3:
                loadLayout(currentLevel);
                loadLevelImages(imageSet);
                frameCounter = 1;
                GameCanvas.phase = 0;
                break;
            default:
                break;
        }
        stopSound();
    }

    /**
     * Phase 0 draws the board and the header with the image-set row, then falls into phase 1.
     * Phase 1 redraws only the animated parts on each frame: arrow strips beside the level number,
     * two strips at the left of the image-set row, and a badge at two fixed spots when the level
     * has a result. Phase 2 runs the wipe.
     */
    private void paintGame(Graphics g) {
        int imgIdx = 0;
        switch (GameCanvas.phase) {
            case 0:
                paintBoard(g);
                paintBoardTop(g, true);
                // Status 1 shows image 15 and status 2 shows image 16. Any other status shows no
                // badge.
                if (levelStatus[currentLevel] == 1) {
                    imgIdx = 15;
                } else if (levelStatus[currentLevel] == 2) {
                    imgIdx = 16;
                }
                GameCanvas.phase++;
            case 1:
                g.setClip(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight - 26);
                // bx centres the header, which is image 13 plus two digit cells. The left arrow
                // starts three eighths of its strip width before bx, and the right arrow starts
                // one eighth past contentWidth - bx.
                int bx = (GameCanvas.contentWidth - (images[13].getWidth() + ((images[14].getWidth() / 10) * 2))) / 2;
                clipRegion(g, (bx - ((images[1].getWidth() * 3) / 8)) + 0, 0 + 0, 21 - 0, 21 - 0);
                paintAnimatedImage(g, images[1], (bx - ((images[1].getWidth() * 3) / 8)) + 0, 0 + 0);
                clipRegion(g, ((GameCanvas.contentWidth - bx) + (images[2].getWidth() / 8)) + 0, 0 + 0, 21 - 0, 21 - 0);
                paintAnimatedImage(g, images[2], ((GameCanvas.contentWidth - bx) + (images[2].getWidth() / 8)) + 0, 0 + 0);
                int bx2 = (GameCanvas.contentWidth - ((images[3].getWidth() / 4) + images[20].getWidth() + images[26].getWidth() + images[22].getWidth())) / 2;
                clipRegion(g, bx2, GameCanvas.contentHeight - 26 - ((images[2].getHeight() * 23) / 14), 21, 21);
                paintAnimatedImage(g, images[3], bx2, GameCanvas.contentHeight - 26 - ((images[2].getHeight() * 23) / 14));
                clipRegion(g, bx2, GameCanvas.contentHeight - 26 - ((images[2].getHeight() * 9) / 14), 21, 13);
                paintAnimatedImage(g, images[0], bx2, GameCanvas.contentHeight - 26 - ((images[2].getHeight() * 9) / 14));
                if (levelStatus[currentLevel] == 1) {
                    imgIdx = 15;
                } else if (levelStatus[currentLevel] == 2) {
                    imgIdx = 16;
                }
                if (imgIdx != 0) {
                    // The badges sit at the pixel origins of cells (1, 1) and (6, 1): 1 × 21 + 31
                    // = 52 and 6 × 21 + 31 = 157. Each wobbles in its own pattern.
                    paintHighlight(g, 0, imgIdx, 52, 52 - boardYOffset);
                    paintHighlight(g, 1, imgIdx, 157, 52 - boardYOffset);
                }
                // If a wipe is still unfinished, phase 1 hands painting back to phase 2 so the
                // wipe can complete.
                if (wiping) {
                    GameCanvas.phase = 2;
                    break;
                }
                break;
            case 2:
                if (paintWipe(g, 0, GameCanvas.contentWidth, GameCanvas.contentHeight - 26)) {
                    frameCounter = 3;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws image 13 followed by two digits cut from image 14, a strip of ten equal digit cells.
     * Each digit is drawn with the strip shifted left by digit × cell width under a one-cell clip,
     * so currentLevel 11 shows 12 with tens 1 and ones 2. When arrows is true, it also draws the
     * image-set row at the bottom: image 20, then image 21 when the set follows the level, or
     * image 26 and image 22 + imageSet when a set is fixed.
     */
    private void paintBoardTop(Graphics g, boolean arrows) {
        int w = images[13].getWidth();
        int numW = images[14].getWidth() / 10;
        int bx = (GameCanvas.contentWidth - (w + (numW * 2))) / 2;
        g.drawImage(images[13], bx, 0 + 0, 4 | 16);
        g.setClip(bx + w, 0 + 0, numW, images[14].getHeight());
        g.drawImage(images[14], (bx + w) - (((currentLevel + 1) / 10) * numW), 0 + 0, 4 | 16);
        g.setClip((bx + w) + numW, 0 + 0, numW, images[14].getHeight());
        g.drawImage(images[14], ((bx + w) + numW) - (((currentLevel + 1) % 10) * numW), 0 + 0, 4 | 16);
        if (arrows) {
            int aw = images[3].getWidth() / 4;
            int cw = images[20].getWidth();
            int ow = images[26].getWidth();
            int ih = images[22].getWidth();
            int h = images[20].getHeight();
            int bx2 = (GameCanvas.contentWidth - (((aw + cw) + ow) + ih)) / 2;
            g.setClip(bx2 + aw, GameCanvas.contentHeight - 26 - h, cw, images[20].getHeight());
            g.drawImage(images[20], bx2 + aw, GameCanvas.contentHeight - 26 - h, 4 | 16);
            g.setClip(bx2 + aw + cw, GameCanvas.contentHeight - 26 - h, ow + ih, h);
            if (imageSet >= 0) {
                g.drawImage(images[26], bx2 + aw + cw, GameCanvas.contentHeight - 26 - h, 4 | 16);
                g.drawImage(images[22 + imageSet], bx2 + aw + cw + ow, GameCanvas.contentHeight - 26 - h, 4 | 16);
            } else {
                g.drawImage(images[21], bx2 + aw + cw, GameCanvas.contentHeight - 26 - h, 4 | 16);
            }
        }
        // The clip is restored to the whole screen so later drawing is not cut to the last digit
        // or row.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws image imgIdx centred on (cx, cy) with a wobble of aw pixels: 2 on screens at least 176
     * pixels wide, otherwise 1. The clip is the image padded by aw on every side, and the
     * background is drawn first to erase the previous position. With dir 0 both axes shift by -aw
     * when flags % 4 is 0 or 1. With dir 1 x shifts on 2 or 3 and y shifts on 0 or 1.
     */
    private void paintHighlight(Graphics g, int dir, int imgIdx, int cx, int cy) {
        int aw = 1;
        if (GameCanvas.contentWidth >= 176) {
            aw = 2;
        }
        g.setClip(((cx + 0) - aw) - (images[imgIdx].getWidth() / 2), ((cy + 0) - aw) - (images[imgIdx].getHeight() / 2), images[imgIdx].getWidth() + aw * 2, images[imgIdx].getHeight() + aw * 2);
        g.drawImage(images[31], 0 + 0, 0 - boardYOffset, 4 | 16);
        if (dir == 0) {
            g.drawImage(images[imgIdx], (cx + ((GameCanvas.flags % 4 == 2 || GameCanvas.flags % 4 == 3) ? 0 : -aw)) + 0, (cy + ((GameCanvas.flags % 4 == 2 || GameCanvas.flags % 4 == 3) ? 0 : -aw)) + 0, 2 | 1);
        }
        if (dir == 1) {
            g.drawImage(images[imgIdx], (cx + ((GameCanvas.flags % 4 == 0 || GameCanvas.flags % 4 == 1) ? 0 : -aw)) + 0, (cy + ((GameCanvas.flags % 4 == 2 || GameCanvas.flags % 4 == 3) ? 0 : -aw)) + 0, 2 | 1);
        }
        if (dir == 2) {
            g.drawImage(images[imgIdx], (cx + ((GameCanvas.flags % 4 == 2 || GameCanvas.flags % 4 == 3) ? 0 : -aw)) + 0, (cy + ((GameCanvas.flags % 4 == 0 || GameCanvas.flags % 4 == 1) ? 0 : -aw)) + 0, 2 | 1);
        }
        if (dir == 3) {
            g.drawImage(images[imgIdx], (cx + ((GameCanvas.flags % 4 == 0 || GameCanvas.flags % 4 == 1) ? 0 : -aw)) + 0, (cy + ((GameCanvas.flags % 4 == 0 || GameCanvas.flags % 4 == 1) ? 0 : -aw)) + 0, 2 | 1);
        }
    }

    /**
     * Play screen. Step 0 sets the right soft key to back or undo, depending on whether a jump has
     * been made, and falls through. Step 1 checks for the end of the level, moves the cursor,
     * starts a jump on select, opens the pause menu or undoes. Each cursor move keeps the old cell
     * in lastCursor for paintMove to erase.
     */
    private void runMove() {
        switch (frameCounter) {
            case 0:
                resetFrames();
                if (moveIndex == 0) {
                    setCommands(menuCommand, backCommand);
                } else {
                    setCommands(menuCommand, undoCommand);
                }
                GameCanvas.soundDue = true;
                frameCounter++;
            case 1:
                // The phase passes 0 only after paintMove has drawn once on this screen, so the
                // result check waits until the board after the last jump is on show.
                if (GameCanvas.phase > 0) {
                    // One peg in the centre records status 1. One peg elsewhere records 2 but
                    // never overwrites an earlier 1. Pegs left with no jump anywhere move to the
                    // retry screen without saving.
                    switch (remainingKind()) {
                        case 1:
                            solved = true;
                            setScreen(HOME);
                            levelStatus[currentLevel] = 1;
                            saveProgress(0);
                            return;
                        case 2:
                            solved = false;
                            setScreen(HOME);
                            if (levelStatus[currentLevel] != 1) {
                                levelStatus[currentLevel] = 2;
                            }
                            saveProgress(0);
                            return;
                        case 3:
                            setScreen(RETRY);
                            break;
                        default:
                            break;
                    }
                }
                if (isActionPressed(16416)) {
                    // cellAt gives 2 for off-grid cells and for layout cells marked 2, so the
                    // cursor stays on playable cells. For example, left from (0, 3) reads off the
                    // grid and is ignored.
                    if (cellAt(-1, 0, true) != 2) {
                        lastCursor[0] = moveStack[moveIndex][0];
                        moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] - 1);
                    }
                } else if (isActionPressed(32896)) {
                    if (cellAt(1, 0, true) != 2) {
                        lastCursor[0] = moveStack[moveIndex][0];
                        moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] + 1);
                    }
                } else if (isActionPressed(65544)) {
                    if (cellAt(0, -1, true) != 2) {
                        lastCursor[1] = moveStack[moveIndex][1];
                        moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] - 1);
                    }
                } else if (isActionPressed(131584)) {
                    if (cellAt(0, 1, true) != 2) {
                        lastCursor[1] = moveStack[moveIndex][1];
                        moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] + 1);
                    }
                } else if (isActionPressed(4202560)) {
                    // A single direction bit jumps at once. Several bits, such as 1 | 4 = 5, open
                    // the hint screen so the player can pick one. A mask of 0 means no peg or no
                    // jump, and nothing happens.
                    byte dir = jumpMask(0, 0);
                    if (dir > 0) {
                        switch (dir) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                forwardMove = true;
                                // A new entry starts as a copy of the cursor and is moved two
                                // cells in the jump direction. That landing cell is also kept in
                                // bytes 2 and 3, and the direction goes into the entry below. For
                                // example, cursor (3, 5) jumping up (1) pushes (3, 3), and the
                                // previous top stores 1.
                                moveIndex++;
                                moveStack[moveIndex][0] = moveStack[moveIndex - 1][0];
                                moveStack[moveIndex][1] = moveStack[moveIndex - 1][1];
                                setScreen(JUMP);
                                if (dir == 1) {
                                    moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] - 2);
                                }
                                if (dir == 2) {
                                    moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] + 2);
                                }
                                if (dir == 4) {
                                    moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] + 2);
                                }
                                if (dir == 8) {
                                    moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] - 2);
                                }
                                moveStack[moveIndex][2] = moveStack[moveIndex][0];
                                moveStack[moveIndex][3] = moveStack[moveIndex][1];
                                moveStack[moveIndex - 1][4] = dir;
                                break;
                            default:
                                // several jumps possible: let the player pick a direction
                                playSound(1048837);
                                setScreen(HINT);
                                break;
                        }
                    }
                } else if (isActionPressed(262144)) {
                    setScreen(MENU);
                    enterMenu(MENU_PAUSE, true);
                }
                // Back undoes the last jump when there is one; otherwise it leaves to level
                // select. moveIndex is lowered before JUMP runs, so the animation reads the popped
                // entry at moveIndex + 1.
                if (isActionPressed(524288)) {
                    if (moveIndex > 0) {
                        setScreen(JUMP);
                        forwardMove = false;
                        if (moveIndex == 1) {
                            // Only the cursor bytes of entry 1 return to the centre. Its landing
                            // bytes 2 and 3, which the undo animation starts from, are left alone.
                            moveStack[moveIndex][0] = 3;
                            moveStack[moveIndex][1] = 3;
                        }
                        moveIndex--;
                    } else {
                        stopSound();
                        setScreen(GAME);
                    }
                }
                break;
            default:
                break;
        }
        // Not on level select, where playSound was already called when the board was entered.
        if (screenHistory[0] != GAME && GameCanvas.soundDue) {
            playSound(musicSound);
        }
    }

    /**
     * Phase 0 paints the whole board and falls into phase 1. Phase 1 runs on every frame and
     * touches only the cells near the cursor.
     */
    private void paintMove(Graphics g) {
        int imgIdx = 0;
        switch (GameCanvas.phase) {
            case 0:
                paintBoard(g);
                GameCanvas.phase++;
            case 1:
                if (lastCursor[0] != moveStack[moveIndex][0] || lastCursor[1] != moveStack[moveIndex][1]) {
                    // The old area is read relative to the current cursor. With old (3, 3) and new
                    // (4, 3), offsetX is -1, so cellAt(-1 + i, j) reads the cells around (3, 3).
                    // Pegs are redrawn with image 28, and every other cell gets code 100, which
                    // only restores the background.
                    int offsetX = lastCursor[0] - moveStack[moveIndex][0];
                    int offsetY = lastCursor[1] - moveStack[moveIndex][1];
                    for (int i = -1; i <= 1; i++) {
                        for (int j = -1; j <= 1; j++) {
                            if (cellAt(offsetX + i, offsetY + j, true) == 1) {
                                paintCell(g, 28, lastCursor[0] + i, lastCursor[1] + j);
                            } else {
                                paintCell(g, 100, lastCursor[0] + i, lastCursor[1] + j);
                            }
                        }
                    }
                    lastCursor[0] = moveStack[moveIndex][0];
                    lastCursor[1] = moveStack[moveIndex][1];
                }
                // Arrows mark each possible jump. Image 30 marks a peg under the cursor and image
                // 8 an empty hole. A cell reading 2 gets no cursor image.
                paintJumpMarks(g, jumpMask(0, 0), 0);
                if (cellAt(0, 0, true) == 1) {
                    paintCell(g, 30, moveStack[moveIndex][0], moveStack[moveIndex][1]);
                } else if (cellAt(0, 0, true) == 0) {
                    paintCell(g, 8, moveStack[moveIndex][0], moveStack[moveIndex][1]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Direction picker opened when more than one jump is possible. Only directions in legalMoves
     * are accepted, and the chosen one pushes a move exactly as runMove does and starts JUMP.
     * Select or back return to MOVE without jumping, and the pause key opens the pause menu.
     */
    private void runHint() {
        int dir = 0;
        switch (frameCounter) {
            case 0:
                GameCanvas.soundDue = true;
                resetFrames();
                setCommands(menuCommand, cancelCommand);
                legalMoves = jumpMask(0, 0);
                frameCounter++;
            case 1:
                if (isActionPressed(16416) && (legalMoves & 8) > 0) {
                    dir = 8;
                } else if (isActionPressed(32896) && (legalMoves & 2) > 0) {
                    dir = 2;
                } else if (isActionPressed(65544) && (legalMoves & 1) > 0) {
                    dir = 1;
                } else if (isActionPressed(131584) && (legalMoves & 4) > 0) {
                    dir = 4;
                }
                if (isActionPressed(4202560)) {
                    setScreen(MOVE);
                }
                if (dir > 0) {
                    forwardMove = true;
                    moveIndex++;
                    moveStack[moveIndex][0] = moveStack[moveIndex - 1][0];
                    moveStack[moveIndex][1] = moveStack[moveIndex - 1][1];
                    setScreen(JUMP);
                    if (dir == 1) {
                        moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] - 2);
                    }
                    if (dir == 2) {
                        moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] + 2);
                    }
                    if (dir == 4) {
                        moveStack[moveIndex][1] = (byte) (moveStack[moveIndex][1] + 2);
                    }
                    if (dir == 8) {
                        moveStack[moveIndex][0] = (byte) (moveStack[moveIndex][0] - 2);
                    }
                    moveStack[moveIndex][2] = moveStack[moveIndex][0];
                    moveStack[moveIndex][3] = moveStack[moveIndex][1];
                    moveStack[moveIndex - 1][4] = (byte) dir;
                }
                if (isActionPressed(262144)) {
                    setScreen(MENU);
                    enterMenu(MENU_PAUSE, true);
                }
                if (isActionPressed(524288)) {
                    setScreen(MOVE);
                }
                break;
            default:
                break;
        }
        if (GameCanvas.soundDue) {
            playSound(musicSound);
        }
    }

    /**
     * The full board is redrawn only when the canvas is dirty. Otherwise only the arrows are
     * drawn, from the second strip set (images 4 to 7), followed by the cursor.
     */
    private void paintHint(Graphics g) {
        switch (GameCanvas.phase) {
            case 0:
                if (GameCanvas.dirty) {
                    paintBoard(g);
                }
                GameCanvas.phase++;
            case 1:
                paintJumpMarks(g, legalMoves, 1);
                if (cellAt(0, 0, true) == 1) {
                    paintCell(g, 30, moveStack[moveIndex][0], moveStack[moveIndex][1]);
                } else if (cellAt(0, 0, true) == 0) {
                    paintCell(g, 8, moveStack[moveIndex][0], moveStack[moveIndex][1]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates one jump or undo over steps 0 to 6, one step per update. Board changes follow the
     * animation: the start cell empties at step 1, the end cell fills at step 4, and the middle
     * peg is removed or put back at step 5. An undo returns to MOVE at step 5. A jump waits in
     * step 6 until flags passes 4, so the removal effect can play.
     */
    private void runJump() {
        switch (frameCounter) {
            case 0:
                setCommands(primaryCommand, secondaryCommand);
                resetFrames();
                playSound(1048842);
                // For a jump, the start is the cursor of the entry below the top and the end is
                // the new top. For an undo, moveIndex has already been lowered, so the start is
                // the landing kept in the popped entry and the end is the cursor of the new top,
                // where that jump began.
                if (forwardMove) {
                    fromPos[0] = moveStack[moveIndex - 1][0];
                    fromPos[1] = moveStack[moveIndex - 1][1];
                    toPos[0] = moveStack[moveIndex][0];
                    toPos[1] = moveStack[moveIndex][1];
                    jumpDirection = moveStack[moveIndex - 1][4];
                } else {
                    fromPos[0] = moveStack[moveIndex + 1][2];
                    fromPos[1] = moveStack[moveIndex + 1][3];
                    toPos[0] = moveStack[moveIndex][0];
                    toPos[1] = moveStack[moveIndex][1];
                    jumpDirection = moveStack[moveIndex][4];
                    // An undo travels the opposite way, so the stored bit is swapped: up (1) with
                    // down (4), and right (2) with left (8).
                    if (jumpDirection == 1) {
                        jumpDirection = 4;
                    } else if (jumpDirection == 4) {
                        jumpDirection = 1;
                    } else if (jumpDirection == 2) {
                        jumpDirection = 8;
                    } else if (jumpDirection == 8) {
                        jumpDirection = 2;
                    }
                }
                // Here dotPos holds cell coordinates times 21. The board origin (31, 31 -
                // boardYOffset) is added at the end of every step.
                dotPos[0] = fromPos[0] * 21;
                dotPos[1] = fromPos[1] * 21;
                frameCounter++;
                break;
            case 1:
                if (forwardMove) {
                    // The peg leaves its start cell here, and paintJump draws it as the moving
                    // image until step 4 places it.
                    board[moveStack[moveIndex - 1][0]][moveStack[moveIndex - 1][1]] = 0;
                } else {
                    board[moveStack[moveIndex + 1][2]][moveStack[moveIndex + 1][3]] = 0;
                }
                switch (jumpDirection) {
                    case 1:
                        dotPos[0] = fromPos[0] * 21;
                        dotPos[1] = (fromPos[1] * 21) - 3;
                        break;
                    case 2:
                        dotPos[0] = (fromPos[0] * 21) + 3;
                        dotPos[1] = (fromPos[1] * 21) - 3;
                        break;
                    case 4:
                        dotPos[0] = fromPos[0] * 21;
                        dotPos[1] = (fromPos[1] * 21) + 3;
                        break;
                    case 8:
                        dotPos[0] = (fromPos[0] * 21) - 3;
                        dotPos[1] = (fromPos[1] * 21) - 3;
                        break;
                    default:
                        break;
                }
                frameCounter++;
                break;
            case 2:
                // The middle frame keeps one axis and centres the other between start and end. The
                // kept axis already has the origin added, so the origin is subtracted first.
                // Example, up from (3, 5) to (3, 3) with offset 0: step 0 gives (94, 136) and step
                // 1 gives (94, 133). Step 2 gives x = 94 - 31 + 31 = 94 and y = 8 × 21 / 2 + 31 =
                // 115, and step 3 gives (94, 97).
                switch (jumpDirection) {
                    case 1:
                    case 4:
                        dotPos[0] = dotPos[0] - 31;
                        dotPos[1] = ((toPos[1] + fromPos[1]) * 21) / 2;
                        break;
                    case 2:
                    case 8:
                        dotPos[0] = ((toPos[0] + fromPos[0]) * 21) / 2;
                        dotPos[1] = dotPos[1] - (31 - boardYOffset);
                        break;
                    default:
                        break;
                }
                frameCounter++;
                break;
            case 3:
                switch (jumpDirection) {
                    case 1:
                        dotPos[0] = toPos[0] * 21;
                        dotPos[1] = (toPos[1] * 21) + 3;
                        break;
                    case 4:
                        dotPos[0] = toPos[0] * 21;
                        dotPos[1] = (toPos[1] * 21) - 3;
                        break;
                    case 2:
                        dotPos[0] = (toPos[0] * 21) - 3;
                        dotPos[1] = (toPos[1] * 21) - 3;
                        break;
                    case 8:
                        dotPos[0] = (toPos[0] * 21) + 3;
                        dotPos[1] = (toPos[1] * 21) - 3;
                        break;
                    default:
                        break;
                }
                frameCounter++;
                break;
            case 4:
                // Phase 1 tells paintJump to draw the peg settled at its end cell.
                GameCanvas.phase = 1;
                board[moveStack[moveIndex][0]][moveStack[moveIndex][1]] = 1;
                frameCounter++;
                break;
            case 5:
                resetFrames();
                GameCanvas.phase = 2;
                if (forwardMove) {
                    midPos[0] = (moveStack[moveIndex][0] + moveStack[moveIndex - 1][0]) / 2;
                    midPos[1] = (moveStack[moveIndex][1] + moveStack[moveIndex - 1][1]) / 2;
                    board[midPos[0]][midPos[1]] = 0;
                    frameCounter++;
                } else {
                    midPos[0] = (moveStack[moveIndex][0] + moveStack[moveIndex + 1][2]) / 2;
                    midPos[1] = (moveStack[moveIndex][1] + moveStack[moveIndex + 1][3]) / 2;
                    board[midPos[0]][midPos[1]] = 1;
                    setScreen(MOVE);
                }
                vibrate(200);
                break;
            case 6:
                // The jump screen ends once the removal effect in paintJump has finished.
                if (GameCanvas.flags > 4) {
                    setScreen(MOVE);
                    break;
                }
                break;
            default:
                break;
        }
        // Adds the board origin to whatever the step above left in dotPos.
        dotPos[0] = dotPos[0] + 31;
        dotPos[1] = dotPos[1] + (31 - boardYOffset);
        if (GameCanvas.soundDue) {
            playSound(musicSound);
        }
    }

    /**
     * Phase 0 draws the moving peg, phase 1 the peg at its end cell and phase 2 the middle cell. A
     * dirty canvas is first repainted in full.
     */
    private void paintJump(Graphics g) {
        if (GameCanvas.dirty) {
            paintBoard(g);
        }
        switch (GameCanvas.phase) {
            case 0:
                int clipW = 0;
                int clipH = 0;
                int fx;
                int fy;
                int tx;
                int ty;
                if (forwardMove) {
                    fx = moveStack[moveIndex - 1][0];
                    fy = moveStack[moveIndex - 1][1];
                    tx = fx;
                    ty = fy;
                } else {
                    fx = moveStack[moveIndex + 1][2];
                    fy = moveStack[moveIndex + 1][3];
                    tx = moveStack[moveIndex + 1][0];
                    ty = moveStack[moveIndex + 1][1];
                }
                try {
                    // On runJump step 1, the 3x3 area around the start cell is cleared of cursor
                    // and arrow images. This uses absolute cells because the top of moveStack no
                    // longer points at the start.
                    if (frameCounter == 1) {
                        for (int i = -1; i <= 1; i++) {
                            for (int j = -1; j <= 1; j++) {
                                if (forwardMove) {
                                    if (cellAt(tx + i, ty + j, false) == 1) {
                                        paintCell(g, 28, tx + i, ty + j);
                                    } else {
                                        paintCell(g, 100, tx + i, ty + j);
                                    }
                                } else if (cellAt(fx + i, fy + j, false) == 1) {
                                    paintCell(g, 28, fx + i, fy + j);
                                } else {
                                    paintCell(g, 100, fx + i, fy + j);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // The clip covers the three cells from start to end plus the row or column beside
                // them on the upper or left side. Up uses columns fx-1 to fx and rows fy-2 to fy
                // (42 × 63 pixels). Right uses columns fx to fx+2 and rows fy-1 to fy (63 × 42
                // pixels).
                switch (jumpDirection) {
                    case 1:
                        fx--;
                        fy -= 2;
                        clipW = 42;
                        clipH = 63;
                        break;
                    case 2:
                        fy--;
                        clipW = 63;
                        clipH = 42;
                        break;
                    case 4:
                        fx--;
                        clipW = 42;
                        clipH = 63;
                        break;
                    case 8:
                        fx -= 2;
                        fy--;
                        clipW = 63;
                        clipH = 42;
                        break;
                    default:
                        break;
                }
                g.setClip((fx * 21) + 31, ((fy * 21) + 31) - boardYOffset, clipW, clipH);
                g.drawImage(images[31], 0 + 0, 0 - boardYOffset, 4 | 16);
                // The shifted box can hang off the board edge, so indexes below 0 or past 6 are
                // skipped before board is read.
                for (int i2 = fx; i2 < fx + 3 && i2 < board.length; i2++) {
                    if (i2 >= 0) {
                        for (int j2 = fy; j2 < fy + 3 && j2 < board[i2].length; j2++) {
                            if (i2 >= 0 && j2 >= 0 && board[i2][j2] == 1) {
                                paintCell(g, 28, i2, j2);
                            }
                        }
                    }
                }
                g.drawImage(images[29], (dotPos[0] + 0) - 0, (dotPos[1] + 0) - 0, 4 | 16);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            case 1:
                for (int peg = -1; peg <= 1; peg++) {
                    for (int i3 = -1; i3 <= 1; i3++) {
                        if (cellAt(peg, i3, true) == 1) {
                            paintCell(g, 28, moveStack[moveIndex][0] + peg, moveStack[moveIndex][1] + i3);
                        } else {
                            paintCell(g, 100, moveStack[moveIndex][0] + peg, moveStack[moveIndex][1] + i3);
                        }
                    }
                }
                paintCell(g, 29, moveStack[moveIndex][0], moveStack[moveIndex][1]);
                return;
            case 2:
                // A peg in the middle cell, after an undo, is simply redrawn. Otherwise removal
                // image 9 plays while flags is 3 or less, and the cell is cleared from 4 on,
                // before runJump step 6 leaves the screen.
                if (board[midPos[0]][midPos[1]] == 1) {
                    paintCell(g, 28, midPos[0], midPos[1]);
                    return;
                }
                if (GameCanvas.flags <= 3) {
                    paintCell(g, 9, midPos[0], midPos[1]);
                }
                if (GameCanvas.flags > 3) {
                    paintCell(g, 100, midPos[0], midPos[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Level-finished screen. Step 0 sets the soft keys and requests the result sound, and step 1
     * waits. Select blanks the soft keys and starts the wipe with phase 1, and step 2 idles while
     * paintHome wipes. The end of the wipe sets step 3, which opens level select on the next open
     * level. Back goes to the title.
     */
    private void runHome() {
        // If the canvas is marked dirty during the wipe, phase is forced to 1 so paintHome keeps
        // running the wipe.
        if (GameCanvas.dirty && (frameCounter == 2 || frameCounter == 3)) {
            GameCanvas.phase = 1;
        }
        switch (frameCounter) {
            case 0:
                setCommands(continueCommand, homeCommand);
                // homeDialogCancelled is a one-shot flag set when the home dialog is cancelled. It
                // suppresses this screen's redraw request once.
                if (!homeDialogCancelled) {
                    GameCanvas.soundDue = true;
                } else {
                    homeDialogCancelled = false;
                }
                frameCounter++;
                break;
            case 1:
                if (isActionPressed(4464704)) {
                    stopSound();
                    setCommands(primaryCommand, secondaryCommand);
                    resetFrames();
                    frameCounter = 2;
                    GameCanvas.phase = 1;
                    break;
                } else if (isActionPressed(524288)) {
                    setScreen(TITLE);
                    stopSound();
                    break;
                }
                break;
            case 3:
                setScreen(GAME);
                int idx = levelImageIndex();
                // nextFreeLevel picks the next open level. When that level is in another image
                // group and images follow the level, the new group's images load here, because
                // runGame step 0 only reloads the layout.
                currentLevel = nextFreeLevel();
                if (idx != levelImageIndex() && imageSet < 0) {
                    loadLevelImages(levelImageIndex());
                    break;
                }
                break;
            default:
                break;
        }
        if (GameCanvas.soundDue) {
            // solved chooses between the two result sounds.
            if (solved) {
                playSound(269);
            } else {
                playSound(267);
            }
        }
    }

    /**
     * Phase 0 draws the board, the level number and the result image once, then sets phase to -1
     * so later frames draw nothing until the wipe. The image goes 10 pixels below the top of cell
     * row 6 (6 × 21 + 31 = 157, less boardYOffset). It is raised when needed to end above the
     * bottom 26 pixels.
     */
    private void paintHome(Graphics g) {
        switch (GameCanvas.phase) {
            case 0:
                int y = (157 - boardYOffset) + 10;
                if ((GameCanvas.contentHeight - images[10].getHeight()) - 26 < y) {
                    y = (GameCanvas.contentHeight - images[10].getHeight()) - 26;
                }
                paintBoard(g);
                paintBoardTop(g, false);
                if (solved) {
                    g.drawImage(images[10], (0 + GameCanvas.contentWidth) / 2, y + 0, 1 | 16);
                } else {
                    g.drawImage(images[11], (0 + GameCanvas.contentWidth) / 2, y + 0, 1 | 16);
                }
                GameCanvas.phase = -1;
                return;
            case 1:
                break;
            default:
                return;
        }
        // Phase 1 repeats the wipe every frame until it reports done, then hands step 3 to
        // runHome.
        if (paintWipe(g, 0, GameCanvas.contentWidth, GameCanvas.contentHeight - 26)) {
            frameCounter = 3;
        }
    }

    /**
     * Shown when pegs remain but none can jump. Step 1 starts a long vibration once and falls into
     * step 2. Select stops the vibration and returns to level select. Back stops it and undoes the
     * last jump through JUMP, or goes to level select when no jump has been made.
     */
    private void runRetry() {
        switch (frameCounter) {
            case 0:
                setCommands(retryCommand, undoCommand);
                if (!homeDialogCancelled) {
                    GameCanvas.soundDue = true;
                } else {
                    homeDialogCancelled = false;
                }
                frameCounter++;
                break;
            case 1:
                // The vibration starts once, then the case falls through to input handling.
                vibrate(2000);
                frameCounter++;
            case 2:
                if (isActionPressed(4464704)) {
                    stopVibration();
                    stopSound();
                    setScreen(GAME);
                    break;
                } else if (isActionPressed(524288)) {
                    stopVibration();
                    if (moveIndex > 0) {
                        setScreen(JUMP);
                        forwardMove = false;
                        moveIndex--;
                        break;
                    } else {
                        stopSound();
                        setScreen(GAME);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        if (GameCanvas.soundDue) {
            playSound(268);
        }
    }

    /**
     * Draws the board, the level number and the retry image once. Any later phase draws nothing.
     */
    private void paintRetry(Graphics g) {
        switch (GameCanvas.phase) {
            case 0:
                int y = (157 - boardYOffset) + 10;
                if ((GameCanvas.contentHeight - images[12].getHeight()) - 26 < y) {
                    y = (GameCanvas.contentHeight - images[12].getHeight()) - 26;
                }
                paintBoard(g);
                paintBoardTop(g, false);
                g.drawImage(images[12], (0 + GameCanvas.contentWidth) / 2, y + 0, 1 | 16);
                GameCanvas.phase++;
                return;
            default:
                return;
        }
    }

    /**
     * Draws background image 31 through two half-screen clips, then image 28 on every peg. Every
     * other cell value shows only the background.
     */
    private void paintBoard(Graphics g) {
        g.setClip(0, 0, GameCanvas.contentWidth, GameCanvas.contentHeight / 2);
        g.drawImage(images[31], 0 + 0, 0 - boardYOffset, 4 | 16);
        g.setClip(0, GameCanvas.contentHeight / 2, GameCanvas.contentWidth, (GameCanvas.contentHeight / 2) + (GameCanvas.contentHeight % 2));
        g.drawImage(images[31], 0 + 0, 0 - boardYOffset, 4 | 16);
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                if (board[x][y] == 1) {
                    paintCell(g, 28, x, y);
                }
            }
        }
    }

    /**
     * Cell (x, y) is a 21-pixel square at (x × 21 + 31, y × 21 + 31 - boardYOffset), so (3, 3)
     * with offset 15 sits at (94, 79). The square is refilled with background first, so an imgIdx
     * not handled below, such as 100, just clears the cell. Images 30, 8 and 9 are four-frame
     * strips, and 30 and 8 are drawn one pixel up and left. The clip is reset to the whole screen
     * at the end.
     */
    private void paintCell(Graphics g, int imgIdx, int cellX, int cellY) {
        int px = (cellX * 21) + 31;
        int py = ((cellY * 21) + 31) - boardYOffset;
        clipRegion(g, px + 0, py + 0, 21 - 0, 21 - 0);
        if (imgIdx == 30 || imgIdx == 8 || imgIdx == 9) {
            if (imgIdx == 30 || imgIdx == 8) {
                px += -1;
                py += -1;
            }
            paintAnimatedImage(g, images[imgIdx], px + 0, py + 0);
        }
        if (imgIdx == 28) {
            g.drawImage(images[28], px + 0, py + 0, 4 | 16);
        }
        if (imgIdx == 29) {
            g.drawImage(images[29], px + 0, py + 0, 4 | 16);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Leaves the clip on the rectangle after drawing the background into it, so the caller's next
     * drawImage stays inside the same area.
     */
    private void clipRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x + 0, y + 0, w - 0, h - 0);
        g.drawImage(images[31], 0 + 0, 0 - boardYOffset, 4 | 16);
    }

    /**
     * For each direction bit in flags, redraws the peg next to the cursor that would be jumped and
     * puts an arrow strip over it. imgIdx 0 uses images 3, 2, 0 and 1 for up, right, down and
     * left, and imgIdx 1 uses images 7, 6, 4 and 5.
     */
    private void paintJumpMarks(Graphics g, int flags, int imgIdx) {
        int px = (moveStack[moveIndex][0] * 21) + 31;
        int py = ((moveStack[moveIndex][1] * 21) + 31) - boardYOffset;
        if ((flags & 1) > 0) {
            int px2 = px;
            int py2 = py - 21;
            paintCell(g, 28, moveStack[moveIndex][0], moveStack[moveIndex][1] - 1);
            paintAnimatedImage(g, imgIdx == 0 ? images[3] : images[7], px2 + 0, py2 + 0);
        }
        if ((flags & 2) > 0) {
            int px3 = px + 21;
            int py3 = py;
            paintCell(g, 28, moveStack[moveIndex][0] + 1, moveStack[moveIndex][1]);
            paintAnimatedImage(g, imgIdx == 0 ? images[2] : images[6], px3 + 0, py3 + 0);
        }
        if ((flags & 4) > 0) {
            int px4 = px;
            int py4 = py + 21;
            paintCell(g, 28, moveStack[moveIndex][0], moveStack[moveIndex][1] + 1);
            paintAnimatedImage(g, imgIdx == 0 ? images[0] : images[4], px4 + 0, py4 + 0);
        }
        if ((flags & 8) > 0) {
            int px5 = px - 21;
            int py5 = py;
            paintCell(g, 28, moveStack[moveIndex][0] - 1, moveStack[moveIndex][1]);
            paintAnimatedImage(g, imgIdx == 0 ? images[1] : images[5], px5 + 0, py5 + 0);
        }
    }

    // draws one of the four horizontal animation frames of a strip image
    private void paintAnimatedImage(Graphics g, Image img, int x, int y) {
        // For an 84-pixel strip with flags % 4 == 2, ix = x - 2 × 84 / 4 = x - 42, and the
        // 21-pixel clip shows the third frame.
        int ix = x - (GameCanvas.flags % 4) * img.getWidth() / 4;
        g.setClip(x + 0, y + 0, (img.getWidth() / 4) - 0, img.getHeight() - 0);
        g.drawImage(img, ix + 0, y + 0, 4 | 16);
    }

    /**
     * Searches from currentLevel up to 21 for a status of 0 or 3 and returns 0 if none is found.
     * After the last level (21), the search starts at 0, and currentLevel itself is set to 0.
     * Example: finishing level 5 with levels 6 and 7 done and level 8 open returns 8.
     */
    private int nextFreeLevel() {
        if (currentLevel + 1 == 22) {
            currentLevel = 0;
        }
        for (int i = currentLevel; i < 22; i++) {
            if (levelStatus[i] == 0 || levelStatus[i] == 3) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads 49 bytes from /p<level>.tbl with y in the outer loop and x in the inner loop, storing
     * them as board[x][y]. A read error goes to showError and leaves the cells not yet read as
     * they were.
     */
    private void loadLayout(int level) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(new StringBuffer().append("/p").append(level).append(".tbl").toString());
            dis = new DataInputStream(is);
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    board[x][y] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception ex) {
            showError("" + ex);
        }
    }

    // bit 1 up, 2 right, 4 down, 8 left: directions in which the peg can jump
    private byte jumpMask(int dx, int dy) {
        // Checks the cell at the cursor plus (dx, dy). A jump needs a peg there, a peg beside it
        // and an empty hole (0) beyond that. Cells off the grid read 2 and so block the jump.
        // remainingKind passes offsets that turn the cursor-relative check into a check on any
        // cell.
        byte mask = 0;
        if (board[moveStack[moveIndex][0] + dx][moveStack[moveIndex][1] + dy] == 1) {
            if (cellAt(0 + dx, -1 + dy, true) == 1 && cellAt(0 + dx, -2 + dy, true) == 0) {
                mask = (byte) (mask | 1);
            }
            if (cellAt(1 + dx, 0 + dy, true) == 1 && cellAt(2 + dx, 0 + dy, true) == 0) {
                mask = (byte) (mask | 2);
            }
            if (cellAt(0 + dx, 1 + dy, true) == 1 && cellAt(0 + dx, 2 + dy, true) == 0) {
                mask = (byte) (mask | 4);
            }
            if (cellAt(-1 + dx, 0 + dy, true) == 1 && cellAt(-2 + dx, 0 + dy, true) == 0) {
                mask = (byte) (mask | 8);
            }
        }
        return mask;
    }

    /**
     * Counts pegs and looks for a jump anywhere by calling jumpMask with each peg's offset from
     * the cursor. Returns 1 for a single peg on the centre (3, 3), 2 for a single peg elsewhere,
     * and 3 for several pegs with no jump left. Returns 0 while play can go on, and also for an
     * empty board.
     */
    private int remainingKind() {
        int count = 0;
        boolean center = false;
        boolean moves = false;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                if (board[x][y] == 1) {
                    if (x == 3 && y == 3) {
                        center = true;
                    }
                    if (0 != jumpMask(x - moveStack[moveIndex][0], y - moveStack[moveIndex][1])) {
                        moves = true;
                    }
                    count++;
                }
            }
        }
        if (count == 1) {
            if (center) {
                return 1;
            }
            return 2;
        } else if (count <= 1) {
            return 0;
        } else {
            if (moves) {
                return 0;
            }
            return 3;
        }
    }

    // 2 means outside the board
    private int cellAt(int dx, int dy, boolean relative) {
        // With relative true, (dx, dy) is an offset from the cursor, and with false it is an
        // absolute cell. For example, cursor (6, 3) with dx 1 gives x 7, which is outside, so 2 is
        // returned.
        int base = relative ? moveStack[moveIndex][0] : 0;
        int ox = relative ? moveStack[moveIndex][1] : 0;
        if ((base + dx >= 0 && base + dx < 7 && ox + dy >= 0 && ox + dy < 7) != false) {
            return board[base + dx][ox + dy];
        }
        return 2;
    }

    /**
     * Step 0 saves the current selection at this menu depth and swaps in the yes and no soft keys,
     * then falls into step 1. Confirm runs the dialog's action and closes it. Cancel closes it and
     * restarts the current screen at step 0 and phase 0, so that screen restores its own soft keys
     * and redraws.
     */
    private void runDialog() {
        switch (dialogStep) {
            case 0:
                setCommands(yesCommand, noCommand);
                menuStack[1][menuDepth] = selectedIndex;
                dialogStep++;
            case 1:
                if (isActionPressed(262144)) {
                    switch (dialogMode) {
                        case 1:
                            exitMenu();
                            stopSound();
                            exit();
                            break;
                        // Restores default settings, reapplies both volumes, goes back to the
                        // image set that follows the level and saves.
                        case 2:
                            setDialog(0);
                            exitMenu();
                            resetFlags();
                            setVolume(GameCanvas.volumes[0], true);
                            setVolume(GameCanvas.volumes[1], false);
                            if (GameCanvas.audioMode == 1) {
                                stopSound();
                            }
                            stopSound();
                            imageSet = -1;
                            loadLevelImages(imageSet);
                            saveProgress(0);
                            break;
                        // Clears every level status and sets currentLevel and imageSet to -1
                        // before reloading images, so the set falls back to the first level group.
                        // The cleared state is saved.
                        case 3:
                            exitMenu();
                            setScreen(TITLE);
                            clearLevels();
                            loadLevelImages(imageSet);
                            saveProgress(0);
                            break;
                        case 4:
                            exitMenu();
                            setScreen(TITLE);
                            break;
                        default:
                            break;
                    }
                    setDialog(0);
                }
                if (isActionPressed(524288)) {
                    setDialog(0);
                    frameCounter = 0;
                    GameCanvas.phase = 0;
                    // Inside a menu, the rebuilt menu brings back the entry that opened the
                    // dialog.
                    if (screenHistory[0] == MENU) {
                        restoreSelection = true;
                    }
                    switch (dialogMode) {
                        case 4:
                            homeDialogCancelled = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the question for the open dialog through the renderer, anchored with HCENTER | BOTTOM.
     */
    private void paintDialogText(Graphics g) {
        switch (dialogMode) {
            case 1:
                menuRenderer.drawDialog(g, "\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", 1, 1 | 32);
                break;
            case 2:
                menuRenderer.drawDialog(g, "\u8981\u56de\u5230\u521d\u671f\u8bbe\u5b9a\u5417\uff1f", 1, 1 | 32);
                break;
            case 3:
                menuRenderer.drawDialog(g, "\u6e05\u9664\u6240\u6709\u7684\u6e38_\u620f\u8bb0\u5f55\u5417\uff1f", 1, 1 | 32);
                break;
            case 4:
                menuRenderer.drawDialog(g, "\u8981\u8fd4\u56de\u9996\u9875\u5417\uff1f", 1, 1 | 32);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves no level played, no current level and images following the level.
     */
    private void clearLevels() {
        for (int i = 0; i < levelStatus.length; i++) {
            levelStatus[i] = 0;
        }
        currentLevel = -1;
        imageSet = -1;
    }

    // blind-style wipe to black; returns true once the transition has finished
    private boolean paintWipe(Graphics g, int mode, int w, int h) {
        wiping = true;
        switch (mode) {
            case 0:
                // With h = 182, rows are 18 pixels tall and steps are 6. flags values of 1, 2 and
                // 3 give bars of 6, 12 and 18 pixels, after which the bars stay full. The eleventh
                // bar covers the 2 pixels left below row ten. The wipe reports done once flags
                // exceeds 4.
                int numRows = 10;
                int rowHeight = h / numRows;
                int numSteps = 3;
                int stepHeight = rowHeight / numSteps;
                g.setColor(0);
                for (int i = 0; i < numRows + 1; i++) {
                    g.fillRect(0, rowHeight * i, w, ((GameCanvas.flags * stepHeight) <= rowHeight ? GameCanvas.flags * stepHeight : rowHeight) - 0);
                }
                if (GameCanvas.flags > numSteps + 1) {
                    wiping = false;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Clears level progress and returns the GameCanvas settings to their defaults.
     */
    public void resetProgress() {
        clearLevels();
        resetFlags();
    }

    /**
     * Defaults are applied first, so a missing store or a failed read leaves them in place. Record
     * 1 holds 22 status bytes, imageSet, four flags and two ints, 38 bytes in all, in the same
     * order saveProgress writes them.
     */
    public void loadProgress() {
        resetProgress();
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("RECORD", false);
        } catch (Exception ex) {
            return;
        }
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Only record 1 is read. A missing or short record throws, and resetProgress then
            // restores every default, dropping any values already read.
            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);
            for (int i = 0; i < levelStatus.length; i++) {
                levelStatus[i] = dis.readByte();
            }
            imageSet = dis.readInt();
            GameCanvas.soundOn = dis.readBoolean();
            GameCanvas.musicOn = dis.readBoolean();
            GameCanvas.vibrationOn = dis.readBoolean();
            GameCanvas.backlightOn = dis.readBoolean();
            GameCanvas.volumes[0] = dis.readInt();
            GameCanvas.volumes[1] = dis.readInt();
            dis.close();
            bais.close();
        } catch (Exception ex) {
            resetProgress();
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the same 38-byte layout that loadProgress reads, in the same order, into record 1. A
     * non-zero reason saves nothing. A fresh store reports 1 as its next record id, so the first
     * save adds the record and later saves overwrite it. Any failure, including a full store, is
     * ignored, and the store is still closed.
     */
    public void saveProgress(int reason) {
        if (reason != 0) {
            return;
        }
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("RECORD", true);
        } catch (Exception ex) {
            return;
        }
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < levelStatus.length; i++) {
                dos.writeByte(levelStatus[i]);
            }
            dos.writeInt(imageSet);
            dos.writeBoolean(GameCanvas.soundOn);
            dos.writeBoolean(GameCanvas.musicOn);
            dos.writeBoolean(GameCanvas.vibrationOn);
            dos.writeBoolean(GameCanvas.backlightOn);
            dos.writeInt(GameCanvas.volumes[0]);
            dos.writeInt(GameCanvas.volumes[1]);
            dos.flush();
            byte[] buf = baos.toByteArray();
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
            dos.close();
            baos.close();
        } catch (RecordStoreFullException e) {
        } catch (Exception e2) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        synchronized (this) {
            rs = null;
            baos = null;
            dos = null;
            System.gc();
        }
    }
}
