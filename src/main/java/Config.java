/**
 * Run-time settings of the build.
 */
public final class Config {
    // Non-null once the MIDlet has been asked to end; the game loop then stops.
    public static Object exitRequest;

    public static void init() {
        // Null lets the game loop run until an end is asked for.
        exitRequest = null;
        // Palette of each text style (style >> 2) of the two fonts.
        GameCanvas.firstSpritePalettes = new short[] {0, 1, 2, 3, 4, 5};
        GameCanvas.secondSpritePalettes = new short[] {0, 1, 2, 3, 4, 5};
    }
}
