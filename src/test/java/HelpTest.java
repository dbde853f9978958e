/*
 * Opens a help page through the menus and checks its layout against the resource itself. Every
 * line fits 176 pixels, and the lines joined give the text without its line breaks. Scrolling
 * stops at both ends. Closing clears the lines and returns to the third entry.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpEntryOpensItsPageWithinWidthScrollsWithinTextAndCloses() throws Exception {
        Phone.start();
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        BoardRenderer menu = (BoardRenderer) Phone.get("menuRenderer");
        assertTrue(menu.isDialogOpen());
        InputStream in = getClass().getResourceAsStream("/help1.str");
        String text = new String(in.readAllBytes(), "UTF-8").replace("\n", "");
        StringBuffer shown = new StringBuffer();
        // Widths are measured in this font, so it has to be the font the game passes to
        // ScreenUtil.open.
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int i = 0; i < ScreenUtil.lines.size(); i++) {
            String line = (String) ScreenUtil.lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 176);
            shown.append(line);
        }
        assertEquals("the operation page, every character in order", text, shown.toString());
        int last = ScreenUtil.lines.size() - ScreenUtil.visibleLines();
        assertTrue("the page is longer than the screen", last > 0);
        Phone.press(Phone.UP);
        assertEquals(0, ScreenUtil.firstLine);
        // One press more than needed shows that scrolling stops at the last position.
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, ScreenUtil.firstLine);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(menu.isDialogOpen());
        assertEquals(0, ScreenUtil.lines.size());
        assertEquals("back in the help list on the same entry", 2, menu.selectedIndex);
    }
}
