/*
 * Plays the level race on a two-level table set before the race starts. The first level is reached
 * by pumping and leads to the second; the second, with a target out of reach and one turn, is
 * always missed. The tests run in name order on the same race: b answers yes to the retry
 * question, and c, facing the same miss again, answers no and checks that the loop is still
 * running in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level race on a short level table: a level done, then one missed, retried and given up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRaceTest {

    @BeforeClass
    public static void startTheLevelRace() throws Exception {
        Phone.start("memory", "");
        // Level 0 is reachable with 10 turns; level 1's single turn runs out long before 100000.
        BA.levelTargets = new int[][] {{200, 10}, {100000, 1}};
        Phone.choose("Level race");
    }

    @Test
    public void a_reachingTheTargetStartsTheNextLevel() throws Exception {
        assertEquals(0, BA.level);
        Phone.waitFor("the header", 1000, () -> Phone.header(1).equals("Turns 10") && Phone.header(3).equals("Target 200"));
        // Heights grow upwards as negative y, so the target sprite is centred on y -200.
        assertEquals("the target is drawn at its height", -200 - RaceScene.sprites[12].height / 2, RaceScene.sprites[12].y);
        Phone.pumpUntil("the target", 30000, () -> BA.screen == 27);
        assertTrue(RaceScene.bestHeight >= 200);
        Phone.waitFor("the level done panel", 5000, () -> BA.screen == 28);
        assertEquals("Level done! Height " + RaceScene.bestHeight, Phone.panelText());
        Phone.waitFor("the next level", 6000, () -> BA.screen == 22);
        assertEquals(1, BA.level);
        Phone.waitFor("the new target", 1000, () -> Phone.header(3).equals("Target 100000"));
    }

    @Test
    public void b_aMissedLevelIsRetriedOnYes() throws Exception {
        // Screens from 30 up belong to the missed-level question.
        Phone.waitFor("the turns used up", 10000, () -> BA.screen >= 30);
        assertEquals("Level missed", Phone.panelText());
        assertEquals("Try again?", RaceScene.sprites[9].extras[3]);
        assertNull("the music stops", BA.music);
        // The right soft key answers yes and restarts the same level.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the level again", 2000, () -> BA.screen == 22);
        assertEquals(1, BA.level);
        Phone.waitFor("the turns anew", 1000, () -> Phone.header(1).equals("Turns 1"));
    }

    @Test
    public void c_aMissedLevelGivenUpGoesBackToTheMenu() throws Exception {
        Phone.waitFor("the turns used up", 10000, () -> BA.screen >= 30);
        // The left soft key gives up and returns to the menu.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", 2000, () -> BA.screen == 0);
        assertTrue(Phone.loopRunning());
    }
}
