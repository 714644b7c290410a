public final class TitleScreen extends Round {
	public static void init() {           
            GameScreen3.playerCount = 6;
            Round.init();
            dirty = true;
            (GameScreen3.levelValues = new int[GameScreen3.playerCount])[0] = GameScreen.values[0];
            fillDistinct(GameScreen3.levelValues);
        }
}
