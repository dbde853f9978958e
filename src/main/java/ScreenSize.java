/** This build's content size: the 176 by 208 screen the game is laid out for */
public class ScreenSize {

    /**
     * Public and not final; the tests' 176-pixel checks assume this width.
     */
    public static int width = 176;
    public static int height = 208;
}
