import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryLeaveTest {

    /** Travel out of location 10 with the board up: the board stays behind and location 9's scripts run. */
    @Test
    public void leavingLocationTenTakesTheBoardAwayAndTheNextLocationRunsItsScripts() throws Exception {
        MemoryGameTest.deal();
        LabRoomsTest.buttonAMenu(2);
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(9, Phone.getInt("currentLocation"));
        LocationTest.cursorAt(122, 92);
        Phone.press(-5);
        Phone.frames(10);
        assertEquals("the phone's script 1 hid the desk", 0, SceneViewTest.cellAttr(1, 6));
    }
}
