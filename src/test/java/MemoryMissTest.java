import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryMissTest {

    /** Two different faces: both go back, the miss is counted, and the pair stays open to find. */
    @Test
    public void twoDifferentCardsGoBackAndCountAMiss() throws Exception {
        int columns = MemoryGameTest.deal();
        int other = 1;
        while (MemoryGameTest.card(other, "values", 3) == MemoryGameTest.card(0, "values", 3)) {
            other++;
        }
        MemoryGameTest.turn(0, columns);
        MemoryGameTest.turn(other, columns);
        assertEquals("back", 0, MemoryGameTest.card(0, "attrs", 5));
        assertEquals("back", 0, MemoryGameTest.card(other, "attrs", 5));
        assertEquals("one mistake", 1, Phone.getInt("gridPage"));
        assertEquals("no hit in one try", 0, Phone.getInt("hintRow", 0));
        assertEquals(1, Phone.getInt("hintRow", 1));
        assertEquals("every card still to find", 12, Phone.getInt("gridPageCount"));
        assertEquals(-1, Phone.getInt("gridSelection"));
    }
}
