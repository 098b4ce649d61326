import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LabRoomsTest {

    /** '*' (button A) opens its menu (command 8, template 3); the entry is chosen with DOWN and FIRE. */
    static void buttonAMenu(int entry) {
        Phone.press('*');
        buttonAMenuEntry(entry);
    }

    /** Chooses an entry of button A's menu, or of another dialog's, once it is open. */
    static void buttonAMenuEntry(int entry) {
        // The dialog takes no key until it has finished growing; entry counts DOWN presses from
        // the first entry.
        Phone.waitForDialog();
        for (int i = 0; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    @Test
    public void roomsAndTheSceneViewOpenOverTheLocationAndTravelLeavesThem() {
        LocationTest.newGame();
        // command 40 closes the menu that ran it and opens room 8 over the location, as state 16
        buttonAMenu(0);
        LocationTest.loadThenFire();
        Phone.waitForState(16);
        Phone.frames(3);
        assertEquals(8, Phone.getInt("currentLocation"));
        // sceneStack entries carry a high bit that is masked off; slot 0 still holds the
        // location's state 2.
        assertEquals("the location stays under the room", 2, Phone.getInt("sceneStack", 0) & 0x7fffffff);
        // travelling to location 9 (command 20) pops the room and loads the location again
        buttonAMenu(2);
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(0, Phone.getInt("sceneIndex"));
        assertEquals(9, Phone.getInt("currentLocation"));
        // command 37 opens room 7 the same way, as state 15
        buttonAMenu(1);
        LocationTest.loadThenFire();
        Phone.waitForState(15);
        assertEquals(7, Phone.getInt("currentLocation"));
        buttonAMenu(2);
        Phone.waitForState(2);
        Phone.frames(3);
        // in location 3, its hotspot's dialog runs the room chooser, which pushes the scene view, state 17
        SceneViewTest.open();
        assertEquals(3, Phone.getInt("currentLocation"));
        // Travel from the scene view also leaves a single location state, at index 0.
        buttonAMenu(2);
        Phone.waitForState(2);
        assertEquals(0, Phone.getInt("sceneIndex"));
    }
}
