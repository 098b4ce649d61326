import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntryScriptTest {

    @Test
    public void enteringTheLocationRunsItsScriptWhichWaitsForTheMessage() throws ReflectiveOperationException {
        Phone.toMainMenu();
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        Phone.press('5');
        Phone.waitForState(6);
        Phone.waitFor("the level's loading script to end", () -> Phone.get("waitingForKey").equals(Boolean.TRUE));
        Phone.press('5');
        // trigger 40 has no conditions, so loading starts its script 2, whose first command shows a message
        Phone.waitForState(11);
        Phone.frames(10);
        assertEquals(0x1909, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14));
        assertEquals("the script waits for the message", 0, SceneViewTest.cellAttr(3, 6));
        Phone.press('5');
        Phone.waitForState(2);
        Phone.frames(5);
        assertEquals("scenery 20 is shown", 2, SceneViewTest.cellAttr(3, 6));
        assertEquals("and the trigger switched off", 0, SceneViewTest.cellAttr(11, 6));
    }
}
