/*
 * Drives one turns race through the emulated phone without steering, checking pause, the quit
 * prompt, inert cheat keys, the ten-turn countdown and the return to the menu. The class
 * annotation makes the tests run in name order, so each later test starts from the screen and race
 * state the earlier one left behind. The race is started once, before any test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lib.GameMidlet;
import lib.Painter;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One turns race, ridden without keys, from the menu to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnsRaceTest {

    @BeforeClass
    public static void startARace() throws Exception {
        Phone.start("memory", "");
        Phone.choose("Turns race");
    }

    @Test
    public void a_pauseHoldsTheRaceUntilResumed() throws Exception {
        // Gives the race half a second to get going, so the rider has moved and its frozen
        // position below means something.
        Thread.sleep(500);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(25, BA.screen);
        assertEquals("Paused", Phone.panelText());
        // The panel has to still be sliding right after the tap; it is only checked for its
        // resting place at zero afterwards.
        assertTrue("the panel slides in", BA.gamePanel.y > 0);
        Phone.waitFor("the panel in place", 1000, () -> BA.gamePanel.y == 0);
        assertEquals("Quit", GameMidlet.getLeftLabel());
        assertEquals("Resume", GameMidlet.getRightLabel());
        int x = BA.activeBoard.x;
        Thread.sleep(500);
        assertEquals("the rider stays while paused", x, BA.activeBoard.x);

        Painter triangle = new Painter(Painter.KIND_FILL_TRIANGLE);
        triangle.params = new int[] {0x123456, 0, 0, 20, 0, 0, 20};
        triangle.width = triangle.height = 20;
        // The extra sprite checks that a shape is drawn offset by its box: the pixel at (42, 102)
        // is two pixels inside a box placed at (40, 100).
        Painter box = new Painter(2);
        BA.setupBox(box, triangle, new int[] {0, 0, 176, 208}, 40, 100, 1, 1, false);
        GameMidlet.addSprite(BA.layers, 3, box);
        Phone.waitFor("a triangle drawn where its box puts it", 1000, () -> Phone.pixel(42, 102) == 0x123456);
        // Hidden again so the test sprite does not cover the rest of the race.
        box.visible = false;

        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("Quit to menu?", Phone.panelText());
        assertEquals("No", GameMidlet.getLeftLabel());
        // The left soft key is "No" on the quit prompt, so this returns to the pause panel, not to
        // the menu.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(25, BA.screen);
        assertEquals("Paused", Phone.panelText());

        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the race again", 1000, () -> BA.screen == 22);
        // Compares against the position captured while paused, showing the race runs again after
        // Resume.
        Phone.waitFor("the rider to move on", 1000, () -> BA.activeBoard.x != x);
    }

    @Test
    public void b_cheatKeysDoNothingWithoutTheProperty() throws Exception {
        String turns = Phone.header(1);
        Phone.tap(35);
        Phone.tap(42);
        assertEquals(22, BA.screen);
        assertEquals(turns, Phone.header(1));
    }

    @Test
    public void c_tenTurnsEndTheRace() throws Exception {
        // The header starts at "Turns 10" and must drop to exactly "Turns 9" after one turn.
        Phone.waitFor("a turn", 8000, () -> !Phone.header(1).equals("Turns 10"));
        assertEquals("Turns 9", Phone.header(1));
        assertTrue("the praise line for the height shows", RaceScene.sprites[9].visible);
        assertEquals(BA.texts[71], RaceScene.sprites[9].extras[3]);
        Phone.waitFor("the rider on the flat", 8000,
                () -> RaceScene.previousHeight == -110 && BA.activeBoard.x > -50 && BA.activeBoard.x < 10);
        int pose = BA.getSequence(BA.activeBoard);
        assertTrue("the flat's pose, " + pose, pose == 0 || pose == 13);

        // The timeout allows for the remaining turns to play out.
        Phone.waitFor("the end of the race", 70000, () -> BA.screen == 24);
        assertEquals("ridden without keys, the rider stays in the bottom", 0, RaceScene.bestHeight);
        assertEquals("Race over\nHeight " + RaceScene.bestHeight, Phone.panelText());
        int x = BA.activeBoard.x;
        Thread.sleep(300);
        assertEquals("the race has stopped", x, BA.activeBoard.x);
        Phone.waitFor("the menu", 4000, () -> BA.screen == 0);
        assertTrue(Phone.loopRunning());
    }

    @Test
    public void d_quitFromThePauseGoesBackToTheMenu() throws Exception {
        // Test c ended on the menu, so a new race is needed.
        Phone.choose("Turns race");
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        // The right soft key on the quit prompt confirms the quit.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", 1000, () -> BA.screen == 0);
        assertFalse(BA.paused);
    }
}
