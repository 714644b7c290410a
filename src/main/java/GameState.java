/**
 * The game session: mode, event, players, results, records and the state of
 * the event being played, shared by the screens, the HUD and the scene.
 */
public final class GameState {
    static int gameMode;
    static int levelIndex;
    static int currentMode;
    static int playerCount;
    static int[] ranking;
    static int[][] results;
    static int[][] splits;
    static int[] totalPoints;
    static int[] athletes;
    static int[] stagePlaces;
    static int careerAthlete;
    static int chosenAthlete;
    static int[] recordValues;
    static int[] bestValues;
    static int resultPanelType;
    static int resultTitleId;
    static int resultSubtitleId;
    // pages left in popup 80 (the career intro pages 26-28)
    static int resultPagesLeft;
    static boolean medalSummaryPending;
    static boolean levelChecked;
    static boolean musicOn = true;
    static int stateTime;
    // multiplayer: the player whose turn it is, shown by hand-over state 25
    static int currentPlayer;

    static int backdropEntity;
    static int bridgeId;
    static int endMarker;
    static int goalObject;
    static int specialObject;
    static int cameraEntity;
    static int beamEntity;
    static int[] decorIds;
    static int[] extraIds;
    static int[] leftIds;
    static int[] leftTopIds;
    static int[] rightIds;
    static int[] rightTopIds;
    static int[] rowIds;
    static int[] sideIds;
    static int[] sideGroupIds;
    static int[][] gridIds;
    static boolean[] flags;
    static int[] levelPositions;
    static int[] trackOffsets;

    static int lapCount;
    static int lapIndex;
    static int playerPosition;
    static int phaseTime;
    static int elapsedTime;
    static int animTimer;
    static int waveTime;
    static int checkpointCount;
    static int checkpointTime;
    static int splitCount;
    static int displayValue;
    static int lastResult;
    static int rivalCount;
    static int[] rivalsAhead;
    static int roundNumber;
    static int[] targetHeights;
    static int bestLap;
    static int bestRound;
    static int recordLap;
    static int recordRound;
    static boolean showBestBanner;
    static boolean showRecordBanner;
    static boolean[] markInReach;
    static boolean[] hintFlags;

    static int aimPhase;
    static boolean powerReverse;
    static int powerSweep;
    static int power;
    static int aimY;
    static int shotAngle;
    static int angleStep;
    static int angleSweep;
    static boolean angleReverse;

    static boolean altSkyActive;
    static boolean altSkyBlocked;
    static boolean buttonsHidden;
    static boolean feedbackMuted;
    static boolean rhythmFeedbackMuted;
    static boolean rhythmActive;
    static boolean gaugeHidden;
    static boolean meterHidden;
    static boolean statusHidden;
    static boolean showGauge;
    static boolean showOverlay;
    static boolean showStatus;
    static boolean inputLocked;
    static boolean objectOffscreen;
    static boolean paused;
    static boolean playersReady;
    static boolean raceStarted;
    static boolean roundActive;
    static boolean roundOver;
    static boolean streakIntact;
    static boolean timeUp;
    static boolean useBaseCosts;

    // the saved data (SaveData, record "gamedata0") under the session's names;
    // the arrays are shared, the flag mask stays in SaveData.counter
    private static void useSaveData() {
        // The arrays are shared, so writes to them go straight into SaveData. The athlete is an
        // int and is copied back in saveProgress.
        recordValues = SaveData.slotValues;
        bestValues = SaveData.slotFlags;
        stagePlaces = SaveData.results;
        careerAthlete = SaveData.lastIndex;
    }

    static void resetSession() {
        SaveData.reset();
        useSaveData();
    }

    // a way to play starts: clear what the last one left, have bests and records
    static void prepareScreen() {
        currentMode = 0;
        medalSummaryPending = false;
        // recordValues is null only until the first load.
        if (recordValues == null) {
            loadScreenData();
        }
    }

    static void loadScreenData() {
        SaveData.load();
        useSaveData();
    }

    static void saveProgress() {
        SaveData.lastIndex = careerAthlete;
        SaveData.save();
    }

    // new career (state 21): the chosen character
    static void commitSelection() {
        careerAthlete = chosenAthlete;
        saveProgress();
    }

