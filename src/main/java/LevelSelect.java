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
        GameScreen3.levelResults = new int[GameScreen3.levelCount];
        GameScreen3.levelValues = new int[GameScreen3.levelCount];
        for (int i = 0; i < GameScreen3.levelCount; ++i) {
            GameScreen3.levelValues[i] = GameScreen.values[i];
        }
    }

    public static void enterLevel(boolean curtain) {
        GameScreen3.currentLevel = LevelSelect.unlocked[Round.turn];
        if (curtain) {
            StateStack.pushState(32 + GameScreen3.currentLevel);
        } else {
            StateStack.replaceState(32 + GameScreen3.currentLevel);
        }
    }
}
