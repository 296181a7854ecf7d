/*
 * Runs the game's menu and settings, and holds the images, sprite sheets, message panel and music
 * that RaceScene draws with and calls. The constructor reads the texts and saved settings, loads
 * images, builds the panel group and the menu tree, then shows the menu. The loop's hooks then
 * send each update, paint, key and hide either to the menu or, once screen is 20 or more, to
 * RaceScene. runAction turns an action id into a race start, a return to the menu or a saved
 * setting change. Sheet painters keep their frame state in params, which the animation helpers
 * read and write, and paintSprite draws the custom painter kinds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import lib.GameMidlet;
import lib.Painter;
import lib.TreeNode;

/**
 * The MIDlet: menu, settings, resources and the services RaceScene calls.
 */
public class BA extends GameMidlet {

    // menu screens are below 20; 20-34 are RaceScene's
    static int screen;
    // 0 turns race, 1 time race, 3 level race
    static int mode;
    /**
     * Index into levelTargets. runAction sets it to 0 for a new race and raises it on action 5;
     * once it reaches the table's length the menu comes back.
     */
    static int level;
    // {target height, turns} of each level of the level race
    static int[][] levelTargets = {{1000, 10}, {2500, 10}, {4000, 12}, {6000, 14}};
    /**
     * Cleared by both showMenu and startRace, so neither the menu nor a new race starts paused.
     */
    static boolean paused;
    static boolean frozen;
    /**
     * Only ever true where the platform supports sound, as the constructor checks support before
     * reading the setting.
     */
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean cheatEnabled;
    // bonus animation pairs the rider sheet may use
    static int bonusAnimLimit = 2;

    /**
     * Lines of /texts.txt by index: 0 to 2 race items, 3/4 sound on/off, 5/6 vibration on/off, 7
     * exit, 8 the menu's left soft label.
     */
    static String[] texts;
    static Font font;
    static Font plainFont;
    static int highlightColor = 0x1E5A8C;
    /**
     * The constructor fills only slots 0 to 2 and 25 to 28.
     */
    static Image[] images = new Image[31];
    /**
     * Not indexed like images: slots 0 to 2 take paths 0 to 2, while obstacle slots 25 to 28 take
     * paths 36 to 39 (bump, rock, log, car).
     */
    static String[] imagePaths = {
        "/rider.png", "/speed.png", "/burst.png", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, "/power0.png", "/power1.png",
        "/power2.png", "/power3.png", "/power4.png", "/power5.png", null, null, null, "/wall_left.png", "/curve_left.png", "/bottom.png",
        "/curve_right.png", "/wall_right.png", "/post.png", "/stripe.png", "/sign.png", "/figures.png", "/bump.png", "/rock.png", "/log.png", "/car.png",
        null, null, null, "/debris.png", "/ground.png"};

    // sprite sheets: a row is a sequence, its columns the steps
    static Painter activeBoard;
    static Painter speedEffect;
    static Painter trickBurst;
    /**
     * Milliseconds per animation step; advanceAnim moves one step for each 100 ms it is given.
     */
    static final int STEP_TIME = 100;

    /**
     * Four layers; layer 3 is drawn unscaled and holds the message panel.
     */
    static Object[] layers;
    static Painter gamePanel;
    /**
     * Milliseconds the panel takes to slide up from the bottom edge to y 0.
     */
    static final int SLIDE_TIME = 500;
    static TreeNode menu;
    static Painter menuBack;
    static Painter menuBar;
    static Painter menuLabel;
    /**
     * Null whenever nothing plays; stopMusic closes the player and clears it.
     */
    static Player music;

