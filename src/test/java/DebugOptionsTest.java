import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DebugOptionsTest {

    /** The debug entries are registered at boot; an entry turned on does its work once, then goes off. */
    @Test
    public void anActiveDebugEntryDoesItsWorkOnceAndTurnsOff() {
        LocationTest.newGame();
        assertEquals("All Tools To State IsActive", Phone.get("labelTexts", 12));
        // The tool word is cleared first, so a 1 read afterwards can only come from the debug
        // entry's work.
        Phone.set("entryTable", (short) 0, 6);
        Phone.set("debugOptionActive", true, 12);
        // Three frames are enough for the active entry to run and switch itself off.
        Phone.frames(3);
        assertEquals("every tool owned", 1, Phone.getInt("entryTable", 6) & 0xff);
        assertFalse((Boolean) Phone.get("debugOptionActive", 12));
    }
}
