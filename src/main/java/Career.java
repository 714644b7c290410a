public final class Career extends Round {
	public static void init() {
            GameState.playerCount = 6;
            Round.init();
            GameState.totalPoints = new int[ 6 ];
            dirty = true;
            (GameState.levelValues = new int [ GameState.playerCount ])[ 0 ] = GameState.currentSlot;
            fillDistinct( GameState.levelValues );
            paused       = false;
            finished = false;
            flags = 0;
            int selectCount;
            if ( ( ( selectCount = GameState.levelStates[ difficulty ] ) <= 0 ) || ( selectCount > 3 ) ) {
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
