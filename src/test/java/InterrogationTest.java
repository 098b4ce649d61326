import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterrogationTest {

    /**
     * Records are 12 shorts each; word 7 of record 67 becomes 1 once statement 0 is resolved.
     */
    static short[] records() {
        return (short[]) Phone.get("recordTable");
    }

    @Test
    public void aStatementIsResolvedByTheRightEvidenceAndAWrongOneGetsAnAnswer() {
        LocationTest.newGame();
        // the door's script pushes room 15: the suspect of record 67, through the loading screen
        LocationTest.cursorAt(22, 122);
        Phone.press(-5);
        LocationTest.loadThenFire();
        Phone.waitForState(5);
        Phone.frames(5);
        // listSizes[3] is the statement list.
        assertEquals("two statements heard", 2, Phone.getInt("listSizes", 3));
        // choose the first statement: the evidence found so far is listed
        Phone.press('5');
        Phone.frames(3);
        assertEquals(1, Phone.getInt("subState"));
        // The evidence list also has two entries, so only subState tells the two lists apart.
        assertEquals(2, Phone.getInt("listSizes", 3));
        // the second is the wrong one: the suspect answers (state 0) and the statements come back
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(0);
        Phone.frames(10);
        // The message on top of the dialog stack, which is the suspect's answer.
        int answer = Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14);
        assertTrue("one of record 67's answers to a wrong item, 42.5-42.9", answer >= 10757 && answer <= 10761);
        Phone.press('5');
        Phone.waitForState(5);
        Phone.frames(3);
        assertEquals(0, Phone.getInt("subState"));
        assertEquals("nothing resolved", 0, records()[67 * 12 + 7]);
        // the first statement again, with the right evidence: resolved, and only one is left
        Phone.press('5');
        Phone.frames(3);
        // The first FIRE opens the evidence list, and the second gives its first entry, the right
        // evidence.
        Phone.press('5');
        Phone.frames(10);
        assertEquals(0, Phone.getInt("subState"));
        assertEquals("statement 0 resolved", 1, records()[67 * 12 + 7]);
        assertEquals(1, Phone.getInt("listSizes", 3));
        // the right soft key opens button A's menu, whose travel leaves the room for location 9
        Phone.press(-7);
        LabRoomsTest.buttonAMenuEntry(2);
        Phone.waitForState(2);
        assertEquals(0, Phone.getInt("sceneIndex"));
        assertEquals(9, Phone.getInt("currentLocation"));
    }
}
