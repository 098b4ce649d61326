import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void anOptionToggledAndSavedSurvivesQuittingAndARestart() {
        Phone.toMainMenu();
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        assertEquals(24, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        // The flag's state before the toggle, so the test passes either way round.
        int before = Phone.getInt("flagBits") & 4;
        // row 1 is flag bit 4; FIRE toggles the row
        Phone.press(-2);
        Phone.press('5');
        // The row's slot shows one of two texts, chosen by the flag's state before the toggle.
        assertEquals(before != 0 ? 4356 : 4361, Phone.getInt("slotTable", 24, 13 * 8 + 1));
        // the left soft key applies and saves the options and goes back to the menu
        Phone.press(-6);
        Phone.waitForState(8);
        assertEquals(before ^ 4, Phone.getInt("flagBits") & 4);
        Phone.frames(3);
        // the right soft key in the menu saves and quits
        Phone.down(-7);
        Phone.waitFor("the MIDlet ends", Phone::ended);
        // The record store is in memory (--rms memory), so it lasts as long as this JVM's phone,
        // and a restart keeps it.
        Phone.restart();
        Phone.waitForState(18);
        assertEquals(before ^ 4, Phone.getInt("flagBits") & 4);
    }
}
