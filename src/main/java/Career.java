/**
 * Sets up a six-athlete round with the career athlete in slot 0, the other slots filled by
 * fillDistinct, and holds the career's stage, cup and result state. init clears paused and
 * finished, then sets flag 4 in a cup stage or flag 1 otherwise when the stage's place count is
 * outside 1 to 3.
 */
public final class Career extends Round {
	public static void init() {
            GameState.playerCount = 6;
            Round.init();
            GameState.totalPoints = new int[ 6 ];
            dirty = true;
            (GameState.athletes = new int [ GameState.playerCount ])[ 0 ] = GameState.careerAthlete;
            fillDistinct( GameState.athletes );
            paused       = false;
            finished = false;
            flags = 0;
            int selectCount;
            if ( ( ( selectCount = GameState.stagePlaces[ stage ] ) <= 0 ) || ( selectCount > 3 ) ) {
                if ( cupStage ) {
                    flags |= 4;
                    return;
                }
                flags |= 1;
            }
	}

        public static boolean[] unlocked;
        public static int stage;
        public static boolean cupStage;
        public static int[] cupEvents;
        public static int cupEventCount;
        static boolean paused;
        public static boolean finished;
        public static int flags;
}
