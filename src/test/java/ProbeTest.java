import org.junit.Test;

public class ProbeTest {
    @Test
    public void probe() throws Exception {
        LocationTest.newGame();
        LocationTest.cursorAt(212, 52);
        Phone.press(-5);
        LabRoomsTest.loadThenFire();
        Phone.waitForState(16);
        Phone.frames(3);
        Phone.call("processCommand", 20, 9);
        for (int i = 0; i < 25; i++) {
            Phone.frames(2);
            System.out.println("PROBE top " + Phone.topState() + " depth " + Phone.getInt("sceneIndex") + " cursor " + Phone.getInt("scriptCursor") + " size " + Phone.getInt("queueSize") + " wait " + Phone.get("waitingForKey") + " op " + Phone.getInt("queueTypes", Phone.getInt("scriptCursor")) + " layer " + Phone.getInt("currentLayer"));
        }
    }
}
