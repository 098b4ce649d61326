/*
 * Checks that FIRE on the phone runs the phone's script, which hides the desk and so meets a
 * trigger's condition, whose script then shows scenery.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerTest {

    @Test
    public void fireOnThePhoneRunsItsScriptAndTheTriggerItMeetsFires() throws ReflectiveOperationException {
        LocationTest.newGame();
        // The desk starts shown.
        assertEquals(2, SceneViewTest.cellAttr(1, 6));
        LocationTest.cursorAt(122, 92);
        Phone.press(-5);
        assertEquals("FIRE shows the bar's action icon", 7, LocationTest.slot(11, 5));
        Phone.frames(10);
        assertEquals("the phone's script 1 hid the desk", 0, SceneViewTest.cellAttr(1, 6));
        assertEquals("which met trigger 41's condition, whose script 3 showed scenery 21", 2, SceneViewTest.cellAttr(4, 6));
        // Once a script has finished, its timer is -2.
        assertTrue("script 1 has finished", Phone.getInt("scriptTimers", 0) == -2);
    }
}
