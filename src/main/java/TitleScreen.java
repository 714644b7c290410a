public final class TitleScreen extends Round {
	public static void init() {           
            GameState.itemCount = 6;
            Round.init();
            dirty = true;
            (GameState.itemTypes = new int[GameState.itemCount])[0] = GameScreen.values[0];
            fillDistinct(GameState.itemTypes);
        }
}
