import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {

    @Before
    public void fresh() {
        GameScreen3.resetSession();
        GameScreen3.playerCount = 6;
        GameScreen3.results = new int[6][3];
        GameScreen3.lapCount = 1;
    }

    // event e played: player p's result, ranking as Round.advance sorts it
    private static void play(int e, int[] values) {
        GameScreen3.levelIndex = e;
        GameScreen3.currentMode = 48 + e;
        for (int p = 0; p < values.length; p++) {
            GameScreen3.results[p][0] = values[p];
        }
        Round.sortIndices(6, e == 1 || e == 2 || e == 4 || e == 5 || e == 7 || e == 8);
        GameScreen3.finishSession();
    }

    private static void startStage(int stage, boolean cup) {
        GameScreen3.gameMode = 2;
        GameScreen2.difficulty = stage;
        GameScreen2.singlePlayer = cup;
        GameScreen2.init();
    }

    @Test
    public void eachMessageShowsOnce() {
        assertTrue(GameScreen3.hasFlag(1 << 3));
        GameScreen3.consumeFlag(1 << 3);
        assertFalse(GameScreen3.hasFlag(1 << 3));
        assertTrue(GameScreen3.hasFlag(1 << 4));
        assertTrue(GameScreen3.isFlagSet(4096));
        GameScreen3.unlock(4096);
        assertFalse(GameScreen3.isFlagSet(4096));
        GameScreen3.setFlag(1 << 13);
        assertFalse(GameScreen3.isFlagSet(1 << 13));
        assertTrue(GameScreen3.isFlagSet(1 << 18));
    }

    @Test
    public void bestsAndRecordsKeepTheBetterValue() {
        GameScreen3.gameMode = 0;
        Round.init();
        play(3, new int[] {17000, 16000, 18000, 19000, 20000, 21000});
        assertEquals(17000, GameScreen3.bestValues[3]);
        assertEquals(16620, GameScreen3.recordValues[3]);
        play(3, new int[] {16000, 15000, 1, 1, 1, 1});
        assertEquals(16000, GameScreen3.bestValues[3]);
        assertEquals(16000, GameScreen3.recordValues[3]);
        play(3, new int[] {18000, 1, 1, 1, 1, 1});
        assertEquals(16000, GameScreen3.bestValues[3]);
        // higher is better in event 4; no valid result changes nothing
        play(4, new int[] {900, 100, 100, 100, 100, 100});
        assertEquals(900, GameScreen3.recordValues[4]);
        play(4, new int[] {-1, 100, 100, 100, 100, 100});
        assertEquals(900, GameScreen3.bestValues[4]);
    }

    @Test
    public void multiplayerBestsCountEveryPlayer() {
        GameScreen3.gameMode = 1;
        Round.init();
        play(4, new int[] {300, 950, 100, 100, 100, 100});
        assertEquals(950, GameScreen3.bestValues[4]);
        assertEquals(950, GameScreen3.recordValues[4]);
    }

    @Test
    public void stageMedalIsThePlaceAndOnlyImproves() {
        startStage(1, false);
        play(4, new int[] {500, 600, 100, 100, 100, 100});
        assertEquals(2, GameScreen3.levelStates[1]);
        assertEquals(8, GameScreen3.totalPoints[0]);
        startStage(1, false);
        play(4, new int[] {50, 600, 500, 400, 300, 200});
        assertEquals(2, GameScreen3.levelStates[1]);
        startStage(1, false);
        play(4, new int[] {700, 600, 500, 400, 300, 200});
        assertEquals(1, GameScreen3.levelStates[1]);
    }

    @Test
    public void cupMedalComesFromPointsAfterItsLastEvent() {
        startStage(3, true);
        GameScreen2.pathLength = 2;
        Round.turn = 0;
        play(4, new int[] {100, 700, 600, 500, 400, 300});
        assertEquals(0, GameScreen3.levelStates[3]);
        Round.turn = 1;
        play(4, new int[] {900, 100, 800, 200, 300, 400});
        // player 0: 1 + 10 points; player 1: 10 + 1; player 2: 8 + 8 = 16
        assertEquals(16, GameScreen3.totalPoints[2]);
        assertEquals(2, GameScreen3.levelStates[3]);
    }

    @Test
    public void progressSurvivesSaveAndLoad() {
        GameScreen3.levelStates[0] = 1;
        GameScreen3.levelStates[1] = 3;
        GameScreen3.levelStates[2] = 2;
        GameScreen3.bestValues[6] = 40000;
        GameScreen3.selectedOption = 5;
        GameScreen3.consumeFlag(1 << 6);
        GameScreen3.commitSelection();
        GameScreen3.resetSession();
        GameScreen3.loadScreenData();
        assertEquals(5, GameScreen3.currentSlot);
        assertEquals(3, GameScreen3.levelStates[1]);
        assertEquals(40000, GameScreen3.bestValues[6]);
        assertFalse(GameScreen3.hasFlag(1 << 6));
        assertTrue(GameScreen3.hasFlag(1 << 7));
        // three medals open the first cup, not the stages after it
        assertTrue(GameScreen2.completed[3]);
        assertFalse(GameScreen2.completed[4]);
    }
}
