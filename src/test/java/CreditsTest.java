/*
 * Opens the credits from the main menu, checks their text and the scroll speed under held keys,
 * then leaves them.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

    @Test
    public void creditsShowTheVersionScrollFasterOrBackAndReturn() {
        Phone.toMainMenu();
        // UP wraps the cursor from new game to credits, the last of the four main menu entries.
        Phone.press(-1);
        Phone.press('5');
        Phone.waitForState(7);
        StringBuilder text = new StringBuilder();
        for (Object line : (Object[]) Phone.get("textLines")) {
            text.append(new String((byte[]) line));
        }
        assertTrue(text.toString(), text.toString().contains("1.0.0"));
        assertFalse(text.toString(), text.toString().contains("X."));
        // DOWN held for ten frames pushes scrollSpeed above 512; UP held for thirty frames turns
        // it negative.
        Phone.down(-2);
        Phone.frames(10);
        assertTrue(Phone.getInt("scrollSpeed") > 512);
        Phone.up(-2);
        Phone.down(-1);
        Phone.frames(30);
        assertTrue(Phone.getInt("scrollSpeed") < 0);
        Phone.up(-1);
        Phone.press(-7);
        Phone.waitForState(8);
    }
}
