import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntryScriptTest {

    @Test
    public void enteringTheLocationRunsItsScriptWhichWaitsForTheMessage() throws ReflectiveOperationException {
        // trigger 40 has no conditions, so loading starts its script 2, whose first command shows a message
        LocationTest.enterNewGame();
        // Dialog stack entries are 14 words each, so the top entry starts at (depth - 1) * 14.
        assertEquals(0x1909, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14));
        assertEquals("the script waits for the message", 0, SceneViewTest.cellAttr(3, 6));
        Phone.press('5');
        Phone.waitForState(2);
        // These frames let the script run on past the message.
        Phone.frames(5);
        assertEquals("scenery 20 is shown", 2, SceneViewTest.cellAttr(3, 6));
        assertEquals("and the trigger switched off", 0, SceneViewTest.cellAttr(11, 6));
    }
}
