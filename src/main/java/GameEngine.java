/*
 * Connects the platform layer to the state stack. handleEvent packs key and pointer input into
 * four-int records and puts them in a locked queue. update first drains that queue into StateStack
 * and adds key-repeat events. It then runs fixed 20 ms ticks and returns, once, the request code
 * set by pause (1) or restart/resetState (2). While ResourceCache.refresh() reports loading,
 * update leaves input queued and runs no ticks, and render draws the load progress instead of the
 * state. The class also wraps sound, music, the single save record and the soft-command list that
 * clearAll registers again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * State value of the last key press; it is reused for every repeat event while the key is
     * held.
     */
    private static int tickTimeSum;
    /**
     * Mapped key of the last press, sent with each repeat event.
     */
    private static int sceneTarget;
    /**
     * Milliseconds until the next key-repeat event; 0 means no repeat is armed.
     */
    private static long startDelay;
    /**
     * Input queue, which is also the lock for queueCommand and for the drain in update, since both
     * share commandScene.
     */
    private static int[] commandQueue = UiUtil.createBuffer(4);
    /**
     * Scratch record reused for every enqueue and dequeue: type (0 key, 1 pointer), mode or
     * command, then two values.
     */
    private static int[] commandScene = new int[4];
    private static Random random = new Random();
    private static int elapsedTicks;
    /**
     * Milliseconds owed to the fixed-step loop; a negative value means ticks are due.
     */
    private static int frameTimer;
    /**
     * Request returned by the next update and then cleared.
     */
    private static int lastGlobalState;
    private static boolean allUnlocked;
    /**
     * Copy of the soft commands registered with Platform, kept so clearAll can register them
     * again; it holds at most three between clearCommands calls.
     */
    private static int[] commands = new int[3];
    private static int commandCount;
    /**
     * Id of the track last started, or 0 when music was stopped.
     */
    protected static int currentMusic;

    public static void restart() {
        StateStack.unwind();
        lastGlobalState = 2;
    }

    public static void pause() {
        // Only raises the value from 0, so a pending restart request (2) is not replaced by a
        // pause.
        if (lastGlobalState < 1) {
            lastGlobalState = 1;
        }
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    // Fills the first count elements; the second argument is not used.
    public static void fill(int[] array, int ignored, int count, int value) {
        for (int i = 0; i < count; i++) {
            array[i] = value;
        }
    }

    public static int randomInt(int bound) {
        // Masking the sign bit keeps the value non-negative before the modulo, so the result lies
        // in 0..bound-1; for example, nextInt() of -5 gives 2147483643 % 10 = 3. A bound of 0
        // throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static void playSound(int sound) {
        int soundId = ResourceCache.getSoundId(sound);
        // The previous effect is stopped first, so a new effect never waits behind the old one.
        Platform.stopSound();
        Platform.playSound(soundId);
    }

    public static void playMusic(int music) {
        // Asking again for the current track does nothing, so the music is not restarted; 0 stops
        // it.
        if (music != currentMusic) {
            currentMusic = music;
            if (music == 0) {
                Platform.stopMusic();
            } else {
                Platform.loadMusic(ResourceCache.getSoundId(currentMusic), -1);
                Platform.startMusic();
            }
        }
    }

    public static byte[] loadData() {
        // Loading and both save methods use the same record name, so there is a single save
        // record.
        return Platform.loadRecord(new StringBuffer().append("gamedata").append(0).toString());
    }

    public static void saveDataSlot(int i, byte[] dataBytes) {
        Platform.saveRecord(new StringBuffer().append("gamedata").append(0).toString(), dataBytes, 0);
    }

    public static void saveData(byte[] dataBytes) {
        Platform.saveRecord(new StringBuffer().append("gamedata").append(0).toString(), dataBytes, 1);
    }

    public static void returnToMenu() {
        // Writes null through the save path, then goToState(1) resets the session and pushes state
        // 0.
        GameEngine.saveDataSlot(0, null);
        StateStack.goToState(1);
    }

    public static void clearCommands() {
        Platform.clearCommands();
        commandCount = 0;
    }

    public static void addCommand(int k) {
        // Kept in step with Platform's list so clearAll and hasExitKey can see it.
        commands[commandCount++] = k;
        Platform.addCommand(k, 0);
    }

    public static int getBarHeight() {
        return Platform.getBarHeight();
    }

    public static boolean isAllUnlocked() {
        return allUnlocked;
    }

    public static int update(int dt) {
        // While resources load, no input is consumed and no ticks run. skipFrame makes GameMidlet
        // leave this frame out of its trial-timeout count, and 0 is returned without consuming
        // lastGlobalState.
        ResourceCache.resetIfExhausted();
        if (ResourceCache.refresh()) {
            GameMidlet.skipFrame = true;
            ResourceCache.advanceIndex();
            return 0;
        }
        synchronized (commandQueue) {
            // refresh() is checked on every event because a handler can start a state change that
            // begins loading; the events left over stay queued until loading ends.
            while (!ResourceCache.refresh() && UiUtil.dequeue(commandQueue, commandScene)) {
                if (commandScene[0] == 0) {
                    StateStack.onKeyPressed(commandScene[1], commandScene[2], commandScene[3]);
                } else {
                    StateStack.onPointer(commandScene[1], commandScene[2], commandScene[3]);
                }
            }
        }
        // Key repeat. A press sets 300, so with 40 ms frames startDelay reaches -20 on the eighth
        // frame, one mode-2 event is queued, and 250 is added to give 230. These internal mode-2
        // events bypass the drop of platform mode 2 in handleEvent.
        if (startDelay > 0L) {
            startDelay -= dt;
            while (startDelay <= 0L) {
                GameEngine.queueCommand(0, 2, tickTimeSum, sceneTarget);
                startDelay += 250L;
            }
        }
        // Fixed step. With dt 50 and frameTimer 0 the timer goes to -50, and ticks raise it to
        // -30, -10 and then 10, so three 20 ms ticks run.
        frameTimer -= dt;
        int iterations = 0;
        while (!ResourceCache.refresh() && frameTimer < 0) {
            // At most 10 ticks (200 ms) run per call; any debt left over is discarded so a long
            // stall does not cause a burst of ticks.
            if (iterations++ == 10) {
                frameTimer = 0;
                break;
            }
            StateStack.tick();
            frameTimer += 20;
            elapsedTicks += 20;
        }
        // The request is reported once and then cleared.
        int result = lastGlobalState;
        lastGlobalState = 0;
        return result;
    }

    public static void render(Graphics g) {
        // The target is set before the loading check, so the progress display also draws into the
        // current Graphics.
        ScreenGraphics.setTarget(g, Platform.getWidth(), Platform.getHeight());
        if (ResourceCache.refresh()) {
            ResourceCache.drawProgress();
            return;
        }
        StateStack.render();
    }

    public static void handleEvent(int state, int mode) {
        // Mode 3 values are used as they are; every other mode passes through Platform.mapKey.
        int targetScene = mode == 3 ? state : Platform.mapKey(state);
        // Platform repeat events are ignored, because update makes its own at a fixed rate.
        if (mode == 2) {
            return;
        }
        if (mode >= 4) {
            // pointer pressed, released, dragged at x << 16 | y
            GameEngine.queueCommand(1, mode - 4, state >> 16, state & 0xFFFF);
            return;
        }
        // A press arms the repeat after 300 ms, and any other key mode cancels it.
        if (mode == 0) {
            startDelay = 300L;
            tickTimeSum = state;
            sceneTarget = targetScene;
        } else {
            startDelay = 0L;
        }
        GameEngine.queueCommand(0, mode, state, targetScene);
    }

    private static void queueCommand(int type, int cmd, int state, int scene) {
        // The whole fill-and-enqueue sequence must hold the lock, because update reads
        // commandScene during its dequeue.
        synchronized (commandQueue) {
            commandScene[0] = type;
            commandScene[1] = cmd;
            commandScene[2] = state;
            commandScene[3] = scene;
            UiUtil.enqueue(commandQueue, commandScene);
        }
    }

    public static void resetState() {
        StateStack.unwind();
        lastGlobalState = 2;
    }

    public static void init() {
        ResourceCache.init();
        ScreenGraphics.init(Platform.getWidth(), Platform.getHeight());
        System.currentTimeMillis();
        UiUtil.allocBitSets();
    }

    public static void unlockAll() {
        allUnlocked = true;
    }

    public static void runAction(int action) {
        StateStack.goToState(action);
    }

    public static void clearAll() {
        // Registers the saved commands with the platform again, then restarts the tick clock and
        // the request code. initFrameTimes makes GameMidlet's averaged dt start again at 40 ms.
        Platform.clearCommands();
        for (int i = 0; i < commandCount; ++i) {
            Platform.addCommand(commands[i], 0);
        }
        frameTimer = 0;
        elapsedTicks = 0;
        lastGlobalState = 0;
        GameMidlet.instance.initFrameTimes();
    }

    public static boolean hasExitKey() {
        for (int i = 0; i < commandCount; ++i) {
            // True when command id 9, the one StateStack turns into a pause, is registered.
            if (commands[i] != 9) continue;
            return true;
        }
        return false;
    }
}
