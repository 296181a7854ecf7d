/*
 * Starts the MIDlet and checks its menu items, its wrap-around navigation and the start of a turns
 * race from the 5 key. The turns race is checked through its header, the rider's movement and
 * colours found in the drawn frame. A second test checks that a list built without wrap-around
 * stops at its first and last items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import lib.GameMidlet;
import lib.TreeNode;
import org.junit.Test;

public class StartTest {

    @Test
    public void comesUpOnItsMenuAndStartsATurnsRace() throws Exception {
        Phone.start("memory", "");
        assertEquals(Arrays.asList("Turns race", "Time race", "Level race", "Sound: on", "Vibration: on", "Exit"),
                Phone.menuItems());
        assertEquals(0, BA.menu.getIndex());
        // Reads a test resource to check how blank lines are split.
        assertArrayEquals("a line feed alone is an empty line", new String[] {"", "Turns race", "", "Exit"},
                GameMidlet.readLines("/lines.txt"));
        Phone.tap(Phone.UP);
        // Six items, so wrapping up from index 0 lands on 5.
        assertEquals("up from the first item goes round to the last", 5, BA.menu.getIndex());
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(1, BA.menu.getIndex());
        Phone.tap(Phone.UP);
        Phone.waitFor("the menu drawn", 2000, () -> Phone.frameHas(BA.highlightColor));

        // Key code 53 is the 5 key, which runs the selected Turns race item.
        Phone.tap(53);
        Phone.waitFor("the race", 5000, () -> BA.screen == 22);
        assertEquals(0, BA.getMode());
        Phone.waitFor("the header", 1000, () -> Phone.header(1).equals("Turns 10") && Phone.header(2).equals("Height 0"));
        int x = BA.activeBoard.x;
        Phone.waitFor("the rider to move", 3000, () -> BA.activeBoard.x != x);
        // Sky and rider colours found in the last drawn frame.
        assertTrue("the race drawn: sky and rider", Phone.frameHas(0x0B535F) && Phone.frameHas(0xF08020));
        assertTrue(Phone.loopRunning());
    }

    @Test
    public void aListThatDoesNotGoRoundStopsAtItsEnds() {
        TreeNode list = new TreeNode(-1, null);
        list.addChild(new TreeNode(0, "Turns race"));
        list.addChild(new TreeNode(9, "Exit"));
        list.previous(false);
        assertEquals(0, list.getCurrent().getId());
        list.next(false);
        list.next(false);
        assertEquals(9, list.getCurrent().getId());
    }
}
