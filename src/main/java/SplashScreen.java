/*
 * Draws a loading screen in two parts, each painted at most once until it is asked for again: a
 * white background with a logo image and a run-length glyph picture, and a progress bar.
 * showSplash or initScreen fixes the screen center and the progress maximum. drawSplash then
 * paints whichever part is pending, and advanceProgress raises the count and marks the bar for
 * redrawing. All state is static, so only one splash can be in use at a time. drawSplashImage
 * separately paints a full-screen image page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Splash screen utility */
public class SplashScreen {

    // run-length encoded rows: each value is gap * 256 + run, -1 ends a row
    static final int[] glyphs = {12294, 3333, 260, 5125, -1, 1557, 2323, 1540, 268, 2068, -1, 1303, 1806, 771, 1288, 771,
            259, 1805, 518, -1, 1282, 4866, 1795, 3842, 1027, 261, 770, 773, 1026, 2051, 514, 514, -1, 1282, 4866, 1794,
            3843, 771, 516, 1027, 517, 1026, 2306, 514, 515, -1, 1282, 4611, 1539, 1285, 772, 1027, 515, 1538, 1282,
            1026, 2051, 515, 259, -1, 1288, 1034, 1794, 1037, 1542, 1794, 1282, 1031, 516, 519, -1, 1288, 1033, 2050,
            773, 517, 2054, 1546, 1031, 261, 774, -1, 1283, 4098, 1795, 772, 775, 1288, 1035, 775, 514, 1539, 258, -1,
            1282, 4354, 1794, 1028, 776, 771, 771, 771, 1538, 1026, 515, 514, 1287, -1, 1027, 4099, 1794, 4099, 770,
            1027, 770, 1539, 1026, 1794, 1282, 259, -1, 1027, 4098, 1795, 4098, 1027, 770, 1029, 770, 1282, 1796, 1794,
            -1, 1026, 1034, 770, 1794, 260, 2306, 258, 1284, 258, 258, 261, 515, 1283, 1285, 1539, -1, 1026, 1034, 770,
            1802, 1031, 1542, 258, 267, 1027, 1027, 258, 1539, -1, 1026, 4354, 1802, 776, 1542, 261, 516, 258, 1282,
            1027, 259, 1027, -1, 1026, 4354, 1795, 772, 515, 770, 1794, 258, 516, 1795, 1282, 1282, 259, 773, -1, 771,
            4099, 1539, 1028, 514, 1027, 1286, 263, 772, 1283, 1285, 774, -1, 770, 1034, 770, 1794, 1028, 770, 1282,
            1027, 258, 514, 515, 772, 1027, 1795, 1026, 514, -1, 770, 1034, 770, 1539, 1028, 771, 1026, 771, 259, 259,
            515, 770, 1283, 770, 770, 2306, -1, 770, 4354, 1283, 1027, 1283, 1026, 770, 514, 259, 771, 770, 1282, 1027,
            259, 2051, -1, 770, 4354, 1282, 1027, 1539, 1026, 770, 514, 258, 1026, 1026, 1282, 775, 515, 1026, -1, 770,
            4099, 1289, 1285, 515, 770, 514, 258, 771, 771, 1283, 263, 517, 515, -1, 788, 1814, 1044, 1542, 781, -1,
            787, 2562, 776, 516, 1554, 2052, 1284, 517, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4610, 6657, 770,
            6147, 3074, -1, 4609, 258, 2049, 3587, 514, 5890, 257, 2561, 514, -1, 4355, 2561, 3329, 257, 516, 1539, 769,
            1537, 515, 2562, 516, -1, 3843, 257, 2561, 1026, 2310, 2050, 769, 1538, 516, 1797, 259, -1, 3843, 258, 1537,
            263, 2052, 259, 1793, 257, 515, 1025, 518, 1795, 514, -1, 4356, 1793, 257, 257, 513, 1539, 258, 260, 1281,
            261, 257, 1026, 513, 257, 257, 1539, 260, -1, 4100, 2049, 258, 769, 2306, 516, 1030, 257, 257, 1282, 259,
            257, 1537, 257, 516, -1, 4353, 260, 1283, 770, 2050, 769, 258, 1283, 257, 257, 257, 1281, 513, 259, 2052,
            -1, 4101, 258, 1538, 261, 1538, 1026, 1793, 260, 257, 1537, 259, 257, 2049, 261, -1, 3842, 258, 258, 1027,
            514, 2817, 771, 1794, 515, 1538, 257, 259, 2049, 258, 258, -1, 3842, 513, 2049, 4866, 3073, 513, 1537, 257,
            258, 257, 2049, 516, -1, 4865, 6913, 7684, 1537, 513, -1};

