import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocationTest {

    /** Waits for the loading screen's script to end, then FIRE closes the screen. */
    static void loadThenFire() {
        // State 6 is the loading screen.
        Phone.waitForState(6);
        Phone.frames(2);
        Phone.waitFor("the loading script to end", () -> Phone.get("waitingForKey").equals(Boolean.TRUE));
        // FIRE is sent only once waitingForKey is set, the point at which the screen takes the
        // key.
        Phone.press('5');
    }

    /** From the main menu: new game, the first difficulty, then FIRE once the location has loaded. */
    static void enterNewGame() {
        enterNewGame(false);
    }

    /**
     * With sound, the sound question is answered yes.
     */
    static void enterNewGame(boolean sound) {
        Phone.toMainMenu(sound);
        // FIRE on new game opens the difficulty window (state 10); FIRE there takes the entry
        // under the cursor.
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        Phone.press('5');
        loadThenFire();
        // the location's entry script shows its message
        Phone.waitForDialog();
    }

    /** A new game, with the entry script's message closed. */
    static void newGame() {
        newGame(false);
    }

    static void newGame(boolean sound) {
        enterNewGame(sound);
        // FIRE closes the entry script's message; state 2 is the location.
        Phone.press('5');
        Phone.waitForState(2);
        Phone.frames(3);
    }

    /** The screen's slot value, as setSlotAttr writes it. */
    static int slot(int screen, int slot) {
        // Each screen's slots are 8 words apart, with the value at word 1; slot 4 of screen 12 is
        // index 33.
        return Phone.getInt("slotTable", screen, slot * 8 + 1);
    }

    /** Puts the cursor on a point of the location, as the location's own start does. */
    static void cursorAt(int x, int y) {
        // placeCursor may be private, and Phone.call reaches it anyway; three frames let the hover
        // and the camera catch up.
        Phone.call("placeCursor", x, y);
        Phone.frames(3);
    }

    /**
     * One new game serves the whole class, and each test places the cursor itself before reading
     * state.
     */
    @BeforeClass
    public static void enterTheLocation() {
        newGame();
    }

    @Test
    public void aNewGameLoadsLocationNineWithItsObjects() {
        assertEquals(9, Phone.getInt("currentLocation"));
        // 22 cells in all, 6 of them hotspots.
        assertEquals(22, ((Object[]) Phone.get("allCells", 0)).length);
        assertEquals(6, ((Object[]) Phone.get("hotspotCells", 0)).length);
        // the entity's cursor mode: free cursor, camera following it
        assertEquals(0x622, Phone.getInt("cursorMode") & 0xfff);
        // the loading screen named the location
        assertEquals(0x1900, slot(14, 8));
    }

    @Test
    public void theArrowsMoveTheCursorAndScrollTheView() {
        // The camera rests at 88 with the cursor at 88, the same value it stops at on the left
        // edge below.
        cursorAt(88, 72);
        int x = Phone.getInt("cursorPosX");
        assertEquals(88, Phone.getInt("cameraX"));
        Phone.down(-4);
        Phone.frames(20);
        Phone.up(-4);
        Phone.frames(3);
        assertTrue(Phone.getInt("cursorPosX") > x);
        assertTrue("the view follows the cursor", Phone.getInt("cameraX") > 88);
        // 22 tiles of 16 pixels gives 352.
        assertEquals(22 * 16, Phone.getInt("scrollMax"));
        // Forty frames of LEFT are enough to reach the left edge from here.
        Phone.down(-3);
        Phone.frames(40);
        Phone.up(-3);
        Phone.frames(3);
        assertEquals("the view stops at the map's left edge", 88, Phone.getInt("cameraX"));
    }

    @Test
    public void hoveringAnObjectShowsItsLabel() {
        // This first move lands off every object, so the next one is a fresh hover.
        cursorAt(88, 130);
        cursorAt(52, 62);
        assertEquals(0, Phone.getInt("selectedIndex"));
        assertEquals(0x1901, slot(12, 4));
        assertEquals(5891, slot(11, 6));
        // an object of class 14 also puts its own text into the bottom bar, until another object
        // is hovered
        cursorAt(122, 92);
        assertEquals(1, Phone.getInt("selectedIndex"));
        assertEquals(0x1902, slot(12, 4));
        assertEquals(0x1903, slot(11, 6));
        // Off every object, selectedIndex is -1.
        cursorAt(88, 130);
        assertEquals(-1, Phone.getInt("selectedIndex"));
        cursorAt(52, 62);
        assertEquals(5891, slot(11, 6));
    }
}
