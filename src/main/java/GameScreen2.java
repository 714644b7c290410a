public final class GameScreen2 extends Round {
	public static void init() {
            GameState.itemCount = 6;
            Round.init();
            GameState.itemScores = new int[ 6 ];
            dirty = true;
            (GameState.itemTypes = new int [ GameState.itemCount ])[ 0 ] = GameState.defaultItem;
            fillDistinct( GameState.itemTypes );
            paused       = false;
            finished = false;
            flags = 0;
            int selectCount;
            if ( ( ( selectCount = GameState.records[ difficulty ] ) <= 0 ) || ( selectCount > 3 ) ) {
                if ( singlePlayer ) {
                    flags |= 4;
                    return;
                }
                flags |= 1;
            }
	}

        public static boolean[] completed;
        public static int difficulty;
        public static boolean singlePlayer;
        public static int[] pathNodes;
        public static int pathLength;
        static boolean paused;
        public static boolean finished;
        public static int flags;
}
