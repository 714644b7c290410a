/**
 * Keeps a stack of up to eight integer state ids, and the top one gets keys, pointers, ticks and
 * rendering. pushState, popState and replaceState change the stack and then call enterState, which
 * records the new top as pendingState and requests its resource levels. While a state is pending,
 * input and rendering are ignored, and the next tick runs that state's entry setup (fresh, or as a
 * return after a pop). That tick then rebuilds its soft commands, clears pendingState and gives it
 * its first update. goToState turns high-level actions into a stack reset plus a push. States come
 * in groups handled alike: 17–22 screens, 32–43 levels that become 48–59 (+16), 64–67 stages and
 * 80 results.
 */
public final class StateStack {
    /**
     * Fixed capacity; a ninth push throws ArrayIndexOutOfBoundsException.
     */
    private static int[] stack = new int[8];
    private static int stackSize;
    private static int tickCounter;
    /**
     * State whose entry setup is still due, or -1 when none is.
     */
    private static int pendingState;
    /**
     * True when the pending entry came from a pop, so setup can keep the existing state.
     */
    private static boolean returning;

    public static final void goToState(int n) {
        // Cancels any pending entry. Every action except 10 and 11 empties the stack without
        // onStateExit calls before pushing its state.
        StateStack.pendingState = -1;
        if (n != 10 && n != 11) {
            StateStack.stackSize = 0;
        }
        UiUtil.loadMissing(1);
        switch (n) {
            case 1: {
                GameState.resetSession();
                StateStack.pushState(0);
                return;
            }
            case 2: {
                StateStack.pushState(1);
                return;
            }
            case 3: {
                GameState.prepareScreen();
                StateStack.pushState(20);
                return;
            }
            case 4: {
                GameState.prepareScreen();
                GameState.loadScreenData();
                // A negative careerAthlete sends the player to 21 instead of 18.
                if (GameState.careerAthlete < 0) {
                    StateStack.pushState(21);
                    return;
                }
                StateStack.pushState(18);
                return;
            }
            case 5: {
                GameState.prepareScreen();
                StateStack.pushState(22);
                return;
            }
            case 6: {
                GameState.prepareScreen();
                StateStack.pushState(17);
                break;
            }
            case 10: {
                // Re-announces the current top state without changing the stack; with an empty
                // stack it does nothing.
                if (StateStack.stackSize > 0) {
                    Globals.onStateEntered(StateStack.peekState(0));
                    return;
                }
                break;
            }
            case 11: {
                GameState.prepareScreen();
                StateStack.popState();
                return;
            }
            case 12: {
                StateStack.pushState(17);
                return;
            }
            case 13: {
                StateStack.pushState(17);
                return;
            }
            default: {
                break;
            }
        }
    }

    public static void unwind() {
        // Pops one at a time so onStateExit runs for each state. The last pop calls
        // GameEngine.restart, which calls unwind again on the now empty stack and sets request 2.
        while (StateStack.stackSize > 0) {
            StateStack.popState();
        }
    }

