/*
 * Builds boards directly in the running game's arrays and calls its private rule methods. jumpMask
 * gives the peg under the cursor's jumps, remainingKind gives how a board ends, and runJump gives
 * the animated dot's position. The game is started once for the whole class, so each test builds
 * the board it needs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** The cross board with pegs at the given cells, the cursor on the first. */
    private static void board(int... pegs) throws Exception {
        byte[][] board = Phone.pegs();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Cells in column or row band 2 to 4 form the cross and start empty; the corner
                // cells get 2.
                board[x][y] = (byte) (x >= 2 && x <= 4 || y >= 2 && y <= 4 ? 0 : 2);
            }
        }
        for (int i = 0; i < pegs.length; i += 2) {
            board[pegs[i]][pegs[i + 1]] = 1;
        }
        Phone.cursor()[0] = (byte) pegs[0];
        Phone.cursor()[1] = (byte) pegs[1];
    }

    private static int jumps() throws Exception {
        return (Byte) Phone.call("jumpMask", 0, 0);
    }

    private static int kind() throws Exception {
        return (Integer) Phone.call("remainingKind");
    }

    @Test
    public void jumpsNeedAPegBesideAndAnEmptyHoleInsideTheCross() throws Exception {
        board(3, 1, 3, 0, 4, 1, 2, 1, 3, 2);
        // The mask bits read 1 up, 2 right, 4 down and 8 left. From (3,1), up lands off the board,
        // and right and left land at (5,1) and (1,1), outside the cross. Only down to the empty
        // (3,3) is left.
        assertEquals("not off the top nor onto cells outside the cross: down only", 4, jumps());
        board(0, 3, 1, 3);
        assertEquals("right from the left edge", 2, jumps());
        board(6, 3, 5, 3);
        assertEquals("left from the right edge", 8, jumps());
        board(3, 3, 3, 2, 4, 3, 3, 4, 2, 3);
        assertEquals("all four", 15, jumps());
        board(3, 3, 3, 2, 3, 1);
        assertEquals("not onto a peg", 0, jumps());
    }

    @Test
    public void theEndKindsOfABoard() throws Exception {
        board(3, 3);
        assertEquals("one peg on the centre", 1, kind());
        board(0, 3);
        assertEquals("one peg elsewhere", 2, kind());
        board(2, 0, 1, 3);
        // Two pegs, neither beside the other, so no jump exists.
        assertEquals("stuck", 3, kind());
        board(2, 1, 2, 2);
        assertEquals("a move left", 0, kind());
    }

    @Test
    public void theJumpLandsFromItsOwnSide() throws Exception {
        int[] dirs = {1, 4, 2, 8};
        int[][] landing = {{94, 84}, {94, 78}, {91, 78}, {97, 78}};
        int[] to = (int[]) Phone.get("toPos");
        int[] dot = (int[]) Phone.get("dotPos");
        for (int i = 0; i < 4; i++) {
            Phone.set(PegSolitaireScreen.class, "jumpDirection", dirs[i]);
            to[0] = 3;
            to[1] = 3;
            GameCanvas.frameCounter = 3;
            Phone.call("runJump");
            assertArrayEquals("direction " + dirs[i], landing[i], dot);
        }
        // Leaves frameCounter nonzero, since Phone.waitFor keeps waiting while it is 0.
        GameCanvas.frameCounter = 1;
    }
}
