import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules of the events, played through GameState with a scene of bare
// entities (no sprites) and keys sent as StateStack sends them.
public class EventsTest {

    @Before
    public void session() {
        GameState.gameMode = 0;
        GameState.playerCount = 6;
        // the default records, no bests
        SaveData.reset();
        // These share SaveData's arrays, so what an event writes to bests and records lands in the
        // save slots.
        GameState.recordValues = SaveData.slotValues;
        GameState.bestValues = SaveData.slotFlags;
        GameState.feedbackMuted = true;
        GameState.rhythmFeedbackMuted = true;
        Round.init();
        EntityPool.reset();
        GameState.cameraEntity = EntityPool.allocate(1, 0).slot;
    }

    private static int entity(int kind, int xCm, int extras) {
        PoolNode node = EntityPool.allocate(kind, 0);
        node.extra = new int[extras];
        node.extra[1] = 8;
        // Centimetres become fixed-point metres, so -10030 puts the entity 100.3 m before the
        // finish at 0.
        node.valuesA[0] = UiUtil.toFixed(xCm) / 100;
        return node.slot;
    }

    // a run from xCm to the finish at 0; the runner presses each key as its
    // swing peaks (good) or never, and fires at marks (jump) or not
    private static int run(int event, int xCm, boolean good, boolean jump) {
        GameState.levelIndex = event;
        GameState.goalObject = entity(17, xCm, 4);
        // Only event 11 places these: ten entities 30 m apart, from 350 m to 80 m before the
        // finish.
        if (event == 11) {
            GameState.sideIds = new int[10];
            for (int i = 0; i < 10; i++) {
                GameState.sideIds[i] = entity(19, -35000 + i * 3000, 12);
            }
        }
        GameState.levelPositions = new int[12];
        // A mode code is 48 plus the event number, and handleKey must be given the same code.
        GameState.startEvent(48 + event);
        // The tick cap stops a run that never finishes, so the assert below fails instead of the
        // test hanging.
        for (int t = 0; t < 20000 && !GameState.attemptDone; t++) {
            int side = GameModeLogic.leadingSide();
            // Keys 52 and 54 are MIDP KEY_NUM4 and KEY_NUM6, one for each side; a side is pressed
            // only when it is not already down and scores at least 4.
            if (good && side > -1 && !GameModeLogic.pressed[side] && GameModeLogic.scoreFor(side) >= 4) {
                GameModeLogic.handleKey(48 + event, 0, side == 0 ? 52 : 54);
            }
            if (jump && GameState.markInReach[0]) {
                // Key 53 is KEY_NUM5, the action key.
                GameModeLogic.handleKey(48 + event, 0, 53);
            }
            GameState.updatePhysics();
        }
        assertTrue(GameState.attemptDone);
        return GameState.results[0][0];
    }

    @Test
    public void sprintTimeFollowsThePresses() {
        // 100.3 m at 3 m/s is 33.433 s, or 33433 ms.
        int lazy = run(9, -10030, false, false);
        // no presses: the base speed of 3 m/s over 100.3 m
        assertEquals(33433, lazy, 40);
        int good = run(9, -10030, true, false);
        assertTrue(good < lazy * 2 / 3);
        // The result is the sum of the two splits exactly, with no rounding between them.
        assertEquals(good, GameState.splits[0][0] + GameState.splits[0][1]);
        // the rivals ran their splits and everyone has a place
        for (int p = 1; p < 6; p++) {
            assertTrue(GameState.results[p][0] > 0);
        }
        // Six players, less the human one.
        assertEquals(5, GameState.rivalCount);
    }

    @Test
    public void poolRacesAreScaledAndTheCapHolds() {
        // 110 m hurdles on a third-size track: 110 m at 3 m/s (less rounding)
        assertEquals(36840, run(3, -3667, false, false), 40);
        // and a good runner is held at 8 m/s
        run(3, -3667, true, false);
        // With integer division this is 436.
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
        // 400 m at 12.5 m/s is 32 s.
        assertTrue(passed >= 32000);
    }

    @Test
    public void longJumpNeedsTakeOffBeforeTheBoard() {
        // Without a take-off the jump has no mark, which is -1.
        assertEquals(-1, run(4, -5000, true, false));
        int jump = run(4, -5000, true, true);
        assertTrue(jump > 100);
        assertEquals(jump, GameState.lastResult);
        // 9.76 m/s at the board: 9.52 m; 50 cm short of it: 50 cm less
        assertEquals(952, GameState.jumpResult(1600, 0));
        assertEquals(902, GameState.jumpResult(1600, 4096));
    }

    // limbo: bend (hold fire) to the bar's gauge target while passing under it
    private static int limbo(int margin) {
        GameState.levelIndex = 0;
        GameState.bridgeId = entity(22, -500, 2);
        GameState.targetHeights = new int[GameState.BARS.length];
        for (int i = 0; i < GameState.BARS.length; i++) {
            // Each round's gauge target is 120 less that round's bar.
            GameState.targetHeights[i] = 120 - GameState.BARS[i];
        }
        GameState.startEvent(48);
        for (int t = 0; t < 100000 && !GameState.attemptDone; t++) {
            int pos = UiUtil.fromFixed(GameModeLogic.positions[0]);
            // roundNumber counts from 1.
            int target = GameState.targetHeights[GameState.roundNumber - 1];
            // A margin of 0 never bends, so no bar is cleared.
            if (margin > 0 && !GameModeLogic.pressed[0] && pos < target + margin) {
                GameModeLogic.handleKey(48, 0, 53);
            } else if (GameModeLogic.pressed[0] && pos > target + 2 * margin) {
                GameModeLogic.handleKey(48, 1, 53);
            }
            GameState.updatePhysics();
        }
        return GameState.results[0][0];
    }

