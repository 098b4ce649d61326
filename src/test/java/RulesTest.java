import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that scripts and triggers rest on: the condition checker and the script interpreter. */
public class RulesTest {

    @BeforeClass
    public static void inTheLocation() {
        // One new game is shared by every test here, so a test that changes state restores what
        // the others read.
        LocationTest.newGame();
    }

    static boolean holds(int type, int expected, int id) {
        // The game packs the condition itself, so these checks follow its own layout of type,
        // expected value and id.
        int condition = (Integer) Phone.call("packCondition", type, expected, id);
        return (Boolean) Phone.call("checkCondition", condition);
    }

    @Test
    public void conditionsCompareTheirValueWithWhatTheyExpect() {
        // A record is 12 shorts long, so record 5 starts at index 60 and its value is short 0.
        short[] records = (short[]) Phone.get("recordTable");
        // type 1: a record's value, capped at a limit of 8 or 4
        records[5 * 12] = 9;
        assertTrue(holds(1, 8, 5));
        // The capped value is compared for equality: 9 caps to 8, which matches 8 but not 7.
        assertFalse(holds(1, 7, 5));
        records[5 * 12] = 3;
        assertTrue(holds(1, 3, 5));
        assertFalse(holds(1, 4, 5));
        // type 3: every expected bit set in the flags
        short flags = (Short) Phone.get("flagBits");
        Phone.set("flagBits", (short) (flags | 0x30));
        assertTrue(holds(3, 0x30, 0));
        Phone.set("flagBits", (short) ((flags | 0x10) & ~0x20));
        assertFalse(holds(3, 0x30, 0));
        // Restores the flags so that later checks see the game's own value.
        Phone.set("flagBits", flags);
        // type 4: an object's state; an object that is not there never matches
        assertTrue(holds(4, 2, 11));
        assertFalse(holds(4, 0, 11));
        assertFalse(holds(4, 0, 99));
        // type 5: a bit of a record's bitset (shorts 2 and up, 16 bits a short)
        records[5 * 12 + 2 + 1] = 1 << 2;
        // The id holds the record in its high byte and the bit in its low byte: bit 18 is short 2
        // + 18 / 16 = 3, bit 18 % 16 = 2.
        assertTrue(holds(5, 1, 5 << 8 | 18));
        assertTrue(holds(5, 0, 5 << 8 | 17));
    }

    static int execute(int opcode, int phase, int activePhase, int... args) throws ReflectiveOperationException {
        // Each argument is written as two little-endian bytes, so two arguments make a length of
        // 4.
        byte[] data = new byte[args.length * 2];
        for (int i = 0; i < args.length; i++) {
            data[2 * i] = (byte) args[i];
            data[2 * i + 1] = (byte) (args[i] >> 8);
        }
        Class<?> game = Phone.get("instance").getClass();
        Method m = game.getDeclaredMethod("executeCommand", int.class, byte[].class, int.class, int.class, int.class);
        m.setAccessible(true);
        // The null receiver means executeCommand is static, and setAccessible lets it be called
        // although it is not public.
        return (Integer) m.invoke(null, opcode, data, 0, phase, activePhase);
    }

    @Test
    public void aCommandRunsOnlyAtItsOwnTimeAndAlwaysReportsItsLength() throws ReflectiveOperationException {
        // command 157 sets an object's state: object 21 (scenery) is hidden
        assertEquals(4, execute(157, 0, 1, 21, 2));
        // At phase 0 the command's active phase 1 is not reached, so the state stays unchanged
        // while the length is still 4.
        assertEquals(0, SceneViewTest.cellAttr(4, 6));
        assertEquals(4, execute(157, 1, 1, 21, 2));
        assertEquals(2, SceneViewTest.cellAttr(4, 6));
        // command 122 toggles a marker on HUD slot 12/n in the first free of 25 places
        execute(122, 0, 0, 0, 7);
        assertEquals(12, Phone.getInt("markerTypes", 0));
        assertEquals(7, Phone.getInt("markerIds", 0));
        // The same marker given again clears its place to -1.
        execute(122, 0, 0, 0, 7);
        assertEquals(-1, Phone.getInt("markerTypes", 0));
    }
}
