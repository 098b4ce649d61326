import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryMissTest {

    /** Two different faces: both go back, the miss is counted, and the pair stays open to find. */
    @Test
    public void twoDifferentCardsGoBackAndCountAMiss() throws Exception {
        int columns = MemoryGameTest.deal();
        // The first card whose face differs from card 0's; one always exists, since there are six
        // faces.
        int other = 1;
        while (MemoryGameTest.card(other, "values", 3) == MemoryGameTest.card(0, "values", 3)) {
            other++;
        }
        MemoryGameTest.turn(0, columns);
        MemoryGameTest.turn(other, columns);
        assertEquals("one mistake", 1, Phone.getInt("missCount"));
        assertEquals("no hit in one try", 0, Phone.getInt("stats", 0));
        // stats[1] counts tries.
        assertEquals(1, Phone.getInt("stats", 1));
        assertEquals("every card still to find", 12, Phone.getInt("cardsLeft"));
        // The selection is cleared after the second card of a try.
        assertEquals(-1, Phone.getInt("gridSelection"));
        // both go back: after their delay they lie face down in play again, and the pair is found on a
        // second try
        int missed = other;
        Phone.waitFor("the cards back in play", () -> {
            try {
                return MemoryGameTest.card(0, "attrs", 5) == 3 && MemoryGameTest.card(missed, "attrs", 5) == 3;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Card 0's partner; it exists, since every face is on exactly two cards.
        int partner = 1;
        while (MemoryGameTest.card(partner, "values", 3) != MemoryGameTest.card(0, "values", 3)) {
            partner++;
        }
        MemoryGameTest.turn(0, columns);
        MemoryGameTest.turn(partner, columns);
        assertEquals("matched", 2, MemoryGameTest.card(0, "attrs", 5));
        assertEquals(10, Phone.getInt("cardsLeft"));
        // the bar runs down, and a board left alone ends lost when the time is out
        assertTrue(Phone.getInt("timerFillWidth") < Phone.getInt("timerWidth"));
        // The board gets at most a minute to run out of time; the loop stops as soon as boardReady
        // turns false.
        long end = System.currentTimeMillis() + 60000;
        while (Phone.get("boardReady").equals(Boolean.TRUE) && System.currentTimeMillis() < end) {
            Phone.frames(10);
        }
        assertEquals("a round lost", 1, Phone.getInt("stats", 8));
        assertEquals(0, Phone.getInt("stats", 7));
        // A low nibble other than 4 in cursorMode means the location has the cursor back.
        assertTrue("the location has the cursor", Phone.getInt("cursorMode") % 16 != 4);
    }
}
