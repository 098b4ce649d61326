import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void leavingSavesTheLocationContinueBringsItBackAndANewGameStartsAfresh() throws ReflectiveOperationException {
        LocationTest.newGame();
        // the phone's script hides the desk; a finished script saves the location
        LocationTest.cursorAt(122, 92);
        Phone.press(-5);
        Phone.frames(10);
        // State word 0 means the desk is hidden.
        assertEquals(0, SceneViewTest.cellAttr(1, 6));
        Phone.press(-7);
        Phone.waitForState(8);
        Phone.frames(3);
        byte[] save = (byte[]) Phone.get("saveBuffer");
        // The save buffer's byte 19 flags the location as written.
        assertEquals("section 11 + 9 is written", 1, save[20 - 1]);
        // Exit, and the MIDlet started again: continue is the main menu's first entry, shown now
        // that a save exists
        Phone.down(-7);
        Phone.waitFor("the MIDlet ends", Phone::ended);
        Phone.restart();
        Phone.toMainMenu();
        assertEquals(0x0a0e, Phone.getInt("itemTextIds", 0, 0));
        // The cursor starts on the first entry, continue.
        assertEquals(0, Phone.getInt("listCursors", 0));
        Phone.press('5');
        LocationTest.loadThenFire();
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(9, Phone.getInt("currentLocation"));
        Object loaded = Phone.get("allCells", 0, 1);
        assertEquals("the desk stays hidden", 0, ((short[]) loaded.getClass().getField("attrs").get(loaded))[6]);
        // a new game over the saved one (difficulty, then yes to overwriting) starts the location afresh
        Phone.press(-7);
        Phone.waitForState(8);
        Phone.frames(3);
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        Phone.press('5');
        Phone.waitForDialog();
        // The second '5' answers yes to overwriting the save.
        Phone.press('5');
        LocationTest.loadThenFire();
        Phone.waitForState(11);
        // Each dialog entry is 14 words, so the top one starts at (depth - 1) * 14; a depth of 2
        // gives 14.
        assertEquals("the entry script runs again", 0x1909, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14));
        // State 2 is the desk shown, as the fresh location sets it.
        assertEquals("the desk is shown", 2, SceneViewTest.cellAttr(1, 6));
    }
}