    public static final void onKeyPressed(int contextId, int key, int actionType) {
        // Input is ignored while the stack is empty or an entry is pending.
        if (StateStack.stackSize <= 0 || StateStack.pendingState >= 0) {
            return;
        }
        int topState = StateStack.stack[StateStack.stackSize - 1];
        Globals.idleTime = 0;
        // contextId 0 is a key press and 3 is a soft command; action types 1, 0 and 19 from a
        // command, or 53 from a press, count as confirm.
        boolean isPress = contextId == 0;
        boolean isCommandConfirm = contextId == 3 && (actionType == 1 || actionType == 0 || actionType == 19);
        boolean isPressSelect = isPress && actionType == 53;
        boolean isSkipCommand = contextId == 3 && actionType == 14;
        boolean isConfirm = isPressSelect || isCommandConfirm;
        // Actions 5 (pop) and 9 (pause) take effect in every state, before the per-state dispatch.
        if (actionType == 5) {
            StateStack.popState();
            return;
        }
        if (actionType == 9) {
            GameEngine.pause();
            return;
        }
        switch (topState) {
            case 1: {
                if (isConfirm) {
                    // A confirm in state 1 sets Countdown.elapsed straight to 3000.
                    Countdown.elapsed = 3000;
                    return;
                }
                break;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                GameScreen.handleKey(topState, contextId, actionType);
                return;
            }
            case 25: {
                if (isConfirm) {
                    StateStack.popState();
                }
                break;
            }
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: {
                // Only the skip command (14) or a select press moves on, replacing the level with
                // its +16 state; for example, 35 becomes 51.
                if (!isSkipCommand && !isPressSelect) break;
                StateStack.replaceState(topState + 16);
                return;
            }
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: {
                GameModeLogic.handleKey(topState, contextId, actionType);
                return;
            }
            case 64: 
            case 65: 
            case 66: 
            case 67: {
                Stage.handleKey(contextId, actionType);
                return;
            }
            case 80: {
                ResultScreen.handleKey(contextId, actionType);
                return;
            }
            default: {
                break;
            }
        }
    }

