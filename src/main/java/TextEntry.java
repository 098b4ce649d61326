import javax.microedition.lcdui.Graphics;

/**
 * The screen of state 9, behind the main menu's entry 0x0f03 and window 26 after the ending
 * credits. The original class is missing; this plain stand-in shows its title and the digits
 * typed, and ends on accept (25) or back (26).
 */
public final class TextEntry {
    private static String title;
    private static StringBuffer typed = new StringBuffer();

    public static void start(String text) {
        title = text;
        typed.setLength(0);
    }

    /**
     * One key code a frame, 0 for none: 1-10 the digits 0-9, 11 '#', 21/32/23/24 up, down, left,
     * right, 25 accept, 26 back. True when the screen ends.
     */
    public static boolean handleKey(int code) {
        // Accept and back end the screen without adding to the typed text.
        if (code == 25 || code == 26) {
            return true;
        }
        if (code >= 1 && code <= 10) {
            // Codes 1 to 10 give digits 0 to 9, so 3 gives '2'.
            typed.append((char) ('0' + code - 1));
        } else if (code == 11) {
            typed.append('#');
        }
        return false;
    }

    public static void draw(Graphics g) {
        // The screen is fixed at 176 by 208; the clip is reset because earlier drawing may have
        // narrowed it.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString(title, 88, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString(typed.toString(), 88, 100, Graphics.TOP | Graphics.HCENTER);
    }
}
