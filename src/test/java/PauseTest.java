import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    static void midlet(String method) throws ReflectiveOperationException {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod(method).invoke(midlet);
    }

    @Test
    public void aPauseInTheLocationOpensThePauseMenuOnResume() throws Exception {
        LocationTest.newGame();
        // the phone pauses the MIDlet and starts it again
        midlet("pauseApp");
        Thread.sleep(200);
        midlet("startApp");
        Phone.waitForState(11);
        Phone.frames(20);
        assertEquals("the pause menu (menu 2)", 2, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14 + 11));
        // its first entry goes back to the location, whose actors move again
        Phone.press(-5);
        Phone.waitForState(2);
        Phone.frames(3);
        assertFalse((Boolean) Phone.get("skipFlag"));
        // a second start without a pause resumes nothing
        midlet("startApp");
        Phone.frames(10);
        assertEquals(2, Phone.topState());
    }
}
