/*
 * Checks that music follows the sound setting and that both settings survive an exit and restart.
 * The record store is kept in files under a fresh temporary home, so nothing leaks in from earlier
 * runs and the saved settings are read back by the second start. The tests run in name order: a
 * leaves sound off and a race running, which b leaves before turning vibration off and restarting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** Sound and vibration settings, music, exit and a restart on the same record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        // the emulator keeps its record stores under the user's home: a fresh one for this test
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // "file" keeps the record store on disk, so it outlives the MIDlet's exit.
        Phone.start("file", "");
    }

    @Test
    public void a_musicPlaysOnlyWhileSoundIsOn() throws Exception {
        Phone.choose("Turns race");
        Phone.waitFor("the music", 2000, () -> BA.music != null && BA.music.getState() == Player.STARTED);
        // The left soft key pauses the race, and the pause stops the music.
        Phone.tap(Phone.LEFT_SOFT);
        assertNull("stopped at pause", BA.music);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the music again", 2000, () -> BA.music != null && BA.music.getState() == Player.STARTED);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        // From the pause, left soft then right soft leads back to the menu.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, BA.screen);
        assertNull("stopped on the way to the menu", BA.music);

        // The item reads "on" before it is chosen, so choosing it turns sound off.
        Phone.choose("Sound: on");
        assertEquals("Sound: off", Phone.menuItems().get(BA.menu.getIndex()));
        Phone.choose("Turns race");
        Thread.sleep(500);
        assertNull(BA.music);
    }

    @Test
    public void b_settingsAreThereAfterExitAndRestart() throws Exception {
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.choose("Vibration: on");
        assertFalse(BA.vibrationOn);

        // The restarted MIDlet builds a new menu tree, so a changed reference shows that the
        // constructor has run again.
        Object menu = BA.menu;
        Phone.choose("Exit");
        Phone.waitFor("the MIDlet to end", 2000, () -> !Phone.loopRunning());

        // Setting the statics to true means only the saved record can make them false again.
        BA.soundOn = true;
        BA.vibrationOn = true;
        Headless.main(Phone.arguments);
        Phone.waitFor("the MIDlet again", 5000, () -> BA.menu != menu);
        assertFalse(BA.soundOn);
        assertFalse(BA.vibrationOn);
        // Indices 3 and 4 hold the settings because the emulator supports both sound and
        // vibration.
        assertEquals("Sound: off", Phone.menuItems().get(3));
        assertEquals("Vibration: off", Phone.menuItems().get(4));
    }
}
