/*
 * Runs the game as a self-rescheduling Runnable. Each run() does one frame and then queues itself
 * again with Display.callSerially, until the app stops or pauses. The first run allocates an
 * eight-entry ring of frame times and initializes Platform. Each frame then averages the last
 * eight frame times, each capped at 500 ms, advances a trial-timeout counter and passes the
 * averaged dt to the subclass's tick. startApp, pauseApp and destroyApp only set flags that run()
 * acts on. repaintQueued, guarded by the instance lock, stops startApp from queuing a run while
 * one is still scheduled.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet
extends MIDlet
implements Runnable {
    /**
     * Time stamp of the previous frame; it is reset on resume so the paused time is not counted.
     */
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame durations in ms.
     */
    private int[] frameTimes;
    /**
     * Sum of the ring's values, each capped at 500; shifting it right by 3 gives the average.
     */
    private int accumulated;
    private boolean started;
    private boolean initialized;
    protected boolean stopped;
    private boolean destroyed;
    private boolean paused;
    /**
     * Set by startApp; the resume work is done inside run().
     */
    private boolean resumePending;
    /**
     * True while a run is scheduled or the loop is active; it is read and written only under the
     * instance lock.
     */
    private boolean repaintQueued;
    static GameMidlet instance;
    /**
     * Set by GameEngine.update while loading, so the next frame skips the trial-timeout count.
     */
    static boolean skipFrame;

    protected GameMidlet() {
        GameMidlet.instance = this;
        Platform.setMidlet(this);
    }

    public void run() {
        try {
            // One-time setup. changeState(2) comes after Platform.initialize.
            if (!this.initialized) {
                this.frameTimes = new int[8];
                this.initFrameTimes();
                Platform.initialize();
                this.changeState(2);
                this.initialized = true;
            }
            // Resume is finished here, in the loop, and not in startApp: state change, run state
            // and clearing of the pause flags.
            if (this.resumePending) {
                this.changeState(1);
                Platform.setRunState(1);
                this.paused = false;
                this.resumePending = false;
                Platform.flushFrame();
            }
            if (!this.paused && !this.stopped) {
                long now = System.currentTimeMillis();
                int dt = (int)(now - this.lastTime);
                this.lastTime = now;
                // Running sum: the capped value leaving the ring is subtracted and the capped new
                // dt is added. With all 40s (sum 320) and a dt of 700, the sum becomes 320 - 40 +
                // 500 = 780, an average of 97.
                this.accumulated -= Math.min(this.frameTimes[this.frameIndex], 500);
                this.accumulated += Math.min(dt, 500);
                this.frameTimes[this.frameIndex] = dt;
                // Wraps the index within 0..7.
                this.frameIndex = this.frameIndex + 1 & 7;
                int avgDt = this.accumulated >> 3;
                if (!GameMidlet.skipFrame) {
                    TrialManager lastDt = Platform.getTrialManager();
                    int n = this.frameIndex - 1;
                    // Reads back the raw dt just stored; index -1 wraps to 7.
                    int lastDt2 = this.frameTimes[n < 0 ? 7 : n];
                    // When an exit has been requested and a timeout is set, raw frame time is
                    // added up. Once the total passes timeoutMillis, formIndex becomes 1, the
                    // request is cleared and state 5 is entered.
                    if (lastDt.exitRequested && lastDt.timeoutMillis != 0) {
                        lastDt.pendingCount += lastDt2;
                        if (lastDt.pendingCount > lastDt.timeoutMillis) {
                            lastDt.formIndex = 1;
                            lastDt.exitRequested = false;
                            GameMidlet.instance.changeState(5);
                        }
                    }
                }
                GameMidlet.skipFrame = false;
                Platform.beginFrame();
                this.tick(avgDt);
                Platform.setRunState(2);
                Platform.flushFrame();
            }
            // A 1 ms sleep gives the device a chance to run other work between frames.
            Thread.sleep(1L);
        }
        catch (Exception ignored) {
            // a failed frame is dropped; the next one is still scheduled below
        }
        finally {
            // checked under the lock startApp takes, so that a resume that
            // found this frame still queued gets the next one
            synchronized (this) {
                // When the app is stopped, or paused with no resume pending, the loop ends and
                // repaintQueued is cleared so that a later startApp can queue a run; otherwise the
                // next frame is queued.
                if (this.stopped || this.paused && !this.resumePending) {
                    this.repaintQueued = false;
                } else {
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }
        // Shutdown after a stop. When destroyApp(true) has already run changeState(3), destroyed
        // is set and this path is skipped.
        if (this.stopped && !this.destroyed) {
            Platform.stopSound();
            Platform.stopMusic();
            this.changeState(3);
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Platform.stopSound();
        Platform.stopMusic();
        // For an unconditional destroy the state change happens now, and destroyed stops run()
        // from also calling notifyDestroyed.
        this.destroyed = unconditional;
        this.stopped = true;
        if (unconditional) {
            this.changeState(3);
        }
    }

    protected void pauseApp() {
        // A repeated pause is ignored, so audio and state are changed only once.
        if (!this.paused) {
            Platform.pauseAudio();
            Platform.stopSound();
            this.changeState(0);
            Platform.setRunState(0);
            this.paused = true;
        }
    }

    protected void startApp() {
        // Resume: lastTime is reset first, so the pause length is not taken as a frame time.
        if (this.started && this.paused) {
            this.lastTime = System.currentTimeMillis();
            this.resumePending = true;
            synchronized (this) {
                // A run is queued only when the loop has ended; if one is still queued, it will
                // see resumePending.
                if (this.paused && !this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        // First start: the first run is queued, and it does the one-time setup.
        if (!this.started) {
            Platform.setVisible(true);
            synchronized (this) {
                if (!this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void tick(int dt);

    public abstract void handleEvent(int event, int param);

    public abstract void changeState(int state);

    /**
     * Seeds the ring with 40 ms in every slot and the sum with 320 (8 × 40), so the first averaged
     * dt is 40. frameTimes must already be allocated.
     */
    protected final void initFrameTimes() {
        this.lastTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.accumulated = 320;
    }

    public void paintOverlay(Graphics g) {
    }

    public void onTransitionComplete() {
    }

    /**
     * Returns false only when platformRequest throws. When the platform says the app must exit
     * first, destroyApp(false) stops the loop, which then calls notifyDestroyed.
     */
    public static boolean launchUrl(String u) {
        boolean ok = true;
        try {
            if (instance.platformRequest(u)) {
                instance.destroyApp(false);
            }
        }
        catch (Exception ignored) {
            ok = false;
        }
        return ok;
    }
}
