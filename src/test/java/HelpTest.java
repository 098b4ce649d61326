import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    /**
     * A slot value of help's window 25, read the same way as LocationTest.slot.
     */
    static int slot(int slot) {
        return Phone.getInt("slotTable", 25, slot * 8 + 1);
    }

    @Test
    public void helpShowsTheLevelInfoPagesAndBackReturnsToTheMenu() {
        Phone.toMainMenu();
        // new game, options, help, credits: help (command 17) opens window 25 on row 0 of its pages
        Phone.press(-2);
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        assertEquals(25, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        assertEquals(0x0f05, slot(6));
        assertEquals(0x0f06, slot(9));
        assertEquals(0x0f07, slot(10));
        // RIGHT turns the page, and wraps from the last one
        Phone.press(-4);
        assertEquals(1, Phone.getInt("menuPage"));
        assertEquals(0x0f08, slot(9));
        // Help has two pages, so a second RIGHT wraps back to page 0.
        Phone.press(-4);
        assertEquals(0, Phone.getInt("menuPage"));
        // The right soft key goes back to the main menu.
        Phone.press(-7);
        Phone.waitForState(8);
    }
}