    // Round.advance, after an event's last attempt: bests and records of the
    // human players, career points and medal, then saved
    static void finishSession() {
        int e = levelIndex;
        boolean higher = higherIsBetter(e);
        // Outside multiplayer only player 0 is human.
        for (int p = 0; p < (gameMode == 1 ? playerCount : 1); p++) {
            int value = GameModeLogic.columnValue(p);
            if (isBetter(value, bestValues[e], higher)) {
                bestValues[e] = value;
            }
            if (isBetter(value, recordValues[e], higher)) {
                recordValues[e] = value;
            }
        }
        if (gameMode == 2) {
            GameModeLogic.accumulateScores();
            Round.rankOrder();
            // a stage's place in its event; a cup's by points after its last event
            int place = 0;
            if (!Career.cupStage) {
                place = placeOf(ranking);
            } else if (Round.turn + 1 >= Career.cupEventCount) {
                place = placeOf(Round.order);
            }
            // place stays 0 until a cup's last event, so nothing is stored before then.
            if (isBetter(place, stagePlaces[Career.stage], false)) {
                stagePlaces[Career.stage] = place;
            }
        }
        saveProgress();
    }

    private static int placeOf(int[] order) {
        int i = 0;
        // Player 0 must be in the order, or this runs off the array.
        while (order[i] != 0) {
            i++;
        }
        return i + 1;
    }

    // message flags in SaveData.counter, a clear bit = still to show: bits 0-11
    // event tutorials, 12 career intro, 13-17 cup opened, 18-22 cup medal
    static boolean isUnseen(int bit) {
        // bit is a mask such as 1 << e, not a bit number.
        return (SaveData.counter & bit) == 0;
    }

    static void markSeen(int bit) {
        SaveData.counter |= bit;
    }

    // The events. Per event: GameModeLogic kind, attempts, camera depth and
    // height (cm), run segments; world x is in fixed point, 8192 = 1 m.
    private static final int[] KINDS = {3, 5, 4, 1, 1, 2, 1, 3, 2, 1, 1, 1};
    private static final int[] LAPS = {1, 3, 1, 1, 3, 3, 1, 3, 3, 1, 1, 1};
    private static final int[] SEGMENTS = {0, 0, 0, 2, 0, 0, 4, 0, 0, 2, 8, 8};
    private static final int[] CAMERA_DEPTHS = {1700, 8600, 1800, 1900, 2600, 8600, 1900, 1700, 8600, 3800, 1900, 3800};
    private static final int[] CAMERA_HEIGHTS = {-120, -180, -200, -120, -250, -180, -120, -120, -180, -150, -120, -150};
    // limbo bars in cm, one a round; the gauge target of a bar is 120 - bar
    static final int[] BARS = {120, 110, 100, 95, 90, 85, 80, 75, 70, 65, 60, 57, 55, 53, 51};
    private static final int FULL_GAUGE = 696320;
    private static int kind;
    private static int athlete;
    private static int startX;
    static int athleteX;
    // runs: real metres per world metre (the pool scenes are drawn at a third)
    private static int scale;
    private static int nextMark;
    private static boolean markCleared;
    static boolean attemptDone;
    private static boolean lapPending;
    // limbo: failed tries at this bar; lowest bar cleared (-1 none); gauge charged
    private static int fails;
    private static int cleared;
    private static boolean charged;
    private static int startY;
    private static int startZ;

