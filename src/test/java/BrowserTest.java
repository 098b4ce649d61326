/*
 * Checks that evidence browsing (state 3) opens from a location by button B and by the boards
 * hotspot's script, by reading the browser's selection fields and screen 5's slot table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {

    /**
     * One new game serves the whole class, so each test returns to the location's state 2 before
     * it ends and the tests can run in either order.
     */
    @BeforeClass
    public static void inTheLocation() {
        LocationTest.newGame();
    }

    /**
     * The second word of slot's eight-word record, e.g. slot 3 reads index 25.
     */
    static int slot(int screen, int slot) {
        return Phone.getInt("slotTable", screen, slot * 8 + 1);
    }

    @Test
    public void buttonBBrowsesTheFoundEvidence() {
        // '#' with button B shown: command 22, the evidence of the case
        Phone.press('#');
        Phone.waitForState(3);
        Phone.frames(3);
        assertEquals(2, Phone.getInt("selectionCount"));
        assertEquals(4, Phone.getInt("selectedItem"));
        assertEquals("record 1 of 2", 1, slot(5, 3));
        assertEquals(2, slot(5, 5));
        assertEquals(0x1914, slot(5, 8));
        // With two records, RIGHT moves from item 4 to 6, then back to 4.
        Phone.press(-4);
        assertEquals(6, Phone.getInt("selectedItem"));
        assertEquals(0x1916, slot(5, 8));
        Phone.press(-4);
        assertEquals("RIGHT wraps to the first record", 4, Phone.getInt("selectedItem"));
        Phone.press(-7);
        Phone.waitForState(2);
    }

    @Test
    public void theBoardsScriptBrowsesTheSuspects() {
        LocationTest.cursorAt(72, 108);
        Phone.press(-5);
        Phone.waitForState(3);
        Phone.frames(3);
        assertEquals(1, Phone.getInt("selectionKind"));
        assertEquals(0x1918, slot(5, 8));
        assertEquals("three lines and one found info line", 4, Phone.getInt("listSizes", 0));
        Phone.press(-7);
        Phone.waitForState(2);
    }
}
