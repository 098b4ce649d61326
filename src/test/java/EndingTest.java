/*
 * Plays a new game to its exit and follows the end: credits with completion recorded, then window
 * 26, state 9 and the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    /** The exit's script ends the game (command 160): credits, window 26, state 9, main menu. */
    @Test
    public void theEndRunsTheCreditsThenTheTextEntryBackToTheMenu() {
        LocationTest.newGame();
        LocationTest.cursorAt(312, 52);
        Phone.press('5');
        Phone.waitForState(7);
        Phone.frames(3);
        assertTrue((Boolean) Phone.get("endingCredits"));
        // command 160 disabled the cursor and the hotspot frame as it left the location
        for (short slot : (short[]) Phone.get("cursorSlots")) {
            assertEquals(0, Phone.getInt("actorFlags", slot) & 0x40);
        }
        // stats[16] holds the chosen difficulty, whose entry in completedDifficulties becomes 1;
        // bit value 1 of flagBits is set, and sceneIndex 0 leaves a single state on the stack.
        int difficulty = Phone.getInt("stats", 16);
        assertEquals(1, Phone.getInt("completedDifficulties", difficulty));
        assertEquals(1, Phone.getInt("flagBits") & 1);
        assertEquals(0, Phone.getInt("sceneIndex"));
        Phone.press(-7);
        Phone.waitForState(10);
        assertEquals(26, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        Phone.press('5');
        Phone.waitForState(9);
        Phone.frames(3);
        assertEquals(0, Phone.getInt("flagBits") & 0x40);
        // Key '1' in state 9 leaves that state on top; FIRE then reaches the main menu.
        Phone.press('1');
        Phone.frames(3);
        assertEquals(9, Phone.topState());
        Phone.press(-5);
        Phone.waitForState(8);
    }
}