    static void setupLevel(int state) {
        // Play states are 48 + event, so the low 4 bits give the event.
        int e = state & 15;
        levelIndex = e;
        // the builders test the play state
        currentMode = 48 + e;
        EntityPool.reset();
        levelPositions = new int[12];
        trackOffsets = new int[] {-3667, -13333, -13333};
        decorIds = new int[6];
        targetHeights = new int[BARS.length];
        for (int i = 0; i < BARS.length; i++) {
            targetHeights[i] = e == 0 ? 120 - BARS[i] : 70;
        }
        roundNumber = 1;
        if (e == 0) {
            LevelBuilder.buildTrackTwo();
        } else if (e == 7) {
            LevelBuilder.buildTrackThree();
        } else if (e == 1 || e == 5 || e == 8) {
            LevelBuilder.buildTrackFive();
        } else if (e == 2) {
            LevelBuilder.buildArena();
        } else if (e == 3 || e == 6 || e == 10) {
            LevelBuilder.loadStage(e == 3 ? 0 : e == 6 ? 1 : 2);
        } else if (e == 4) {
            LevelBuilder.buildFinishLine();
        } else if (e == 9) {
            LevelBuilder.buildTrackFour();
        } else {
            LevelBuilder.buildTrackOne();
        }
        cameraEntity = EntityPool.allocate(1, 0).slot;
        beamEntity = specialObject;
        SceneRenderer.setCamera(UiUtil.toFixed(CAMERA_DEPTHS[e]) / 100, UiUtil.toFixed(240));
        startEvent(state);
    }

    // what setupLevel does once the scene is built (tests call it directly)
    static void startEvent(int state) {
        int e = levelIndex;
        kind = KINDS[e];
        athlete = kind == 3 ? bridgeId : kind == 2 || kind == 5 ? specialObject : goalObject;
        startX = EntityPool.get(athlete).valuesA[0];
        startY = EntityPool.get(athlete).valuesA[1];
        startZ = EntityPool.get(athlete).valuesA[2];
        athleteX = startX;
        scale = e == 3 || e == 6 || e == 10 ? 3 : 1;
        currentMode = state;
        phaseTime = 0;
        playerPosition = 0;
        placeCamera(startX);
        // An intro state (below 48) only places the athlete and camera; results and attempts are
        // set up in the play state.
        if (state < 48) {
            return;
        }
        lapCount = LAPS[e];
        lapIndex = 0;
        currentPlayer = 0;
        // 3 result columns and 8 splits are the most any event uses in LAPS and SEGMENTS.
        results = new int[playerCount][3];
        splits = new int[playerCount][8];
        splitCount = SEGMENTS[e];
        hintFlags = new boolean[3];
        markInReach = new boolean[1];
        rivalsAhead = new int[6];
        useBaseCosts = gameMode == 2 && Career.stage < 4;
        levelChecked = false;
        lapPending = false;
        startAttempt();
        if (gameMode == 1 && !isUnseen(1 << e)) {
            // player 1's hand-over (after a tutorial, the popup leads to it)
            StateStack.pushState(25);
        }
    }

    private static void startAttempt() {
        GameModeLogic.stop();
        GameModeLogic.init(kind);
        GameHud.setup(currentMode);
        phaseTime = 0;
        elapsedTime = 0;
        displayValue = 0;
        lastResult = 0;
        checkpointCount = 1;
        checkpointTime = 0;
        nextMark = 0;
        markCleared = false;
        attemptDone = false;
        showOverlay = false;
        showBestBanner = false;
        showRecordBanner = false;
        raceStarted = false;
        playersReady = false;
        inputLocked = false;
        timeUp = false;
        roundActive = false;
        roundOver = false;
        rhythmActive = false;
        showGauge = kind == 3;
        gaugeHidden = false;
        meterHidden = false;
        statusHidden = false;
        buttonsHidden = false;
        showStatus = levelIndex == 0;
        aimPhase = 0;
        powerReverse = false;
        angleReverse = false;
        angleSweep = 0;
        shotAngle = 0;
        hintFlags[1] = false;
        hintFlags[2] = false;
        markInReach[0] = false;
        fails = 0;
        cleared = -1;
        charged = false;
        roundNumber = 1;
        if (levelIndex == 0) {
            displayValue = BARS[0];
            SceneRenderer.refreshStatus();
        }
        PoolNode a = EntityPool.get(athlete);
        athleteX = startX;
        a.valuesA[0] = startX;
        // Clears the gauge (kind 3), the throw lift (kinds 2 and 5) or the run frame.
        a.extra[kind == 3 ? 1 : kind == 2 || kind == 5 ? 4 : 2] = 0;
        a.valuesA[1] = startY;
        a.valuesA[2] = startZ;
        SceneRenderer.setCamera(UiUtil.toFixed(CAMERA_DEPTHS[levelIndex]) / 100, UiUtil.toFixed(240));
        // Only the current player's row is cleared; the other players' results stay.
        for (int k = 0; k < 8; k++) {
            splits[currentPlayer][k] = 0;
        }
        results[currentPlayer][lapIndex] = 0;
        if (kind == 1 && gameMode != 1) {
            Round.fillWeights(splitCount);
        }
        placeCamera(startX);
    }

