/*
 * Starts a new game over a save and checks that the overwrite dialog grows open, lists two entries
 * and closes on FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {

    @Test
    public void aDialogGrowsShowsItsMenuAndClosesOnConfirm() {
        Phone.toMainMenu();
        // with a save, a new game asks first whether to overwrite it
        Phone.set("flagBits", (short) (Phone.getInt("flagBits") & ~1));
        // Clearing bit value 1 of flagBits and setting the first saveBuffer byte make the game see
        // a save.
        Phone.set("saveBuffer", (byte) 1, 0);
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        Phone.press('5');
        Phone.waitForState(11);
        Phone.frames(1);
        assertTrue(Phone.getInt("dialogHeight") < Phone.getInt("dialogTargetHeight"));
        Phone.waitFor("the dialog grows", () -> Phone.getInt("dialogHeight") >= Phone.getInt("dialogTargetHeight"));
        assertEquals(2, Phone.getInt("listSizes", 1));
        // DOWN picks the second entry, and FIRE on it returns to the difficulty window, type 27.
        Phone.press(-2);
        assertEquals(1, Phone.getInt("listCursors", 1));
        Phone.press('5');
        Phone.waitForState(10);
        assertEquals(27, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
    }
}
