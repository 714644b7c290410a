/**
 * Runs the per-frame logic and input handling for five minigame modes chosen by init, keeping
 * everything in static fields that GameState, GameHud and the drawing code read and write. Call
 * init first, then start (mode 1 only), then update once per frame, while handleKey and
 * handlePointer change the flags that update reads; a tap is turned into a key press by picking
 * the nearest on-screen target. Several modes pass values through positions/positionsB, where
 * shiftIn puts the newest value at the end and readers take either the newest or the oldest entry.
 * The ranking helpers at the end turn per-player results into shared ranks and points, so tied
 * players get equal treatment.
 */
public final class GameModeLogic {
    /**
     * Selects the branch in update, handleKey and handlePointer; values other than 1 to 5 do
     * nothing.
     */
    private static int mode;
    /**
     * Copied into running by start; init sets it to true and no shown code changes it.
     */
    private static boolean startEnabled;
    public static boolean running;
    /**
     * Mode 1 running speed: start resets it to 24576, update keeps it at or above that floor, and
     * each claimed side adds its signed sideOffsets value.
     */
    private static int speed;
    /**
     * Largest computeRate value seen while running; init does not reset it.
     */
    private static int maxSpeed;
    /**
     * Signed offsets of the two sides derived from swing; update keeps index 1 equal to minus
     * index 0.
     */
    private static int[] sideOffsets;
    private static int frameCount;
    private static int lastSide;
    public static boolean bonusFlag;
    /**
     * Grow by 20 per running update; a side's counter is zeroed when its key claims an open side.
     */
    private static int[] sideCounters;
    /**
     * Oscillates between 0 and 81920, with 40960 as the centre where the side offsets are zero.
     */
    private static int swing;
    private static boolean swingDir;
    private static int rate;
    public static int timer;
    /**
     * Per-mode input flags: in mode 1 true means the side is already claimed this sweep, in mode 3
     * the move direction, in mode 4 whether this pass was hit, in mode 5 the four direction keys.
     */
    public static boolean[] pressed;
    public static int gapWidth;
    public static int budget;
    public static int velocity;
    public static boolean penaltyFlag;
    public static boolean finished;
    public static int offsetX;
    public static int offsetY;
    /**
     * Four selection highlights; one is set when an option is chosen, and update clears all of
     * them once timer passes 200.
     */
    public static int[] hitCells;
    private static boolean phaseFlag;
    public static int countdown;
    /**
     * Value history with the newest entry at the end and the oldest at index 0.
     */
    public static int[] positions;
    private static int[] positionsB;
    public static int length;
    /**
     * Cleared at init and when mode 2 changes phase; the first update afterwards fills a whole
     * history with the current value, so old entries never hold stale or zero values.
     */
    private static boolean initialized;

