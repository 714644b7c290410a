/*
 * Plays events through GameState.finishSession with results written straight into the results
 * table and ranked by Round.sortIndices, then checks bests, records, points, stage medals and the
 * seen-message flags. Each test starts from resetSession with six players and one lap, and career
 * tests first set the stage through Career.init. The last test saves with commitSelection, clears
 * the session again and reloads it to check that progress survives.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {

    @Before
    public void fresh() {
        GameState.resetSession();
        GameState.playerCount = 6;
        GameState.results = new int[6][3];
        GameState.lapCount = 1;
    }

    // event e played: player p's result, ranking as Round.advance sorts it
    private static void play(int e, int[] values) {
        GameState.levelIndex = e;
        GameState.currentMode = 48 + e;
        for (int p = 0; p < values.length; p++) {
            GameState.results[p][0] = values[p];
        }
        // The flag is set for the events ranked with the larger result first, as event 4 is, and
        // cleared for timed events such as 3.
        Round.sortIndices(6, e == 1 || e == 2 || e == 4 || e == 5 || e == 7 || e == 8);
        GameState.finishSession();
    }

    private static void startStage(int stage, boolean cup) {
        GameState.gameMode = 2;
        Career.stage = stage;
        Career.cupStage = cup;
        Career.init();
    }

    @Test
    public void eachMessageShowsOnce() {
        // Each bit is its own message: marking bit 3 seen leaves bit 4 unseen.
        assertTrue(GameState.isUnseen(1 << 3));
        GameState.markSeen(1 << 3);
        assertFalse(GameState.isUnseen(1 << 3));
        assertTrue(GameState.isUnseen(1 << 4));
    }

    @Test
    public void bestsAndRecordsKeepTheBetterValue() {
        GameState.gameMode = 0;
        Round.init();
        play(3, new int[] {17000, 16000, 18000, 19000, 20000, 21000});
        assertEquals(17000, GameState.bestValues[3]);
        // In mode 0 only player 0's result counts: the rival's 16000 does not become the record,
        // while player 0's 16000 in the next session does.
        assertEquals(16620, GameState.recordValues[3]);
        play(3, new int[] {16000, 15000, 1, 1, 1, 1});
        assertEquals(16000, GameState.bestValues[3]);
        assertEquals(16000, GameState.recordValues[3]);
        // A slower 18000 leaves both the best and the record at 16000.
        play(3, new int[] {18000, 1, 1, 1, 1, 1});
        assertEquals(16000, GameState.bestValues[3]);
        // higher is better in event 4; no valid result changes nothing
        play(4, new int[] {900, 100, 100, 100, 100, 100});
        assertEquals(900, GameState.recordValues[4]);
        play(4, new int[] {-1, 100, 100, 100, 100, 100});
        assertEquals(900, GameState.bestValues[4]);
    }

    @Test
    public void multiplayerBestsCountEveryPlayer() {
        GameState.gameMode = 1;
        Round.init();
        // In mode 1 every player counts, so player 1's 950 sets both the best and the record.
        play(4, new int[] {300, 950, 100, 100, 100, 100});
        assertEquals(950, GameState.bestValues[4]);
        assertEquals(950, GameState.recordValues[4]);
    }

    @Test
    public void stageMedalIsThePlaceAndOnlyImproves() {
        startStage(1, false);
        play(4, new int[] {500, 600, 100, 100, 100, 100});
        // Second place scores 8 points and stores place 2 as the stage's medal.
        assertEquals(2, GameState.stagePlaces[1]);
        assertEquals(8, GameState.totalPoints[0]);
        startStage(1, false);
        // Sixth place leaves the stored 2; the later win lowers it to 1.
        play(4, new int[] {50, 600, 500, 400, 300, 200});
        assertEquals(2, GameState.stagePlaces[1]);
        startStage(1, false);
        play(4, new int[] {700, 600, 500, 400, 300, 200});
        assertEquals(1, GameState.stagePlaces[1]);
    }

    @Test
    public void cupMedalComesFromPointsAfterItsLastEvent() {
        startStage(3, true);
        // In a two-event cup no medal is stored after turn 0; it comes from the point totals after
        // turn 1.
        Career.cupEventCount = 2;
        Round.turn = 0;
        play(4, new int[] {100, 700, 600, 500, 400, 300});
        assertEquals(0, GameState.stagePlaces[3]);
        Round.turn = 1;
        play(4, new int[] {900, 100, 800, 200, 300, 400});
        // player 0: 1 + 10 points; player 1: 10 + 1; player 2: 8 + 8 = 16
        assertEquals(16, GameState.totalPoints[2]);
        assertEquals(2, GameState.stagePlaces[3]);
    }

    @Test
    public void progressSurvivesSaveAndLoad() {
        GameState.stagePlaces[0] = 1;
        GameState.stagePlaces[1] = 3;
        GameState.stagePlaces[2] = 2;
        GameState.bestValues[6] = 40000;
        GameState.chosenAthlete = 5;
        GameState.markSeen(1 << 6);
        // The athlete chosen here comes back as careerAthlete after resetSession and
        // loadScreenData.
        GameState.commitSelection();
        GameState.resetSession();
        GameState.loadScreenData();
        assertEquals(5, GameState.careerAthlete);
        assertEquals(3, GameState.stagePlaces[1]);
        assertEquals(40000, GameState.bestValues[6]);
        assertFalse(GameState.isUnseen(1 << 6));
        assertTrue(GameState.isUnseen(1 << 7));
        // three medals open the first cup, not the stages after it
        assertTrue(Career.unlocked[3]);
        assertFalse(Career.unlocked[4]);
    }
}
