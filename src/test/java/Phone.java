import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import lib.Painter;
import lib.TreeNode;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator inside the test's JVM and plays it as a player does.
 */
final class Phone {

    /**
     * The MIDP key codes that these tests send.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static String[] arguments;

    /** Starts the MIDlet with the shipped manifest plus extra properties, and waits for its menu. */
    static void start(String rms, String extraProperties) throws Exception {
        // The extra properties are appended right after the manifest text, as lines of "Name:
        // value".
        File properties = File.createTempFile("program", ".jad");
        properties.deleteOnExit();
        byte[] manifest = Files.readAllBytes(new File("src/main/resources/META-INF/MANIFEST.MF").toPath());
        Files.write(properties.toPath(), (new String(manifest, "UTF-8") + extraProperties).getBytes("UTF-8"));
        // The system class loader lets the tests read and set the same BA and RaceScene statics
        // the MIDlet runs on. The arguments are kept for a restart.
        arguments = new String[] {"--appclassloader", "system", "--rms", rms, "--propertiesjad", properties.getPath(), "BA"};
        Headless.main(arguments);
        // BA.menu is set only once the constructor has finished.
        waitFor("the menu", 10000, () -> BA.menu != null && loopRunning());
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void tap(int key) throws InterruptedException {
        press(key);
        release(key);
        // The pause gives the loop time to handle the key before the next step checks its effect.
        Thread.sleep(100);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once the time is up.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** The game loop's thread ends on an exception in the loop, and when the MIDlet quits. */
    static boolean loopRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                // The loop counts as running while some thread has GameScreen.run on its stack.
                if (element.getClassName().equals("lib.GameScreen") && element.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> menuItems() {
        List<String> items = new ArrayList<>();
        for (Object item : BA.menu.getChildren()) {
            items.add(BA.getItemText((TreeNode) item));
        }
        return items;
    }

    /** Chooses the menu item with this text, and waits for a race it starts to be drawn. */
    static void choose(String item) throws InterruptedException {
        // The item must be in the menu. Down wraps round, so this taps until the item is reached.
        while (!menuItems().get(BA.menu.getIndex()).equals(item)) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        // Only a race changes the screen; settings items leave it at 0.
        if (BA.screen >= 20) {
            // An empty header means the race has not been drawn yet.
            waitFor("the race drawn", 5000, () -> BA.screen == 22 && !header(1).isEmpty());
        }
    }

    /** A label of the race header: 1 turns or time, 2 height, 3 target. */
    static String header(int label) {
        // A label keeps its text in extras[3].
        return (String) ((Painter) RaceScene.sprites[8].extras[label]).extras[3];
    }

    static String panelText() {
        return (String) ((Painter) BA.gamePanel.extras[4]).extras[3];
    }

    /** Whether the last frame drawn holds this colour. */
    static boolean frameHas(int rgb) {
        Image frame = frame();
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int pixel : pixels) {
            // Alpha is masked off before the compare.
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    static int pixel(int x, int y) {
        int[] pixel = new int[1];
        frame().getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private static Image frame() {
        Image frame;
        try {
            // This reads a private field of GameCanvas, so the current displayable must be a
            // GameCanvas.
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            frame = (Image) buffer.get(Display.getDisplay(BA.instance).getCurrent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return frame;
    }

    /**
     * Rides as a player pumps: up while rising and down while falling on the walls, the way it goes
     * on the flat, until the condition holds.
     */
    static void pumpUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // 0 means no key is held.
        int held = 0;
        int lastX = BA.activeBoard.x;
        int lastY = RaceScene.previousHeight;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out pumping for " + what);
            }
            Thread.sleep(10);
            int x = BA.activeBoard.x;
            int y = RaceScene.previousHeight;
            int key = held;
            // Past x -155 or x 115 the rider is on a wall, and the key follows the rise and fall.
            // Between the walls it follows the horizontal motion, but only at height -109 or
            // above.
            if (x <= -155 || x >= 115) {
                key = y > lastY ? UP : y < lastY ? DOWN : held;
            } else if (y <= -109) {
                key = x > lastX ? RIGHT : x < lastX ? LEFT : held;
            }
            // Keys change only on the race screen, not while a panel is shown.
            if (key != held && BA.screen == 22) {
                if (held != 0) {
                    release(held);
                }
                press(key);
                held = key;
            }
            lastX = x;
            lastY = y;
        }
        // Letting go of the key keeps it from staying down into the next test.
        if (held != 0) {
            release(held);
        }
    }
}
