/**
 * The game session: mode, event, players, results, records and the state of
 * the event being played, shared by the screens, the HUD and the scene.
 */
public final class GameScreen3 {
    static int gameMode;
    static int levelIndex;
    static int currentMode;
    static int playerCount;
    static int[] ranking;
    static int[][] results;
    static int[][] splits;
    static int[] totalPoints;
    static int[] levelValues;
    static int[] levelStates;
    static int currentSlot;
    static int selectedOption;
    static int[] recordValues;
    static int[] bestValues;
    static int resultPanelType;
    static int resultTitleId;
    static int resultSubtitleId;
    // pages left in popup 80 (the career intro pages 26-28)
    static int resultAction;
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
    static int elapsedMs;
    static int elapsedTime;
    static int animTimer;
    static int waveTime;
    static int checkpointCount;
    static int checkpointTime;
    static int splitCount;
    static int distanceCount;
    static int lastResult;
    static int attemptCount;
    static int[] attemptResults;
    static int roundNumber;
    static int[] targetHeights;
    static int segmentIndex;
    static int[] segmentValues;
    static int bestLap;
    static int bestRound;
    static int recordLap;
    static int recordRound;
    static boolean showBestBanner;
    static boolean showRecordBanner;
    static boolean[] bonusReady;
    static boolean[] hintFlags;

    static int aimPhase;
    static boolean aimReverse;
    static int aimSweep;
    static int aimX;
    static int aimY;
    static int shotAngle;
    static int powerStep;
    static int powerSweep;
    static boolean powerReverse;
    static int controlStage;
    static int beamState;
    static int beamLength;
    static int beamAngle;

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
    static boolean inputBlocked;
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
        recordValues = SaveData.slotValues;
        bestValues = SaveData.slotFlags;
        levelStates = SaveData.results;
        currentSlot = SaveData.lastIndex;
    }

    static void resetSession() {
        SaveData.reset();
        useSaveData();
    }

    // a way to play starts: clear what the last one left, have bests and records
    static void prepareScreen() {
        currentMode = 0;
        levelChecked = false;
        medalSummaryPending = false;
        if (recordValues == null) {
            loadScreenData();
        }
    }

    static void loadScreenData() {
        SaveData.load();
        useSaveData();
    }

    static void saveProgress() {
        SaveData.lastIndex = currentSlot;
        SaveData.save();
    }

    // new career (state 21): the chosen character
    static void commitSelection() {
        currentSlot = selectedOption;
        saveProgress();
    }

    // Round.advance, after an event's last attempt: bests and records of the
    // human players, career points and medal, then saved
    static void finishSession() {
        int e = levelIndex;
        boolean higher = e == 1 || e == 2 || e == 4 || e == 5 || e == 7 || e == 8;
        for (int p = 0; p < (gameMode == 1 ? playerCount : 1); p++) {
            int value = GameModeLogic.columnValue(p);
            if (beats(value, bestValues[e], higher)) {
                bestValues[e] = value;
            }
            if (beats(value, recordValues[e], higher)) {
                recordValues[e] = value;
            }
        }
        if (gameMode == 1) {
            // the contest is on: standings add and show points
            Round.started = true;
        } else if (gameMode == 2) {
            GameModeLogic.accumulateScores();
            Round.rankOrder();
            // a stage's place in its event; a cup's by points after its last event
            int place = 0;
            if (!GameScreen2.singlePlayer) {
                place = placeOf(ranking);
            } else if (Round.turn + 1 >= GameScreen2.pathLength) {
                place = placeOf(Round.order);
            }
            if (beats(place, levelStates[GameScreen2.difficulty], false)) {
                levelStates[GameScreen2.difficulty] = place;
            }
        }
        saveProgress();
    }

    // a valid value (> 0) better than old, or old unset (<= 0)
    private static boolean beats(int value, int old, boolean higher) {
        return value > 0 && (old <= 0 || (higher ? value > old : value < old));
    }

    private static int placeOf(int[] order) {
        int i = 0;
        while (order[i] != 0) {
            i++;
        }
        return i + 1;
    }

    // message flags in SaveData.counter, a clear bit = still to show: bits 0-11
    // event tutorials, 12 career intro, 13-17 cup opened, 18-22 cup medal
    static boolean hasFlag(int bit) {
        return (SaveData.counter & bit) == 0;
    }

    static void consumeFlag(int bit) {
        SaveData.counter |= bit;
    }

    static boolean isFlagSet(int bit) {
        return hasFlag(bit);
    }

    static void setFlag(int bit) {
        consumeFlag(bit);
    }

    static void unlock(int bit) {
        consumeFlag(bit);
    }

    static void setupLevel(int state) {
    }

    static void updatePhysics() {
    }

    static int getSpeed() {
        return 0;
    }

    static int getCurrentSpeed() {
        return 0;
    }

    static int getScore() {
        return 0;
    }

    static int aimToStep(int aim) {
        return 0;
    }

    static void finishShot() {
    }

    static void selectOption(int option) {
    }
}