    public BA() {
        texts = GameMidlet.readLines("/texts.txt");
        // The fonts must exist before createLabel runs further down, since labels take the bold
        // font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cheatEnabled = "1".equals(getAppProperty("Cheats"));
        // Two bytes, sound then vibration, in the order saveSettings writes them. With no record,
        // as on a first run, both are on; an unsupported feature stays off whatever was saved.
        byte[] settings = GameMidlet.loadRecord("settings");
        soundOn = GameMidlet.isSoundSupported() && (settings == null || settings[0] == 1);
        vibrationOn = GameMidlet.isVibrationSupported() && (settings == null || settings[1] == 1);
        for (int i = 0; i < 3; i++) {
            images[i] = GameMidlet.loadImage(imagePaths[i]);
        }
        // bump, rock, log and car obstacles
        for (int i = 25; i < 29; i++) {
            // i + 11 maps slots 25 to 28 onto paths 36 to 39, e.g. slot 25 reads "/bump.png".
            images[i] = GameMidlet.loadImage(imagePaths[i + 11]);
        }
        // Frame sizes per sheet: rider and burst frames are 40 by 40, the speed effect 40 by 16.
        activeBoard = createSheet(images[0], 40, 40);
        speedEffect = createSheet(images[1], 40, 16);
        trickBurst = createSheet(images[2], 40, 40);

        int width = GameMidlet.getCanvasWidth();
        int height = GameMidlet.getCanvasHeight();
        gamePanel = new Painter(5);
        Painter text = new Painter(Painter.KIND_TEXT_LINES);
        text.setFont(font);
        text.x = 10;
        text.width = width - 20;
        // Room for three lines of the bold font, centred vertically on the canvas with 10 pixels
        // of margin at each side.
        text.height = GameMidlet.getFontHeight(font) * 3;
        text.y = GameMidlet.centerPosition(0, height, text.height);
        text.params[1] = 1;
        text.params[2] = 0xFFFFFF;
        // The rounded background reaches 4 pixels above and below the text and stands 6 pixels in
        // from each canvas edge, so on a 240-wide canvas it is 228 wide.
        gamePanel.extras[0] = createRect(Painter.KIND_FILL_ROUND_RECT, 6, text.y - 4, width - 12, text.height + 8, highlightColor);
        ((Painter) gamePanel.extras[0]).params[1] = 8;
        // The group draws its non-null extras relative to its own x/y, so moving gamePanel (as
        // slidePanel does) moves the background and text together.
        gamePanel.extras[4] = text;
        layers = GameMidlet.createSpriteStore(4);
        // the panel and what RaceScene puts beside it are in screen coordinates
        GameMidlet.setScale(layers, 3, 0, 0);
        GameMidlet.addSprite(layers, 3, gamePanel);

        // Item ids are runAction codes. Races 0, 1 and 3 double as the mode. Items 6 and 8 have no
        // stored text because getItemText builds it from the current setting, and they exist only
        // where the feature is supported, which shifts the later items' indices.
        menu = new TreeNode(-1, null);
        menu.addChild(new TreeNode(0, texts[0]));
        menu.addChild(new TreeNode(1, texts[1]));
        menu.addChild(new TreeNode(3, texts[2]));
        if (GameMidlet.isSoundSupported()) {
            menu.addChild(new TreeNode(6, null));
        }
        if (GameMidlet.isVibrationSupported()) {
            menu.addChild(new TreeNode(8, null));
        }
        menu.addChild(new TreeNode(9, texts[7]));
        menuBack = createRect(Painter.KIND_FILL_RECT, 0, 0, width, height, 0);
        // One bold line plus 4 pixels; paintMenu uses this height as the row pitch.
        menuBar = createRect(Painter.KIND_FILL_RECT, 0, 0, width, GameMidlet.getFontHeight(font) + 4, highlightColor);
        menuLabel = createLabel();
        showMenu();
    }

    private static Painter createRect(int kind, int x, int y, int width, int height, int color) {
        Painter rect = new Painter(kind);
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
        rect.params[0] = color;
        rect.flags[0] = true;
        return rect;
    }

    private static Painter createLabel() {
        Painter label = new Painter(Painter.KIND_TEXT_LABEL);
        label.setFont(font);
        // drawing a null text throws
        label.setText("");
        label.params[0] = 0xFFFFFF;
        return label;
    }

    /**
     * The sheet starts on its top-left frame; the helpers below read the frame width from
     * params[1] and the frame height from params[3].
     */
    private static Painter createSheet(Image sheet, int frameWidth, int frameHeight) {
        Painter painter = new Painter(Painter.KIND_IMAGE_REGION);
        painter.extras[2] = sheet;
        painter.setRegion(0, 0, frameWidth, frameHeight);
        return painter;
    }

    static int getMode() {
        return mode;
    }

    static boolean isSoundOn() {
        return soundOn;
    }

    // the current frame is the region params[0] (x), params[2] (y) of the sheet; params[5] the time in the step
    static int getSequence(Painter p) {
        // Row index from the region's y offset, e.g. y 80 with 40-high frames is sequence 2.
        return p.params[2] / p.params[3];
    }

    static int getAnimStep(Painter p) {
        return p.params[0] / p.params[1];
    }

    static int getFrameCount(Painter p) {
        // Whole columns only: a 200-wide sheet with 40-wide frames has 5 frames, and a partial
        // column is dropped by the integer division.
        return ((Image) p.extras[2]).getWidth() / p.params[1];
    }

    static int getSequenceCount(Painter p) {
        return ((Image) p.extras[2]).getHeight() / p.params[3];
    }

    static int getFrameWidth(Painter p) {
        return p.params[1];
    }

    static int getFrameHeight(Painter p) {
        return p.params[3];
    }

    // frames are drawn at the painter's x/y
    static int getFrameX(Painter p) {
        return 0;
    }

