public final class GameScreen2 extends Round {
	public static void init() {
            GameScreen3.playerCount = 6;
            Round.init();
            GameScreen3.totalPoints = new int[ 6 ];
            dirty = true;
            (GameScreen3.levelValues = new int [ GameScreen3.playerCount ])[ 0 ] = GameScreen3.currentSlot;
            fillDistinct( GameScreen3.levelValues );
            paused       = false;
            finished = false;
            flags = 0;
            int selectCount;
            if ( ( ( selectCount = GameScreen3.levelStates[ difficulty ] ) <= 0 ) || ( selectCount > 3 ) ) {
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
