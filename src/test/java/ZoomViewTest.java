import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ZoomViewTest {

    @Test
    public void theDrawersScriptOpensTheZoomViewAndBackClosesIt() {
        LocationTest.newGame();
        // The cursor's position is over the drawer.
        LocationTest.cursorAt(162, 42);
        // the drawer's script 5 opens the zoom view of type 6 (script command 124)
        Phone.press(-5);
        Phone.waitForState(14);
        Phone.frames(5);
        assertEquals("type 6 is mode 2", 2, Phone.getInt("mode"));
        // 0x28285a is the map's untinted colour at this pixel, so any other value shows the tint.
        assertTrue("the map is tinted", mapPixel() != 0x28285a);
        assertEquals("its objects are those of draw layer 2", 2, Phone.getInt("secondaryLayer"));
        Phone.press(-7);
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(0, Phone.getInt("mode"));
        assertEquals("the location draws its layer 0 again", 0, Phone.getInt("secondaryLayer"));
        // the map is cached again, and every cell holds a tile, so no tint is left
        assertEquals(0x28285a, mapPixel());
    }

    /** A pixel of the map's second tile in the map buffer. */
    static int mapPixel() {
        int[] rgb = new int[1];
        ((Image) Phone.get("bufferImage")).getRGB(rgb, 0, 1, 20, 4, 1, 1);
        // The mask drops the alpha byte so that only the 24-bit colour is compared.
        return rgb[0] & 0xffffff;
    }
}
