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

    /**
     * Any state outside the listed ranges draws nothing. State 80 first draws the state beneath
     * it, so stacked popups draw from the bottom up.
     */
    static void drawState(int state) {
        if (state == 1) {
            Countdown.paint();
        } else if (state >= 17 && state <= 22) {
            GameScreen.render(state);
        } else if (state == 25) {
            GameHud.drawLevelLabel(GameState.currentPlayer + 1);
        } else if (state >= 32 && state <= 43) {
            SceneRenderer.drawScene(state);
            GameHud.drawCaption(state);
        } else if (state >= 48 && state <= 59) {
            SceneRenderer.drawScene(state);
            GameHud.render();
        } else if (state >= 64 && state <= 67) {
            Stage.render(state);
        } else if (state == 80) {
            // the popup over the state below it
            drawState(StateStack.peekState(1));
            ResultScreen.paintPanel();
        }
    }

    // also on resuming from the pause menu (StateStack.goToState(10))
    static void onStateEntered(int state) {
        if (state == 1) {
            resetRequested = false;
        }
        if (state >= 48 && state <= 59) {
            // the backdrop of the panels 64, 65, 67 over the event
            Stage.backdropState = state;
        }
        if (state != 80) {
            // pages left count only while the popup pages
            GameState.resultPagesLeft = 0;
        }
        // -1 keeps whatever music is playing. With music off, id 0 is played in place of the
        // state's own id.
        int id = music(state);
        if (id >= 0) {
            GameEngine.playMusic(GameState.musicOn ? id : 0);
        }
    }

    static void onStateExit(int state) {
        if (state == 80 && deferredSave) {
            // The flag is cleared before saving, so one request saves exactly once.
            deferredSave = false;
            GameState.saveProgress();
        }
    }

    // sound-table id of a state's music: 3 menu, 1 event intro, 2 results,
    // 0 none during play; -1 leaves it as it is; panels keep the music below
    private static int music(int state) {
        // Panels take the music of the state below. If several panels are stacked, this recurses
        // until a non-panel state is reached.
        if (state == 25 || state == 65 || state == 67 || state == 80) {
            return music(StateStack.peekState(1));
        }
        if (state >= 32 && state <= 43) {
            return 1;
        }
        if (state >= 48 && state <= 59) {
            return 0;
        }
        if (state == 64) {
            return 2;
        }
        return state >= 17 ? 3 : -1;
    }
}
