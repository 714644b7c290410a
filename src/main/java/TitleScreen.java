/**
 * Starts a six-athlete round whose first athlete is GameScreen.values[0], the rest set by
 * fillDistinct.
 */
public final class TitleScreen extends Round {
	public static void init() {           
            GameState.playerCount = 6;
            Round.init();
            dirty = true;
            (GameState.athletes = new int[GameState.playerCount])[0] = GameScreen.values[0];
            fillDistinct(GameState.athletes);
        }
}
