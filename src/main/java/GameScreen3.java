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
    static int resultAction;
    static int unlockCount;
    static int pendingUnlocks;
    static boolean medalSummaryPending;
    static boolean levelChecked;
    static boolean musicOn;
    static int stateTime;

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

    static void resetSession() {
    }

    static void prepareScreen() {
    }

    static void loadScreenData() {
    }

    static void saveProgress() {
    }

    static void commitSelection() {
    }

    static void finishSession() {
    }

    static boolean hasFlag(int bit) {
        return false;
    }

    static void consumeFlag(int bit) {
    }

    static boolean isFlagSet(int bit) {
        return false;
    }

    static void setFlag(int bit) {
    }

    static void unlock(int bit) {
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
