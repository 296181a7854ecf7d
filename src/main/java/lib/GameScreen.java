/*
 * Runs the game as a full-screen canvas driven by one loop in run(). System callbacks only record
 * key presses, key releases and show/hide changes in static flags, and run() later hands each one
 * to GameMidlet.instance on its own thread before calling onUpdate and, on every frameSkip-th
 * frame, onPaint. All drawing goes through the static canvasGraphics, which setTarget can point at
 * an off-screen image and back, while the clip fields mirror the clip last set on it. After
 * painting, the loop restores the canvas target, draws or syncs the two softkey labels and flushes
 * the frame.
 */
package lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Displayable entity.
 */
final class GameScreen extends GameCanvas implements CommandListener, Runnable {

    /**
     * Graphics that Painter and this class draw with; it equals baseGraphics except while
     * setTarget has redirected it to an image.
     */
    static Graphics canvasGraphics;
    static String leftLabel = "";
    static String rightLabel = "";
    /**
     * These start with empty labels and are replaced by drawLabel whenever leftLabel or rightLabel
     * changes.
     */
    static Command leftCommand = new Command("", Command.OK, 0);
    static Command rightCommand = new Command("", Command.CANCEL, 1);
    static Graphics baseGraphics;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /**
     * Font for softkey labels drawn on the canvas; it is set only when native softkeys are off and
     * is passed to GameMidlet's text helpers as a plain Object.
     */
    static Object font;
    /**
     * Milliseconds between the last two updates, passed to both onUpdate and onPaint.
     */
    static long frameTime;
    static Image buffer;
    static int color = 0xFFFFFF;
    /**
     * Set by system callbacks and cleared by run(); each flag carries at most one event, so two
     * presses between polls deliver only the later key in pressedKey.
     */
    static boolean pendingShow;
    static boolean pendingHide;
    static boolean pendingKeyPress;
    static boolean pendingKeyRelease;
    static boolean pendingExtra;
    static int pressedKey;
    static int releasedKey;
    static boolean paused;
    /**
     * Pause after each frame in milliseconds and paint interval in frames; the SleepDelay and
     * FrameSkip application properties can override both.
     */
    static long sleepDelay = 1;
    static int frameSkip = 1;
    /**
     * Set at class load, so the first frameTime also counts the time spent before the loop starts.
     */
    static long lastTime = System.currentTimeMillis();

