import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class MemoryGameTest {

    /** Word of the card at index: "values" (its face is word 3) or "attrs" (its state is word 5). */
    static int card(int index, String words, int word) throws ReflectiveOperationException {
        Object cell = Phone.get("sceneryCells", Phone.getInt("currentSet"), index);
        return Array.getShort(cell.getClass().getField(words).get(cell), word);
    }

    /** Moves the selection to card index with RIGHT and DOWN, which wrap, and turns it with FIRE. */
    static void turn(int index, int columns) {
        // RIGHT is pressed until the column matches, then DOWN until the row does. Both wrap, so
        // any index inside the grid is reached.
        while (Phone.getInt("selectedIndex") % columns != index % columns) {
            Phone.press(-4);
        }
        while (Phone.getInt("selectedIndex") != index) {
            Phone.press(-2);
        }
        Phone.frames(10);
        Phone.press(-5);
        Phone.frames(3);
    }

    /** A new game, then button A's menu travels to location 10, whose trigger deals the cards (command 111). */
    static int deal() {
        LocationTest.newGame();
        // Entry 3 of button A's menu travels to location 10.
        LabRoomsTest.buttonAMenu(3);
        // This load reaches state 2 without a key, unlike LocationTest.loadThenFire.
        Phone.waitForState(6);
        Phone.waitForState(2);
        Phone.waitFor("the deal", () -> Phone.get("boardReady").equals(Boolean.TRUE));
        return Phone.getInt("gridColumns");
    }

    @Test
    public void locationTenDealsTheCardsAndFindingEveryPairEndsTheGame() throws Exception {
        int columns = deal();
        // The grid's shape is read from gridColumns; only its size, 12, is fixed.
        assertEquals(12, columns * Phone.getInt("gridRows"));
        assertEquals("the card grid has the cursor", 4, Phone.getInt("cursorMode") & 0xf);
        // Faces run from 0 to 5, two cards each. Attrs word 5 is 3 face down, 1 turned, and 2
        // matched.
        int[] faces = new int[6];
        for (int i = 0; i < 12; i++) {
            assertEquals("face down", 3, card(i, "attrs", 5));
            faces[card(i, "values", 3)]++;
        }
        for (int face = 0; face < 6; face++) {
            assertEquals("a pair of each face", 2, faces[face]);
        }
        // Each pair is turned in face order, the first card and then its partner, so no try is
        // ever a miss.
        for (int face = 0; face < 6; face++) {
            int first = -1;
            for (int i = 0; i < 12; i++) {
                if (card(i, "values", 3) == face) {
                    if (first == -1) {
                        first = i;
                        turn(i, columns);
                        assertEquals("turned", 1, card(i, "attrs", 5));
                    } else {
                        turn(i, columns);
                        assertEquals("matched", 2, card(first, "attrs", 5));
                        assertEquals("matched", 2, card(i, "attrs", 5));
                    }
                }
            }
        }
        assertEquals(0, Phone.getInt("cardsLeft"));
        // stats[0] counts hits: six pairs with no miss.
        assertEquals(6, Phone.getInt("stats", 0));
        // the last pair shows its message and writes the game's result into its record
        Phone.waitForState(11);
        assertEquals(6916, Phone.getInt("dialogStack", (Phone.getInt("dialogDepth") - 1) * 14));
        // Word 0 of record 4 holds the game's result.
        assertEquals(520, Phone.getInt("recordTable", 4 * 12));
        // once the message is closed the board ends won: the round is counted, with its score, and
        // the arrows move the location's cursor again
        Phone.waitForDialog();
        Phone.press('5');
        Phone.waitForState(2);
        Phone.waitFor("the board to end", () -> Phone.get("boardReady").equals(Boolean.FALSE));
        // stats[7] counts won rounds, and stats[8] lost ones.
        assertEquals(1, Phone.getInt("stats", 7));
        assertEquals(0, Phone.getInt("stats", 8));
        assertTrue("pairs per try and the bar left", Phone.getInt("stats", 6) > 50);
        // A low nibble of 4 in cursorMode means the card grid has the cursor.
        assertTrue(Phone.getInt("cursorMode") % 16 != 4);
        int x = Phone.getInt("cursorPosX");
        // RIGHT moves the location's cursor again.
        Phone.down(-4);
        Phone.frames(10);
        Phone.up(-4);
        assertTrue(Phone.getInt("cursorPosX") > x);
    }
}
