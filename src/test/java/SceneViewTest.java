import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneViewTest {

    @Test
    public void theSceneViewPansWithLeftAndRight() throws ReflectiveOperationException {
        LocationTest.newGame();
        open();
        int x = Phone.getInt("cameraX");
        // While -4 is held the object shows attribute 10, and it falls back to 8 once the key is
        // released.
        Phone.down(-4);
        Phone.frames(10);
        assertEquals("the right arrow shows its pan animation", 10, cellAttr(10, 5));
        Phone.up(-4);
        Phone.frames(2);
        assertTrue(Phone.getInt("cameraX") > x);
        assertEquals(8, cellAttr(10, 5));
    }

    /**
     * Button A's menu travels to location 3. FIRE on the hotspot under the cursor's start runs its
     * script, which opens dialog template 10; its room chooser (command 48, setMenu(2, 3)) opens
     * the scene view, state 17, over the location.
     */
    static void open() {
        for (int entry = 0; entry < 8; entry++) {
            // Each entry is 4 shorts with its command at offset 2, so the chooser can only be
            // reached through the dialog.
            assertTrue("button A's menu offers no scene view", Phone.getInt("menuEntries", 5, entry * 4 + 2) != 48);
        }
        LabRoomsTest.buttonAMenu(6);
        Phone.waitForState(6);
        Phone.waitForState(2);
        Phone.frames(3);
        Phone.press(-5);
        LabRoomsTest.buttonAMenuEntry(0);
        Phone.waitForState(17);
        Phone.frames(3);
    }

    /** Attribute k of object i of the current set. */
    static int cellAttr(int i, int k) throws ReflectiveOperationException {
        Object cell = Phone.get("allCells", 0, i);
        // The attrs field is public on the cell, so it is read by reflection without
        // setAccessible.
        return ((short[]) cell.getClass().getField("attrs").get(cell))[k];
    }
}
