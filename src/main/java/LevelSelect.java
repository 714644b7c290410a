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
        GameScreen3.totalPoints = new int[GameScreen3.playerCount];
        GameScreen3.levelValues = new int[GameScreen3.playerCount];
        for (int i = 0; i < GameScreen3.playerCount; ++i) {
            GameScreen3.levelValues[i] = GameScreen.values[i];
        }
    }

    public static void enterLevel(boolean curtain) {
        GameScreen3.levelIndex = LevelSelect.unlocked[Round.turn];
        if (curtain) {
            StateStack.pushState(32 + GameScreen3.levelIndex);
        } else {
            StateStack.replaceState(32 + GameScreen3.levelIndex);
        }
    }
}
