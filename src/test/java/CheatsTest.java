/*
 * Runs the MIDlet with the Cheats property set, to check the cheat keys and the vibration that
 * follows a finished level. The tests run in name order on one running MIDlet and depend on each
 * other: b starts from the menu that a's soft keys return to, and c turns off the vibration that b
 * relied on. Before any test, the emulator's device is wrapped in a proxy that records the
 * argument of every vibrate call and then passes the call on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The cheat keys, with the Cheats property set, and the vibration of a level done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    /**
     * A Vector, so the game thread's vibrate calls and the test thread's reads are synchronised.
     */
    static final List<Object> vibrations = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory", "Cheats: 1\n");
        // the phone, recording what it is asked to vibrate
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(arguments[0]);
                    }
                    return method.invoke(device, arguments);
                }));
    }

    @Test
    public void a_poundGivesTurns() throws Exception {
        Phone.choose("Turns race");
        // Key code 35 is the pound key; with cheats on it adds 99 to the 10 starting turns.
        Phone.tap(35);
        Phone.waitFor("99 more turns", 1000, () -> Phone.header(1).equals("Turns 109"));
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_starCompletesTheLevelAndTheLastLevelEndsInTheMenu() throws Exception {
        // One level with an unreachable target, so only the cheat finishes it, and the next-level
        // step then finds no level left and returns to the menu.
        BA.levelTargets = new int[][] {{100000, 10}};
        Phone.choose("Level race");
        // Key code 42 is the star key, which completes the level at once.
        Phone.tap(42);
        assertEquals(27, BA.screen);
        assertTrue("vibration is on", vibrations.contains(5000));
        Phone.waitFor("the level done panel", 5000, () -> BA.screen == 28);
        Phone.waitFor("the menu after the last level", 6000, () -> BA.screen == 0);
    }

    @Test
    public void c_noVibrationWhileItIsOff() throws Exception {
        // The item still reads "on", so choosing it turns vibration off.
        Phone.choose("Vibration: on");
        vibrations.clear();
        Phone.choose("Level race");
        Phone.tap(42);
        assertEquals(27, BA.screen);
        Thread.sleep(500);
        assertEquals(0, vibrations.size());
    }
}
