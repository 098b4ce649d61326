import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootScriptRunsToTheSoundQuestion() {
        Phone.start();
        Phone.waitForState(18);
        // The boot script runs in scene 0.
        assertEquals(0, Phone.getInt("sceneIndex"));
        // what the boot script loads: text banks, fonts, UI sprites, game tables, save data
        assertEquals("T21.3", new String((byte[]) Phone.get("textBanks", 21, 3)));
        assertNotNull(Phone.get("fonts", 1));
        assertNotNull(Phone.get("buttons", 7));
        assertNotNull(Phone.get("levelInfo"));
        assertNotNull(Phone.get("windowSoftKeys"));
        assertNotNull(Phone.get("saveBuffer"));
        assertEquals(0x0a14, Phone.getInt("textSound"));
    }

    @Test
    public void aKeyIsPressedForOneFrameAndHeldUntilReleased() {
        Phone.start();
        Phone.waitForState(18);
        // activating a state clears the keys, so wait for it
        Phone.frames(3);
        Phone.down(-2);
        // Two frames, so the held key is checked on a frame after the one it was pressed in.
        Phone.frames(2);
        // DOWN is bit 4096: held on every frame, pressed on the first only
        assertEquals(4096, Phone.getInt("frameHeldKeys") & 4096);
        // Pressed lasts one frame only.
        assertEquals(0, Phone.getInt("framePressedKeys") & 4096);
        Phone.up(-2);
        Phone.frames(2);
        assertEquals(0, Phone.getInt("frameHeldKeys") & 4096);
        Phone.down('5');
        Phone.frames(1);
        Phone.up('5');
        // Releasing the key before the next frame clears keysHeld at once.
        assertEquals(0, Phone.getInt("keysHeld"));
    }
}
