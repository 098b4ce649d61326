import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemListTest {

    @Test
    public void aToolFromTheListBesideTheCursorRunsTheObjectsAction() throws ReflectiveOperationException {
        LocationTest.newGame();
        LocationTest.cursorAt(52, 62);
        // the desk needs a tool, so FIRE opens the list of the owned ones beside the cursor
        Phone.press(-5);
        Phone.waitForState(13);
        Phone.frames(3);
        // Two tools are owned.
        assertEquals(2, Phone.getInt("selectableCount"));
        assertEquals("the top bar names the first tool", 0x190c, LocationTest.slot(12, 4));
        // the second tool is the wrong one: a message, then the list again
        Phone.press(-2);
        // DOWN, then FIRE, gives the second tool.
        Phone.press(-5);
        Phone.waitForState(0);
        Phone.frames(10);
        assertEquals(10250, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14));
        // FIRE closes the message, and the tool list comes back.
        Phone.press(-5);
        Phone.waitForState(13);
        assertEquals("nothing happened to the desk", 0, SceneViewTest.cellAttr(5, 6));
        // UP goes back to the first tool, the right one.
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitForState(2);
        Phone.frames(5);
        assertEquals("the desk's script 4 showed scenery 22", 2, SceneViewTest.cellAttr(5, 6));
        assertEquals("two tries, one right", 1, Phone.getInt("stats", 4));
    }
}