    // selects a sequence; the one already playing goes on
    static void setAnimFrame(Painter p, int sequence) {
        // Re-selecting the current sequence keeps its step and time, so calling this every frame
        // does not restart the animation.
        if (getSequence(p) != sequence) {
            resetAnim(p, sequence);
        }
    }

    static void resetAnim(Painter p, int sequence) {
        p.params[2] = sequence * p.params[3];
        setAnimStep(p, 0);
    }

    static void setAnimStep(Painter p, int step) {
        p.params[0] = step * p.params[1];
        // Dropping the carried time gives the new step its full STEP_TIME.
        p.params[5] = 0;
    }

    // returns the steps still to play; the last one is held
    static int advanceAnim(Painter p, int millis) {
        p.params[5] += millis;
        int step = Math.min(getFrameCount(p) - 1, getAnimStep(p) + p.params[5] / STEP_TIME);
        p.params[5] %= STEP_TIME;
        p.params[0] = step * p.params[1];
        return getFrameCount(p) - 1 - step;
    }

    // inner is repeated countX by countY times from x, y; only the tiles inside bounds are drawn
    static void setupBox(Painter box, Painter inner, int[] bounds, int x, int y, int countX, int countY, boolean clip) {
        box.extras[0] = inner;
        box.extras[1] = bounds;
        box.x = x;
        box.y = y;
        box.params[0] = countX;
        box.params[1] = countY;
        box.flags[0] = clip;
    }

