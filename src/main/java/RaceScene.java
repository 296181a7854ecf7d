/*
 * Runs one race on a U-shaped track for a MIDP canvas game. update() advances a screen-state
 * machine kept in BA.screen, paint() draws the frame for the current state, and
 * keyPressed/keyReleased feed the held-key arrays. During the race, updateRace turns wall-clock
 * time into simulated time and calls stepPhysics in slices of constant acceleration, so position
 * and speed follow closed-form formulas between events such as section crossings, turnarounds and
 * trick windows. Key presses timed to those events build a three-step combo, and three swings that
 * each rise above the previous turnaround spin a reel that grants one of six timed power-ups. All
 * state is static and shared by these methods, so init() must run before the first update();
 * update, paint and the key handlers are synchronized on the class.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import lib.Painter;
import lib.GameMidlet;

public final class RaceScene {

    /**
     * Screen code saved by pause() and restored by the resume key in onPauseKey. It is not
     * overwritten while the screen is already 25, so pausing twice keeps the state that was
     * running.
     */
    public static int savedState;
    /**
     * Race clock in ms, computed as wall time minus startTime. Screens 25, 26 and 34 keep moving
     * startTime forward, so the clock stands still while paused.
     */
    private static int raceTime;
    private static int lastRaceTime;
    private static int startTime;
    /**
     * Wall-clock stamps used only by paint() to get the delta between frames; a lastFrameTime of 0
     * means no frame has been drawn yet.
     */
    private static int frameTime;
    private static int lastFrameTime;
    static byte musicIndex;
    /**
     * Slot map: 0-5 power-up icons, 6 play area (also the full-screen flash), 7 bottom strip, 8
     * header, 9 message text, 10 message border, 11 message box, 12 level target marker, 13 reel
     * window, 14 reel and corner outline, 15 corner slot for the active power-up.
     */
    static Painter[] sprites;
    static int stateTimer;
    static int messageTimer;
    /**
     * Board sequence chosen by tryBonusAnim, or -1 when no bonus sequence plays; updateRider
     * resets it when the board animation reports it has ended.
     */
    static int bonusAnim;
    static int bonusAnimCount;
    static int boardWidth;
    static int boardHeight;
    static Painter[] obstacles;
    /**
     * One row per obstacle: [0] x speed and [1] y speed in px per second, [2] minimum absolute
     * rider speed, [3] trigger height, [4] spawn chance in percent (0 disables it), [5] and [6]
     * start position, [7] ms since the obstacle appeared.
     */
    static int[][] obstacleData;
    /**
     * Two sprites that show combo progress: advanceCombo sends one to the rider per chained trick,
     * and flags[0] marks a sprite that is currently following the rider.
     */
    static Painter[] debris;
    // key index used instead of the pressed one while the controls are mirrored
    private static final int[] MIRRORED_KEYS = {1, 0, 3, 2, 5, 4, 7, 6};
    /**
     * Held state of the four direction keys: index 0 to 3 for keypad 6, 4, 8 and 2 (or codes -4,
     * -3, -2, -1). keyTime holds the simTime of each key's last press or release, and the trick
     * windows compare against it.
     */
    private static boolean[] keyDown;
    private static int[] keyTime;
    /**
     * Number of tricks chained so far, 0 to 2. The third trick resets it and makes that trick
     * active; any trick window that expires also resets it.
     */
    private static int comboStep;
    /**
     * Trick 0 to 5 that completed a combo, or 6 for none. While its trickEnd lies ahead,
     * applyTricks adds its acceleration a second time.
     */
    private static int activeTrick;
    /**
     * simTime at which each of the six tricks stops adding acceleration.
     */
    private static int[] trickEnd;
    /**
     * Extra acceleration per trick: 0 and 1 come from wall turnarounds, 2 and 3 from entering the
     * flat section, and 4 and 5 from the curve marks. Each sign matches the direction of travel
     * just after the event that triggers the trick.
     */
    private static final int[] TRICK_ACCEL = {90, -90, -35, 35, -35, 35};
    /**
     * When true, drawScene shifts the whole frame by a random -7 to 7 px on each axis every frame.
     */
    private static boolean shaking;
    /**
     * Power-up 0 to 5 in effect, or 6 for none. The value also indexes that power-up's icon in
     * sprites.
     */
    private static int activePowerUp = 6;
    /**
     * simTime at which the power-up was taken, and the acceleration it adds for up to 3000 ms
     * (power-ups 0 and 2 only).
     */
    private static int powerUpStart;
    private static int powerUpAccel;
    /**
     * Turn number that last rose above the previous turnaround, the count of such turns in a row,
     * and the height at the latest turnaround. checkHeight starts the reel when the streak reaches
     * 3.
     */
    private static int lastRecordTurn;
    private static int recordStreak;
    private static int lastTurnHeight;
    // power-up slot reel: scroll offset, rolled distance, roll time and the two visible icons
    private static int slotOffset;
    private static int lastSlotDistance;
    private static int slotTime;
    private static int slotFirst;
    private static int slotSecond;
    /**
     * Board height before the latest placeRider call. Obstacle and bonus triggers compare it with
     * the new height to detect an upward crossing within one frame.
     */
    static int previousHeight;
    /**
     * Scroll offsets that keep the board centred in the play area. cameraX is clamped to the range
     * -200 to 200 minus the play-area width.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Index 0 to 12 into the section tables. position is the distance from that section's start,
     * between 0 and sectionLength[section] once a step has finished.
     */
    private static int section;
    /**
     * Current acceleration in units per second squared, rebuilt every step from accelTable,
     * steering, tricks and the power-up. lastAccel detects a change so that a new motion segment
     * begins.
     */
    private static int accel;
    private static int lastAccel;
    /**
     * Base of the current motion segment: position, speed and simTime at its start. Every later
     * position is computed from this base, not summed frame by frame, so rounding does not build
     * up.
     */
    private static int startSpeed;
    /**
     * Units per second. Positive means moving toward higher section indices.
     */
    private static int speed;
    private static int startPos;
    private static int position;
    private static int lastPosition;
    private static int segmentStart;
    /**
     * Simulated time in ms. stepPhysics advances it until it reaches raceTime, and all event
     * stamps and key times use this clock.
     */
    private static int simTime;
    /**
     * 1 while moving toward higher section indices and 0 while moving back. It selects the
     * accelTable column and flips at every turnaround.
     */
    private static int direction;
    /**
     * Turns to complete in modes 0 and 3, or race length in ms in mode 1. Power-up 4 raises it.
     */
    private static int goal;
    /**
     * Set by recordTurn so that checkHeight, later in the same step, handles the turnaround.
     * Cleared there and at the start of each updateRace.
     */
    private static boolean turned;
    private static int turns;
    private static int turnTime;
    /**
     * Highest height reached on either wall during this race; shown in the header and in the end
     * panels.
     */
    public static int bestHeight;
    /**
     * simTime of the latest pending trick event, or -999999 when none is pending. The sentinel
     * lies far outside any ±500 ms window, so it can never match a key time.
     */
    private static int lowMarkTime;
    private static int highMarkTime;
    private static int enterUpTime;
    private static int enterDownTime;

    /**
     * Acceleration indexed [section][direction]. Column 1 applies while moving forward and column
     * 0 while moving back, so both walls pull the rider toward the bottom and the high wall
     * sections brake hardest. For example, moving forward on section 12 gives -1500, while moving
     * forward down section 0 gives 85.
     */
    static int[][] accelTable = {new int[]{1500, 85}, new int[]{195, 85}, new int[]{175, 85}, new int[]{150, 85}, new int[]{135, 85}, new int[]{50, 50}, new int[]{0, 0}, new int[]{-50, -50}, new int[]{-85, -135}, new int[]{-85, -150}, new int[]{-85, -175}, new int[]{-85, -195}, new int[]{-85, -1500}};

    /**
     * Length of each section in position units. Sections 0-4 and 8-12 stack into the two walls, 5
     * and 7 are 157-unit curves, and 6 is the 70-unit flat bottom.
     */
    static int[] sectionLength = {17000, 6000, 3000, 3000, 3000, 157, 70, 157, 3000, 3000, 3000, 6000, 17000};

    /**
     * World x where each section starts. The curve formulas in placeRider end about 99 units from
     * these starts, which lands on the next section's x.
     */
    static int[] sectionX = {-155, -155, -155, -155, -155, -155, -55, 15, 115, 115, 115, 115, 115};

    /**
     * Height where each section starts. For example, section 3 starts at 5990 and is 3000 long, so
     * it ends at 2990, which is where section 4 starts.
     */
    static int[] sectionY = {31990, 14990, 8990, 5990, 2990, -10, -110, -110, -10, 2990, 5990, 8990, 14990};

    /**
     * 0 left wall (height falls as position grows), 1 right wall (height rises), 2 flat bottom, 3
     * left curve, 4 right curve.
     */
    static int[] sectionType = {0, 0, 0, 0, 0, 3, 2, 4, 1, 1, 1, 1, 1};

    /**
     * Four sprite layers created in init. Layer 2 holds world-positioned sprites; layer 3 sprites
     * are placed in play-area coordinates, as the cameraX subtraction in advanceCombo and
     * updateDebris shows.
     */
    static Object[] spriteStore;

    /**
     * Resets every race variable and builds the fixed screen layout. It must run before setupRace,
     * which positions most other sprites relative to sprites[6].
     */
    static void init() {
        spriteStore = GameMidlet.createSpriteStore(4);
        raceTime = 0;
        lastRaceTime = 0;
        startTime = 0;
        frameTime = 0;
        lastFrameTime = 0;
        musicIndex = 0;
        stateTimer = 0;
        messageTimer = 0;
        keyDown = new boolean[4];
        keyTime = new int[4];
        comboStep = 0;
        // 6 stands for none here and in activePowerUp and slotFirst, because the arrays these
        // values index have six entries.
        activeTrick = 6;
        trickEnd = new int[6];
        shaking = false;
        activePowerUp = 6;
        powerUpStart = 0;
        powerUpAccel = 0;
        lastRecordTurn = -1;
        recordStreak = 0;
        lastTurnHeight = 0;
        slotOffset = 0;
        lastSlotDistance = 0;
        slotTime = 0;
        slotFirst = 6;
        BA.frozen = false;
        turns = 0;
        turned = false;
        // The rider starts at the top of the left curve (section 5, position 0), moving forward at
        // speed 20.
        section = 5;
        accel = 0;
        lastAccel = 0;
        startSpeed = 0;
        speed = 20;
        startPos = 0;
        position = 0;
        lastPosition = position;
        simTime = 0;
        direction = 1;
        // Trick event stamps start at the sentinel, so no window is open before the first real
        // event.
        turnTime = -999999;
        bestHeight = 0;
        lowMarkTime = -999999;
        highMarkTime = -999999;
        enterUpTime = -999999;
        enterDownTime = -999999;
        BA.screen = 20;
        sprites = new Painter[16];
        // The play area spans the full canvas minus one font line at the bottom and is then
        // shortened by the header. Its rectangle is the clip and layout reference for everything
        // else.
        sprites[6] = new Painter(Painter.KIND_FILL_RECT);
        sprites[6].x = 0;
        sprites[6].y = 0;
        sprites[6].width = GameMidlet.getCanvasWidth();
        sprites[6].height = GameMidlet.getCanvasHeight() - GameMidlet.getFontHeight(BA.font);
        sprites[6].params[0] = 0xFFFFFF;
        sprites[6].flags[0] = true;
        sprites[8] = new Painter(5);
        sprites[8].x = sprites[6].x;
        sprites[8].y = sprites[6].y;
        sprites[8].width = sprites[6].width;
        // The header holds two text lines plus 2 px of margin above and below.
        sprites[8].height = GameMidlet.getFontHeight(BA.font) * 2 + 4;
        // Moves the play area below the header and shrinks it by the same amount, so the two never
        // overlap.
        sprites[6].y += sprites[8].height;
        sprites[6].height -= sprites[8].height;
        Painter headerBackground = new Painter(Painter.KIND_FILL_RECT);
        headerBackground.x = 0;
        headerBackground.y = 0;
        headerBackground.width = sprites[8].width;
        headerBackground.height = sprites[8].height;
        headerBackground.flags[0] = true;
        headerBackground.params[0] = BA.highlightColor;
        sprites[8].extras[0] = headerBackground;
        // extras 1 to 3 come with the header painter itself. The counter label sits at the top
        // left, the height label on the same row, and the target label one font line lower.
        Painter counterLabel = (Painter) sprites[8].extras[1];
        counterLabel.x = 2;
        counterLabel.y = 2;
        ((Painter) sprites[8].extras[2]).y = counterLabel.y;
        ((Painter) sprites[8].extras[3]).y = counterLabel.y + GameMidlet.getFontHeight(BA.font);
        // Bottom strip one font line tall across the full width; paint() draws it last in every
        // state.
        sprites[7] = new Painter(Painter.KIND_FILL_RECT);
        sprites[7].x = 0;
        sprites[7].y = GameMidlet.getCanvasHeight() - GameMidlet.getFontHeight(BA.font);
        sprites[7].width = GameMidlet.getCanvasWidth();
        sprites[7].height = GameMidlet.getCanvasHeight() - sprites[7].y;
        sprites[7].params[0] = 0;
        sprites[7].flags[0] = true;
    }

    /**
     * Enters screen 25 from any screen up to 24, saving the previous screen for resume. It always
     * stops music and sets BA.paused, even when the screen is not changed.
     */
    public static void pause() {
        BA.stopMusic();
        BA.paused = true;
        // Screens above 25 only get the music stopped and BA.paused set.
        if (BA.screen > 25) {
            return;
        }
        GameMidlet.setLabels(BA.texts[11], BA.texts[34]);
        if (BA.screen != 25) {
            savedState = BA.screen;
        }
        BA.screen = 25;
        stateTimer = 0;
        BA.setPanelText(BA.texts[26], -1);
        GameMidlet.setEnabled(BA.layers, 3, true);
        // Clears held keys so that a key released during the pause is not still down after resume.
        for (int i = 0; i < 4; i++) {
            keyDown[i] = false;
            keyTime[i] = simTime;
        }
    }

    public static void hideNotify() {
        pause();
    }

    /**
     * Called once per tick. It dispatches on BA.screen: 20-21 set up, 22 races, 24 and 27-33 run
     * the end sequences, 25-26 hold the clock while paused, and 34 resumes the race.
     */
    public static synchronized void update() {
        switch (BA.screen) {
            // 20 only moves to 21, so setupRace runs one tick after init.
            case 20:
                BA.screen = 21;
                return;
            case 21:
                setupRace();
                return;
            case 22:
                updateRace();
                return;
            case 23:
                BA.runAction((byte) 2);
                return;
            case 24:
                endRace();
                return;
            // Keeping startTime equal to now minus raceTime freezes raceTime, so no simulated time
            // passes while paused.
            case 25:
            case 26:
                startTime = ((int) System.currentTimeMillis()) - raceTime;
                return;
            case 27:
                finishSequence();
                return;
            case 28:
                waitThenEnd();
                return;
            case 29:
                handleResultChoice();
                return;
            case 30:
            default:
                return;
            case 31:
                slideTarget();
                return;
            case 32:
                // 32 follows endRace and 33 follows waitThenEnd; each waits for its delay in
                // stateTimer, which paint() accumulates.
                if (stateTimer > 2000) {
                    BA.runAction((byte) 4);
                    return;
                }
                return;
            case 33:
                if (stateTimer > 4000) {
                    BA.runAction((byte) 5);
                    return;
                }
                return;
            case 34:
                // Set by onPauseKey when the saved state was 22. Rebasing once more before racing
                // keeps the pause out of raceTime.
                startTime = ((int) System.currentTimeMillis()) - raceTime;
                BA.screen = 22;
                return;
        }
    }

    /**
     * Moves the target marker across the play area in 2000 ms, from fully off the left edge to the
     * right edge. For example, with a play area at x 0 that is 176 wide and a 24 wide marker, at
     * 1000 ms x = 0 - 24 + (200 * 1000) / 2000 = 76.
     */
    private static void slideTarget() {
        if (stateTimer < 2000) {
            sprites[12].x = sprites[6].x - sprites[12].width + (((sprites[6].width + sprites[12].width) * stateTimer) / 2000);
            return;
        }
        GameMidlet.removeSprite(BA.layers, 3, sprites[12]);
        BA.screen = 30;
    }

    /**
     * Waits for BA.slidePanel to report true, then sets the result labels. In mode 3 it places the
     * message under the result box and starts the marker slide (31); otherwise it goes straight to
     * 30.
     */
    private static void handleResultChoice() {
        if (BA.slidePanel(stateTimer)) {
            GameMidlet.setLabels(BA.texts[33], BA.texts[32]);
            if (BA.mode == 3) {
                sprites[12].visible = true;
                sprites[9].visible = true;
                Painter resultBox = (Painter) BA.gamePanel.extras[4];
                sprites[9].y = resultBox.y + GameMidlet.getFontHeight(BA.font);
                sprites[9].x = GameMidlet.centerPosition(resultBox.x, resultBox.width, sprites[9].width);
                BA.screen = 31;
            } else {
                BA.screen = 30;
            }
            stateTimer = 0;
        }
    }

    /**
     * After the panel has slid in, moves to 33, where update() waits 4000 ms before running action
     * 5.
     */
    private static void waitThenEnd() {
        if (BA.slidePanel(stateTimer)) {
            BA.screen = 33;
            stateTimer = 0;
        }
    }

    /**
     * Level-complete effect. For 3350 ms it shows trick bursts at random points over the target
     * marker, or over the board when the marker is a line, then hides the race sprites and shows
     * the height panel.
     */
    private static void finishSequence() {
        if (sprites[12].kind == Painter.KIND_FILL_THICK_LINE) {
            // A line marker has no image area to scatter over, so the board's frame is used. The
            // minus sign turns the board's upward height into the y-down world coordinate used in
            // layer 2.
            BA.trickBurst.x = (BA.activeBoard.x - (BA.getFrameWidth(BA.trickBurst) / 2)) + (GameMidlet.nextRandom() % BA.getFrameWidth(BA.activeBoard));
            BA.trickBurst.y = ((-BA.activeBoard.y) - (BA.getFrameHeight(BA.trickBurst) / 2)) + (GameMidlet.nextRandom() % BA.getFrameHeight(BA.activeBoard));
        } else {
            BA.trickBurst.x = (sprites[12].x - (BA.getFrameWidth(BA.trickBurst) / 2)) + (GameMidlet.nextRandom() % sprites[12].width);
            BA.trickBurst.y = (sprites[12].y - (BA.getFrameHeight(BA.trickBurst) / 2)) + (GameMidlet.nextRandom() % sprites[12].height);
        }
        // The first frame starts the burst animation; later frames advance it by 500 ms, so it
        // changes visibly each frame.
        if (!BA.trickBurst.visible) {
            BA.resetAnim(BA.trickBurst, 0);
            BA.trickBurst.visible = true;
        } else {
            BA.advanceAnim(BA.trickBurst, 500);
        }
        if (stateTimer > 2000) {
            // Below 3350, stateTimer - 3350 is negative and Java division truncates toward zero.
            // The play area therefore toggles every 150 ms; for example, 2100 gives -8 (shown) and
            // 2300 gives -7 (hidden).
            sprites[6].visible = ((stateTimer - 3350) / 150) % 2 == 0;
        }
        if (stateTimer > 3350) {
            sprites[6].visible = false;
            BA.activeBoard.visible = false;
            sprites[12].visible = false;
            BA.trickBurst.visible = false;
            shaking = false;
            debris[0].visible = false;
            debris[1].visible = false;
            BA.setPanelText(new StringBuffer().append(BA.texts[120]).append(bestHeight).toString(), -1);
            GameMidlet.setEnabled(BA.layers, 3, true);
            BA.screen = 28;
            stateTimer = 0;
        }
    }

    /**
     * Once the goal panel has slid in, stops the music and moves to 32. When sound is on, it also
     * flashes the backlight for 2000 ms where supported and vibrates for 400 ms if vibration is
     * enabled.
     */
    private static void endRace() {
        if (BA.slidePanel(stateTimer)) {
            BA.stopMusic();
            BA.screen = 32;
            stateTimer = 0;
            if (BA.isSoundOn()) {
                if (GameMidlet.isFlashLightsSupported()) {
                    GameMidlet.flashBacklight(2000);
                }
                if (BA.vibrationOn) {
                    GameMidlet.vibrate(400);
                }
            }
        }
    }

    /**
     * One race tick: it syncs simulated time to the wall clock, moves the rider, checks the end
     * conditions, then updates tricks, reel, message, debris, obstacles, bonus animation and
     * power-up with the elapsed ms.
     */
    private static void updateRace() {
        int now = (int) System.currentTimeMillis();
        // startTime 0 marks the first race tick, which starts the clock at now.
        if (startTime == 0) {
            lastRaceTime = 0;
            startTime = now;
        }
        raceTime = now - startTime;
        int delta = raceTime - lastRaceTime;
        // a long pause (e.g. the app was suspended) is skipped instead of simulated
        if (delta > 5400) {
            startTime += delta;
            delta = 0;
            raceTime = now - startTime;
        }
        turned = false;
        // Each stepPhysics call uses up one slice, ending at the next event or at raceTime, so the
        // loop runs until simTime has caught up.
        while (simTime < raceTime) {
            stepPhysics(simTime, raceTime);
        }
        lastRaceTime = raceTime;
        placeRider();
        checkGoal();
        if (BA.getMode() == 3) {
            // Mode 3 is missed when the turn budget is used up below the target height, and done
            // when the target height is reached within the budget.
            if (turns >= goal && bestHeight < BA.levelTargets[BA.level][0]) {
                showLevelMissed();
            } else if (turns <= goal && bestHeight >= BA.levelTargets[BA.level][0]) {
                startLevelDone();
            }
        }
        // A goal or level check above may have left screen 22. In that case the HUD is cleared and
        // the remaining race updates are skipped.
        if (BA.screen != 22) {
            clearHud();
            return;
        }
        // An activated trick ends once its trickEnd has passed, which also stops the shake.
        if (activeTrick != 6 && trickEnd[activeTrick] < simTime) {
            shaking = false;
            activeTrick = 6;
        }
        if (slotFirst != 6) {
            updateSlotReel(delta);
        }
        // A shown message stays for 3000 ms of race time; both the height messages and the
        // power-up messages reset messageTimer.
        if (sprites[11].visible) {
            messageTimer += delta;
            if (messageTimer > 3000) {
                sprites[11].visible = false;
                sprites[9].visible = false;
                sprites[10].visible = false;
            }
        }
        updateDebris(delta);
        updateObstacles(delta);
        tryBonusAnim();
        updatePowerUp();
        // In mode 3 the target marker follows the board horizontally for any marker kind other
        // than -4.
        if (BA.mode == 3 && sprites[12].visible && sprites[12].kind != -4) {
            sprites[12].x = BA.activeBoard.x;
        }
    }

    /**
     * Animates the active power-up and ends it. Between 500 and 1000 ms the icon slides from the
     * reel window to the corner slot and the message appears; after that it sits in the corner and
     * blinks faster as time runs out. Each case computes its remaining ms and applies its effect
     * over time.
     */
    private static void updatePowerUp() {
        if (activePowerUp != 6) {
            int elapsed = simTime - powerUpStart;
            if (elapsed > 500 && elapsed < 1000) {
                if (!sprites[9].visible) {
                    // Messages for power-ups 0 to 5 are texts 112 to 117; mode 1 shows text 118
                    // for power-up 4, which adds time rather than a turn.
                    String message = BA.texts[112 + activePowerUp];
                    if (BA.mode == 1 && activePowerUp == 4) {
                        message = BA.texts[118];
                    }
                    sprites[9].setWrappedText(message);
                    sprites[9].height = GameMidlet.getFontHeight(BA.plainFont) * sprites[9].getLineCount();
                    sprites[9].visible = true;
                    sprites[11].visible = true;
                    sprites[11].height = sprites[9].height + 6;
                    sprites[10].visible = true;
                    sprites[10].height = sprites[11].height + 2;
                    messageTimer = 0;
                }
                sprites[13].visible = false;
                sprites[14].visible = false;
                sprites[activePowerUp].visible = true;
                // Linear slide: at elapsed 750 the icon is halfway between sprites[13] and
                // sprites[15].
                sprites[activePowerUp].x = sprites[13].x + (((sprites[15].x - sprites[13].x) * (elapsed - 500)) / 500);
                sprites[activePowerUp].y = sprites[13].y + (((sprites[15].y - sprites[13].y) * (elapsed - 500)) / 500);
            } else if (elapsed > 1000) {
                sprites[14].visible = true;
                sprites[14].x = sprites[15].x - 1;
                sprites[14].y = sprites[15].y - 1;
                sprites[15].visible = true;
                sprites[activePowerUp].x = sprites[15].x;
                sprites[activePowerUp].y = sprites[15].y;
            }
            int remaining = 0;
            switch (activePowerUp) {
                case 0:
                    remaining = 3000 - elapsed;
                    // Power-up 0: the full-screen flash lasts 250 ms and the shake 3000 ms; the
                    // acceleration itself is added in stepPhysics.
                    if (sprites[6].visible && elapsed > 250) {
                        GameMidlet.removeSprite(spriteStore, 3, sprites[6]);
                        sprites[6].visible = false;
                    }
                    if (remaining <= 0) {
                        shaking = false;
                    }
                    break;
                case 1:
                    remaining = 10000 - elapsed;
                    // Power-up 1 flashes the play area on and off every 250 ms for the first 1250
                    // ms, then hides the board until the 10 s run out, with a final flash in the
                    // last 250 ms.
                    if (elapsed < 1250) {
                        if (((elapsed / 250) % 2) == 0) {
                            sprites[6].visible = true;
                        } else {
                            sprites[6].visible = false;
                        }
                    } else {
                        BA.activeBoard.visible = false;
                        if (remaining < 250) {
                            sprites[6].visible = true;
                        } else {
                            sprites[6].visible = false;
                        }
                    }
                    if (remaining <= 0) {
                        BA.activeBoard.visible = true;
                        GameMidlet.removeSprite(spriteStore, 3, sprites[6]);
                    }
                    break;
                case 2:
                    if (sprites[6].visible && elapsed > 250) {
                        GameMidlet.removeSprite(spriteStore, 3, sprites[6]);
                        sprites[6].visible = false;
                    }
                    // Power-up 2 lasts 1000 ms when applyPowerUp froze the rider (powerUpAccel 0),
                    // and 3000 ms when it gave a boost.
                    if (powerUpAccel == 0) {
                        remaining = 1000 - elapsed;
                    } else {
                        remaining = 3000 - elapsed;
                    }
                    if (remaining <= 0) {
                        shaking = false;
                        BA.frozen = false;
                    }
                    break;
                case 3:
                    remaining = 10000 - elapsed;
                    if (remaining <= 0) {
                        // Power-up 3 mirrored the keys, so held keys are cleared when it ends;
                        // otherwise a key pressed under the mirror would stay down on the wrong
                        // index.
                        for (int i = 0; i < 4; i++) {
                            keyDown[i] = false;
                            keyTime[i] = simTime;
                        }
                    }
                    break;
                case 4:
                    remaining = 1500 - elapsed;
                    break;
                case 5:
                    remaining = 5000 - elapsed;
                    break;
                default:
                    break;
            }
            // Blinking only starts once the icon has reached the corner slot. The period is 10000
            // ms, then 400 below 5000 ms left, then 200 below 2000; for example, 1900 ms left
            // gives 1900 / 200 = 9, which is odd, so the icon is hidden.
            if (sprites[activePowerUp].x == sprites[15].x) {
                int blinkPeriod = 10000;
                if (remaining < 5000) {
                    blinkPeriod = 400;
                }
                if (remaining < 2000) {
                    blinkPeriod = 200;
                }
                if (((remaining / blinkPeriod) % 2) == 1) {
                    sprites[activePowerUp].visible = false;
                } else {
                    sprites[activePowerUp].visible = true;
                }
                // Expiry is checked only after the icon has arrived, so every power-up lasts at
                // least until the slide ends at 1000 ms.
                if (remaining <= 0) {
                    sprites[activePowerUp].visible = false;
                    sprites[15].visible = false;
                    sprites[14].visible = false;
                    GameMidlet.removeSprite(spriteStore, 3, sprites[activePowerUp]);
                    activePowerUp = 6;
                }
            }
        }
    }

    /**
     * Starts a bonus board sequence with a 50% chance when the rider rises past a multiple of 1250
     * at more than 300 speed either way. For example, heights 2480 to 2600 cross 2500 because 120
     * > 2600 % 1250 = 100; with 3 bonuses this picks 26 + ((2 - 1) % 3) * 2 = 28, plus 1 on the
     * left wall.
     */
    private static void tryBonusAnim() {
        if (bonusAnimCount > 0 && bonusAnim == -1 && BA.activeBoard.y >= 1250 && BA.activeBoard.y - previousHeight > BA.activeBoard.y % 1250 && (speed > 300 || speed < -300) && GameMidlet.nextRandom() % 100 < 50) {
            bonusAnim = (26 + (((BA.activeBoard.y / 1250) - 1) % bonusAnimCount) * 2) + (sectionType[section] == 0 ? 1 : 0);
            BA.setAnimFrame(BA.activeBoard, bonusAnim);
        }
    }

    /**
     * Spawns each enabled obstacle when the rider rises past its trigger height fast enough and
     * its percent roll succeeds, then moves it in a straight line from its start point. For
     * example, the log (24 px/s) has moved 48 px after 2000 ms.
     */
    private static void updateObstacles(int delta) {
        for (int i = 0; i < obstacleData.length; i++) {
            if (!obstacles[i].visible) {
                if (BA.activeBoard.y >= obstacleData[i][3] && previousHeight < obstacleData[i][3] && (speed >= obstacleData[i][2] || speed <= (-obstacleData[i][2]))) {
                    if (GameMidlet.nextRandom() % 100 < obstacleData[i][4]) {
                        obstacleData[i][7] = 0;
                        obstacles[i].x = obstacleData[i][5];
                        obstacles[i].y = obstacleData[i][6];
                        obstacles[i].visible = true;
                    }
                }
            } else {
                obstacleData[i][7] += delta;
                obstacles[i].x = obstacleData[i][5] + ((obstacleData[i][0] * obstacleData[i][7]) / 1000);
                obstacles[i].y = obstacleData[i][6] + ((obstacleData[i][1] * obstacleData[i][7]) / 1000);
                // An obstacle with negative x speed is hidden once fully past the left edge, and
                // one with positive x speed once it reaches the right edge; an x speed of 0 never
                // hides.
                if (obstacleData[i][0] >= 0 || obstacles[i].x > sprites[6].x - obstacles[i].width) {
                    if (obstacleData[i][0] > 0 && obstacles[i].x >= sprites[6].x + sprites[6].width) {
                        obstacles[i].visible = false;
                    }
                } else {
                    obstacles[i].visible = false;
                }
            }
        }
    }

    /**
     * Keeps following debris next to the rider with a slow wobble. The x offset is a triangle wave
     * from -7 to 7 with a 7 s period, and y goes from -2 to 2. For example, simTime 5000 gives
     * (5000 / 250) % 28 = 20, then 28 - 20 = 8, then 8 - 7 = 1.
     */
    private static void updateDebris(int delta) {
        if (debris[0].flags[0]) {
            int offsetX = (simTime / 250) % 28;
            if (offsetX > 14) {
                offsetX = 28 - offsetX;
            }
            offsetX -= 7;
            int offsetY = (simTime / 300) % 8;
            if (offsetY > 4) {
                offsetY = 8 - offsetY;
            }
            offsetY -= 2;
            // moveTo is called again every frame with the rider's new position. Saving and
            // restoring animTime keeps the 500 ms approach counting down instead of restarting
            // each frame.
            int savedTime = debris[0].animTime;
            debris[0].moveTo(BA.activeBoard.x + BA.getFrameX(BA.activeBoard) - cameraX + offsetX, offsetY - BA.activeBoard.y + cameraY - debris[0].height, 500 - debris[0].animTime);
            debris[0].animTime = savedTime;
        }
        if (debris[1].flags[0]) {
            int offsetX = (simTime / 220) % 28;
            if (offsetX > 14) {
                offsetX = 28 - offsetX;
            }
            offsetX -= 7;
            int offsetY = (simTime / 270) % 8;
            if (offsetY > 4) {
                offsetY = 8 - offsetY;
            }
            offsetY -= 2;
            int savedTime = debris[1].animTime;
            debris[1].moveTo(BA.activeBoard.x + BA.getFrameX(BA.activeBoard) - cameraX + offsetX + debris[0].width, offsetY - BA.activeBoard.y + cameraY - debris[1].height, 500 - debris[1].animTime);
            debris[1].animTime = savedTime;
        }
        debris[0].update(delta);
        debris[1].update(delta);
    }

    /**
     * Spins the power-up reel. It rolls slotOffset by the decelerating distance and swaps in the
     * next icons each time one icon height has scrolled past; after 5000 ms it stops as if keypad
     * 5 were pressed.
     */
    private static void updateSlotReel(int delta) {
        slotTime += delta;
        if (slotTime >= 5000) {
            keyPressed(Canvas.KEY_NUM5);
            return;
        }
        // decelerating reel: distance rolled since the spin started
        int distance = (int) ((-9 * slotTime + 260000L) * slotTime / 2000000L);
        slotOffset += distance - lastSlotDistance;
        // A frame that rolls two or more icon heights moves the pair forward by two icons; the
        // modulo then leaves less than one height, so the single-step check below does not fire
        // again.
        if (slotOffset >= sprites[0].height * 2) {
            slotFirst = slotSecond + 1;
            if (slotFirst == 6) {
                slotFirst = 0;
            }
            slotSecond = slotFirst + 1;
            if (slotSecond == 6) {
                slotSecond = 0;
            }
            slotOffset %= sprites[0].height;
        }
        if (slotOffset >= sprites[0].height) {
            slotFirst = slotSecond;
            slotSecond = slotFirst + 1;
            if (slotSecond == 6) {
                slotSecond = 0;
            }
            slotOffset -= sprites[0].height;
        }
        sprites[slotFirst].visible = true;
        sprites[slotSecond].visible = true;
        lastSlotDistance = distance;
    }

    /**
     * Leaves the race HUD: drops the active power-up and hides its icon frames and the message
     * box. The soft labels are cleared and stateTimer is reset for the next screen's timing.
     */
    private static void clearHud() {
        if (activePowerUp != 6) {
            sprites[activePowerUp].visible = false;
        }
        activePowerUp = 6;
        sprites[13].visible = false;
        sprites[14].visible = false;
        sprites[15].visible = false;
        sprites[11].visible = false;
        sprites[9].visible = false;
        sprites[10].visible = false;
        stateTimer = 0;
        GameMidlet.setLabels("", "");
    }

    /**
     * Mode 1 ends when raceTime reaches goal (ms) and mode 0 when turns reach goal; mode 3 is
     * decided in updateRace instead.
     */
    private static void checkGoal() {
        if ((raceTime >= goal && BA.getMode() == 1) || (turns >= goal && BA.getMode() == 0)) {
            BA.setPanelText(new StringBuffer().append(BA.texts[27]).append("\n").append(BA.texts[50]).append(" ").append(bestHeight).toString(), -1);
            GameMidlet.setEnabled(BA.layers, 3, true);
            BA.screen = 24;
        }
    }

    /**
     * Starts the level-complete sequence (screen 27). sprites[6] is added back hidden for
     * finishSequence's flashing, and trickBurst moves from layer 3 to layer 2 so it can be placed
     * in world coordinates. Backlight and vibration run for 5000 ms when available.
     */
    private static void startLevelDone() {
        sprites[6].visible = false;
        sprites[6].params[0] = 0xFFFFFF;
        GameMidlet.addSprite(spriteStore, 3, sprites[6]);
        BA.trickBurst.visible = false;
        GameMidlet.addSprite(spriteStore, 2, BA.trickBurst);
        GameMidlet.removeSprite(spriteStore, 3, BA.trickBurst);
        GameMidlet.setEnabled(BA.layers, 3, false);
        shaking = true;
        if (GameMidlet.isFlashLightsSupported()) {
            GameMidlet.flashBacklight(5000);
        }
        if (BA.vibrationOn) {
            GameMidlet.vibrate(5000);
        }
        BA.screen = 27;
    }

    /**
     * Shows the missed panel and rebuilds sprites[9] as a kind 13 painter with the retry text. It
     * then moves the target marker from layer 2 to the panel layers, parked just left of the play
     * area's bottom edge, where slideTarget starts from.
     */
    private static void showLevelMissed() {
        BA.stopMusic();
        BA.setPanelText(BA.texts[119], -1);
        GameMidlet.setEnabled(BA.layers, 3, true);
        GameMidlet.removeSprite(spriteStore, 3, sprites[9]);
        sprites[9] = new Painter(13);
        sprites[9].setFont(BA.plainFont);
        sprites[9].setText(BA.texts[122]);
        sprites[9].params[0] = 0xFFFFFF;
        sprites[9].visible = false;
        GameMidlet.addSprite(BA.layers, 3, sprites[9]);
        GameMidlet.removeSprite(spriteStore, 2, sprites[12]);
        sprites[12].visible = false;
        sprites[12].x = sprites[6].x - sprites[12].width;
        sprites[12].y = (sprites[6].y + sprites[6].height) - sprites[12].height;
        GameMidlet.addSprite(BA.layers, 3, sprites[12]);
        BA.screen = 29;
    }

    /**
     * Builds the race scene once per race: music, layer scales, track, obstacles, marker, debris,
     * backdrop, HUD and power-up sprites. It then sets the goal for the mode and takes a
     * zero-length physics step before switching to 22.
     */
    private static void setupRace() {
        musicIndex = (byte) (GameMidlet.nextRandom() % 2);
        BA.playMusic(musicIndex);
        GameMidlet.setScale(spriteStore, 0, 0, 0);
        GameMidlet.setScale(spriteStore, 1, 0, 20);
        GameMidlet.setScale(spriteStore, 2, 100, 100);
        GameMidlet.setScale(spriteStore, 3, 0, 0);
        GameMidlet.addSprite(spriteStore, 2, new Painter(3));
        BA.setAnimFrame(BA.activeBoard, 13);
        BA.activeBoard.visible = true;
        // The board size must be known before createPipe, which positions the track from
        // boardHeight.
        boardWidth = BA.getFrameWidth(BA.activeBoard);
        boardHeight = BA.getFrameHeight(BA.activeBoard);
        bonusAnim = -1;
        // Bonus sequences come in pairs from 26 on, one per wall, so the count is half the
        // sequences after 25, capped by BA.bonusAnimLimit.
        bonusAnimCount = (BA.getSequenceCount(BA.activeBoard) - 26) / 2;
        if (bonusAnimCount > BA.bonusAnimLimit) {
            bonusAnimCount = BA.bonusAnimLimit;
        }
        createPipe();
        obstacles = new Painter[4];
        obstacleData = new int[4][8];
        // Each add call returns the count passed in, plus one if its image loaded. createGate
        // picks its marker among the obstacles counted here.
        int obstacleCount = addLogObstacle(3, addRockObstacle(2, addCarObstacle(1, addBumpObstacle(0, 0))));
        createGate(obstacleCount);
        createDebris();
        if (BA.images[21] == null) {
            BA.images[21] = GameMidlet.loadImage(BA.imagePaths[44]);
        }
        if (BA.images[30] == null) {
            BA.images[30] = GameMidlet.loadImage(BA.imagePaths[35]);
        }
        if (BA.images[22] == null) {
            BA.images[22] = GameMidlet.loadImage(BA.imagePaths[34]);
        }
        // The ground starts at height 140 and returns the top of its edge strip; the signboard is
        // placed 1000 above that.
        short trackTop = createGround((short) 140, new int[]{sprites[6].x, sprites[6].y, sprites[6].width, sprites[6].height});
        createCrowd();
        addSky();
        short signTop = (short) (trackTop - 1000);
        placeSignboard(signTop);
        addHeader();
        createMessageBox();
        GameMidlet.addSprite(spriteStore, 2, BA.activeBoard);
        GameMidlet.addSprite(spriteStore, 2, BA.speedEffect);
        GameMidlet.addSprite(spriteStore, 3, BA.trickBurst);
        BA.trickBurst.visible = false;
        BA.speedEffect.visible = false;
        createPowerUpSprites();
        switch (BA.mode) {
            case 0:
                // Mode 0 runs 10 turns and mode 1 runs 90000 ms; mode 3 reads the turn budget from
                // the level table.
                goal = 10;
                break;
            case 1:
                goal = 90000;
                break;
            case 3:
                goal = BA.levelTargets[BA.level][1];
                break;
            default:
                break;
        }
        placeRider();
        GameMidlet.setLabels(BA.texts[68], "");
        // A zero-length step loads accel from the start section and fixes the segment base at
        // position 0 and speed 20 before the first real tick.
        stepPhysics(0, 0);
        BA.screen = 22;
    }

    /**
     * Creates the six power-up icons, loading any missing image from imagePaths 18 to 23 into
     * images 8 to 13. It then creates the reel window (13), centred in the play area at icon size,
     * its 1 px outline (14), and the corner slot (15) at the top right just below the header.
     */
    private static void createPowerUpSprites() {
        for (int i = 0; i < 6; i++) {
            if (BA.images[8 + i] == null) {
                BA.images[8 + i] = GameMidlet.loadImage(BA.imagePaths[18 + i]);
            }
            if (sprites[i] == null) {
                sprites[i] = new Painter(Painter.KIND_IMAGE_REGION);
                sprites[i].setImage(BA.images[8 + i]);
            }
            sprites[i].visible = false;
        }
        sprites[13] = new Painter(Painter.KIND_FILL_RECT);
        sprites[13].width = sprites[0].width;
        sprites[13].height = sprites[0].height;
        sprites[13].x = GameMidlet.centerPosition(sprites[6].x, sprites[6].width, sprites[13].width);
        sprites[13].y = GameMidlet.centerPosition(sprites[6].y, sprites[6].height, sprites[13].height);
        sprites[13].params[0] = 0;
        sprites[13].flags[0] = true;
        sprites[13].visible = false;
        sprites[14] = new Painter(Painter.KIND_FILL_RECT);
        sprites[14].x = sprites[13].x - 1;
        sprites[14].y = sprites[13].y - 1;
        sprites[14].width = sprites[13].width + 2;
        sprites[14].height = sprites[13].height + 2;
        sprites[14].params[0] = 0xFFFFFF;
        sprites[14].flags[0] = false;
        sprites[14].visible = false;
        sprites[15] = new Painter(Painter.KIND_FILL_RECT);
        sprites[15].x = (sprites[6].x + sprites[6].width) - sprites[0].width - 1;
        sprites[15].y = sprites[8].y + sprites[8].height + 1;
        sprites[15].width = sprites[0].width;
        sprites[15].height = sprites[0].height;
        sprites[15].flags[0] = true;
        sprites[15].params[0] = 0;
        GameMidlet.addSprite(spriteStore, 3, sprites[15]);
        sprites[15].visible = false;
        GameMidlet.addSprite(spriteStore, 3, sprites[14]);
        GameMidlet.addSprite(spriteStore, 3, sprites[13]);
    }

    /**
     * Builds the message box near the bottom of the play area, three font lines above its lower
     * edge and 11/12 of its width. Heights are left unset here; each caller sizes the box from the
     * wrapped line count.
     */
    private static void createMessageBox() {
        sprites[11] = new Painter(Painter.KIND_FILL_ROUND_RECT);
        sprites[11].y = (sprites[6].y + sprites[6].height) - (GameMidlet.getFontHeight(BA.font) * 3);
        sprites[11].width = (sprites[6].width / 12) * 11;
        sprites[11].x = GameMidlet.centerPosition(sprites[6].x, sprites[6].width, sprites[11].width);
        sprites[11].params[0] = BA.highlightColor;
        sprites[11].params[1] = GameMidlet.getFontHeight(BA.plainFont) * 2;
        sprites[11].flags[0] = true;
        sprites[9] = new Painter(Painter.KIND_TEXT_LINES);
        sprites[9].setFont(BA.plainFont);
        sprites[9].params[2] = 0xFFFFFF;
        sprites[9].x = sprites[11].x + 5;
        sprites[9].y = sprites[11].y + 3;
        sprites[9].width = sprites[11].width - 10;
        sprites[9].params[1] = 1;
        sprites[10] = new Painter(Painter.KIND_FILL_ROUND_RECT);
        sprites[10].x = sprites[11].x - 1;
        sprites[10].y = sprites[11].y - 1;
        sprites[10].width = sprites[11].width + 2;
        sprites[10].params[0] = 0xFFFFFF;
        sprites[10].params[1] = GameMidlet.getFontHeight(BA.plainFont) * 2;
        sprites[10].flags[0] = true;
        sprites[10].visible = false;
        sprites[9].visible = false;
        sprites[11].visible = false;
        GameMidlet.addSprite(spriteStore, 3, sprites[10]);
        GameMidlet.addSprite(spriteStore, 3, sprites[11]);
        GameMidlet.addSprite(spriteStore, 3, sprites[9]);
    }

    /**
     * Adds the header to layer 3 with a 1 px white line along its bottom edge.
     */
    private static void addHeader() {
        GameMidlet.addSprite(spriteStore, 3, sprites[8]);
        Painter headerLine = new Painter(Painter.KIND_FILL_THICK_LINE);
        headerLine.setLine(sprites[8].x, (sprites[8].y + sprites[8].height) - 1, sprites[8].x + sprites[8].width, sprites[8].height - 1);
        headerLine.params[0] = 0xFFFFFF;
        headerLine.params[1] = 0xFFFFFF;
        headerLine.params[2] = 1;
        GameMidlet.addSprite(spriteStore, 3, headerLine);
    }

    /**
     * Centres the optional signboard image horizontally in the play area, with its bottom edge at
     * the given y, on layer 1.
     */
    private static void placeSignboard(short bottom) {
        if (BA.images[22] != null) {
            Painter painter = new Painter(4);
            painter.setImage(BA.images[22]);
            painter.x = GameMidlet.centerPosition(sprites[6].x, sprites[6].width, painter.width);
            painter.y = bottom - painter.height;
            GameMidlet.addSprite(spriteStore, 1, painter);
        }
    }

    /**
     * Adds a full play-area backdrop to layer 0 that is given the board in extras[0].
     */
    private static void addSky() {
        Painter painter = new Painter(7);
        painter.flags[0] = true;
        painter.params[1] = 11;
        painter.params[2] = 83;
        painter.params[3] = 95;
        painter.extras[0] = BA.activeBoard;
        painter.x = sprites[6].x;
        painter.y = sprites[6].y;
        painter.width = sprites[6].width;
        painter.height = sprites[6].height;
        GameMidlet.addSprite(spriteStore, 0, painter);
    }

    /**
     * Builds a crowd painter from a 2x2 sheet of figures, each a quarter of the image. Each row of
     * positions holds x, y and the source corner of a randomly chosen frame; for example, frame 3
     * uses the bottom-right quarter.
     */
    private static void createCrowd() {
        if (BA.images[30] != null) {
            Painter crowd = new Painter(14);
            crowd.y = -300;
            crowd.x = sprites[6].x;
            crowd.width = sprites[6].width;
            crowd.height = sprites[6].height;
            Painter figure = new Painter(4);
            figure.extras[2] = BA.images[30];
            figure.params[3] = figure.height = BA.images[30].getHeight() / 2;
            figure.params[1] = figure.width = BA.images[30].getWidth() / 2;
            crowd.extras[0] = figure;
            // One figure per figure-width of play-area height.
            short[][] positions = new short[sprites[6].height / figure.width][4];
            crowd.extras[1] = positions;
            crowd.params[0] = sprites[6].y;
            crowd.params[1] = figure.height;
            for (int i = 0; i < positions.length; i++) {
                int frame = GameMidlet.nextRandom() % 4;
                positions[i][2] = (short) ((frame % 2) * figure.width);
                positions[i][3] = (short) ((frame / 2) * figure.height);
                positions[i][0] = (short) (GameMidlet.nextRandom() % (sprites[6].width - figure.width));
                positions[i][1] = (short) (-(GameMidlet.nextRandom() % (sprites[6].height + figure.height)));
            }
            GameMidlet.addSprite(spriteStore, 1, crowd);
        }
    }

    /**
     * Adds a 50 px solid band at height top and, if its image loaded, an edge strip directly above
     * it, both tiled through BA.setupBox on layer 1. It returns the y of the highest piece placed.
     */
    private static short createGround(short top, int[] bounds) {
        Painter band = new Painter(Painter.KIND_FILL_RECT);
        band.width = sprites[6].width;
        band.height = 50;
        band.flags[0] = true;
        band.params[0] = GameMidlet.packRgb(17, 26, 25);
        Painter bandBox = new Painter(2);
        BA.setupBox(bandBox, band, bounds, sprites[6].x, top, 1, Short.MAX_VALUE, true);
        GameMidlet.addSprite(spriteStore, 1, bandBox);
        if (BA.images[21] != null) {
            Painter edge = new Painter(Painter.KIND_IMAGE_REGION);
            edge.setImage(BA.images[21]);
            top -= edge.height;
            Painter edgeBox = new Painter(2);
            BA.setupBox(edgeBox, edge, bounds, sprites[6].x, top, Short.MAX_VALUE, 1, true);
            GameMidlet.addSprite(spriteStore, 1, edgeBox);
        }
        return top;
    }

    /**
     * Creates the two combo sprites off the top of the play area, visible but not following; they
     * only start moving once advanceCombo or checkTricks sends them.
     */
    private static void createDebris() {
        if (BA.images[29] == null) {
            BA.images[29] = GameMidlet.loadImage(BA.imagePaths[43]);
        }
        debris = new Painter[2];
        for (int i = 0; i < 2; i++) {
            debris[i] = new Painter(4);
            debris[i].setImage(BA.images[29]);
            debris[i].x = GameMidlet.nextRandom() % sprites[6].width;
            debris[i].y = -debris[i].height;
            debris[i].visible = true;
            debris[i].flags[0] = false;
            GameMidlet.addSprite(spriteStore, 3, debris[i]);
        }
    }

    /**
     * In mode 3, makes the target marker at the level's target height. It uses the image of a
     * randomly chosen enabled obstacle, or a 500-wide white line when none loaded; other modes
     * have no marker.
     */
    private static void createGate(int obstacleCount) {
        if (BA.mode == 3) {
            if (obstacleCount > 0) {
                // pick counts down over enabled obstacles only; for example, with obstacles 0, 2
                // and 3 enabled and pick 1, the loop stops at index 2.
                int pick = GameMidlet.nextRandom() % obstacleCount;
                int index;
                for (index = 0; index < obstacleData.length; index++) {
                    if (obstacleData[index][4] != 0) {
                        if (pick == 0) {
                            break;
                        }
                        pick--;
                    }
                }
                sprites[12] = new Painter(Painter.KIND_IMAGE_REGION);
                sprites[12].setImage((Image) obstacles[index].extras[2]);
                // Height is stored negated in world y, so the marker is centred on the target
                // line.
                sprites[12].y = (-BA.levelTargets[BA.level][0]) - (sprites[12].height / 2);
            } else {
                sprites[12] = new Painter(Painter.KIND_FILL_THICK_LINE);
                sprites[12].setLine(-250, -BA.levelTargets[BA.level][0], 250, -BA.levelTargets[BA.level][0]);
                sprites[12].params[2] = 1;
                sprites[12].params[0] = 0xFFFFFF;
                sprites[12].params[1] = 0xFFFFFF;
            }
            GameMidlet.addSprite(spriteStore, 2, sprites[12]);
            return;
        }
        sprites[12] = null;
    }

    /**
     * Log: speed 24, 5 px/s, spawns above height 6500 at speed 650 or more with a 20% chance, from
     * just left of the play area at y 50. An image that failed to load leaves the chance at 0,
     * which disables it.
     */
    private static int addLogObstacle(int index, int count) {
        if (BA.images[27] != null) {
            if (obstacles[index] == null) {
                obstacles[index] = new Painter(4);
                obstacles[index].setImage(BA.images[27]);
                obstacles[index].visible = false;
                obstacleData[index][0] = 24;
                obstacleData[index][1] = 5;
                obstacleData[index][2] = 650;
                obstacleData[index][3] = 6500;
                obstacleData[index][4] = 20;
                obstacleData[index][6] = 50;
                obstacleData[index][5] = sprites[6].x - obstacles[index].width;
            }
            GameMidlet.addSprite(spriteStore, 3, obstacles[index]);
            count++;
        } else {
            obstacleData[index][4] = 0;
        }
        return count;
    }

    /**
     * Rock: speed 65, 5 px/s, spawns above height 5000 at speed 180 or more with a 30% chance,
     * from just left of the play area at y 100.
     */
    private static int addRockObstacle(int index, int count) {
        if (BA.images[26] != null) {
            if (obstacles[index] == null) {
                obstacles[index] = new Painter(4);
                obstacles[index].setImage(BA.images[26]);
                obstacles[index].visible = false;
                obstacleData[index][0] = 65;
                obstacleData[index][1] = 5;
                obstacleData[index][2] = 180;
                obstacleData[index][3] = 5000;
                obstacleData[index][4] = 30;
                obstacleData[index][6] = 100;
                obstacleData[index][5] = sprites[6].x - obstacles[index].width;
            }
            GameMidlet.addSprite(spriteStore, 3, obstacles[index]);
            count++;
        } else {
            obstacleData[index][4] = 0;
        }
        return count;
    }

    /**
     * Car: the only obstacle that enters from the right, moving -40, 20 px/s; it spawns above
     * height 3000 at speed 180 or more with a 40% chance.
     */
    private static int addCarObstacle(int index, int count) {
        if (BA.images[28] != null) {
            if (obstacles[index] == null) {
                obstacles[index] = new Painter(4);
                obstacles[index].setImage(BA.images[28]);
                obstacles[index].visible = false;
                obstacleData[index][0] = -40;
                obstacleData[index][1] = 20;
                obstacleData[index][2] = 180;
                obstacleData[index][3] = 3000;
                obstacleData[index][4] = 40;
                obstacleData[index][6] = 30;
                obstacleData[index][5] = sprites[6].x + sprites[6].width;
            }
            GameMidlet.addSprite(spriteStore, 3, obstacles[index]);
            count++;
        } else {
            obstacleData[index][4] = 0;
        }
        return count;
    }

    /**
     * Bump: speed 50, 8 px/s, spawns above height 800 at speed 150 or more with a 50% chance, from
     * just left of the play area at y 50.
     */
    private static int addBumpObstacle(int index, int count) {
        if (BA.images[25] != null) {
            if (obstacles[index] == null) {
                obstacles[index] = new Painter(4);
                obstacles[index].setImage(BA.images[25]);
                obstacles[index].visible = false;
                obstacleData[index][0] = 50;
                obstacleData[index][1] = 8;
                obstacleData[index][2] = 150;
                obstacleData[index][3] = 800;
                obstacleData[index][4] = 50;
                obstacleData[index][6] = 50;
                obstacleData[index][5] = sprites[6].x - obstacles[index].width;
            }
            GameMidlet.addSprite(spriteStore, 3, obstacles[0]);
            count++;
        } else {
            obstacleData[0][4] = 0;
        }
        return count;
    }

    /**
     * Lays five track images side by side, centred on world x 0 and with their bottom edges
     * aligned. If both extra images load, it adds a tiled stripe below them and two tiled posts,
     * 29 px left of the row's start and 330 px to the right of it, all on layer 2.
     */
    private static void createPipe() {
        Painter[] parts = new Painter[5];
        for (int i = 0; i < 5; i++) {
            if (BA.images[3 + i] == null) {
                BA.images[3 + i] = GameMidlet.loadImage(BA.imagePaths[27 + i]);
            }
            if (parts[i] == null) {
                parts[i] = new Painter(4);
                parts[i].setImage(BA.images[3 + i]);
            }
            GameMidlet.addSprite(spriteStore, 2, parts[i]);
        }
        int totalWidth = parts[0].width + parts[1].width + parts[2].width + parts[3].width + parts[4].width;
        parts[0].y = boardHeight - 28;
        parts[0].x = totalWidth / -2;
        // Every piece after the first shares the first piece's bottom edge and starts where the
        // previous one ends.
        for (int i = 1; i < 5; i++) {
            parts[i].y = parts[0].y + parts[0].height - parts[i].height;
            parts[i].x = parts[i - 1].x + parts[i - 1].width;
        }
        if (BA.images[24] == null) {
            BA.images[24] = GameMidlet.loadImage(BA.imagePaths[33]);
        }
        if (BA.images[23] == null) {
            BA.images[23] = GameMidlet.loadImage(BA.imagePaths[32]);
        }
        if (BA.images[23] != null && BA.images[24] != null) {
            int[] bounds = {sprites[6].x, sprites[6].y, sprites[6].width, sprites[6].height};
            Painter stripe = new Painter(Painter.KIND_IMAGE_REGION);
            stripe.setImage(BA.images[24]);
            Painter stripeBox = new Painter(2);
            BA.setupBox(stripeBox, stripe, bounds, parts[0].x + 50, parts[0].y + parts[0].height, 6, 1, true);
            GameMidlet.addSprite(spriteStore, 2, stripeBox);
            Painter post = new Painter(Painter.KIND_IMAGE_REGION);
            post.setImage(BA.images[23]);
            Painter leftPostBox = new Painter(2);
            BA.setupBox(leftPostBox, post, bounds, parts[0].x - 29, parts[0].y + parts[0].height, 2, 1, true);
            GameMidlet.addSprite(spriteStore, 2, leftPostBox);
            Painter rightPostBox = new Painter(2);
            BA.setupBox(rightPostBox, post, bounds, parts[0].x + 330, parts[0].y + parts[0].height, 2, 1, true);
            GameMidlet.addSprite(spriteStore, 2, rightPostBox);
        }
    }

    /**
     * Extra acceleration from held keys. On the walls, keypad 8 and 2 push ±21, with the sign
     * swapped on the right wall so the same key has the same effect on either side; on the flat, 6
     * and 4 push ±35; curves get none. Holding both keys cancels out.
     */
    private static int steeringAccel() {
        int steer = 0;
        switch (sectionType[section]) {
            case 0:
                if (keyDown[2]) {
                    steer = 21;
                }
                if (keyDown[3]) {
                    steer -= 21;
                    break;
                }
                break;
            case 1:
                if (keyDown[3]) {
                    steer = 21;
                }
                if (keyDown[2]) {
                    steer -= 21;
                    break;
                }
                break;
            case 2:
                if (keyDown[0]) {
                    steer = 35;
                }
                if (keyDown[1]) {
                    steer -= 35;
                    break;
                }
                break;
            default:
                break;
        }
        return steer;
    }

    /**
     * Checks key presses that come after an event. A trick fires when its key's last press is
     * within 500 ms of the pending event: for example, a turn at 4000 and a press at 4300 pass,
     * because 3800 < 4000 <= 4800. An event left unmatched for over 500 ms resets the combo.
     */
    private static void checkTricks() {
        int trick = 6;
        boolean triggered = false;
        if (keyDown[2] && (keyTime[2] - 500) - turnTime < 0 && keyTime[2] + 500 >= turnTime) {
            // Clearing the stamp means each event can feed the combo at most once.
            turnTime = -999999;
            if (sectionType[section] == 0) {
                trickEnd[0] = simTime + 1000;
                triggered = true;
                trick = 0;
            } else if (sectionType[section] == 1) {
                trickEnd[1] = simTime + 1000;
                triggered = true;
                trick = 1;
            }
        }
        if (keyDown[1] && keyTime[1] < 500 + enterDownTime && keyTime[1] + 500 >= enterDownTime) {
            enterDownTime = -999999;
            trickEnd[2] = 1700 + simTime;
            triggered = true;
            trick = 2;
        }
        if (keyDown[0] && keyTime[0] < 500 + enterUpTime && keyTime[0] + 500 >= enterUpTime) {
            enterUpTime = -999999;
            trickEnd[3] = 1700 + simTime;
            triggered = true;
            trick = 3;
        }
        // Both curve marks use keypad 2; only one can be pending at a time, because they lie in
        // different curves.
        if (keyDown[3] && keyTime[3] < 500 + lowMarkTime && keyTime[3] + 500 >= lowMarkTime) {
            lowMarkTime = -999999;
            trickEnd[4] = 1700 + simTime;
            triggered = true;
            trick = 4;
        }
        if (keyDown[3] && keyTime[3] < 500 + highMarkTime && keyTime[3] + 500 >= highMarkTime) {
            highMarkTime = -999999;
            trickEnd[5] = 1700 + simTime;
            triggered = true;
            trick = 5;
        }
        // The > 0 test skips the sentinel, so only a real event that has gone past its window
        // resets the combo.
        if (turnTime > 0 && turnTime + 500 < simTime) {
            comboStep = 0;
            turnTime = -999999;
        }
        if (enterDownTime > 0 && enterDownTime + 500 < simTime) {
            comboStep = 0;
            enterDownTime = -999999;
        }
        if (enterUpTime > 0 && enterUpTime + 500 < simTime) {
            comboStep = 0;
            enterUpTime = -999999;
        }
        if (lowMarkTime > 0 && lowMarkTime + 500 < simTime) {
            comboStep = 0;
            lowMarkTime = -999999;
        }
        if (highMarkTime > 0 && highMarkTime + 500 < simTime) {
            comboStep = 0;
            highMarkTime = -999999;
        }
        // With no combo in progress, any combo sprite still following the rider flies off to a
        // random point over 1200 ms.
        if (comboStep == 0) {
            if (debris[0].flags[0]) {
                debris[0].flags[0] = false;
                debris[0].moveFromTo(sprites[6].width + sprites[6].x, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, GameMidlet.nextRandom() % sprites[6].width + sprites[6].x, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, 1200);
            }
            if (debris[1].flags[0]) {
                debris[1].flags[0] = false;
                debris[1].moveFromTo(-debris[1].width, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, GameMidlet.nextRandom() % sprites[6].width + sprites[6].x, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, 1200);
            }
        }
        if (triggered) {
            advanceCombo(trick);
        }
    }

    /**
     * Advances the combo by one trick. The first two steps send a combo sprite to the rider; the
     * third activates the trick for its extra acceleration, shakes the screen, plays the burst at
     * the rider, and sends both sprites off screen.
     */
    private static void advanceCombo(int trick) {
        comboStep++;
        switch (comboStep) {
            case 1:
                debris[0].moveTo(BA.activeBoard.x - cameraX, (-BA.activeBoard.y) + cameraY - debris[0].height, 500);
                debris[0].flags[0] = true;
                return;
            case 2:
                debris[1].moveTo((BA.activeBoard.x - cameraX) + debris[0].width, (-BA.activeBoard.y) + cameraY - debris[1].height, 500);
                debris[1].flags[0] = true;
                return;
            case 3:
                comboStep = 0;
                activeTrick = trick;
                shaking = true;
                BA.trickBurst.visible = true;
                BA.resetAnim(BA.trickBurst, 0);
                BA.trickBurst.x = BA.activeBoard.x - cameraX;
                BA.trickBurst.y = (-BA.activeBoard.y) + cameraY;
                debris[0].moveTo(sprites[6].width + sprites[6].x, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, 500);
                debris[0].flags[0] = false;
                debris[1].moveTo(-debris[1].width, (GameMidlet.nextRandom() % sprites[6].height) + sprites[6].y, 500);
                debris[1].flags[0] = false;
                return;
            default:
                return;
        }
    }

    /**
     * Adds the acceleration of every trick still running after from, twice for the active trick
     * plus a third more for turn tricks (for example, trick 0 gives 90 + 90 + 30 = 210). It
     * returns the earliest trick end before until, so no slice spans a change in acceleration.
     */
    private static int applyTricks(int from, int until) {
        int end = until;
        for (int trick = 0; trick < 6; trick++) {
            if (trickEnd[trick] > from) {
                accel += TRICK_ACCEL[trick];
                if (trick == activeTrick) {
                    accel += TRICK_ACCEL[trick];
                    if (trick == 0 || trick == 1) {
                        accel += TRICK_ACCEL[trick] / 3;
                    }
                }
                if (trickEnd[trick] < end) {
                    end = trickEnd[trick];
                }
            }
        }
        return end;
    }

    /**
     * On the walls only, tracks the best height and the run of rising swings that starts the reel.
     * When the step ended at a turnaround, it stamps turnTime, fires the turn trick for a key
     * pressed within the previous 500 ms, counts the turn, and shows the message for the height
     * reached.
     */
    private static void checkHeight() {
        if (sectionType[section] == 0 || sectionType[section] == 1) {
            int height;
            if (sectionType[section] == 0) {
                height = sectionY[section] - position;
            } else {
                height = sectionY[section] + position;
            }
            if (height > bestHeight) {
                bestHeight = height;
            }
            if (height > lastTurnHeight) {
                // A turn counts toward the streak once, however many steps rise above
                // lastTurnHeight during it.
                if (lastRecordTurn != turns) {
                    lastRecordTurn = turns;
                    recordStreak++;
                }
                if (recordStreak == 3) {
                    recordStreak = 0;
                    slotOffset = 0;
                    lastSlotDistance = 0;
                    slotTime = 0;
                    slotFirst = GameMidlet.nextRandom() % 6;
                    slotSecond = slotFirst + 1;
                    if (slotSecond == 6) {
                        slotSecond = 0;
                    }
                    sprites[13].visible = true;
                    sprites[14].visible = true;
                    sprites[14].x = sprites[13].x - 1;
                    sprites[14].y = sprites[13].y - 1;
                }
            }
            if (turned) {
                turnTime = simTime;
                if (keyDown[2] && keyTime[2] + 500 > simTime) {
                    if (sectionType[section] == 0) {
                        trickEnd[0] = simTime + 1000;
                        advanceCombo(0);
                    } else {
                        trickEnd[1] = simTime + 1000;
                        advanceCombo(1);
                    }
                    turnTime = -999999;
                }
                lastTurnHeight = height;
                // A swing that never rose above the previous turnaround breaks the streak.
                if (lastRecordTurn != turns) {
                    recordStreak = 0;
                }
                turns++;
                if (sectionType[section] == 0) {
                    BA.setAnimFrame(BA.activeBoard, 20);
                } else {
                    BA.setAnimFrame(BA.activeBoard, 7);
                }
                if (slotFirst == 6 && activePowerUp == 6) {
                    // One message per 320 height, capped at the 30th; for example, height 1000
                    // selects text 71 + 3 = 74.
                    int messageIndex = height / 320;
                    if (messageIndex >= 30) {
                        messageIndex = 29;
                    }
                    sprites[9].setWrappedText(BA.texts[messageIndex + 71]);
                    sprites[9].height = GameMidlet.getFontHeight(BA.plainFont) * sprites[9].getLineCount();
                    sprites[9].visible = true;
                    sprites[11].visible = true;
                    sprites[11].height = sprites[9].height + 6;
                    sprites[10].visible = true;
                    sprites[10].height = sprites[11].height + 2;
                    messageTimer = 0;
                }
            }
            turned = false;
        }
    }

    /**
     * Finds the time at which moving back through the left curve crossed position 50, by linear
     * interpolation inside the slice. For example, last 80, now 20 over a 30 ms slice gives from +
     * (50 - 80) * 30 / (20 - 80) = from + 15. If keypad 2 was pressed within the previous 500 ms,
     * the slice is cut at the mark and the trick starts there.
     */
    private static void checkLowMark(int from, int span) {
        if (position <= 50 && lastPosition > 50) {
            lowMarkTime = ((50 - lastPosition) * span) / (position - lastPosition) + from;
            if (keyDown[3] && keyTime[3] + 500 >= lowMarkTime) {
                trickEnd[4] = lowMarkTime + 1700;
                simTime = lowMarkTime;
                position = 50;
                speed = startSpeed + accel * (simTime - segmentStart) / 1000;
                lowMarkTime = -999999;
                advanceCombo(4);
            }
        }
    }

    /**
     * Same as checkLowMark for moving forward through the right curve past 107, which, like 50 in
     * the left curve, lies 107 units from the flat section.
     */
    private static void checkHighMark(int from, int span) {
        if (position >= 107 && lastPosition < 107) {
            highMarkTime = ((107 - lastPosition) * span) / (position - lastPosition) + from;
            if (keyDown[3] && keyTime[3] + 500 >= highMarkTime) {
                trickEnd[5] = highMarkTime + 1700;
                simTime = highMarkTime;
                position = 107;
                speed = startSpeed + accel * (simTime - segmentStart) / 1000;
                highMarkTime = -999999;
                advanceCombo(5);
            }
        }
    }

    /**
     * Cuts the slice where position reached 0, using linear interpolation, and continues at the
     * end of the previous section with the speed at that moment. For example, last 10, now -20
     * over 30 ms gives a cut at from + 10. Entering the flat section records the event for trick
     * 2, firing it at once if keypad 4 was pressed within the previous 500 ms.
     */
    private static void enterPreviousSection(int from, int span) {
        int offset = 0;
        if (position != lastPosition) {
            offset = (-lastPosition) * span / (position - lastPosition);
        }
        simTime = from + offset;
        speed = startSpeed + accel * (simTime - segmentStart) / 1000;
        section--;
        position = sectionLength[section];
        startPos = position;
        startSpeed = speed;
        segmentStart = simTime;
        if (sectionType[section] == 2) {
            enterDownTime = simTime;
            if (keyDown[1] && keyTime[1] + 500 >= enterDownTime) {
                trickEnd[2] = enterDownTime + 1700;
                enterDownTime = -999999;
                advanceCombo(2);
            }
        }
    }

    /**
     * Mirror of enterPreviousSection for passing the end of the section. For example, a length of
     * 157 with last 150, now 164 over 28 ms cuts at from + 14; entering the flat section is the
     * event for trick 3 on keypad 6.
     */
    private static void enterNextSection(int from, int span) {
        int offset = 0;
        if (position != lastPosition) {
            offset = ((sectionLength[section] - lastPosition) * span) / (position - lastPosition);
        }
        simTime = from + offset;
        speed = startSpeed + accel * (simTime - segmentStart) / 1000;
        section++;
        position = 0;
        startPos = position;
        startSpeed = speed;
        segmentStart = simTime;
        if (sectionType[section] == 2) {
            enterUpTime = simTime;
            if (keyDown[0] && keyTime[0] + 500 >= enterUpTime) {
                trickEnd[3] = enterUpTime + 1700;
                enterUpTime = -999999;
                advanceCombo(3);
            }
        }
    }

    /**
     * Ends the slice at the stopping point and starts a new segment at rest. turned tells
     * checkHeight that the rider has just turned around.
     */
    private static void recordTurn(int from, int span) {
        startPos = position;
        speed = 0;
        startSpeed = 0;
        segmentStart = simTime = from + span;
        turned = true;
    }

    /**
     * Advances simTime by one slice from from toward until, ending early at a trick end, the end
     * of the power-up boost, a section boundary, a curve mark or a turnaround. Between those
     * events, position = startPos + startSpeed * t / 1000 + accel * t² / 2000000 with t in ms
     * since segmentStart. The return value is always 0.
     */
    private static int stepPhysics(int from, int until) {
        lastAccel = accel;
        accel = accelTable[section][direction];
        int steer = steeringAccel();
        checkTricks();
        // The boost adds for at most 3000 ms from powerUpStart, and the slice is cut there so the
        // change takes effect at the exact time.
        if ((activePowerUp == 0 || activePowerUp == 2) && powerUpStart + 3000 > from) {
            accel += powerUpAccel;
            if (powerUpStart + 3000 < until) {
                until = powerUpStart + 3000;
            }
        }
        int end = applyTricks(from, until);
        accel += steer;
        // A new acceleration starts a new segment from the current state; an unchanged one keeps
        // the old base so the formula stays exact.
        if (lastAccel != accel) {
            startSpeed = speed;
            startPos = position;
            segmentStart = from;
        }
        simTime = end;
        lastPosition = position;
        int elapsed = simTime - segmentStart;
        // For example, accel 85, startSpeed 20 and 1000 ms give (85000 + 40000) * 1000 / 2000000 =
        // 62 units and speed 105.
        position = startPos + (int) ((accel * elapsed + startSpeed * 2000L) * elapsed / 2000000L);
        speed = startSpeed + accel * elapsed / 1000;
        // A rider at rest with no acceleration has nothing to cross, so events are skipped;
        // simTime has already moved to the end of the slice.
        if (accel == 0 && speed == 0) {
            return 0;
        }
        if (position == startPos && speed == startSpeed) {
            return 0;
        }
        if (direction == 0) {
            int span = end - from;
            if (speed >= 0) {
                // clamp to the moment the movement stopped
                int stopTime = 0;
                if (accel != 0) {
                    stopTime = ((-startSpeed) * 1000) / accel;
                }
                position = startPos + (int) ((accel * stopTime + startSpeed * 2000L) * stopTime / 2000000L);
                span = (segmentStart + stopTime) - from;
            }
            if (sectionType[section] == 3) {
                checkLowMark(from, span);
            }
            if (position < 0) {
                enterPreviousSection(from, span);
            }
            if (speed >= 0) {
                recordTurn(from, span);
                direction = 1;
            }
        } else if (direction == 1) {
            int span = end - from;
            if (speed <= 0) {
                int stopTime = 0;
                if (accel != 0) {
                    stopTime = ((-startSpeed) * 1000) / accel;
                }
                position = startPos + (int) ((accel * stopTime + startSpeed * 2000L) * stopTime / 2000000L);
                span = (segmentStart + stopTime) - from;
            }
            if (sectionType[section] == 4) {
                checkHighMark(from, span);
            }
            if (position > sectionLength[section]) {
                enterNextSection(from, span);
            }
            if (speed <= 0) {
                recordTurn(from, span);
                direction = 0;
            }
        }
        checkHeight();
        return 0;
    }

    /**
     * Advances the board animation and picks the pose for the section and direction; some pose
     * helpers also use the down or up key. Power-up 5 locks the pose, and power-up 3 flips
     * direction only for the pose choice. Above 850 speed in the crouch sequences 22 or 9, it
     * shows the speed effect under the board and vibrates.
     */
    private static void updateRider(short delta) {
        boolean animating = false;
        // A return of 0 is taken as the end of the sequence, which lets a new bonus sequence
        // start.
        if (BA.advanceAnim(BA.activeBoard, delta) == 0) {
            if (bonusAnim != -1) {
                bonusAnim = -1;
            }
        } else {
            animating = true;
        }
        if (activePowerUp == 5) {
            BA.setAnimFrame(BA.activeBoard, 0);
            return;
        }
        if (activePowerUp == 3) {
            if (direction == 0) {
                direction = 1;
            } else {
                direction = 0;
            }
        }
        if (direction == 0) {
            switch (sectionType[section]) {
                case 0:
                    setPoseClimbingLeft();
                    break;
                case 1:
                    setPoseDescendingRight(animating);
                    break;
                case 3:
                    setPoseLeftCurveUp();
                    break;
                case 4:
                    setPoseRightCurveDown();
                    break;
                default:
                    BA.setAnimFrame(BA.activeBoard, 13);
                    break;
            }
        } else {
            switch (sectionType[section]) {
                case 0:
                    setPoseDescendingLeft(animating);
                    break;
                case 1:
                    setPoseClimbingRight();
                    break;
                case 3:
                    setPoseLeftCurveDown();
                    break;
                case 4:
                    setPoseRightCurveUp();
                    break;
                default:
                    BA.setAnimFrame(BA.activeBoard, 0);
                    break;
            }
        }
        // Restores direction, so physics never sees the flip made for the pose choice.
        if (activePowerUp == 3) {
            if (direction == 0) {
                direction = 1;
            } else {
                direction = 0;
            }
        }
        if ((speed > 850 && BA.getSequence(BA.activeBoard) == 22) || (speed < -850 && BA.getSequence(BA.activeBoard) == 9)) {
            BA.speedEffect.visible = true;
            BA.advanceAnim(BA.speedEffect, delta);
            BA.speedEffect.x = GameMidlet.centerPosition(BA.activeBoard.x + BA.getFrameX(BA.activeBoard), BA.getFrameWidth(BA.activeBoard), BA.getFrameWidth(BA.speedEffect));
            BA.speedEffect.y = ((-BA.activeBoard.y) + BA.getFrameHeight(BA.activeBoard)) - BA.getFrameHeight(BA.speedEffect);
            if (BA.vibrationOn) {
                GameMidlet.vibrate(100);
                return;
            }
            return;
        }
        BA.speedEffect.visible = false;
    }

    /**
     * Poses by position along the left curve while moving forward: 21, 24 and 25 toward the flat
     * section, then 0 from 137 on.
     */
    private static void setPoseLeftCurveDown() {
        if (position < 77) {
            BA.setAnimFrame(BA.activeBoard, 21);
        } else if (position < 97) {
            BA.setAnimFrame(BA.activeBoard, 24);
        } else if (position < 137) {
            BA.setAnimFrame(BA.activeBoard, 25);
        } else {
            BA.setAnimFrame(BA.activeBoard, 0);
        }
    }

    /**
     * Descending the left wall. Sequence 20 (the turn pose set by checkHeight) plays to its end
     * before 21. Holding keypad 8 crouches with 22, and releasing plays 23. Each switch starts at
     * the mirrored step, so a partial crouch reverses smoothly: with 6 frames, step 1 of 22
     * becomes step 4 of 23.
     */
    private static void setPoseDescendingLeft(boolean animating) {
        if (BA.getSequence(BA.activeBoard) != 20) {
            if (keyDown[2]) {
                if (BA.getSequence(BA.activeBoard) != 22) {
                    int step = BA.getSequence(BA.activeBoard) == 23 ? (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1 : 0;
                    BA.setAnimFrame(BA.activeBoard, 22);
                    BA.setAnimStep(BA.activeBoard, step);
                    return;
                }
                return;
            } else if (BA.getSequence(BA.activeBoard) == 22) {
                int step = (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1;
                BA.setAnimFrame(BA.activeBoard, 23);
                BA.setAnimStep(BA.activeBoard, step);
                return;
            } else if (BA.getSequence(BA.activeBoard) != 23) {
                BA.setAnimFrame(BA.activeBoard, 21);
                return;
            } else {
                return;
            }
        }
        if (!animating) {
            BA.setAnimFrame(BA.activeBoard, 21);
        }
    }

    /**
     * Climbing the right wall: a running bonus sequence takes priority. Keypad 2 plays 5, and
     * releasing plays 6 from the mirrored step; otherwise pose 4 holds.
     */
    private static void setPoseClimbingRight() {
        if (bonusAnim != -1) {
            return;
        }
        if (keyDown[3]) {
            if (BA.getSequence(BA.activeBoard) != 5) {
                int step = BA.getSequence(BA.activeBoard) == 6 ? (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1 : 0;
                BA.setAnimFrame(BA.activeBoard, 5);
                BA.setAnimStep(BA.activeBoard, step);
            }
        } else if (BA.getSequence(BA.activeBoard) == 5) {
            int step = (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1;
            BA.setAnimFrame(BA.activeBoard, 6);
            BA.setAnimStep(BA.activeBoard, step);
        } else if (BA.getSequence(BA.activeBoard) != 6) {
            BA.setAnimFrame(BA.activeBoard, 4);
        }
    }

    /**
     * Poses by position along the right curve while moving forward. The ranges 118-139 and 26-35
     * keep the current frame, so the pose only changes at the listed thresholds.
     */
    private static void setPoseRightCurveUp() {
        if (position > 139) {
            BA.setAnimFrame(BA.activeBoard, 4);
        } else if (position > 117) {
        } else {
            if (position > 105) {
                BA.setAnimFrame(BA.activeBoard, 3);
            } else if (position > 70) {
                BA.setAnimFrame(BA.activeBoard, 2);
            } else if (position > 35) {
                BA.setAnimFrame(BA.activeBoard, 1);
            } else if (position > 25) {
            } else {
                BA.setAnimFrame(BA.activeBoard, 0);
            }
        }
    }

    /**
     * Poses by position along the right curve while moving back, from 8 near the wall down to 13
     * near the flat section.
     */
    private static void setPoseRightCurveDown() {
        if (position > 80) {
            BA.setAnimFrame(BA.activeBoard, 8);
        } else if (position > 60) {
            BA.setAnimFrame(BA.activeBoard, 11);
        } else if (position > 20) {
            BA.setAnimFrame(BA.activeBoard, 12);
        } else {
            BA.setAnimFrame(BA.activeBoard, 13);
        }
    }

    /**
     * Descending the right wall: same scheme as setPoseDescendingLeft, with the turn pose 7,
     * crouch 9, release 10 and rest pose 8.
     */
    private static void setPoseDescendingRight(boolean animating) {
        if (BA.getSequence(BA.activeBoard) != 7) {
            if (keyDown[2]) {
                if (BA.getSequence(BA.activeBoard) != 9) {
                    int step = BA.getSequence(BA.activeBoard) == 10 ? (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1 : 0;
                    BA.setAnimFrame(BA.activeBoard, 9);
                    BA.setAnimStep(BA.activeBoard, step);
                    return;
                }
                return;
            } else if (BA.getSequence(BA.activeBoard) == 9) {
                int step = (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1;
                BA.setAnimFrame(BA.activeBoard, 10);
                BA.setAnimStep(BA.activeBoard, step);
                return;
            } else if (BA.getSequence(BA.activeBoard) != 10) {
                BA.setAnimFrame(BA.activeBoard, 8);
                return;
            } else {
                return;
            }
        }
        if (!animating) {
            BA.setAnimFrame(BA.activeBoard, 8);
        }
    }

    /**
     * Climbing the left wall: same scheme as setPoseClimbingRight, with sequences 18 and 19 and
     * rest pose 17.
     */
    private static void setPoseClimbingLeft() {
        if (bonusAnim != -1) {
            return;
        }
        if (keyDown[3]) {
            if (BA.getSequence(BA.activeBoard) != 18) {
                int step = BA.getSequence(BA.activeBoard) == 19 ? (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1 : 0;
                BA.setAnimFrame(BA.activeBoard, 18);
                BA.setAnimStep(BA.activeBoard, step);
            }
        } else if (BA.getSequence(BA.activeBoard) == 18) {
            int step = (BA.getFrameCount(BA.activeBoard) - BA.getAnimStep(BA.activeBoard)) - 1;
            BA.setAnimFrame(BA.activeBoard, 19);
            BA.setAnimStep(BA.activeBoard, step);
        } else if (BA.getSequence(BA.activeBoard) != 19) {
            BA.setAnimFrame(BA.activeBoard, 17);
        }
    }

    /**
     * Poses by position along the left curve while moving back. The ranges 18-39 and 120-131 keep
     * the current frame.
     */
    private static void setPoseLeftCurveUp() {
        if (position < 18) {
            BA.setAnimFrame(BA.activeBoard, 17);
        } else if (position < 40) {
        } else {
            if (position < 50) {
                BA.setAnimFrame(BA.activeBoard, 16);
            } else if (position < 87) {
                BA.setAnimFrame(BA.activeBoard, 15);
            } else if (position < 120) {
                BA.setAnimFrame(BA.activeBoard, 14);
            } else if (position < 132) {
            } else {
                BA.setAnimFrame(BA.activeBoard, 13);
            }
        }
    }

    /**
     * Draws height labels every 100 units, 200 px left and right of centerX, each centred on its
     * line, from the top of the view down to 0 or the play-area bottom. For example, halfFont 6
     * and baseY 250 draw "200" at y 44, "100" at 144 and "0" at 244.
     */
    public static void drawHeightScale(Painter scale, int centerX, int baseY) {
        int halfFont = GameMidlet.getFontHeight(BA.font) >> 1;
        int mark = (((baseY + halfFont) / 100) * 100) + halfFont;
        Painter label = (Painter) scale.extras[0];
        while (mark >= 0) {
            if (baseY - mark >= sprites[6].height + sprites[6].y) {
                return;
            }
            label.setText(new StringBuffer().append(mark - halfFont).toString());
            label.paint(centerX - 200, baseY - mark);
            label.paint((centerX + 200) - label.width, baseY - mark);
            mark -= 100;
        }
    }

    /**
     * Turns section and position into the board's world x and upward height, then centres the
     * camera on it. On the walls the board jitters by a few px when fast and crouching.
     */
    private static void placeRider() {
        previousHeight = BA.activeBoard.y;
        switch (sectionType[section]) {
            case 0:
                BA.activeBoard.y = sectionY[section] - position;
                BA.activeBoard.x = sectionX[section];
                if (speed > 500 && BA.getSequence(BA.activeBoard) == 22) {
                    BA.activeBoard.x += (GameMidlet.nextRandom() % 4) - 2;
                }
                break;
            case 1:
                BA.activeBoard.y = sectionY[section] + position;
                BA.activeBoard.x = sectionX[section];
                if (speed < -500 && BA.getSequence(BA.activeBoard) == 9) {
                    BA.activeBoard.x += (GameMidlet.nextRandom() % 4) - 2;
                }
                break;
            case 2:
                BA.activeBoard.x = position + sectionX[section];
                BA.activeBoard.y = sectionY[section];
                break;
            case 3: {
                // curved section: cubic polynomials in the position along the curve
                int divisor = 157 * 24649;
                // At t = 157 the left curve gives x = 42 + 57 = 99 and y = -42 + 183 - 240 = -99,
                // so it runs from (-155, -10) to about (-56, -109), meeting the flat section at
                // (-55, -110).
                int[] xCoefficients = {42, 8949, 0, 0};
                int[] yCoefficients = {-42, 28731, -240 * 24649, 0};
                int t = position;
                int t2 = t * t;
                int t3 = t2 * t;
                BA.activeBoard.x = (t3 * xCoefficients[0] + t2 * xCoefficients[1] + t * xCoefficients[2]) / divisor + xCoefficients[3] + sectionX[section];
                BA.activeBoard.y = (t3 * yCoefficients[0] + t2 * yCoefficients[1] + t * yCoefficients[2]) / divisor + yCoefficients[3] + sectionY[section];
                break;
            }
            case 4: {
                int divisor = 157 * 24649;
                // The right curve starts at (15, -110); at t = 157 it gives x = 39 - 177 + 239 =
                // 101 and y = 99, reaching about (116, -11) at the right wall's foot.
                int[] xCoefficients = {39, -27789, 239 * 24649, 0};
                int[] yCoefficients = {42, 8949, 0, 0};
                int t = position;
                int t2 = t * t;
                int t3 = t2 * t;
                BA.activeBoard.x = (t3 * xCoefficients[0] + t2 * xCoefficients[1] + t * xCoefficients[2]) / divisor + xCoefficients[3] + sectionX[section];
                BA.activeBoard.y = (t3 * yCoefficients[0] + t2 * yCoefficients[1] + t * yCoefficients[2]) / divisor + yCoefficients[3] + sectionY[section];
                break;
            }
            default:
                break;
        }
        // The camera may scroll from -200 to 200 minus the play-area width, which keeps the
        // 400-wide range that the height scale spans in view.
        int maxCameraX = 200 - sprites[6].width;
        cameraX = BA.activeBoard.x - GameMidlet.centerPosition(sprites[6].x, sprites[6].width, boardWidth);
        cameraY = BA.activeBoard.y + GameMidlet.centerPosition(sprites[6].y, sprites[6].height, boardHeight);
        if (cameraX < -200) {
            cameraX = -200;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
    }

    /**
     * Draws one race frame with the camera offsets and optional shake. It updates the rider pose
     * and the header texts, draws all layers, then paints the spinning reel clipped to its window.
     * Any shake translation is undone at the end, so the bottom strip is not shifted.
     */
    private static void drawScene(short delta) {
        // Both random offsets are drawn on every frame, even without shake.
        int shakeX = (GameMidlet.nextRandom() % 15) - 7;
        int shakeY = (GameMidlet.nextRandom() % 15) - 7;
        if (shaking) {
            GameMidlet.translate(shakeX, shakeY);
        }
        GameMidlet.setScrollX(cameraX);
        GameMidlet.setScrollY(-cameraY);
        updateRider(delta);
        Painter targetLabel = (Painter) sprites[8].extras[3];
        switch (BA.mode) {
            case 3:
                targetLabel.setText(new StringBuffer().append(BA.texts[51]).append(" ").append(BA.levelTargets[BA.level][0]).toString());
                targetLabel.x = (sprites[8].width - 2) - targetLabel.width;
                // falls through: the turn counter is shown as well
            case 0:
                ((Painter) sprites[8].extras[1]).setText(new StringBuffer().append(BA.texts[23]).append(" ").append(goal - turns).toString());
                break;
            case 1:
                ((Painter) sprites[8].extras[1]).setText(new StringBuffer().append(BA.texts[24]).append(" ").append((goal - raceTime) / 1000).toString());
                break;
            default:
                break;
        }
        Painter heightLabel = (Painter) sprites[8].extras[2];
        heightLabel.setText(new StringBuffer().append(BA.texts[50]).append(" ").append(bestHeight).toString());
        heightLabel.x = (sprites[8].width - 2) - heightLabel.width;
        // The board's y holds upward height during physics. It is negated only while the layers
        // draw, because screen y grows downward.
        BA.activeBoard.y = -BA.activeBoard.y;
        GameMidlet.updateSprites(spriteStore);
        BA.activeBoard.y = -BA.activeBoard.y;
        if (BA.trickBurst.visible && BA.advanceAnim(BA.trickBurst, delta) == 0) {
            BA.trickBurst.visible = false;
        }
        // The reel shows two stacked icons shifted up by slotOffset, so one scrolls out as the
        // next scrolls in within the window.
        if (slotFirst != 6 && BA.screen == 22) {
            GameMidlet.setClip(sprites[13].x, sprites[13].y, sprites[13].width, sprites[13].height);
            sprites[slotFirst].paint(sprites[13].x, sprites[13].y - slotOffset);
            sprites[slotSecond].paint(sprites[13].x, (sprites[13].y - slotOffset) + sprites[0].height);
            GameMidlet.setClip(sprites[6].x, sprites[6].y, sprites[6].width, sprites[6].height);
        }
        if (shaking) {
            GameMidlet.translate(-shakeX, -shakeY);
        }
    }

    /**
     * Draws the current screen. Only state 22 advances animations by the frame delta; the end and
     * pause states draw a still scene, add the delta to stateTimer for the timed transitions, and
     * draw the panel layers on top.
     */
    public static synchronized void paint() {
        frameTime = (int) System.currentTimeMillis();
        if (lastFrameTime == 0) {
            lastFrameTime = frameTime;
        }
        int delta = frameTime - lastFrameTime;
        GameMidlet.setClip(sprites[6].x, sprites[6].y, sprites[6].width, sprites[6].height);
        switch (BA.screen) {
            case 22:
                drawScene((short) delta);
                break;
            case 24:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                drawScene((short) 0);
                stateTimer += delta;
                GameMidlet.updateSprites(BA.layers);
                break;
            case 25:
            case 26:
                drawScene((short) 0);
                stateTimer += delta;
                BA.slidePanel(stateTimer);
                GameMidlet.updateSprites(BA.layers);
                break;
            default:
                break;
        }
        GameMidlet.setClip(sprites[7].x, sprites[7].y, sprites[7].width, sprites[7].height);
        sprites[7].paint(sprites[7].x, sprites[7].y);
        lastFrameTime = frameTime;
    }

    /**
     * During the race, maps key codes to key slots 0 to 3 and handles reel, pause and the two keys
     * enabled by BA.cheatEnabled (# sets turns to -99, * completes the level). Other screens
     * forward the key to their handler.
     */
    public static synchronized void keyPressed(int keyCode) {
        int key = -5;
        switch (BA.screen) {
            case 22:
                switch (keyCode) {
                    case -9998:
                    case -10:
                    case Canvas.KEY_NUM5:
                        // Keypad 5 only acts while the reel is spinning.
                        if (slotFirst == 6) {
                            break;
                        } else {
                            applyPowerUp();
                            break;
                        }
                    case -6:
                        pause();
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        key = 0;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        key = 1;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        key = 2;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        key = 3;
                        break;
                    case Canvas.KEY_POUND:
                        if (BA.cheatEnabled) {
                            turns = -99;
                            break;
                        }
                        break;
                    case Canvas.KEY_STAR:
                        if (BA.cheatEnabled) {
                            startLevelDone();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Power-up 5 ignores direction keys, and power-up 3 swaps left with right and up
                // with down.
                if (key >= 0 && activePowerUp != 5) {
                    if (activePowerUp == 3) {
                        key = MIRRORED_KEYS[key];
                    }
                    keyDown[key] = true;
                    keyTime[key] = simTime;
                    return;
                }
                return;
            case 25:
                onPauseKey(keyCode);
                return;
            case 26:
                onQuitKey(keyCode);
                return;
            case 30:
            case 31:
                onRetryKey(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * On screens 30 and 31, keypad 5, -7 and the codes grouped with them remove the result sprites
     * and run action 7, while -6 moves to screen 23, which runs action 2.
     */
    private static void onRetryKey(int keyCode) {
        switch (keyCode) {
            case -9998:
            case -10:
            case -7:
            case Canvas.KEY_NUM5:
                GameMidlet.removeSprite(BA.layers, 3, sprites[12]);
                GameMidlet.removeSprite(BA.layers, 3, sprites[9]);
                BA.paused = false;
                BA.runAction((byte) 7);
                return;
            case -6:
                GameMidlet.removeSprite(BA.layers, 3, sprites[12]);
                GameMidlet.removeSprite(BA.layers, 3, sprites[9]);
                BA.screen = 23;
                BA.paused = false;
                return;
            default:
                return;
        }
    }

    /**
     * On screen 26, keypad 5, -7 and the codes grouped with them move to 23. -6 slides the pause
     * panel back in at once and returns to 25.
     */
    private static void onQuitKey(int keyCode) {
        switch (keyCode) {
            case -9998:
            case -10:
            case -7:
            case Canvas.KEY_NUM5:
                GameMidlet.setLabels("", "");
                BA.screen = 23;
                BA.paused = false;
                return;
            case -6:
                BA.setPanelText(BA.texts[26], -1);
                BA.slidePanel(3000);
                GameMidlet.setLabels(BA.texts[11], BA.texts[34]);
                BA.screen = 25;
                return;
            default:
                return;
        }
    }

    /**
     * On the pause screen, -6 opens screen 26 with its panel shown at once. -7 restores the music
     * and the saved screen; a saved race goes through 34 so the clock is rebased first.
     */
    private static void onPauseKey(int keyCode) {
        if (keyCode == -6) {
            BA.setPanelText(BA.texts[124], -1);
            BA.slidePanel(3000);
            GameMidlet.setLabels(BA.texts[33], BA.texts[32]);
            BA.screen = 26;
        } else if (keyCode == -7) {
            GameMidlet.setLabels(BA.texts[68], "");
            BA.playMusic(musicIndex);
            BA.screen = savedState;
            BA.paused = false;
            if (BA.screen == 22) {
                BA.screen = 34;
            }
            stateTimer = 0;
        }
    }

    /**
     * Stops the reel and grants the icon showing more than half in the window; for example, with
     * 20 px icons an offset of 12 picks the second. The effect starts at powerUpStart, and
     * updatePowerUp later times it and animates the icon.
     */
    private static void applyPowerUp() {
        if (slotOffset > sprites[0].height / 2) {
            activePowerUp = slotSecond;
        } else {
            activePowerUp = slotFirst;
        }
        slotFirst = 6;
        sprites[activePowerUp].x = sprites[13].x;
        sprites[activePowerUp].y = sprites[13].y;
        GameMidlet.addSprite(spriteStore, 3, sprites[activePowerUp]);
        powerUpStart = simTime;
        switch (activePowerUp) {
            case 0:
                powerUpAccel = 100;
                // The boost doubles to 200 while climbing a wall (negative speed on the left wall,
                // positive on the right), and is negated when moving back so it always pushes
                // along the current travel.
                if ((sectionType[section] == 0 && speed < 0) || (sectionType[section] == 1 && speed > 0)) {
                    powerUpAccel += 100;
                }
                if (BA.vibrationOn) {
                    GameMidlet.vibrate(3000);
                }
                if (direction == 0) {
                    powerUpAccel = -powerUpAccel;
                }
                shaking = true;
                sprites[6].visible = true;
                sprites[6].params[0] = 0xFFFFFF;
                GameMidlet.addSprite(spriteStore, 3, sprites[6]);
                return;
            case 1:
                sprites[6].visible = true;
                sprites[6].params[0] = 0xFFFFFF;
                GameMidlet.addSprite(spriteStore, 3, sprites[6]);
                return;
            case 2:
                sprites[6].visible = true;
                sprites[6].params[0] = 0xFF0000;
                GameMidlet.addSprite(spriteStore, 3, sprites[6]);
                // Power-up 2 stops a climbing rider dead with no boost; otherwise it gives a 100
                // boost along the direction of travel.
                if ((sectionType[section] == 0 && speed < 0) || (sectionType[section] == 1 && speed > 0)) {
                    accel = 0;
                    startSpeed = 0;
                    speed = 0;
                    BA.frozen = true;
                    powerUpAccel = 0;
                    if (BA.vibrationOn) {
                        GameMidlet.vibrate(500);
                        return;
                    }
                    return;
                }
                shaking = true;
                powerUpAccel = 100;
                if (direction == 0) {
                    powerUpAccel = -powerUpAccel;
                }
                if (BA.vibrationOn) {
                    GameMidlet.vibrate(3000);
                    return;
                }
                return;
            case 3:
                for (int i = 0; i < 4; i++) {
                    keyDown[i] = false;
                    keyTime[i] = simTime;
                }
                return;
            case 4:
                // Power-up 4 adds 5 s in mode 1 and one turn in the other modes.
                if (BA.getMode() == 1) {
                    goal += 5000;
                    return;
                } else {
                    goal++;
                    return;
                }
            case 5:
                for (int i = 0; i < 4; i++) {
                    keyDown[i] = false;
                    keyTime[i] = simTime;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Releases use slots 4 to 7 so that MIRRORED_KEYS can swap them like presses, and subtracting
     * 4 gives the keyDown index. Every screen falls into the shared block, but only screen 22 sets
     * a slot, so releases elsewhere change nothing.
     */
    public static synchronized void keyReleased(int keyCode) {
        int key = -5;
        switch (BA.screen) {
            case 22:
                switch (keyCode) {
                    case -4:
                    case Canvas.KEY_NUM6:
                        key = 4;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        key = 5;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        key = 6;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        key = 7;
                        break;
                }
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            default:
                if (key >= 0 && activePowerUp != 5) {
                    if (activePowerUp == 3) {
                        key = MIRRORED_KEYS[key];
                    }
                    keyDown[key - 4] = false;
                    keyTime[key - 4] = simTime;
                    return;
                }
                return;
        }
    }
}