    public static void init(int newMode) {
        hitCells = new int[4];
        initialized = false;
        frameCount = 0;
        startEnabled = true;
        lastSide = -1;
        pressed = new boolean[2];
        // With length 1 each history holds a single entry, so the oldest and newest readings are
        // the same value and shiftIn just replaces it.
        length = 1;
        positions = new int[1];
        positionsB = new int[length];
        mode = newMode;
        switch (mode) {
            case 1:
                phaseFlag = false;
                sideCounters = new int[2];
                sideOffsets = new int[2];
                // Both sides start claimed, so applyBonus adds nothing until the swing reaches an
                // end and reopens a side.
                for (int i = 0; i < 2; i++) {
                    pressed[i] = true;
                }
                UiUtil.clearArray(sideOffsets, 0);
                bonusFlag = false;
                // Starting below zero means the first running update clamps swing to 0 and
                // reverses direction; the second update does the same again, so the upward sweep
                // begins from 0 on the third update.
                swing = -40960;
                swingDir = true;
                return;
            case 2:
                // Power sweep restarts from 0; powerReverse keeps its previous value.
                GameState.powerSweep = 0;
                GameState.power = 0;
                return;
            case 3:
                pressed[0] = false;
                pressed[1] = false;
                timer = 0;
                return;
            case 4:
                pressed[0] = false;
                // The target zone width used by penaltyAmount, and the budget that each missed or
                // off-target pass reduces.
                gapWidth = 737280;
                budget = 819200;
                velocity = 20000;
                timer = 0;
                return;
            case 5:
                countdown = 20000;
                finished = false;
                // Mode 5 needs four direction flags, so the two-slot array is replaced; indexes 0
                // and 2 start set, so the marker first moves toward lower X and lower Y.
                pressed = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    pressed[i] = false;
                }
                pressed[0] = true;
                pressed[2] = true;
                return;
            default:
                return;
        }
    }

    /**
     * Starts a new mode 1 attempt the same way init does but keeps sideCounters and bonusFlag, and
     * also clears GameHud.rankCounts; pressed must already hold at least two entries.
     */
    public static void resetSide() {
        phaseFlag = false;
        sideOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
            pressed[i] = true;
        }
        UiUtil.clearArray(sideOffsets, 0);
        GameHud.rankCounts = new int[2];
        swing = -40960;
        swingDir = true;
    }

    public static void update() {
        switch (mode) {
            case 1:
                if (running) {
                    for (int i = 0; i < 2; i++) {
                        sideCounters[i] += 20;
                    }
                    frameCount += 20;
                    // The swing step grows with speed: at the 24576 floor, rate is 1228 + 614 =
                    // 1842, so a half sweep of 40960 takes about 23 updates.
                    rate = 1228 + (speed / 40);
                    // phaseFlag becomes true once the swing first passes the centre and stays true
                    // until init or resetSide; leadingSide reports nothing before that.
                    if (!phaseFlag && swing > 40960) {
                        phaseFlag = true;
                    }
                    if (swingDir) {
                        swing += (20 * rate) / 20;
                    } else {
                        swing -= (20 * rate) / 20;
                    }
                    // At each end the side facing away is settled and reopened: setSide runs first
                    // so an unclaimed side is claimed at its current offset, and only then is its
                    // pressed flag cleared. In the reverse order applyBonus would claim the
                    // freshly reopened side and it would stay closed for the next sweep.
                    if (swing <= 0) {
                        swing = 0;
                        setSide(1);
                        pressed[0] = false;
                        swingDir = !swingDir;
                    } else if (swing >= 81920) {
                        swing = 81920;
                        setSide(0);
                        pressed[1] = false;
                        swingDir = !swingDir;
                    }
                    // Recomputed after clamping so both offsets match the final swing; the signs
                    // are opposite, so at most one side can be positive.
                    sideOffsets[0] = UiUtil.fromFixed(UiUtil.fixedDiv(swing - 40960, 8192) * 1000);
                    sideOffsets[1] = -sideOffsets[0];
                    // The floor also undoes reduceSpeed(true) cuts that would drop below the
                    // starting speed.
                    if (speed < 24576) {
                        speed = 24576;
                    }
                    // the races' top speeds (8192 = 1 m/s): the relay 12.5 m/s, the
                    // 110 m hurdles 8 m/s, the 400 m and the 400 m hurdles 7.75 m/s
                    int top = GameState.currentMode == 54 ? 102400 : GameState.currentMode == 51 ? 65536
                            : GameState.currentMode >= 58 ? 63488 : Integer.MAX_VALUE;
                    if (speed > top) {
                        speed = top;
                    }
                    // Tracks the best rate reached; for example, speed 30000 gives 600 in modes
                    // 57, 59 and 52 and 200 in the others.
                    if (maxSpeed < computeRate()) {
                        maxSpeed = computeRate();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Phase 1 sweeps power between 0 and 81920 in steps of 2457 (34 updates per pass),
                // reversing at each end, and stores a reading spread by about 1000 either side of
                // the sweep.
                if (GameState.aimPhase == 1) {
                    int step = 2457;
                    if (GameState.powerReverse) {
                        step = -2457;
                    }
                    GameState.powerSweep += step;
                    if (GameState.powerSweep < 0) {
                        GameState.powerSweep = 0;
                        GameState.powerReverse = !GameState.powerReverse;
                    }
                    if (GameState.powerSweep > 81920) {
                        GameState.powerSweep = 81920;
                        GameState.powerReverse = !GameState.powerReverse;
                    }
                    if (!initialized) {
                        GameEngine.fill(positions, 0, positions.length, (GameState.powerSweep - 1000) + GameEngine.randomInt(2000));
                        initialized = true;
                    } else {
                        shiftIn(positions, (GameState.powerSweep - 1000) + GameEngine.randomInt(2000));
                    }
                    GameState.power = positions[positions.length - 1];
                    // The oldest power reading sets how fast the angle sweep will move in phase 2.
                    GameState.angleStep = 10 + (GameState.powerToStep(positions[0]) / 60);
                    return;
                } else if (GameState.aimPhase == 2) {
                    // Power is held at the oldest stored phase 1 reading while the angle sweeps
                    // between -655 and 655, with about 25 of random spread in each reading.
                    GameState.power = positions[0];
                    int step2 = GameState.angleStep;
                    if (GameState.angleReverse) {
                        step2 = -GameState.angleStep;
                    }
                    GameState.angleSweep += step2;
                    if (GameState.angleSweep < -655) {
                        GameState.angleSweep = -655;
                        GameState.angleReverse = !GameState.angleReverse;
                    } else if (GameState.angleSweep > 655) {
                        GameState.angleSweep = 655;
                        GameState.angleReverse = !GameState.angleReverse;
                    }
                    int pos = (GameState.angleSweep - 25) + GameEngine.randomInt(50);
                    if (!initialized) {
                        GameEngine.fill(positionsB, 0, positionsB.length, pos);
                        initialized = true;
                    } else {
                        shiftIn(positionsB, pos);
                    }
                    GameState.aimY = positionsB[0];
                    if (pos < 2457 && pos > -2457) {
                        GameState.shotAngle = pos;
                        return;
                    }
                    return;
                } else {
                    // Only the newest selection highlight is cleared: timer is reset to 0 on
                    // selection, so the cells clear on the twelfth update after it, when the timer
                    // checked is 220.
                    if (timer > 200) {
                        GameEngine.fill(hitCells, 0, 4, 0);
                    }
                    timer += 20;
                    return;
                }
            case 3:
                if (GameState.roundActive && !GameState.roundOver) {
                    timer += 20;
                    // The step grows with the time since the last key change: one update after a
                    // reset it is 20 × 35 = 700, after two updates 1400, so holding a direction
                    // accelerates.
                    int frag = timer * 35;
                    if (!initialized) {
                        GameEngine.fill(positions, 0, length, 0);
                        initialized = true;
                    }
                    if (pressed[1]) {
                        shiftIn(positions, positions[length - 1] - frag);
                    } else if (pressed[0]) {
                        shiftIn(positions, positions[length - 1] + frag);
                    }
                    // The value is kept within 0 to 696320.
                    if (positions[length - 1] < 0) {
                        positions[length - 1] = 0;
                    }
                    if (positions[length - 1] > 696320) {
                        positions[length - 1] = 696320;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // The marker bounces between 0 and 2588672 until the budget runs out; its speed
                // magnitude grows by 20 per update in both directions, starting from 20000.
                if (GameState.rhythmActive && budget > 0) {
                    if (!initialized) {
                        GameEngine.fill(positions, 0, length, 1);
                        initialized = true;
                    }
                    timer += 20;
                    if (positions[length - 1] < 2588672 && velocity > 0) {
                        velocity += 20;
                        shiftIn(positions, positions[length - 1] + velocity);
                        // At each bounce the direction flips; a pass with no press is charged the
                        // penalty for the end position, then pressed is cleared so the next pass
                        // accepts one press.
                        if (positions[length - 1] >= 2588672) {
                            positions[length - 1] = 2588672;
                            velocity = -velocity;
                            if (!pressed[0]) {
                                budget -= penaltyAmount();
                            }
                            pressed[0] = false;
                            return;
                        }
                        return;
                    } else if (positions[length - 1] > 0 && velocity < 0) {
                        velocity -= 20;
                        shiftIn(positions, positions[length - 1] + velocity);
                        if (positions[length - 1] <= 0) {
                            positions[length - 1] = 0;
                            velocity = -velocity;
                            if (!pressed[0]) {
                                budget -= penaltyAmount();
                            }
                            pressed[0] = false;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 5:
                // The direction flags move the shared HUD position only while GameHud.moved is
                // set, but the history is updated every frame either way.
                if (GameHud.moved) {
                    if (pressed[0]) {
                        GameHud.positions[0] -= GameHud.speed;
                    }
                    if (pressed[1]) {
                        GameHud.positions[0] += GameHud.speed;
                    }
                    if (pressed[2]) {
                        GameHud.positions[1] -= GameHud.speed;
                    }
                    if (pressed[3]) {
                        GameHud.positions[1] += GameHud.speed;
                    }
                }
                if (!initialized) {
                    GameEngine.fill(positions, 0, length, GameHud.positions[0]);
                    GameEngine.fill(positionsB, 0, length, GameHud.positions[1]);
                    initialized = true;
                } else {
                    shiftIn(positions, GameHud.positions[0]);
                    shiftIn(positionsB, GameHud.positions[1]);
                }
                // The drawn offsets follow the oldest history entries; once finished, the
                // countdown stops and input stays locked.
                if (!finished) {
                    countdown -= 20;
                    offsetX = (positions[0] * 100) / 100;
                    offsetY = (positionsB[0] * 100) / 100;
                } else {
                    GameState.inputLocked = true;
                }
                // From 20000 in steps of 20 the countdown first drops below zero on the 1001st
                // update, which ends the round and raises timeUp.
                if (countdown < 0) {
                    finished = true;
                    GameState.inputLocked = true;
                    GameState.timeUp = true;
                }
                if (timer > 200) {
                    GameEngine.fill(hitCells, 0, 4, 0);
                }
                timer += 20;
                return;
            default:
                return;
        }
    }

    // Distance of the marker from the centre of the target zone, or 0 when inside it.
    private static int penaltyAmount() {
        // The zone is centred on half of 2588672 and gapWidth wide: with the initial 737280 it
        // spans 925696 to 1662976. Outside it the cost is 81920 plus one twentieth of the
        // overshoot, and penaltyFlag and the intact streak are updated as a side effect.
        if (positions[0] > (2588672 + gapWidth) >> 1) {
            penaltyFlag = true;
            GameState.streakIntact = false;
            // At the upper bounce, 2588672, this gives 81920 + 925696 / 20 = 128204 out of the
            // initial 819200 budget.
            return 81920 + (((positions[0] - ((2588672 + gapWidth) >> 1))) / 20);
        }
        if (positions[0] < (2588672 - gapWidth) >> 1) {
            penaltyFlag = true;
            GameState.streakIntact = false;
            return 81920 + (((2588672 - gapWidth) >> 1) - positions[0]) / 20;
        }
        penaltyFlag = false;
        return 0;
    }

    /**
     * Rounds the side's offset to the nearest thousand, halves away from zero, because integer
     * division truncates toward zero: 1499 gives 1, 1500 gives 2, -1500 gives -2. A negative side
     * gives 0.
     */
    public static int scoreFor(int side) {
        if (side > -1) {
            if (sideOffsets[side] > 0) {
                return (sideOffsets[side] + 500) / 1000;
            }
            return (sideOffsets[side] - 500) / 1000;
        }
        return 0;
    }

    /**
     * Only a change of side settles anything, so repeated hits at the same end, as in the first
     * two mode 1 updates, add no speed.
     */
    private static void setSide(int newSide) {
        if (newSide != lastSide) {
            speed += applyBonus(1 - newSide);
        }
        lastSide = newSide;
    }

    /**
     * true cuts speed by a quarter (speed 40000 becomes 30000); false restores the starting speed.
     */
    public static void reduceSpeed(boolean down) {
        if (down) {
            speed -= speed >> 2;
        } else {
            speed = 24576;
        }
    }

    public static int computeRate() {
        if (GameState.currentMode == 57 || GameState.currentMode == 59 || GameState.currentMode == 52) {
            return (speed * 20) / 1000;
        }
        return (speed * 20) / 3000;
    }

    /**
     * Approximate distance between a point and a target: the axis differences are halved, their
     * squares are shifted left 13 bits for UiUtil.fixedSqrt, and the result is converted back and
     * doubled. The shifted sum fits in an int only while dx² + dy² stays below 262144.
     */
    public static int distanceCost(int[] target, int width, int height) {
        int dx = Math.abs(width - target[0]) / 2;
        int dy = Math.abs(height - target[1]) / 2;
        return 2 * UiUtil.fromFixed(UiUtil.fixedSqrt((dx * dx << 13) + (dy * dy << 13)));
    }

    /**
     * Type 0 turns a tap into a key down for the nearest target of the current mode; type 1 always
     * sends a key 53 release. A tap that is not close enough to any target sends nothing.
     */
    public static void handlePointer(int state, int type, int pointerX, int pointerY) {
        boolean dBtn = false;
        boolean uBtn = false;
        if (type == 0) {
            dBtn = true;
        }
        if (type == 1) {
            uBtn = true;
        }
        if (dBtn) {
            int[] target = new int[2];
            int[] keys = {53, 52, 54, 50, 56};
            int closest = -1;
            switch (mode) {
                case 1: {
                    // Taps farther than half the screen width from all three targets are ignored;
                    // the middle target maps to key 53 and the left and right ones to 52 and 54.
                    int distance = ScreenGraphics.getWidth2() >> 1;
                    for (int i = 0; i < 3; i++) {
                        // fire in the middle, left and right in the outer quarters
                        target[0] = (ScreenGraphics.getWidth2() >> 2) * (i == 0 ? 2 : i == 1 ? 1 : 3);
                        target[1] = ScreenGraphics.getHeight2() >> 1;
                        int newDist = distanceCost(target, pointerX, pointerY);
                        if (newDist < distance) {
                            distance = newDist;
                            closest = keys[i];
                        }
                    }
                    break;
                }
                case 2: {
                    int distance2 = ScreenGraphics.getWidth2() >> 1;
                    // Before phase 3 any tap advances the shot; in phase 3 the two targets are
                    // only two pixels apart, so the choice falls on which side of the centre
                    // column the tap lands.
                    if (GameState.aimPhase != 3) {
                        closest = keys[0];
                        break;
                    }
                    for (int i2 = 1; i2 <= 2; i2++) {
                        target[0] = ScreenGraphics.getWidth2() >> 1;
                        target[1] = ScreenGraphics.getHeight2() - (ScreenGraphics.getHeight2() >> 2);
                        if (i2 == 1) {
                            target[0] = target[0] - 1;
                        } else if (i2 == 2) {
                            target[0] = target[0] + 1;
                        }
                        int newDist2 = distanceCost(target, pointerX, pointerY);
                        if (newDist2 < distance2) {
                            distance2 = newDist2;
                            closest = keys[i2];
                        }
                    }
                    break;
                }
                case 3:
                    // The distance is computed but unused; any tap in modes 3 and 4 counts as key
                    // 53.
                    distanceCost(target, pointerX, pointerY);
                    closest = keys[0];
                    break;
                case 4:
                    distanceCost(target, pointerX, pointerY);
                    closest = keys[0];
                    break;
                case 5: {
                    // The starting bound is the larger screen dimension, so almost any tap on
                    // screen finds a target.
                    int distance5 = ScreenGraphics.getWidth2();
                    if (ScreenGraphics.getHeight2() > distance5) {
                        distance5 = ScreenGraphics.getHeight2();
                    }
                    if (!finished) {
                        // Before the finish, a tap with non-negative y is key 53; otherwise the
                        // four targets one pixel around the marker's anchored position choose a
                        // direction key.
                        for (int i3 = 0; i3 < 5; i3++) {
                            if (i3 > 0) {
                                target[0] = GameHud.anchors[0] + GameHud.positions[0];
                                target[1] = GameHud.anchors[1] + GameHud.positions[1];
                                if (i3 == 1) {
                                    target[0] = target[0] - 1;
                                } else if (i3 == 2) {
                                    target[0] = target[0] + 1;
                                } else if (i3 == 3) {
                                    target[1] = target[1] - 1;
                                } else if (i3 == 4) {
                                    target[1] = target[1] + 1;
                                }
                                if (pointerY < 0) {
                                    int newDist3 = distanceCost(target, pointerX, pointerY);
                                    if (newDist3 < distance5) {
                                        distance5 = newDist3;
                                        closest = keys[i3];
                                    }
                                }
                            } else if (pointerY >= 0) {
                                closest = keys[i3];
                            }
                        }
                        break;
                    }
                    // After the finish the four targets sit around a point at the centre column,
                    // three quarters down the screen, and select one of the four options.
                    for (int i4 = 1; i4 < 5; i4++) {
                        target[0] = ScreenGraphics.getWidth2() >> 1;
                        target[1] = ScreenGraphics.getHeight2() - (ScreenGraphics.getHeight2() >> 2);
                        if (i4 == 1) {
                            target[0] = target[0] - 1;
                        } else if (i4 == 2) {
                            target[0] = target[0] + 1;
                        } else if (i4 == 3) {
                            target[1] = target[1] - 1;
                        } else if (i4 == 4) {
                            target[1] = target[1] + 1;
                        }
                        int newDist4 = distanceCost(target, pointerX, pointerY);
                        if (newDist4 < distance5) {
                            distance5 = newDist4;
                            closest = keys[i4];
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            int res = closest;
            if (closest > -1) {
                handleKey(state, 0, res);
            }
        }
        if (uBtn) {
            handleKey(state, 1, 53);
        }
    }

    /**
     * Type 0 applies a key press to the current mode and resets Globals.idleTime; type 1 only
     * handles a release of key 53 in states 48 and 55, which in mode 3 switches the movement to
     * decreasing values and restarts the acceleration.
     */
    public static void handleKey(int state, int type, int keyCode) {
        boolean dBtn = false;
        boolean uBtn = false;
        if (type == 0) {
            dBtn = true;
        }
        if (type == 1) {
            uBtn = true;
        }
        if (dBtn) {
            int score = keyCode;
            switch (mode) {
                case 1:
                    if (running && !GameState.inputLocked) {
                        int iBtn = -1;
                        if (score == 52) {
                            iBtn = 0;
                            // The pressed check comes before applyBonus marks the side, so the
                            // panel, counter reset and sound happen only for the first press of a
                            // side in each sweep.
                            if (!pressed[0]) {
                                GameHud.panelPending[0] = true;
                                sideCounters[0] = 0;
                                if (!GameState.feedbackMuted) {
                                    GameEngine.playSound(4);
                                }
                            }
                        } else if (score == 54) {
                            iBtn = 1;
                            if (!pressed[1]) {
                                GameHud.panelPending[1] = true;
                                sideCounters[1] = 0;
                                if (!GameState.feedbackMuted) {
                                    GameEngine.playSound(4);
                                }
                            }
                        } else if (score == 53 && GameState.markInReach[0]) {
                            bonusFlag = true;
                            if (!GameState.feedbackMuted) {
                                GameEngine.playSound(4);
                            }
                        }
                        // Keys other than 52 and 54 pass -1, which adds nothing; a claimed side
                        // adds its current offset, which is negative on the wrong half of the
                        // swing and so slows the run.
                        speed += applyBonus(iBtn);
                    }
                    break;
                case 2:
                    if (GameState.aimPhase == 1 && score == 53) {
                        // Clearing initialized makes the first phase 2 update refill the angle
                        // history instead of reusing old readings.
                        GameState.aimPhase++;
                        initialized = false;
                    } else if (GameState.aimPhase == 2 && score == 53) {
                        if (GameState.levelIndex == 8) {
                            GameEngine.playSound(9);
                        } else {
                            GameEngine.playSound(11);
                        }
                        GameState.finishShot();
                    }
                    // Checked after the phase 2 handling so that a key in phase 3 picks an option,
                    // and only in mode 53.
                    if (GameState.aimPhase == 3) {
                        int iBtn2 = -1;
                        if (score == 52) {
                            iBtn2 = 0;
                        } else if (score == 54) {
                            iBtn2 = 1;
                        }
                        if (GameState.currentMode == 53 && iBtn2 > -1) {
                            timer = 0;
                            GameEngine.fill(hitCells, 0, 4, 0);
                            hitCells[iBtn2] = 1;
                            GameState.selectOption(iBtn2);
                        }
                    }
                    break;
                case 3:
                    if (GameState.roundActive && !GameState.roundOver && score == 53) {
                        pressed[0] = true;
                        pressed[1] = false;
                        timer = 0;
                    }
                    break;
                case 4:
                    if (GameState.rhythmActive && GameState.phaseTime > 3000 && score == 53) {
                        // Only the first press per pass is charged and scored; a penalty of 0
                        // means the marker was inside the zone. The sound plays on every press in
                        // this window, repeated ones included.
                        if (!pressed[0]) {
                            int penalty = penaltyAmount();
                            budget -= penalty;
                            pressed[0] = true;
                            timer = 0;
                            if (penalty == 0) {
                                GameHud.showResult = true;
                            } else {
                                GameHud.highlight = true;
                            }
                        }
                        if (!GameState.rhythmFeedbackMuted) {
                            GameEngine.playSound(4);
                        }
                    }
                    break;
                case 5:
                    if (GameState.phaseTime > 3000) {
                        if (score == 53) {
                            if (!finished) {
                                GameEngine.playSound(11);
                            }
                            finished = true;
                        }
                        // Each direction key sets its flag and clears the opposite one, so the
                        // marker moves at most one way on each axis.
                        int iBtn3 = -1;
                        if (score == 52) {
                            iBtn3 = 0;
                        } else if (score == 54) {
                            iBtn3 = 1;
                        } else if (score == 50) {
                            iBtn3 = 2;
                        } else if (score == 56) {
                            iBtn3 = 3;
                        }
                        if (!finished) {
                            if (iBtn3 == 0) {
                                pressed[0] = true;
                                pressed[1] = false;
                            }
                            if (iBtn3 == 1) {
                                pressed[1] = true;
                                pressed[0] = false;
                            }
                            if (iBtn3 == 2) {
                                pressed[2] = true;
                                pressed[3] = false;
                            }
                            if (iBtn3 == 3) {
                                pressed[3] = true;
                                pressed[2] = false;
                            }
                        } else if (iBtn3 > -1) {
                            timer = 0;
                            GameEngine.fill(hitCells, 0, 4, 0);
                            hitCells[iBtn3] = 1;
                            GameState.selectOption(iBtn3);
                        }
                    }
                    break;
                default:
                    break;
            }
            Globals.idleTime = 0;
            return;
        }
        if (uBtn) {
            if (state == 48 || state == 55) {
                if (keyCode == 53) {
                    pressed[0] = false;
                    pressed[1] = true;
                    timer = 0;
                }
            }
        }
    }

    public static void start() {
        // Running only begins if startEnabled is set, always from the base speed.
        running = startEnabled;
        speed = 24576;
    }

    public static void stop() {
        running = false;
    }

    /**
     * Reports the side whose offset is positive once the swing has passed the centre, or -1 if
     * neither is.
     */
    public static int leadingSide() {
        if (running && phaseFlag) {
            for (int i = 0; i < 2; i++) {
                if (sideOffsets[i] > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Claims an open side once, records its rounded score in GameHud.rankCounts and returns its
     * signed offset as a speed change; -1 or an already claimed side returns 0.
     */
    private static int applyBonus(int whatbowl) {
        if (whatbowl <= -1 || pressed[whatbowl]) {
            return 0;
        }
        pressed[whatbowl] = true;
        GameHud.rankCounts[whatbowl] = scoreFor(whatbowl);
        return sideOffsets[whatbowl];
    }

    /**
     * Moves each coordinate by amount, each axis choosing one of two rules at random. A coordinate
     * at or beyond either half-extent always moves back inward, while one strictly inside moves
     * either way with equal chance: with width 100, a value of 60 always drops and a value of 0
     * goes up or down.
     */
    public static void jitter(int[] pos, int width, int height, int amount) {
        if (GameEngine.randomInt(2) == 0) {
            if (pos[0] >= width >> 1) {
                pos[0] = pos[0] - amount;
            } else {
                pos[0] = pos[0] + amount;
            }
        } else if (pos[0] > (-(width >> 1))) {
            pos[0] = pos[0] - amount;
        } else {
            pos[0] = pos[0] + amount;
        }
        if (GameEngine.randomInt(2) == 0) {
            if (pos[1] >= height >> 1) {
                pos[1] = pos[1] - amount;
                return;
            } else {
                pos[1] = pos[1] + amount;
                return;
            }
        }
        if (pos[1] > (-(height >> 1))) {
            pos[1] = pos[1] - amount;
        } else {
            pos[1] = pos[1] + amount;
        }
    }

    public static int columnValue(int column) {
        int value;
        // Mode 48 takes the smallest positive result, with 136 as the starting bound; no positive
        // result, or only results above 135, gives -1.
        if (GameState.currentMode == 48) {
            value = 136;
            for (int j = 0; j < GameState.lapCount; j++) {
                int cell = GameState.results[column][j];
                if (cell < value && cell > 0) {
                    value = cell;
                }
            }
            if (value > 135) {
                value = -1;
            }
        } else if (GameState.currentMode == 49) {
            value = 0;
            for (int j2 = 0; j2 < GameState.lapCount; j2++) {
                value += GameState.results[column][j2];
            }
        } else {
            // Other modes take the largest result, never below 0.
            value = 0;
            for (int j3 = 0; j3 < GameState.lapCount; j3++) {
                int cell2 = GameState.results[column][j3];
                if (cell2 > value) {
                    value = cell2;
                }
            }
        }
        return value;
    }

    /**
     * Adds points once per call, so calling it twice for the same event counts the points twice;
     * ranking[0] gets the most points.
     */
    public static void accumulateScores() {
        for (int i = 0; i < GameState.playerCount; i++) {
            int player = GameState.ranking[i];
            GameState.totalPoints[player] = GameState.totalPoints[player] + pointsForRank(i);
        }
    }

    /**
     * Returns the 1-based place shared by a tie: with values 5, 7, 7, 9 at ranks 0 to 3, ranks 1
     * and 2 both give 2 and rank 3 gives 4.
     */
    public static int runStart(int rank) {
        if (rank > 0 && columnValue(GameState.ranking[rank]) == columnValue(GameState.ranking[rank - 1])) {
            return runStart(rank - 1);
        }
        return rank + 1;
    }

    /**
     * Same tie rule as runStart, but it compares accumulated total points in Round.order.
     */
    public static int runStartByScore(int rank) {
        if (rank > 0 && GameState.totalPoints[Round.order[rank]] == GameState.totalPoints[Round.order[rank - 1]]) {
            return runStartByScore(rank - 1);
        }
        return rank + 1;
    }

    // Tied players share the points of the best rank in their tie.
    private static int pointsForRank(int rank) {
        // With ranks 1 and 2 tied, both get 8 and rank 3 still gets 4, so the points after a tie
        // are not moved up.
        if (rank > 0 && columnValue(GameState.ranking[rank]) == columnValue(GameState.ranking[rank - 1])) {
            return pointsForRank(rank - 1);
        }
        if (rank == 0) {
            return 10;
        }
        if (rank == 1) {
            return 8;
        }
        if (rank == 2) {
            return 6;
        }
        if (rank == 3) {
            return 4;
        }
        if (rank == 4) {
            return 2;
        }
        return 1;
    }

    // Drops the oldest entry and appends the new value at the end.
    private static void shiftIn(int[] arr, int value) {
        // For a one-element array the copy length is 0, so only the last slot is overwritten.
        GameEngine.arraycopy(arr, 1, arr, 0, arr.length - 1);
        arr[arr.length - 1] = value;
    }
}
