import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules of the events, played through GameScreen3 with a scene of bare
// entities (no sprites) and keys sent as StateStack sends them.
public class EventsTest {

    @Before
    public void session() {
        GameScreen3.gameMode = 0;
        GameScreen3.playerCount = 6;
        // the default records, no bests
        SaveData.reset();
        GameScreen3.recordValues = SaveData.slotValues;
        GameScreen3.bestValues = SaveData.slotFlags;
        GameScreen3.feedbackMuted = true;
        GameScreen3.rhythmFeedbackMuted = true;
        Round.init();
        EntityPool.reset();
        GameScreen3.cameraEntity = EntityPool.allocate(1, 0).slot;
    }

    private static int entity(int kind, int xCm, int extras) {
        PoolNode node = EntityPool.allocate(kind, 0);
        node.extra = new int[extras];
        node.extra[1] = 8;
        node.valuesA[0] = UiUtil.toFixed(xCm) / 100;
        return node.slot;
    }

    // a run from xCm to the finish at 0; the runner presses each key as its
    // swing peaks (good) or never, and fires at marks (jump) or not
    private static int run(int event, int xCm, boolean good, boolean jump) {
        GameScreen3.levelIndex = event;
        GameScreen3.goalObject = entity(17, xCm, 4);
        if (event == 11) {
            GameScreen3.sideIds = new int[10];
            for (int i = 0; i < 10; i++) {
                GameScreen3.sideIds[i] = entity(19, -35000 + i * 3000, 12);
            }
        }
        GameScreen3.levelPositions = new int[12];
        GameScreen3.startEvent(48 + event);
        for (int t = 0; t < 20000 && !GameScreen3.attemptDone; t++) {
            int side = GameModeLogic.leadingSide();
            if (good && side > -1 && !GameModeLogic.pressed[side] && GameModeLogic.scoreFor(side) >= 4) {
                GameModeLogic.handleKey(48 + event, 0, side == 0 ? 52 : 54);
            }
            if (jump && GameScreen3.bonusReady[0]) {
                GameModeLogic.handleKey(48 + event, 0, 53);
            }
            GameScreen3.updatePhysics();
        }
        assertTrue(GameScreen3.attemptDone);
        return GameScreen3.results[0][0];
    }

    @Test
    public void sprintTimeFollowsThePresses() {
        int lazy = run(9, -10030, false, false);
        // no presses: the base speed of 3 m/s over 100.3 m
        assertEquals(33433, lazy, 40);
        int good = run(9, -10030, true, false);
        assertTrue(good < lazy * 2 / 3);
        assertEquals(good, GameScreen3.splits[0][0] + GameScreen3.splits[0][1]);
        // the rivals ran their splits and everyone has a place
        for (int p = 1; p < 6; p++) {
            assertTrue(GameScreen3.results[p][0] > 0);
        }
        assertEquals(5, GameScreen3.attemptCount);
    }

    @Test
    public void poolRacesAreScaledAndTheCapHolds() {
        // 110 m hurdles on a third-size track: 110 m at 3 m/s (less rounding)
        assertEquals(36840, run(3, -3667, false, false), 40);
        // and a good runner is held at 8 m/s
        run(3, -3667, true, false);
        assertEquals(65536 * 20 / 3000, GameModeLogic.computeRate());
        // 400 m: never faster than 7.75 m/s
        assertTrue(run(10, -13333, true, false) >= 51600);
    }

    @Test
    public void hurdlesAndBatonsNeedTheActionKey() {
        int jumped = run(11, -40030, true, true);
        int knocked = run(11, -40030, true, false);
        assertTrue(jumped < knocked);
        int passed = run(6, -13333, true, true);
        int dropped = run(6, -13333, true, false);
        assertTrue(passed < dropped);
        // the top speeds: 7.75 m/s over the 400 m hurdles, 12.5 m/s in the relay
        assertTrue(jumped >= 51600);
        assertTrue(passed >= 32000);
    }

    @Test
    public void longJumpNeedsTakeOffBeforeTheBoard() {
        assertEquals(-1, run(4, -5000, true, false));
        int jump = run(4, -5000, true, true);
        assertTrue(jump > 100);
        assertEquals(jump, GameScreen3.lastResult);
        // 9.76 m/s at the board: 9.52 m; 50 cm short of it: 50 cm less
        assertEquals(952, GameScreen3.jumpResult(1600, 0));
        assertEquals(902, GameScreen3.jumpResult(1600, 4096));
    }

    // limbo: bend (hold fire) to the bar's gauge target while passing under it
    private static int limbo(int margin) {
        GameScreen3.levelIndex = 0;
        GameScreen3.bridgeId = entity(22, -500, 2);
        GameScreen3.targetHeights = new int[GameScreen3.BARS.length];
        for (int i = 0; i < GameScreen3.BARS.length; i++) {
            GameScreen3.targetHeights[i] = 120 - GameScreen3.BARS[i];
        }
        GameScreen3.startEvent(48);
        for (int t = 0; t < 100000 && !GameScreen3.attemptDone; t++) {
            int pos = UiUtil.fromFixed(GameModeLogic.positions[0]);
            int target = GameScreen3.targetHeights[GameScreen3.roundNumber - 1];
            if (margin > 0 && !GameModeLogic.pressed[0] && pos < target + margin) {
                GameModeLogic.handleKey(48, 0, 53);
            } else if (GameModeLogic.pressed[0] && pos > target + 2 * margin) {
                GameModeLogic.handleKey(48, 1, 53);
            }
            GameScreen3.updatePhysics();
        }
        return GameScreen3.results[0][0];
    }

