/*
 * Answers no to the sound question after setting completion, a best score and save data, then
 * checks the main menu's extra entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuGatesTest {

    @Test
    public void soundOffAndTheEntriesGatedOnSaveCompletionAndScores() {
        Phone.start();
        Phone.waitForState(18);
        Phone.frames(3);
        Phone.set("GameProgress.completed", true);
        Phone.set("bestScores", (short) 3, 2, 0);
        Phone.set("flagBits", (short) (Phone.getInt("flagBits") & ~1));
        Phone.set("saveBuffer", (byte) 1, 4);
        // DOWN moves to no and the left soft key confirms it, so sound stays off.
        Phone.press(-2);
        Phone.press(-6);
        Phone.waitForState(10);
        assertFalse((Boolean) Phone.get("SoundPlayer.enabled"));
        Phone.frames(3);
        Phone.press('5');
        Phone.waitForState(8);
        Phone.frames(3);
        // These settings raise the main menu from four entries to seven.
        assertEquals(7, Phone.getInt("listSizes", 0));
        assertEquals(0x0a0e, Phone.getInt("itemTextIds", 0, 0));
        assertEquals(0x0f03, Phone.getInt("itemTextIds", 0, 2));
        assertEquals(0x0a12, Phone.getInt("itemTextIds", 0, 4));
    }
}
