import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void soundOnOpensTheMainMenuWhichMovesAndWraps() {
        Phone.start();
        Phone.waitForState(18);
        Phone.frames(3);
        // the sound question: yes is the first entry
        assertEquals(2, Phone.getInt("listSizes", 0));
        Phone.press('5');
        Phone.waitForState(10);
        assertTrue((Boolean) Phone.get("SoundPlayer.enabled"));
        // the window shown over the main menu closes on FIRE
        Phone.frames(3);
        // Here FIRE is -5; Phone.toMainMenu uses '5' for the same step.
        Phone.press(-5);
        Phone.waitForState(8);
        Phone.frames(3);
        // without a save, a finished game or scores: new game, options, help, credits
        assertEquals(4, Phone.getInt("listSizes", 0));
        // These are the first and last of the four entries.
        assertEquals(0x0a0f, Phone.getInt("itemTextIds", 0, 0));
        assertEquals(0x0a13, Phone.getInt("itemTextIds", 0, 3));
        // its soft keys are labelled: OK on the left (-6), Exit on the right (-7)
        assertEquals("T10.0", new String((byte[]) Phone.get("leftSoftKey")));
        assertEquals("T10.21", new String((byte[]) Phone.get("rightSoftKey")));
        Phone.press(-2);
        assertEquals(1, Phone.getInt("listCursors", 0));
        // UP twice from entry 1 wraps past 0 to entry 3, the last.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(3, Phone.getInt("listCursors", 0));
        // the selected entry's highlight runs from 0xEE3 at the screen's left edge
        Image screen = Phone.pressAndPaint(-2);
        assertEquals(0, Phone.getInt("listCursors", 0));
        // One pixel column at x = 0, 208 rows, the full screen height.
        int[] edge = new int[208];
        screen.getRGB(edge, 0, 1, 0, 0, 1, 208);
        // The 12-bit colour 0xEE3 widens to 0xEEEE33; alpha is masked off.
        assertTrue(java.util.Arrays.stream(edge).anyMatch(rgb -> (rgb & 0xffffff) == 0xeeee33));
    }
}