    @Test
    public void limboKeepsTheLowestBarCleared() {
        assertEquals(-1, limbo(0));
        int bar = limbo(8);
        assertTrue(bar > 0 && bar < 100);
        // three failures at the next, lower bar ended it
        assertTrue(GameScreen3.BARS[GameScreen3.roundNumber - 1] < bar);
    }

    @Test
    public void chargeIsMeasuredAtTheReleaseAndFullIsNoMark() {
        GameScreen3.levelIndex = 7;
        GameScreen3.bridgeId = entity(22, -500, 2);
        GameScreen3.targetHeights = new int[] {70};
        GameScreen3.startEvent(55);
        for (int t = 0; t < 200 && !GameScreen3.attemptDone; t++) {
            if (GameScreen3.roundActive && !GameModeLogic.pressed[0] && !GameModeLogic.pressed[1]) {
                GameModeLogic.handleKey(55, 0, 53);
            } else if (GameModeLogic.positions[0] > UiUtil.toFixed(60)) {
                GameModeLogic.handleKey(55, 1, 53);
            }
            GameScreen3.updatePhysics();
        }
        int result = GameScreen3.results[0][0];
        assertTrue(result > 4200 && result < 6000);
        assertEquals(6002, GameScreen3.chargeResult(696320 - 1) + 1, 1);
        GameScreen3.startEvent(55);
        for (int t = 0; t < 200 && !GameScreen3.attemptDone; t++) {
            if (GameScreen3.roundActive && !GameModeLogic.pressed[0]) {
                GameModeLogic.handleKey(55, 0, 53);
            }
            GameScreen3.updatePhysics();
        }
        assertEquals(0, GameScreen3.results[0][0]);
    }

    @Test
    public void hammerCountsHitsInTheZone() {
        GameScreen3.levelIndex = 2;
        GameScreen3.goalObject = entity(17, 0, 4);
        GameScreen3.startEvent(50);
        GameHud.setup(0);
        GameScreen3.streakIntact = true;
        for (int t = 0; t < 100000 && !GameScreen3.attemptDone; t++) {
            int pos = GameModeLogic.positions[0];
            int gap = GameModeLogic.gapWidth;
            if (!GameModeLogic.pressed[0] && pos > (2588672 - gap) / 2 + 8192 && pos < (2588672 + gap) / 2 - 8192) {
                boolean streak = GameScreen3.streakIntact;
                GameModeLogic.handleKey(50, 0, 53);
                // a hit in the zone leaves the streak as it was
                assertEquals(streak, GameScreen3.streakIntact);
            }
            GameScreen3.updatePhysics();
            GameHud.showResult = false;
        }
        int result = GameScreen3.results[0][0];
        assertTrue(result >= 1500 && result % 100 == 0);
    }

    @Test
    public void theArcheryAimMovesAlongTheKeysAxis() {
        GameModeLogic.init(5);
        GameHud.positions = new int[2];
        GameHud.moved = true;
        GameHud.speed = 1;
        GameScreen3.phaseTime = 3001;
        // right, with up held from the start
        GameModeLogic.handleKey(49, 0, 54);
        GameModeLogic.update();
        assertEquals(1, GameModeLogic.offsetX);
        assertEquals(-1, GameModeLogic.offsetY);
    }

    @Test
    public void archeryAndThrowScoring() {
        assertEquals(109, GameScreen3.archeryScore(0));
        assertEquals(100, GameScreen3.archeryScore(9));
        assertEquals(0, GameScreen3.archeryScore(200));
        // javelin: full power straight is 170 m, wide of the sector a foul
        assertEquals(17000, GameScreen3.throwResult(5, 81920, 0));
        assertEquals(-1, GameScreen3.throwResult(5, 81920, 500));
        assertTrue(GameScreen3.throwResult(5, 40960, 0) < GameScreen3.throwResult(5, 81920, 100));
        // discus: no foul, the angle off costs distance
        assertEquals(5500, GameScreen3.throwResult(8, 90000, 0));
        assertTrue(GameScreen3.throwResult(8, 81920, 600) < 3000);
        assertEquals(2997, GameScreen3.aimToStep(81920));
    }

    @Test
    public void aThrowIsScoredFromThePowerAndAngleAtTheSecondPress() {
        GameScreen3.levelIndex = 5;
        GameScreen3.specialObject = entity(20, 0, 5);
        GameScreen3.startEvent(53);
        for (int t = 0; t < 200 && !GameScreen3.attemptDone; t++) {
            if (t == 80) {
                GameModeLogic.handleKey(53, 0, 53);
            } else if (t == 120) {
                // the second press, less its sound
                GameScreen3.finishShot();
            }
            GameScreen3.updatePhysics();
        }
        int angle = Math.abs(GameScreen3.shotAngle);
        assertEquals(GameScreen3.throwResult(5, GameScreen3.aimX, angle), GameScreen3.results[0][0]);
        assertTrue(GameScreen3.results[0][0] == -1 ? angle > 450 : GameScreen3.results[0][0] > 0);
    }
}