    static void updatePhysics() {
        phaseTime += 20;
        animTimer += 20;
        waveTime += 20;
        SceneRenderer.tickObjects();
        if (currentMode < 48) {
            // intro: the camera flies in over 4 s, the best/record panel slides up
            int from = kind == 1 ? 0 : startX + 81920;
            // Over 4000 ms the camera goes from 10 m past the start (81920), or from the finish
            // for runs, to the start. long holds a distance times up to 4000.
            placeCamera(startX + (int) ((long) (from - startX) * UiUtil.max(0, 4000 - phaseTime) / 4000));
            playerPosition = UiUtil.min(getPanelRise(), playerPosition + 3);
            // phaseTime grows by 20 from 0, so it meets 4000 exactly. The intro state is 16 below
            // its play state.
            if (phaseTime == 4000) {
                StateStack.replaceState(currentMode + 16);
            }
            return;
        }
        if (lapPending) {
            // back from the results of an attempt: the next one
            lapPending = false;
            lapIndex++;
            currentPlayer = 0;
            startAttempt();
            // State 25 is the multiplayer hand-over.
            StateStack.pushState(gameMode == 1 ? 25 : 67);
            return;
        }
        checkpointTime += 20;
        if (attemptDone) {
            elapsedTime += 20;
            GameModeLogic.update();
            fly();
            GameHud.update();
            // A result with a banner stays up 6 s, without one 3 s.
            if (elapsedTime >= (showBestBanner || showRecordBanner ? 6000 : 3000)) {
                endAttempt();
            }
            return;
        }
        if (kind == 1) {
            run();
        } else if (kind == 2) {
            // Aiming opens 1 s into the attempt.
            if (aimPhase == 0 && phaseTime >= 1000) {
                aimPhase = 1;
            }
            GameModeLogic.update();
        } else if (kind == 3) {
            hold();
        } else if (kind == 4) {
            rhythm();
        } else if (phaseTime > 3000) {
            GameModeLogic.update();
            if (GameModeLogic.finished) {
                roundOver = true;
                int miss = GameModeLogic.distanceCost(new int[2], GameHud.positions[0], GameHud.positions[1]);
                finishAttempt(timeUp ? 0 : archeryScore(miss));
            }
        }
        GameHud.update();
    }

    // kind 1: alternate 52/54 to run, 53 at the board, a hurdle or a baton exchange
    private static void run() {
        if (phaseTime < 3000) {
            return;
        }
        if (!raceStarted) {
            GameModeLogic.start();
            raceStarted = true;
            playersReady = true;
        }
        GameModeLogic.update();
        displayValue = phaseTime - 3000;
        int mark = markX(nextMark);
        int ahead = (mark - athleteX) * scale;
        // The MAX_VALUE test comes first because mark - athleteX overflows when there is no mark.
        // In reach means 0.3-3.5 real metres ahead (2457-28672); 3.5-10 m (to 81920) raises the
        // approach hint.
        markInReach[0] = mark != Integer.MAX_VALUE && ahead > 2457 && ahead < 28672;
        hintFlags[2] = markInReach[0];
        hintFlags[1] = mark != Integer.MAX_VALUE && ahead >= 28672 && ahead < 81920;
        if (GameModeLogic.bonusFlag) {
            GameModeLogic.bonusFlag = false;
            markCleared = true;
            if (levelIndex == 4) {
                // take-off: the jump from the speed, less the gap to the board
                finishAttempt(jumpResult(GameModeLogic.computeRate(), mark - athleteX));
                return;
            }
        }
        int step = GameModeLogic.computeRate();
        athleteX += step;
        if (athleteX >= mark) {
            if (!markCleared) {
                if (levelIndex == 4) {
                    // Passing the board without a take-off is a foul.
                    finishAttempt(-1);
                    return;
                }
                // a hurdle hit or a baton dropped costs a quarter of the speed
                GameModeLogic.reduceSpeed(true);
            }
            markCleared = false;
            nextMark++;
        }
        PoolNode a = EntityPool.get(athlete);
        a.valuesA[0] = athleteX;
        // One animation frame per half real metre: 4096 fixed units are half a world metre, times
        // scale, wrapped by the frame count in extra[1], which must not be 0.
        a.extra[2] = (int) (((long) (athleteX - startX) * scale >> 12) % a.extra[1]);
        placeCamera(athleteX);
        if (levelIndex == 4) {
            return;
        }
        int time = displayValue;
        // checkpointCount starts at 1, so this is the end of the segment being run. Event 4, the
        // only run with no segments, returns above, so splitCount is never 0 here.
        int boundary = segmentEnd(checkpointCount - 1);
        if (athleteX >= boundary) {
            if (boundary == 0) {
                // the finish, to the millisecond between two ticks
                time -= (int) ((long) 20 * athleteX / step);
            }
            int before = 0;
            for (int k = 0; k < checkpointCount - 1; k++) {
                before += splits[currentPlayer][k];
            }
            // The split is the total time less the splits before it.
            splits[currentPlayer][checkpointCount - 1] = time - before;
            checkpointCount++;
            checkpointTime = 0;
            if (boundary == 0) {
                displayValue = time;
                finishAttempt(time);
            }
        }
    }