    static int halfWidth;
    static int halfHeight;
    static int progressMax;
    static int progressValue;
    static boolean backgroundDrawn = false;
    static boolean progressDrawn = false;
    static boolean readyFlag = false;
    static Image logoImage;

    /**
     * Walks the table row by row: within a row, each value moves x right by its gap and draws its
     * run, so a value of 2 * 256 + 3 skips 2 pixels and draws 3; at -1 x goes back to startX and y
     * moves down one line.
     */
    static void drawGlyph(Graphics g, int[] data, int startX, int y, int color) {
        int x = startX;
        int i = 0;
        g.setColor(color);
        while (i < data.length) {
            // The table must end with -1 for this loop to stop inside the array; two -1 values in
            // a row give a blank row.
            while (data[i] != -1) {
                int xStart = x + (data[i] / 256);
                int xEnd = xStart + (data[i] % 256);
                g.drawLine(xStart, y, xEnd - 1, y);
                x = xEnd;
                i++;
            }
            x = startX;
            y++;
            i++;
        }
    }

    SplashScreen() {
    }

    /**
     * The canvas is not used; the size is fixed at 176 by 220, so the center is (88, 110), and the
     * second argument becomes the progress maximum.
     */
    static void showSplash(Canvas canvas, int progressValue) {
        initScreen(176, 220, progressValue);
    }

    static void initScreen(int width, int height, int progress) {
        setCenter(width, height);
        progressMax = progress;
    }

    static void drawSplash(Graphics graphics, MIDlet midlet) {
        // Nothing in this class clears backgroundDrawn, so the background is drawn once, while the
        // bar is drawn again after each advanceProgress.
        if (!backgroundDrawn) {
            drawIntro(graphics, halfWidth, halfHeight, midlet);
            backgroundDrawn = true;
        }
        if (!progressDrawn) {
            drawProgress(graphics);
            progressDrawn = true;
        }
    }

    static void advanceProgress() {
        progressValue++;
        progressDrawn = false;
    }

    static void setCenter(int width, int height) {
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    static void drawSplashImage(Graphics g) {
        // Undoes any translation, fills the screen with white and centers the image; if loading
        // fails, the white screen stays.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, 0, halfWidth * 2, halfHeight * 2);
        try {
            g.drawImage(Image.createImage("/splash_1_2.png"), halfWidth, halfHeight,
                    Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
        }
        logoImage = null;
        System.gc();
    }

    /**
     * Places the logo at (halfWidth - width) / 2, so with halfWidth 88 a logo 40 pixels wide
     * starts at x 24; if loading fails, the logo is skipped.
     */
    static void drawLogo(Graphics g, int halfWidth, int halfHeight, MIDlet midlet) {
        try {
            logoImage = Image.createImage("/100logo.png");
            g.drawImage(logoImage, (halfWidth - logoImage.getWidth()) / 2,
                    (halfHeight - logoImage.getHeight()) / 2 + 12,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e1) {
        }
        logoImage = null;
    }

    static void drawIntro(Graphics g, int halfWidth, int halfHeight, MIDlet midlet) {
        int x = 0;
        int y = 0;
        // Moves the origin back to the screen corner, whatever translation g had.
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, 0, halfWidth * 2, halfHeight * 2);
        drawLogo(g, halfWidth, halfHeight, midlet);
        // The glyph picture starts 56 pixels left of center and 4 pixels below it.
        drawGlyph(g, glyphs, halfWidth - 56, halfHeight + 4, 0x44ABD1);
        backgroundDrawn = true;
    }

    static void drawProgress(Graphics g) {
        // progressMax must not be 0; for example, 3 of 12 gives 25 percent.
        int percentage = (progressValue * 100) / progressMax;
        // On the 220-pixel-high screen the bar sits at y 110 + 65 = 175.
        drawProgressBar(g, halfWidth, halfHeight + 65, percentage);
    }

    /**
     * Paints a dark track, an outline shifted one pixel left and the filled part inside; with
     * halfWidth 88 the track is 156 pixels wide, so 25 percent fills 156 * 25 / 100 - 1 = 38
     * pixels.
     */
    static void drawProgressBar(Graphics g, int halfWidth, int y, int percentage) {
        int margin = 10;
        g.setColor(0x664444);
        g.fillRect(margin, y, halfWidth * 2 - margin * 2, 3);
        g.setColor(0x4488AA);
        g.drawRect(margin - 1, y, halfWidth * 2 - margin * 2, 3);
        g.setColor(0xFF4488);
        g.fillRect(margin, y + 1, (halfWidth * 2 - margin * 2) * percentage / 100 - 1, 2);
        progressDrawn = true;
    }
}