    GameScreen() {
        super(false);
        // the buffer is made anew on this call: take its graphics after it
        setFullScreenMode(true);
        canvasGraphics = super.getGraphics();
        baseGraphics = canvasGraphics;
        if (GameMidlet.isNativeSoftkeys()) {
            setCommandListener(this);
            addCommand(leftCommand);
            addCommand(rightCommand);
        } else {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        clipX = 0;
        clipY = 0;
        clipWidth = getWidth();
        clipHeight = getHeight();
        // A property value that is not a decimal integer makes Integer.parseInt throw out of the
        // constructor.
        String sleep;
        if ((sleep = GameMidlet.instance.getAppProperty("SleepDelay")) != null) {
            sleepDelay = Integer.parseInt(sleep);
        }
        String skip;
        if ((skip = GameMidlet.instance.getAppProperty("FrameSkip")) != null) {
            frameSkip = Integer.parseInt(skip);
        }
    }

    public final void run() {
        long cnt = 0;
        // Events are dispatched even while paused, in the order press, release, show, hide, and
        // then the update.
        while (!GameMidlet.destroyed) {
            if (pendingKeyPress) {
                pendingKeyPress = false;
                GameMidlet.instance.onKeyPressed(pressedKey);
            }

            if (pendingExtra) {
                pendingExtra = false;
            }

            if (pendingKeyRelease) {
                pendingKeyRelease = false;
                GameMidlet.instance.onKeyReleased(releasedKey);
            }

            if (pendingShow) {
                pendingShow = false;
                GameMidlet.instance.onShow();
            }

            if (pendingHide) {
                pendingHide = false;
                GameMidlet.instance.onHide();
            }

            // Example: with frameSkip 3 and frames counted from 0, frames 0, 3 and 6 are painted
            // while every frame is updated.
            if (!paused) {
                long time;
                frameTime = (time = System.currentTimeMillis()) - lastTime;
                GameMidlet.instance.onUpdate((int) frameTime);
                lastTime = time;

                if (cnt % frameSkip == 0) {
                    // The clip is reset before and after onPaint so that a clip set by the game
                    // carries neither into this frame's painting nor into the labels.
                    resetClip();
                    GameMidlet.instance.onPaint((int) frameTime);
                    resetClip();
                    // Labels must land on the screen rather than on an image onPaint left as
                    // target, and the translation is zeroed so they use screen coordinates.
                    setTarget(null);
                    canvasGraphics.translate(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY());
                    drawLabel(leftLabel, true);
                    drawLabel(rightLabel, false);
                    flushGraphics();
                }
                cnt++;

                try {
                    Thread.sleep(sleepDelay);
                } catch (InterruptedException e) {
                }
            } else {
                // While paused the loop polls every 200 ms without updating or painting.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns false and leaves the target unchanged when the image yields no Graphics; a null
     * image restores the canvas and clears buffer, so bufferWidth and bufferHeight report the
     * canvas size again.
     */
    private static boolean setTarget(Image i) {
        if (i != null) {
            Graphics g;
            if ((g = i.getGraphics()) != null) {
                canvasGraphics = g;
                buffer = i;
                resetClip();
                return true;
            }
            return false;
        }

        canvasGraphics = baseGraphics;
        buffer = i;
        return true;
    }

    /**
     * paused starts false, so only a show that follows a hide queues onShow; repeated calls queue
     * nothing.
     */
    protected final void showNotify() {
        if (paused) {
            paused = false;
            pendingShow = true;
        }
    }

    protected final void hideNotify() {
        if (!paused) {
            paused = true;
            pendingHide = true;
        }
    }

    /**
     * Sets the clip to the whole current target, canvas or image, and stores the same values in
     * the clip fields.
     */
    static final void resetClip() {
        canvasGraphics.setClip(
            clipX = 0,
            clipY = 0,
            clipWidth = GameMidlet.canvas.bufferWidth(),
            clipHeight = GameMidlet.canvas.bufferHeight()
        );
    }

    /**
     * Trims the rectangle at the target's edges; with a 120-wide target, x -5 and ww 20 give clipX
     * 0 and clipWidth 15, while x 100 and ww 50 give clipWidth 20.
     */
    static final void setClipRect(int x, int y, int ww, int hh) {
        clipX = Math.max(0, x);
        clipY = Math.max(0, y);
        clipWidth = Math.min(GameMidlet.canvas.bufferWidth() - clipX, ww - (clipX - x));
        clipHeight = Math.min(GameMidlet.canvas.bufferHeight() - clipY, hh - (clipY - y));
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected final void keyReleased(int key) {
        releasedKey = key;
        pendingKeyRelease = true;
    }

    protected final void keyPressed(int key) {
        pressedKey = key;
        pendingKeyPress = true;
    }

    private static void drawLabel(String s, boolean left) {
        canvasGraphics.setColor(color);
        if (!GameMidlet.isNativeSoftkeys()) {
            // Softkey labels are drawn on the canvas when native commands are not used.
            int y = GameMidlet.canvas.getHeight() - GameMidlet.getFontHeight(font);
            if (GameMidlet.isAffirmativeSoftkeyLeft()) {
                if (left) {
                    GameMidlet.drawText(font, color, s, 0, y, 0);
                } else {
                    GameMidlet.drawText(
                        font,
                        color,
                        s,
                        GameMidlet.canvas.bufferWidth()
                            - GameMidlet.measureString(font, s),
                        y,
                        0
                    );
                }
            } else {
                if (left) {
                    GameMidlet.drawText(
                        font,
                        color,
                        s,
                        GameMidlet.canvas.bufferWidth()
                            - GameMidlet.measureString(font, s),
                        y,
                        0
                    );
                } else {
                    GameMidlet.drawText(font, color, s, 0, y, 0);
                }
            }
        } else {
            if (left) {
                // A Command's label is fixed once created, so changed text replaces the command;
                // unchanged text leaves the command set alone.
                if (s.compareTo(leftCommand.getLabel()) != 0) {
                    GameMidlet.canvas.removeCommand(leftCommand);
                    leftCommand = new Command(s, Command.OK, 0);
                    GameMidlet.canvas.addCommand(leftCommand);
                }
            } else {
                if (s.compareTo(rightCommand.getLabel()) != 0) {
                    GameMidlet.canvas.removeCommand(rightCommand);
                    rightCommand = new Command(s, Command.CANCEL, 1);
                    GameMidlet.canvas.addCommand(rightCommand);
                }
            }
        }
    }

    /**
     * Turns a native command into a press followed by a release of key code -6 or -7, so the game
     * sees the same events as from keys. leftCommand gets -6 when the affirmative softkey is on
     * the left and -7 otherwise, and any other command gets the opposite code.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == leftCommand) {
            if (!GameMidlet.isAffirmativeSoftkeyLeft()) {
                keyPressed(-7);
                keyReleased(-7);
            } else {
                keyPressed(-6);
                keyReleased(-6);
            }
        } else {
            if (GameMidlet.isAffirmativeSoftkeyLeft()) {
                keyPressed(-7);
                keyReleased(-7);
            } else {
                keyPressed(-6);
                keyReleased(-6);
            }
        }
    }

    /**
     * Size of the current drawing target: the image set by setTarget, or the canvas when none is
     * set.
     */
    public final int bufferWidth() {
        if (buffer == null) {
            return getWidth();
        }
        return buffer.getWidth();
    }

    public final int bufferHeight() {
        if (buffer == null) {
            return getHeight();
        }
        return buffer.getHeight();
    }

}