    private static void paintBox(Painter box, int x, int y) {
        Painter inner = (Painter) box.extras[0];
        int[] bounds = (int[]) box.extras[1];
        if (box.flags[0]) {
            GameMidlet.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        // The last tile index is the one holding the bounds' right edge, capped at countX - 1. For
        // 16-wide tiles at x -40 and bounds 0..240, tiles 2 to min(countX - 1, 17) are drawn, and
        // tile 2 starts at -8, partly inside.
        int lastX = Math.min(box.params[0] - 1, (bounds[0] + bounds[2] - x) / inner.width);
        int lastY = Math.min(box.params[1] - 1, (bounds[1] + bounds[3] - y) / inner.height);
        // When the bounds start left of x the quotient is zero or negative, and max clamps it to
        // the first tile.
        for (int i = Math.max(0, (bounds[0] - x) / inner.width); i <= lastX; i++) {
            for (int j = Math.max(0, (bounds[1] - y) / inner.height); j <= lastY; j++) {
                inner.paint(x + i * inner.width, y + j * inner.height);
            }
        }
    }

    // figures of the field outside the play area are skipped
    private static void paintFigures(Painter field, int x, int y) {
        Painter figure = (Painter) field.extras[0];
        short[][] positions = (short[][]) field.extras[1];
        for (int i = 0; i < positions.length; i++) {
            int figureY = y + positions[i][1];
            if (figureY + field.params[1] > field.params[0] && figureY < field.params[0] + field.height) {
                figure.params[0] = positions[i][2];
                figure.params[2] = positions[i][3];
                figure.paint(x + positions[i][0], figureY);
            }
        }
    }

    // draws a painter the way one of Painter's own kinds is drawn
    private static void paintAs(Painter p, int kind, int x, int y) {
        int own = p.kind;
        p.kind = kind;
        p.paint(x, y);
        p.kind = own;
    }

    /**
     * Draws the custom kinds; any other kind reaching here draws nothing.
     */
    public void paintSprite(Painter p, int x, int y) {
        switch (p.kind) {
            case 2:
                paintBox(p, x, y);
                break;
            case 3:
                RaceScene.drawHeightScale(p, x, y);
                break;
            case 4:
                paintAs(p, Painter.KIND_IMAGE_REGION, x, y);
                break;
            case 5:
                // a group: its children are placed relative to it
                for (int i = 0; i < p.extras.length; i++) {
                    Painter child = (Painter) p.extras[i];
                    if (child != null) {
                        child.paint(x + child.x, y + child.y);
                    }
                }
                break;
            case 7:
                // The components in params 1 to 3 are packed into params[0] on each draw, so
                // changing one shows on the next frame.
                p.params[0] = GameMidlet.packRgb(p.params[1], p.params[2], p.params[3]);
                paintAs(p, Painter.KIND_FILL_RECT, x, y);
                break;
            case 13:
                paintAs(p, Painter.KIND_TEXT_LABEL, x, y);
                break;
            case 14:
                paintFigures(p, x, y);
                break;
            default:
                break;
        }
    }

    // custom kinds get their arrays here, with the children their users expect
    public boolean acceptSprite(Painter p) {
        p.extras = new Object[5];
        p.flags = new boolean[2];
        p.params = new int[7];
        if (p.kind == 3) {
            p.extras[0] = createLabel();
        } else if (p.kind == 5) {
            for (int i = 1; i < 4; i++) {
                p.extras[i] = createLabel();
            }
        }
        return false;
    }

    // shows text in the message panel; n is -1 from every caller
    static void setPanelText(String text, int n) {
        ((Painter) gamePanel.extras[4]).setWrappedText(text);
    }

    // places the panel where its slide-in stands after millis; true once it is in place
    static boolean slidePanel(int millis) {
        int left = Math.max(0, SLIDE_TIME - millis);
        gamePanel.y = GameMidlet.getCanvasHeight() * left / SLIDE_TIME;
        return left == 0;
    }

    static void playMusic(int index) {
        // Stopping first keeps at most one player open.
        stopMusic();
        if (isSoundOn()) {
            try {
                music = Manager.createPlayer(BA.class.getResourceAsStream("/music" + index + ".mid"), "audio/midi");
                // A loop count of -1 repeats the tune until the player is stopped.
                music.setLoopCount(-1);
                music.start();
            } catch (Exception e) {
                // the race goes on without music
                stopMusic();
            }
        }
    }

    static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * Screen 0 sends the loop's hooks to the menu; the music stops because a race was left.
     */
    private static void showMenu() {
        stopMusic();
        paused = false;
        screen = 0;
        GameMidlet.setLabels(texts[8], "");
    }

    private static void startRace() {
        paused = false;
        // RaceScene.init takes over from here, with mode and level already set by the caller.
        RaceScene.init();
    }

    private static void saveSettings() {
        // Written after each toggle, so the setting survives an exit.
        GameMidlet.saveRecord("settings", new byte[]{(byte) (soundOn ? 1 : 0), (byte) (vibrationOn ? 1 : 0)}, 0, 2);
    }

    static void runAction(byte action) {
        switch (action) {
            case 0:
            case 1:
            case 3:
                // a race: the menu item's id is its mode
                mode = action;
                level = 0;
                startRace();
                break;
            // Actions 2 and 4 both lead back to the menu.
            case 2:
            case 4:
                showMenu();
                break;
            case 5:
                // With four levels, finishing level 3 raises it to 4, which is past the table, so
                // the menu comes back.
                level++;
                if (level < levelTargets.length) {
                    startRace();
                } else {
                    showMenu();
                }
                break;
            case 6:
                soundOn = !soundOn;
                saveSettings();
                break;
            case 7:
                // Restarts with the same mode and level.
                startRace();
                break;
            case 8:
                vibrationOn = !vibrationOn;
                saveSettings();
                break;
            case 9:
                GameMidlet.quit();
                break;
            default:
                break;
        }
    }

    static String getItemText(TreeNode item) {
        switch (item.getId()) {
            case 6:
                return texts[soundOn ? 3 : 4];
            case 8:
                return texts[vibrationOn ? 5 : 6];
            default:
                return (String) item.getData();
        }
    }

    private static void paintMenu() {
        int count = menu.getChildren().size();
        // Centres the whole list vertically: 6 items with 20-pixel rows on a 320-high canvas start
        // at the top given by centerPosition for a 120-pixel block.
        int top = GameMidlet.centerPosition(0, GameMidlet.getCanvasHeight(), menuBar.height * count);
        menuBack.paint(0, 0);
        menuBar.paint(0, top + menu.getIndex() * menuBar.height);
        for (int i = 0; i < count; i++) {
            // One label painter is reused: it is given each item's text in turn and drawn, centred
            // horizontally, 2 pixels down inside its row.
            menuLabel.setText(getItemText((TreeNode) menu.getChildren().elementAt(i)));
            menuLabel.paint(GameMidlet.centerPosition(0, GameMidlet.getCanvasWidth(), menuLabel.width), top + i * menuBar.height + 2);
        }
    }

    private static void menuKeyPressed(int key) {
        switch (key) {
            case -1:
                // -1 and -2 are up and down; passing true makes the list wrap at its ends.
                menu.previous(true);
                break;
            case -2:
                menu.next(true);
                break;
            // -5, -6 (the left soft key) and the 5 key all run the selected item.
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                runAction((byte) menu.getCurrent().getId());
                break;
            default:
                break;
        }
    }

    // the loop's hooks: update each frame, paint each drawn frame, keys, and the canvas hidden
    public void onUpdate(int frameTime) {
        // The menu needs no per-frame update, only painting.
        if (screen >= 20) {
            RaceScene.update();
        }
    }

    public void onPaint(int frameTime) {
        if (screen >= 20) {
            RaceScene.paint();
        } else {
            paintMenu();
        }
    }

    public void onKeyPressed(int key) {
        if (screen >= 20) {
            RaceScene.keyPressed(key);
        } else {
            menuKeyPressed(key);
        }
    }

    public void onKeyReleased(int key) {
        if (screen >= 20) {
            RaceScene.keyReleased(key);
        }
    }

    public void onHide() {
        if (screen >= 20) {
            RaceScene.hideNotify();
        }
    }
}
