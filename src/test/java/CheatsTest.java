import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat keys, with the Cheats property set. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory", "Cheats: 1\n");
    }

    @Test
    public void a_poundGivesTurns() throws Exception {
        Phone.choose("Turns race");
        Phone.tap(35);
        Phone.waitFor("99 more turns", 1000, () -> Phone.header(1).equals("Turns 109"));
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_starCompletesTheLevelAndTheLastLevelEndsInTheMenu() throws Exception {
        BA.levelTargets = new int[][] {{100000, 10}};
        Phone.choose("Level race");
        Phone.tap(42);
        assertEquals(27, BA.screen);
        Phone.waitFor("the level done panel", 5000, () -> BA.screen == 28);
        Phone.waitFor("the menu after the last level", 6000, () -> BA.screen == 0);
    }
}