    public static final void onPointer(int contextId, int x, int y) {
        // Same rule as for keys: pointer input is ignored while the stack is empty or an entry is
        // pending.
        if (StateStack.stackSize <= 0 || StateStack.pendingState >= 0) {
            return;
        }
        int topState = StateStack.stack[StateStack.stackSize - 1];
        switch (topState) {
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                GameScreen.handlePointer(topState, contextId, x, y);
                break;
            }
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: {
                // Any pointer press moves the level on to its +16 state. This return skips the
                // idle reset at the end.
                if (contextId == 0) {
                    StateStack.replaceState(topState + 16);
                    return;
                }
                break;
            }
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: {
                GameModeLogic.handlePointer(topState, contextId, x, y);
                break;
            }
            case 64: 
            case 65: 
            case 66: 
            case 67: {
                Stage.handlePointer(topState, contextId, y);
                break;
            }
            case 80: {
                ResultScreen.handlePointer(contextId, y);
                break;
            }
            default: {
                break;
            }
        }
        // Any other pointer event resets the idle timer after dispatch.
        Globals.idleTime = 0;
    }

    public static final void tick() {
        // Counts ms since the last state entry; it is zeroed once an entry finishes.
        tickCounter += 20;
        // Entry setup runs here, one tick after the push, so that resources requested by
        // enterState have been loaded first; GameEngine.update runs no ticks while refresh()
        // reports loading.
        if (pendingState >= 0) {
            int state = pendingState;
            boolean returnTransition = returning;
            switch (state) {
                case 1: {
                    // Session data is reset and saved only when Globals asks for it, before the
                    // countdown starts.
                    if (Globals.resetRequested) {
                        GameState.resetSession();
                        GameState.saveProgress();
                    }
                    Countdown.init();
                    break;
                }
                case 17: {
                    // On a fresh entry the screen is set up; on a return its data is reloaded and
                    // a hint is shown.
                    if (!returnTransition) {
                        GameScreen.enter(state);
                        break;
                    }
                    GameState.loadScreenData();
                    GameScreen.showHint();
                    break;
                }
                case 18: {
                    // Data is loaded in both cases; a return only refreshes the cursor.
                    GameState.loadScreenData();
                    if (!returnTransition) {
                        GameScreen.enter(state);
                        break;
                    }
                    GameScreen.refreshCursor();
                    break;
                }
                case 19: 
                case 20: 
                case 21: 
                case 22: {
                    GameState.loadScreenData();
                    GameScreen.enter(state);
                    break;
                }
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 42: 
                case 43: 
                case 48: 
                case 49: 
                case 50: 
                case 51: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 56: 
                case 57: 
                case 58: 
                case 59: {
                    // Level setup runs only on a fresh entry, so returning from a state pushed on
                    // top (67 or 80) keeps the level going.
                    if (!returnTransition) {
                        GameState.setupLevel(state);
                    }
                    break;
                }
                case 64: 
                case 65: 
                case 66: 
                case 67: {
                    Stage.reset(state);
                    break;
                }
                case 80: {
                    // A subtitle id above 0 is joined to the title with a space.
                    if (GameState.resultSubtitleId > 0) {
                        String title = new StringBuffer().append(ResourceCache.getString(GameState.resultTitleId)).append(" ").append(ResourceCache.getString(GameState.resultSubtitleId)).toString();
                        ResultScreen.buildPanel(GameState.resultPanelType, title, 1);
                    } else {
                        ResultScreen.buildPanel(GameState.resultPanelType, ResourceCache.getString(GameState.resultTitleId), 1);
                    }
                    // Progress is saved now when no result pages remain; otherwise
                    // Globals.deferredSave is set.
                    if (GameState.resultPagesLeft == 0) {
                        GameState.saveProgress();
                        break;
                    }
                    Globals.deferredSave = true;
                    break;
                }
                default: {
                    break;
                }
            }
            // Announced after the setup, so listeners see a state that is ready.
            Globals.onStateEntered(state);
            if (StateStack.stackSize > 0) {
                int topState = StateStack.stack[StateStack.stackSize - 1];
                // Commands from the previous state are removed before the new top's set is added.
                // Levels 32–43 get 14 and 9, which onKeyPressed handles as skip and pause; 25 and
                // 80 get 1, which counts as confirm.
                GameEngine.clearCommands();
                switch (topState) {
                    case 17: 
                    case 18: 
                    case 19: 
                    case 20: 
                    case 21: 
                    case 22: {
                        GameScreen.applyScreenMode(topState);
                        break;
                    }
                    case 25: {
                        GameEngine.addCommand(1);
                        break;
                    }
                    case 32: 
                    case 33: 
                    case 34: 
                    case 35: 
                    case 36: 
                    case 37: 
                    case 38: 
                    case 39: 
                    case 40: 
                    case 41: 
                    case 42: 
                    case 43: {
                        GameEngine.addCommand(14);
                        GameEngine.addCommand(9);
                        break;
                    }
                    case 48: 
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: 
                    case 58: 
                    case 59: {
                        GameEngine.addCommand(9);
                        break;
                    }
                    case 64: 
                    case 65: 
                    case 66: 
                    case 67: {
                        Stage.openMenu(topState);
                        break;
                    }
                    case 80: {
                        GameEngine.addCommand(1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Clearing the pending state lets the code below give the new state its first update
            // in this same tick.
            pendingState = -1;
            tickCounter = 0;
        }
        // There is no update while the stack is empty or an entry is pending.
        if (StateStack.stackSize <= 0 || StateStack.pendingState >= 0) {
            return;
        }
        int topState = StateStack.stack[StateStack.stackSize - 1];
        // Each tick adds 20 ms to the idle, animation and state timers.
        Globals.idleTime += 20;
        Globals.animTime += 20;
        GameState.stateTime += 20;
        switch (topState) {
            case 1: {
                Countdown.tick();
                return;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                GameScreen.updateAnimation();
                return;
            }
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: {
                GameState.updatePhysics();
                return;
            }
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: {
                // Checks a level once before its physics starts. If the level's bit is unseen, it
                // is marked and result screen 80 is pushed. For example, levelIndex 3 gives bit 8
                // and title id 7. levelChecked stays false, so after 80 is popped the check runs
                // again, finds the level seen, pushes 67 unless gameMode is 1, and sets
                // levelChecked.
                if (GameState.levelChecked) {
                    GameState.updatePhysics();
                    return;
                }
                if (GameState.isUnseen(1 << GameState.levelIndex)) {
                    GameState.markSeen(1 << GameState.levelIndex);
                    GameState.resultPanelType = 106;
                    GameState.resultTitleId = 4 + GameState.levelIndex;
                    GameState.resultSubtitleId = 0;
                    StateStack.pushState(80);
                    return;
                }
                if (GameState.gameMode != 1) {
                    StateStack.pushState(67);
                }
                GameState.levelChecked = true;
                return;
            }
            case 64: 
            case 65: 
            case 66: 
            case 67: {
                Stage.update(topState);
                break;
            }
            case 80: {
                ResultScreen.scroll();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Records the top as pending and marks the cache dirty for most screen and level states, then
     * requests their resource levels by group. Levels 3, 1 and 4 are requested for every state.
     */
    private static void enterState(boolean skipIntro) {
        StateStack.pendingState = StateStack.stack[StateStack.stackSize - 1];
        StateStack.returning = skipIntro;
        switch (StateStack.pendingState) {
            case 17: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 66: {
                ResourceCache.markDirty();
                break;
            }
            case 18: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(8);
                break;
            }
            case 32: 
            case 39: 
            case 48: 
            case 55: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(10);
                ResourceCache.setLevel(5);
                break;
            }
            case 33: 
            case 37: 
            case 40: 
            case 49: 
            case 53: 
            case 56: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(10);
                ResourceCache.setLevel(6);
                break;
            }
            case 34: 
            case 35: 
            case 38: 
            case 42: 
            case 50: 
            case 51: 
            case 54: 
            case 58: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(11);
                ResourceCache.setLevel(2);
                ResourceCache.setLevel(7);
                break;
            }
            case 36: 
            case 52: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(9);
                ResourceCache.setLevel(2);
                break;
            }
            case 41: 
            case 43: 
            case 57: 
            case 59: {
                ResourceCache.markDirty();
                ResourceCache.setLevel(10);
                ResourceCache.setLevel(2);
                break;
            }
            default: {
                break;
            }
        }
        ResourceCache.setLevel(3);
        ResourceCache.setLevel(1);
        ResourceCache.setLevel(4);
        // When loading must happen, the soft commands are removed so none show during the load;
        // tick adds the new state's set after entry.
        if (ResourceCache.refresh()) {
            GameEngine.clearCommands();
        }
    }

    public static final void render() {
        // A pending state is not drawn until its entry setup has run.
        if (StateStack.stackSize <= 0 || StateStack.pendingState >= 0) {
            return;
        }
        Globals.drawState(StateStack.stack[StateStack.stackSize - 1]);
    }

    public static void drawProgress(int progress, int total) {
        // Music stops and the progress panel is drawn only when the stack has a state.
        if (StateStack.stackSize <= 0) {
            return;
        }
        GameEngine.playMusic(0);
        GameHud.drawPanel(progress, total);
    }

    public static final int peekState(int depth) {
        // Depth 0 is the top; there is no bounds check, so depth must be below stackSize.
        return StateStack.stack[StateStack.stackSize - 1 - depth];
    }

    public static void pushState(int state) {
        // The size is increased first, so enterState reads the new top.
        StateStack.stack[StateStack.stackSize++] = state;
        StateStack.enterState(false);
    }

    public static void popState() {
        // The removed state gets its exit call. An empty stack then raises restart request 2, and
        // otherwise the new top is entered again as a return.
        Globals.onStateExit(StateStack.stack[--StateStack.stackSize]);
        if (StateStack.stackSize == 0) {
            GameEngine.restart();
        } else {
            StateStack.enterState(true);
        }
    }

    public static void replaceState(int state) {
        // The stack size does not change. The old top gets its exit call and the new state is
        // entered fresh; the stack must not be empty.
        Globals.onStateExit(StateStack.stack[StateStack.stackSize - 1]);
        StateStack.stack[StateStack.stackSize - 1] = state;
        StateStack.enterState(false);
    }
}
