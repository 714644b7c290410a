/**
 * Clocks and flags shared by the game's states, and what happens when a state
 * of the StateStack is drawn, entered or left.
 */
public final class Globals {
    static int idleTime;
    static int animTime;
    static int frameCounter;
    static boolean resetRequested;
    static boolean deferredSave;
    static boolean modeFlag;
    static boolean debugFlag;

    static void drawState(int state) {
    }

    static void onStateEntered(int state) {
    }

    static void onStateExit(int state) {
    }
}