    // x of the end of run segment k (the last ends at the finish, x = 0)
    private static int segmentEnd(int k) {
        // Runs start at a negative x and move up to 0, e.g. startX = -819200 (100 m) and 4
        // segments give ends at -614400, -409600, -204800 and 0.
        return startX - (int) ((long) startX * (k + 1) / splitCount);
    }

    // x of the next place for the action key, MAX_VALUE when there is none
    private static int markX(int i) {
        if (levelIndex == 11 && i < sideIds.length) {
            return EntityPool.get(sideIds[i]).valuesA[0];
        }
        if (levelIndex == 6 && i < 3) {
            return segmentEnd(i);
        }
        if (levelIndex == 4 && i == 0) {
            return UiUtil.toFixed(levelPositions[4]) / 100;
        }
        return Integer.MAX_VALUE;
    }

    // long jump in cm: 0.1 s^2/m times the speed squared, less the gap (fixed m)
    static int jumpResult(int rate, int gap) {
        // rate is fixed metres per 20 ms tick, so this is cm/s and speed*speed/1000 is 0.1 v^2 in
        // cm. Rate 1638 gives 999 cm/s and 998 cm, less 50 for a gap of 4096, so 948. A valid jump
        // is at least 1 because results of 0 or less never count.
        int speed = rate * 5000 / 8192;
        return UiUtil.max(1, speed * speed / 1000 - gap * 100 / 8192);
    }

    // archery: 10.9 in the centre, a tenth less a pixel off it
    static int archeryScore(int miss) {
        // A miss of 109 or more scores 0.
        return UiUtil.max(0, 109 - miss);
    }

    // kind 3: fire bends (limbo) or charges (event 7), release eases off
    private static void hold() {
        PoolNode a = EntityPool.get(athlete);
        if (!roundActive) {
            // A try starts 1 s after the last one ended.
            roundActive = phaseTime >= 1000;
            return;
        }
        GameModeLogic.update();
        int pos = GameModeLogic.positions[GameModeLogic.length - 1];
        a.extra[1] = pos;
        if (levelIndex == 7) {
            charged |= GameModeLogic.pressed[0];
            // 696320 is 85 fixed units. chargeResult of just below that gives 6002 cm, about 60 m.
            if (pos >= FULL_GAUGE) {
                finishAttempt(0);
            } else if (charged && GameModeLogic.pressed[1]) {
                finishAttempt(chargeResult(pos));
            }
            return;
        }
        // 262 a tick is about 1.6 m/s; the walk ends 2 m (16384) past the bar.
        athleteX += 262;
        a.valuesA[0] = athleteX;
        placeCamera(athleteX);
        boolean under = athleteX > -2457 && athleteX < 2457;
        // Full gauge fails anywhere; within 0.3 m of the bar the bend must exceed 120 - bar, e.g.
        // more than 40 at the 80 cm bar.
        boolean fail = pos >= FULL_GAUGE || under && UiUtil.fromFixed(pos) <= targetHeights[roundNumber - 1];
        if (!fail && athleteX < 16384) {
            return;
        }
        if (fail) {
            fails++;
        } else {
            cleared = BARS[roundNumber - 1];
            // Limbo has a single attempt, so the lowest bar cleared is always in column 0.
            results[currentPlayer][0] = cleared;
            roundNumber++;
            fails = 0;
        }
        // Three fails at one bar, or all 15 bars cleared, end the event. roundNumber is pulled
        // back to 15 so the bar arrays stay in range for the banner round.
        if (fails >= 3 || roundNumber > BARS.length) {
            roundNumber = UiUtil.min(roundNumber, BARS.length);
            finishAttempt(cleared);
            return;
        }
        // the next try, at the same or the next bar
        displayValue = BARS[roundNumber - 1];
        SceneRenderer.refreshStatus();
        GameModeLogic.init(3);
        roundActive = false;
        phaseTime = 0;
        athleteX = startX;
        a.valuesA[0] = startX;
        a.extra[1] = 0;
    }

