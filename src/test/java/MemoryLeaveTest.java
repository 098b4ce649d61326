import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryLeaveTest {

    /** Travel out of location 10 with the board up: the board stays behind, and the way back deals a new one. */
    @Test
    public void leavingLocationTenTakesTheBoardAwayAndTheNextLocationRunsItsScripts() throws Exception {
        MemoryGameTest.deal();
        LabRoomsTest.buttonAMenu(2);
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(9, Phone.getInt("currentLocation"));
        // The phone's point in location 9; FIRE on it runs its script 1.
        LocationTest.cursorAt(122, 92);
        Phone.press(-5);
        Phone.frames(10);
        assertEquals("the phone's script 1 hid the desk", 0, SceneViewTest.cellAttr(1, 6));
        // location 10 starts afresh: its trigger deals again
        LabRoomsTest.buttonAMenu(3);
        // The way back loads through state 6 without a key.
        Phone.waitForState(6);
        Phone.waitForState(2);
        Phone.waitFor("a new deal", () -> Phone.get("boardReady").equals(Boolean.TRUE));
        assertEquals("the card grid has the cursor", 4, Phone.getInt("cursorMode") & 0xf);
    }
}
