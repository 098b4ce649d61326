import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneViewTest {

    @Test
    public void theSceneViewPansWithLeftAndRight() throws ReflectiveOperationException {
        LocationTest.newGame();
        // no piece pushes state 1 or writes its int: it is pushed by id over the location, as setMenu(0, id)
        // does, and reads the location id that the location's own setMenu(1, 9) left at that offset
        Phone.call("setMenu", 0, 1);
        Phone.waitForState(1);
        Phone.frames(3);
        assertEquals(9, Phone.getInt("currentLayer"));
        int x = Phone.getInt("cameraX");
        Phone.down(-4);
        Phone.frames(10);
        assertEquals("the right arrow shows its pan animation", 10, cellAttr(10, 5));
        Phone.up(-4);
        Phone.frames(2);
        assertTrue(Phone.getInt("cameraX") > x);
        assertEquals(8, cellAttr(10, 5));
    }

    /** Attribute k of object i of the current set. */
    static int cellAttr(int i, int k) throws ReflectiveOperationException {
        Object cell = Phone.get("actorsA", 0, i);
        return ((short[]) cell.getClass().getField("attrs").get(cell))[k];
    }
}