    // event 7: released below the full gauge, up to 60 m
    static int chargeResult(int pos) {
        return pos / 116;
    }

    // kind 4: fire as the marker is in the zone; each hit adds a metre, and the
    // zone narrows at 15, 30, 45 and 55 m, where few can still hit it
    private static void rhythm() {
        if (phaseTime < 3000) {
            return;
        }
        rhythmActive = true;
        GameModeLogic.update();
        if (GameHud.showResult) {
            lastResult += 100;
            PoolNode a = EntityPool.get(athlete);
            a.extra[2] = (a.extra[2] + 1) % a.extra[1];
        }
        // The zone width in fixed units steps 90, 74, 58, 36, 12 as lastResult (cm) passes 15, 30,
        // 45 and 55 m.
        GameModeLogic.gapWidth = lastResult < 1500 ? 737280 : lastResult < 3000 ? 606208 : lastResult < 4500 ? 475136 : lastResult < 5500 ? 294912 : 98304;
        if (GameModeLogic.budget <= 0) {
            finishAttempt(lastResult);
        }
    }

    // the object thrown, or the long jumper, flies for a second and a half
    private static void fly() {
        if (lastResult <= 0 || kind != 2 && levelIndex != 4) {
            return;
        }
        PoolNode a = EntityPool.get(athlete);
        // t runs from 0 to 8192 (fixed 1.0) over the first 1500 ms and then holds.
        int t = UiUtil.min(elapsedTime, 1500) * 8192 / 1500;
        int distance = UiUtil.toFixed(lastResult) / 100;
        // A parabola in t, 0 at both ends and -distance/4 at t = 4096, e.g. a 50 m throw peaks
        // 12.5 m up. The long jump peaks at half that, since the minus binds before the shift.
        int lift = -UiUtil.fixedMul(UiUtil.fixedMul(distance, t), 8192 - t) >> (kind == 2 ? 0 : 1);
        if (kind == 2) {
            a.valuesA[1] = startY - UiUtil.fixedMul(distance, t);
            a.extra[4] = lift;
            SceneRenderer.setCamera(a.valuesA[1] + UiUtil.toFixed(960) / 100, UiUtil.toFixed(240));
        } else {
            a.valuesA[0] = athleteX + UiUtil.fixedMul(distance, t);
            a.valuesA[2] = startZ + lift;
            placeCamera(a.valuesA[0]);
        }
    }

