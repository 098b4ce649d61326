import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultsTest {

    @Test
    public void theCaseResultsRankTheScoreWhichTheStatisticsThenShow() {
        LocationTest.newGame();
        // The difficulty played is kept in stats entry 16 and picks both the score's shift and the
        // statistics page.
        int difficulty = Phone.getInt("stats", 16);
        // nothing tried yet: the tools' rate counts as 100, the rest as 0, scaled by the difficulty
        int score = 1000 << difficulty;
        // the score window (command 47) counts up over ten frames, and FIRE returns to the location
        LabRoomsTest.buttonAMenu(5);
        Phone.waitForState(10);
        assertEquals(22, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        Phone.waitFor("the count", () -> Phone.getInt("countUpStep") == 10);
        // The count's text id is offset by the difficulty, so difficulty 2 shows 6152.
        assertEquals(6150 + difficulty, LocationTest.slot(22, 5));
        Phone.press(-5);
        Phone.waitForState(2);
        assertEquals(0, Phone.getInt("sceneIndex"));
        // the entry of button A's menu (command 46): window 20 in place of the menu
        LabRoomsTest.buttonAMenu(4);
        Phone.waitForState(10);
        Phone.frames(3);
        assertEquals(20, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        assertEquals("the middle rank", 6155, LocationTest.slot(20, 7));
        // The best score is stored per difficulty, so difficulty 2 records 1000 << 2 = 4000 at
        // bestScores[2][0].
        assertEquals(score, Phone.getInt("bestScores", difficulty, 0));
        // FIRE goes on to the map, location 1
        Phone.press(-5);
        // A location change passes through state 6 before the location's state 2 returns.
        Phone.waitForState(6);
        Phone.waitForState(2);
        assertEquals(1, Phone.getInt("currentLocation"));
        // the case map: the cursor starts on location 9's marker, whose FIRE travels there
        Phone.frames(3);
        assertEquals(0, Phone.getInt("selectedIndex"));
        Phone.press(-5);
        Phone.waitForState(6);
        Phone.waitForState(2);
        Phone.frames(3);
        assertEquals(9, Phone.getInt("currentLocation"));
        // back in the main menu, statistics (0x0a12) is offered and its page shows the score
        Phone.press(-7);
        Phone.waitForState(8);
        Phone.frames(3);
        // The statistics entry is searched for rather than fixed, because the main menu's entries
        // depend on what is offered.
        int entry = 0;
        while (Phone.getInt("itemTextIds", 0, entry) != 0x0a12) {
            entry++;
        }
        // Each press of -2 moves the cursor down one entry, and '5' then chooses it.
        for (int i = 0; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press('5');
        Phone.waitForState(10);
        assertEquals(23, Phone.getInt("windowTypes", Phone.getInt("sceneIndex")));
        // it opens on the page of the difficulty played
        assertEquals(difficulty, Phone.getInt("menuPage"));
        // The statistics page shows the same score that the results stored.
        assertEquals(score, LocationTest.slot(23, 9));
    }
}
