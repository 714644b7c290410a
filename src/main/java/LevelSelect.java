/**
 * Holds level-selection state for a round. init resets the Round base, allocates 12 unlocked slots
 * and per-player point and athlete arrays, and copies the athletes from GameScreen.values.
 * enterLevel turns the current turn's unlocked level into state 32 + index, pushed when curtain is
 * true and replacing the top otherwise.
 */
public final class LevelSelect
extends Round {
    public static int[] unlocked;
    public static int selectedSlot;
    public static boolean loaded;

    public static void init() {
        Round.init();
        loaded = false;
        Round.dirty = true;
        LevelSelect.unlocked = new int[12];
        GameState.totalPoints = new int[GameState.playerCount];
        GameState.athletes = new int[GameState.playerCount];
        for (int i = 0; i < GameState.playerCount; ++i) {
            GameState.athletes[i] = GameScreen.values[i];
        }
    }

    public static void enterLevel(boolean curtain) {
        GameState.levelIndex = LevelSelect.unlocked[Round.turn];
        if (curtain) {
            StateStack.pushState(32 + GameState.levelIndex);
        } else {
            StateStack.replaceState(32 + GameState.levelIndex);
        }
    }
}