    // the result of an attempt: banners, the rivals' results and the place
    private static void finishAttempt(int result) {
        attemptDone = true;
        elapsedTime = 0;
        GameModeLogic.stop();
        inputLocked = true;
        roundOver = true;
        rhythmActive = false;
        gaugeHidden = true;
        meterHidden = true;
        statusHidden = true;
        markInReach[0] = false;
        hintFlags[1] = false;
        hintFlags[2] = false;
        lastResult = result;
        results[currentPlayer][lapIndex] = result;
        int e = levelIndex;
        int value = GameModeLogic.columnValue(currentPlayer);
        // In event 1 the column value is final only after the last of its three attempts. In the
        // other events a banner shows only when this attempt gives the column value.
        if (e != 1 ? value == result : lapIndex == lapCount - 1) {
            boolean higher = higherIsBetter(e);
            if (isBetter(value, recordValues[e], higher)) {
                showRecordBanner = true;
                recordLap = lapIndex;
                recordRound = roundNumber;
            } else if (isBetter(value, bestValues[e], higher)) {
                showBestBanner = true;
                bestLap = lapIndex;
                bestRound = roundNumber;
            }
        }
        if (gameMode != 1) {
            Round.rollValues();
            int place = 0;
            // Round.rollValues must have put currentPlayer in ranking, or this runs off the array.
            while (ranking[place] != currentPlayer) {
                place++;
            }
            rivalCount = playerCount - 1;
            for (int k = 0; k < rivalsAhead.length; k++) {
                // 1 for each of the places above the player.
                rivalsAhead[k] = k < place ? 1 : 0;
            }
        }
        showOverlay = true;
    }

    // the events measured in points or distance, where more is better
    private static boolean higherIsBetter(int e) {
        return e == 1 || e == 2 || e == 4 || e == 5 || e == 7 || e == 8;
    }

    private static boolean isBetter(int value, int old, boolean higher) {
        // Fouls (-1) and empty results (0) never count, and an unset old value of 0 or less is
        // beaten by any positive one. For places, lower is better and place 0 is never stored.
        return value > 0 && (old <= 0 || (higher ? value > old : value < old));
    }

    // after the result: the next player, or the results of the attempt (65) or event (64)
    private static void endAttempt() {
        showOverlay = false;
        if (gameMode == 1 && ++currentPlayer < playerCount) {
            startAttempt();
            StateStack.pushState(25);
            return;
        }
        // Set before Round.advance, so the tick after the results screen starts the next attempt.
        lapPending = lapIndex < lapCount - 1;
        Round.advance();
    }

    private static void placeCamera(int x) {
        int[] camera = EntityPool.get(cameraEntity).valuesA;
        // Runs and limbo keep the camera 2 m (16384) past x; other events fix it at 0.
        camera[0] = kind == 1 || levelIndex == 0 ? x + 16384 : 0;
        camera[1] = UiUtil.toFixed(CAMERA_HEIGHTS[levelIndex]) / 100;
    }

    static int getPanelRise() {
        return 45 + GameEngine.getBarHeight();
    }

    static int getCameraSlope() {
        return 1638;
    }

    // relay: the leg being run, drawn on the lane boards (6 = none)
    static int getRelayLeg() {
        return levelIndex == 6 ? UiUtil.min(nextMark, 3) : 6;
    }

    // the faster the power was, the faster the angle sweeps: 0..3000
    static int powerToStep(int power) {
        // Full power 81920 gives 2997.
        return UiUtil.max(0, power) * 3 / 82;
    }

    // the second press of a throw: the distance from power and angle
    static void finishShot() {
        aimPhase = 3;
        finishAttempt(throwResult(levelIndex, power, Math.abs(shotAngle)));
    }

    // javelin (5): 170 m at full power, a foul wide of the sector; discus (8): 55 m
    static int throwResult(int e, int power, int angle) {
        // Power is clipped to 81920, which gives 1280 after /64, and 1280 scales to 17000 cm for
        // the javelin or 5500 cm for the discus. A javelin angle of 450 keeps 75%; a discus angle
        // of 1310 or more gives 0.
        int distance = UiUtil.min(UiUtil.max(0, power), 81920) / 64 * (e == 5 ? 17000 : 5500) / 1280;
        if (e == 5) {
            return angle > 450 ? -1 : distance * (1800 - angle) / 1800;
        }
        return distance * (1310 - UiUtil.min(angle, 1310)) / 1310;
    }

    // the buttons after a throw (53) or a shot (49): on to the result
    static void selectOption(int option) {
        if (attemptDone) {
            buttonsHidden = true;
            if (!showBestBanner && !showRecordBanner) {
                // Skipping sets the clock to 2 s, so a result without a banner ends 1 s later.
                elapsedTime = UiUtil.max(elapsedTime, 2000);
            }
        }
    }
}
