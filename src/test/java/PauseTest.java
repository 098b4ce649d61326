import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    /**
     * Calls a public no-argument lifecycle method of the MIDlet by name.
     */
    static void midlet(String method) throws ReflectiveOperationException {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod(method).invoke(midlet);
    }

    static boolean musicPlaying() throws ReflectiveOperationException {
        // SoundPlayer is loaded through the MIDlet's class loader. A class of that name loaded by
        // the test would be a different class with its own state.
        return (Boolean) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("SoundPlayer")
                .getMethod("isPlaying").invoke(null);
    }

    @Test
    public void aPauseInTheLocationOpensThePauseMenuOnResume() throws Exception {
        LocationTest.newGame(true);
        assertTrue("the location's music", musicPlaying());
        // the phone pauses the MIDlet and starts it again
        midlet("pauseApp");
        // Gives the pause time to stop the music before it is checked.
        Thread.sleep(200);
        assertFalse(musicPlaying());
        midlet("startApp");
        Phone.waitForDialog();
        // Word 11 of the top dialog entry is its menu number.
        assertEquals("the pause menu (menu 2)", 2, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14 + 11));
        // its first entry goes back to the location, whose actors move again
        Phone.press(-5);
        Phone.waitForState(2);
        Phone.frames(3);
        assertFalse((Boolean) Phone.get("skipFlag"));
        // Frames for the music to start again.
        Phone.frames(30);
        assertTrue("the music again", musicPlaying());
        // a second start without a pause resumes nothing
        midlet("startApp");
        Phone.frames(10);
        assertEquals(2, Phone.topState());
        // the pause menu's last entry, quit, asks first (template 9, menu 6); yes leads to the main menu
        midlet("pauseApp");
        midlet("startApp");
        Phone.waitForDialog();
        // UP from the first entry wraps to the last one, quit.
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitForDialog();
        assertEquals(6, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14 + 11));
        Phone.press(-5);
        Phone.waitForState(8);
    }
}
