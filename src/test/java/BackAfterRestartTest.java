import org.junit.Test;

public class BackAfterRestartTest {

    @Test
    public void backFromOptionsAfterARestartWithASavedLocationReturnsToTheMenu() {
        LocationTest.newGame();
        // the location's Back saves it and goes to the menu; Exit saves and quits
        Phone.press(-7);
        Phone.waitForState(8);
        Phone.frames(3);
        Phone.call("processCommand", 12, 0);
        Phone.waitFor("the MIDlet ends", Phone::ended);
        // The restart keeps the save written before Exit, so a location is saved but none is
        // loaded.
        Phone.restart();
        Phone.toMainMenu();
        // a window of the menu, two entries down: its Back (command 41) reloads no location, none is loaded
        Phone.press(-2);
        Phone.press(-2);
        Phone.press('5');
        Phone.waitForState(10);
        Phone.frames(3);
        // Back here must return to the menu (state 8) even though no location is loaded.
        Phone.press(-7);
        Phone.waitForState(8);
    }
}
