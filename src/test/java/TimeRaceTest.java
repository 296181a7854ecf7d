/*
 * Plays one time race through tricks, a climb, the slot reel, a pause and the clock running out.
 * The tests run in name order on the same race and rely on each other's state, e.g. the third
 * trick's burst follows the tricks done before it. Riding is either scripted key presses timed
 * against the rider's x or Phone.pumpUntil.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import lib.GameMidlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One time race: tricks, a power-up and a pause on the way to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeRaceTest {

    @BeforeClass
    public static void startARace() throws Exception {
        Phone.start("memory", "");
        Phone.choose("Time race");
    }

    private static int secondsLeft() {
        // The header reads like "Time 90"; the prefix is cut off and the seconds parsed.
        return Integer.parseInt(Phone.header(1).substring("Time ".length()));
    }

    @Test
    public void a_aTrickWantsItsKeyWithinHalfASecond() throws Exception {
        // The race has only just started, with at most a second of its clock used.
        assertTrue(secondsLeft() >= 89);
        // held since long before the rider reaches the flat: no trick
        Phone.press(Phone.RIGHT);
        // Past x -55 the rider is on the flat.
        Phone.waitFor("the flat", 5000, () -> BA.activeBoard.x > -55);
        Thread.sleep(600);
        Phone.release(Phone.RIGHT);
        assertFalse(RaceScene.debris[0].flags[0]);

        // pressed as the rider comes back onto the flat: the trick moves the debris to the rider
        Phone.waitFor("the right curve", 5000, () -> BA.activeBoard.x > 15);
        Phone.waitFor("the flat again", 8000, () -> BA.activeBoard.x <= 15);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the trick", 300, () -> RaceScene.debris[0].flags[0]);
        Phone.release(Phone.LEFT);
    }

    @Test
    public void b_pumpingClimbsAndTheThirdTrickBursts() throws Exception {
        Phone.pumpUntil("a climb up the wall", 30000, () -> RaceScene.bestHeight > 500);
        Phone.pumpUntil("the trick burst", 30000, () -> BA.trickBurst.visible);
    }

    @Test
    public void c_theSlotReelGivesAPowerUpWithItsMessageAndIcon() throws Exception {
        // The slot reel, sprite 13, is showing while no message is shown.
        Phone.pumpUntil("the slot reel", 40000, () -> RaceScene.sprites[13].visible && !RaceScene.sprites[9].visible);
        // The 5 key stops the reel.
        Phone.tap(53);
        Vector shown = GameMidlet.getSpriteLists(RaceScene.spriteStore)[3];
        int powerUp = -1;
        for (int i = 0; i < 6; i++) {
            // Sprites 0 to 5 are the power-up icons; exactly one should be in the shown list of
            // layer 3.
            if (shown.contains(RaceScene.sprites[i])) {
                assertEquals("one power-up at a time", -1, powerUp);
                powerUp = i;
            }
        }
        assertTrue("a power-up is picked", powerUp >= 0);
        Phone.waitFor("its message", 1500, () -> RaceScene.sprites[9].visible);
        // Each power-up i has its message at texts[112 + i], except power-up 4, which uses
        // texts[118].
        assertEquals(BA.texts[powerUp == 4 ? 118 : 112 + powerUp], RaceScene.sprites[9].extras[3]);
        int picked = powerUp;
        // The icon settles at sprite 15's x, the corner slot.
        Phone.waitFor("its icon in the corner", 1500,
                () -> RaceScene.sprites[picked].x == RaceScene.sprites[15].x && RaceScene.sprites[15].visible);
    }

    @Test
    public void d_thePauseStopsTheClock() throws Exception {
        int before = secondsLeft();
        Phone.tap(Phone.LEFT_SOFT);
        Thread.sleep(2500);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the race again", 1000, () -> BA.screen == 22);
        Thread.sleep(100);
        // One second is allowed for the header's rounding; 2.5 seconds of pause would otherwise
        // show as a larger drop.
        assertTrue(secondsLeft() >= before - 1);
    }

    @Test
    public void e_theClockRunningOutEndsTheRace() throws Exception {
        // Screen 24 is the race-over panel.
        Phone.waitFor("the end of the race", 100000, () -> BA.screen == 24);
        assertEquals("Race over\nHeight " + RaceScene.bestHeight, Phone.panelText());
        Phone.waitFor("the menu", 4000, () -> BA.screen == 0);
        assertTrue(Phone.loopRunning());
    }
}
