/*
 * Opens statistics from the main menu and checks that right and left flip its pages, wrapping at
 * both ends, and that back returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void statisticsFlipTheirPagesAndGoBack() {
        Phone.start();
        Phone.waitForState(18);
        Phone.set("bestScores", (short) 120, 1, 0);
        Phone.toMainMenu();
        // new game, options, statistics, help, credits
        assertEquals(5, Phone.getInt("listSizes", 0));
        // Two presses down reach statistics, the third entry.
        Phone.press(-2);
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(10);
        assertEquals(23, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        assertEquals(0x1806, Phone.getInt("slotTable", 23, 7 * 8 + 1));
        Phone.press(-4);
        assertEquals(0x1807, Phone.getInt("slotTable", 23, 7 * 8 + 1));
        assertEquals(120, Phone.getInt("slotTable", 23, 9 * 8 + 1));
        // Two more right presses wrap to page 0, and left wraps to page 2, so there are three
        // pages.
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(0, Phone.getInt("menuPage"));
        Phone.press(-3);
        assertEquals(2, Phone.getInt("menuPage"));
        Phone.press(-7);
        Phone.waitForState(8);
    }
}
