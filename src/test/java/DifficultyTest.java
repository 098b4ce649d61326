/*
 * Checks the difficulty window that new game opens: three entries, the third locked, and cursor
 * moves that skip it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest {

    @Test
    public void theDifficultyChoiceListsItsEntriesWithTheLockedOneSkipped() {
        Phone.toMainMenu();
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        assertEquals(27, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        assertEquals(3, Phone.getInt("listSizes", 0));
        // the third difficulty stays locked until it is unlocked in flagBits
        assertEquals(2, Phone.getInt("itemModes", 0, 2));
        assertEquals(1, Phone.getInt("listCursors", 0));
        // From entry 1, DOWN would reach the locked entry 2, so the cursor wraps to 0 instead.
        Phone.press(-2);
        assertEquals(0, Phone.getInt("listCursors", 0));
        assertEquals(0x180d, Phone.getInt("slotTable", 27, 10 * 8 + 1));
        // A further DOWN returns the cursor to entry 1, which FIRE then chooses.
        Phone.press(-2);
        Phone.press('5');
        assertEquals(1, Phone.getInt("chosenDifficulty"));
    }
}
