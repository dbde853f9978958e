/*
 * Shows one text page at a time through static state. open loads the resource and keeps the font
 * and page size; layout splits the text into lines and resets scrolling. scroll then keeps
 * firstLine in range, and paint draws the visible lines from topMargin down. layout needs open
 * first, paint and scroll use the lines it made, and close empties both the text and the lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Help page viewer: loads a UTF-8 text resource, lays it out in lines that fit the page width and
 * shows the lines that fit the page height, scrolled a line at a time.
 */
class ScreenUtil {

    private static int topMargin;
    private static int textColor;
    private static String text;
    private static Font font;
    private static int width;
    private static int height;
    private static int scrollStep;
    /**
     * The tests read these directly; firstLine is the index of the top line drawn.
     */
    static Vector lines = new Vector();
    static int firstLine = 0;

    /** The menu paints the page's background and picture before the text. */
    public static void setBackground(int color) {
    }

    public static void setTopMargin(int margin) {
        topMargin = margin;
    }

    /** Only the first colour, the text's, is used. */
    public static void setColors(int text, int color2, int color3, int color4) {
        // The parameter text shadows the field of the same name, so the loaded text is left
        // untouched.
        textColor = text;
    }

    /**
     * Loads the named resource. The owner, picture and flags are taken as the menu passes them;
     * step is the number of lines one scroll moves.
     */
    public static void open(Object owner, Image image, String resource, Font textFont, int pageWidth, int pageHeight, int flags, int step) {
        font = textFont;
        width = pageWidth;
        height = pageHeight;
        scrollStep = step;
        // A missing or unreadable resource leaves the text empty: getResourceAsStream gives null
        // for a missing one, and the read then fails into the catch.
        text = "";
        try {
            InputStream in = ScreenUtil.class.getResourceAsStream("/" + resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }
    }

    /** Breaks the text at each line break and wherever the next character would pass the width. */
    public static void layout() {
        lines.removeAllElements();
        firstLine = 0;
        int start = 0;
        // The loop runs one past the end so that the last line is added. For example, "ab\ncd"
        // gives "ab" and "cd" with the break dropped, and empty text gives one empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
    }

    static int visibleLines() {
        // The division rounds down: a page 150 high with a 14-pixel font shows 10 lines.
        return height / font.getHeight();
    }

    /** Key 2 scrolls up and 3 down, within the text. */
    public static void scroll(int key) {
        // For example, 25 lines with 10 visible give last 15; text shorter than the page gives 0,
        // so it cannot scroll.
        int last = Math.max(0, lines.size() - visibleLines());
        if (key == 2) {
            firstLine = Math.max(0, firstLine - scrollStep);
        } else if (key == 3) {
            firstLine = Math.min(last, firstLine + scrollStep);
        }
    }

    public static void close() {
        text = "";
        lines.removeAllElements();
    }

    public static void paint(Graphics g) {
        g.setFont(font);
        g.setColor(textColor);
        // Stops at whichever comes first, the page's line count or the end of the text.
        for (int i = 0; i < visibleLines() && firstLine + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(firstLine + i), 0, topMargin + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