    @Test
    public void limboKeepsTheLowestBarCleared() {
        assertEquals(-1, limbo(0));
        int bar = limbo(8);
        assertTrue(bar > 0 && bar < 100);
        // three failures at the next, lower bar ended it
        assertTrue(GameState.BARS[GameState.roundNumber - 1] < bar);
    }

    @Test
    public void chargeIsMeasuredAtTheReleaseAndFullIsNoMark() {
        GameState.levelIndex = 7;
        GameState.bridgeId = entity(22, -500, 2);
        GameState.targetHeights = new int[] {70};
        GameState.startEvent(55);
        for (int t = 0; t < 200 && !GameState.attemptDone; t++) {
            if (GameState.roundActive && !GameModeLogic.pressed[0] && !GameModeLogic.pressed[1]) {
                GameModeLogic.handleKey(55, 0, 53);
            } else if (GameModeLogic.positions[0] > UiUtil.toFixed(60)) {
                GameModeLogic.handleKey(55, 1, 53);
            }
            GameState.updatePhysics();
        }
        int result = GameState.results[0][0];
        assertTrue(result > 4200 && result < 6000);
        assertEquals(6002, GameState.chargeResult(696320 - 1) + 1, 1);
        // The same event again, held to the end with no release: a full charge scores 0.
        GameState.startEvent(55);
        for (int t = 0; t < 200 && !GameState.attemptDone; t++) {
            if (GameState.roundActive && !GameModeLogic.pressed[0]) {
                GameModeLogic.handleKey(55, 0, 53);
            }
            GameState.updatePhysics();
        }
        assertEquals(0, GameState.results[0][0]);
    }

    @Test
    public void hammerCountsHitsInTheZone() {
        GameState.levelIndex = 2;
        GameState.goalObject = entity(17, 0, 4);
        GameState.startEvent(50);
        GameHud.setup(0);
        GameState.streakIntact = true;
        for (int t = 0; t < 100000 && !GameState.attemptDone; t++) {
            int pos = GameModeLogic.positions[0];
            int gap = GameModeLogic.gapWidth;
            // The zone is gapWidth wide, centred at 2588672 / 2; the press stays 8192 inside each
            // edge.
            if (!GameModeLogic.pressed[0] && pos > (2588672 - gap) / 2 + 8192 && pos < (2588672 + gap) / 2 - 8192) {
                boolean streak = GameState.streakIntact;
                GameModeLogic.handleKey(50, 0, 53);
                // a hit in the zone leaves the streak as it was
                assertEquals(streak, GameState.streakIntact);
            }
            GameState.updatePhysics();
            GameHud.showResult = false;
        }
        int result = GameState.results[0][0];
        // Hammer results come in whole hundreds.
        assertTrue(result >= 1500 && result % 100 == 0);
    }

    @Test
    public void theArcheryAimMovesAlongTheKeysAxis() {
        GameModeLogic.init(5);
        GameHud.positions = new int[2];
        GameHud.moved = true;
        GameHud.speed = 1;
        GameState.phaseTime = 3001;
        // right, with up held from the start
        GameModeLogic.handleKey(49, 0, 54);
        GameModeLogic.update();
        assertEquals(1, GameModeLogic.offsetX);
        assertEquals(-1, GameModeLogic.offsetY);
    }

    @Test
    public void archeryAndThrowScoring() {
        assertEquals(109, GameState.archeryScore(0));
        assertEquals(100, GameState.archeryScore(9));
        // A score of 0 is given far from the centre.
        assertEquals(0, GameState.archeryScore(200));
        // javelin: full power straight is 170 m, wide of the sector a foul
        assertEquals(17000, GameState.throwResult(5, 81920, 0));
        // An angle of 500 is wide of the javelin sector; 100 is not.
        assertEquals(-1, GameState.throwResult(5, 81920, 500));
        assertTrue(GameState.throwResult(5, 40960, 0) < GameState.throwResult(5, 81920, 100));
        // discus: no foul, the angle off costs distance
        assertEquals(5500, GameState.throwResult(8, 90000, 0));
        assertTrue(GameState.throwResult(8, 81920, 600) < 3000);
        assertEquals(2997, GameState.powerToStep(81920));
    }

    @Test
    public void aThrowIsScoredFromThePowerAndAngleAtTheSecondPress() {
        GameState.levelIndex = 5;
        GameState.specialObject = entity(20, 0, 5);
        GameState.startEvent(53);
        for (int t = 0; t < 200 && !GameState.attemptDone; t++) {
            if (t == 80) {
                GameModeLogic.handleKey(53, 0, 53);
            } else if (t == 120) {
                // the second press, less its sound
                GameState.finishShot();
            }
            GameState.updatePhysics();
        }
        // The sign is dropped, so a throw wide to either side is judged the same way.
        int angle = Math.abs(GameState.shotAngle);
        assertEquals(GameState.throwResult(5, GameState.power, angle), GameState.results[0][0]);
        // Only an angle past 450 may foul.
        assertTrue(GameState.results[0][0] == -1 ? angle > 450 : GameState.results[0][0] > 0);
    }
}
