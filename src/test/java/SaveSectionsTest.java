/*
 * Saves sections 1, 3 and 4, clears the values they hold, then loads all sections and checks that
 * each value comes back while the unsaved section leaves its state alone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveSectionsTest {

    @Test
    public void sectionsReadBackWhatWasSavedAndSkipWhatWasNot() {
        Phone.start();
        Phone.waitForState(18);
        // Distinct nonzero values are set before saving so each can be told apart from the cleared
        // state after loading.
        Phone.set("flagBits", (short) 0x1234);
        Phone.set("stats", (short) 2, 16);
        Phone.set("scoreValues", (short) 77, 3);
        Phone.set("bestScores", (short) 1234, 2, 3);
        Phone.set("completedDifficulties", (short) 1, 1);
        Phone.call("saveSection", 1);
        Phone.call("saveSection", 3);
        Phone.call("saveSection", 4);
        // Clearing each value means only the load can restore it; location 5 shows whether loading
        // touches the unsaved section.
        Phone.set("flagBits", (short) 0);
        Phone.set("stats", (short) 0, 16);
        Phone.set("scoreValues", (short) 0, 3);
        Phone.set("bestScores", (short) 0, 2, 3);
        Phone.set("completedDifficulties", (short) 0, 1);
        Phone.set("currentLocation", 5);
        Phone.call("loadAllSections");
        assertEquals(0x1234, Phone.getInt("flagBits"));
        assertEquals(2, Phone.getInt("stats", 16));
        assertEquals(77, Phone.getInt("scoreValues", 3));
        assertEquals(1234, Phone.getInt("bestScores", 2, 3));
        assertEquals(1, Phone.getInt("completedDifficulties", 1));
        // section 2 was never saved, so loading leaves the current layer alone
        assertEquals(5, Phone.getInt("currentLocation"));
    }
}
