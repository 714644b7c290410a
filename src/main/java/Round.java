/**
 * Simulates and ranks the computer players' results in a multi-lap contest; player 0 is never
 * generated, as every generating loop starts at 1. init sets an identity ranking and randomly
 * marks about half of the other players as special. rollValues draws each opponent's lap result
 * from per-level tables or recorded values, or sums the splits made by fillWeights, then ranks
 * everyone through sortIndices. advance ranks again and chooses the next lap or the end of the
 * session. summarize and formatDelta compare player 0's splits with the field, and rankOrder
 * orders players by total points.
 */
public class Round {
   public static int turn;
   public static boolean dirty;
   public static boolean started;
   public static int[] order;
   private static boolean[] special;
   /**
    * Indexed by levelIndex from 0 to 11; a bound of -1 marks a level whose results come from
    * splits, not from a bounded random draw.
    */
   private static int[] baseCosts = new int[]{115, 200, 2000, 50000, 250, 6000, 104000, 1000, 2000, 25000, 300000, 170000};
   private static int[] lowerBounds = new int[]{120, 62, 1500, -1, 100, 3000, -1, 500, 1500, -1, -1, -1};
   private static int[] upperBounds = new int[]{75, 90, 4000, -1, 700, 13000, -1, 3000, 3500, -1, -1, -1};

   public static void init() {
      turn = 0;
      GameState.ranking = new int[GameState.playerCount];
      order = new int[GameState.playerCount];

      for(int i = 0; i < GameState.playerCount; ++i) {
         GameState.ranking[i] = i;
         order[i] = i;
      }

      started = false;
      special = new boolean[GameState.playerCount];

      for(int i = 0; i < GameState.playerCount; ++i) {
         // Player 0 is never special; each other player is special with one chance in two.
         if(i > 0 && GameEngine.randomInt(2) == 0) {
            special[i] = true;
         } else {
            special[i] = false;
         }
      }

   }

   public static void advance() {
      // The levels listed here are the same ones rollValues treats as descending, so higher values
      // rank first for them.
      sortIndices(GameState.playerCount, GameState.levelIndex == 4 || GameState.levelIndex == 7 || GameState.levelIndex == 2 || GameState.levelIndex == 5 || GameState.levelIndex == 1 || GameState.levelIndex == 8);
      // Laps remain while lapIndex is below lapCount - 1; after the last lap the session is
      // finished.
      if(GameState.lapIndex < GameState.lapCount - 1) {
         StateStack.pushState(65);
      } else {
         StateStack.replaceState(64);
         GameState.finishSession();
      }

      // the contest has results: the tables show each row's athlete
      started = true;
      dirty = false;
   }

   /**
    * Index 0 is left as given, and each later entry is redrawn from randomInt(18) until it differs
    * from every earlier one. The loop only ends while an unused value remains, so the array must
    * not need more distinct values than that range offers.
    */
   public static void fillDistinct(int[] values) {
      for(int i = 1; i < values.length; ++i) {
         while(true) {
            values[i] = GameEngine.randomInt(18);
            boolean duplicate = false;

            for(int j = i - 1; j >= 0; --j) {
               if(values[i] == values[j]) {
                  duplicate = true;
                  break;
               }
            }

            if(!duplicate) {
               break;
            }
         }
      }

   }

   public static void rollValues() {
      int level = GameState.levelIndex;
      int lap = GameState.lapIndex;
      int base;
      if(GameState.useBaseCosts) {
         if(level == 1) {
            // Level 1 uses a third of its base value.
            base = baseCosts[level] / 3;
         } else {
            base = baseCosts[level];
         }
      } else if(level == 1) {
         base = GameState.recordValues[level] / 3;
      } else {
         base = GameState.recordValues[level];
      }

      // The draw ranges are the gaps between the base and each bound. For level 4 with base 250,
      // the lower gap is 150, giving 100 + randomInt(150). For level 0 with base 115, it is -5, so
      // the normal draw is 120 - randomInt(5).
      int lowerRange = base - lowerBounds[level];
      int upperRange = base - upperBounds[level];
      boolean descending = level == 4 || level == 7 || GameState.levelIndex == 2 || GameState.levelIndex == 5 || GameState.levelIndex == 1 || GameState.levelIndex == 8;

      for(int player = 1; player < GameState.playerCount; ++player) {
         if(descending) {
            if(special[player] && !GameState.useBaseCosts) {
               GameState.results[player][lap] = upperBounds[level] + GameEngine.randomInt(upperRange);
            } else {
               GameState.results[player][lap] = lowerBounds[level] + GameEngine.randomInt(lowerRange);
            }

            // Level 5 gives -1 with one chance in playerCount, and level 1 gives 0 with one chance
            // in twice that.
            if(level == 5 && GameEngine.randomInt(GameState.playerCount) == 0) {
               GameState.results[player][lap] = -1;
            }

            if(level == 1 && GameEngine.randomInt(GameState.playerCount << 1) == 0) {
               GameState.results[player][lap] = 0;
            }
         } else if(level == 0) {
            if(GameEngine.randomInt(GameState.playerCount) == 0) {
               GameState.results[player][lap] = -1;
            } else if(special[player] && !GameState.useBaseCosts) {
               GameState.results[player][lap] = upperBounds[level] - GameEngine.randomInt(-upperRange);
            } else {
               GameState.results[player][lap] = lowerBounds[level] - GameEngine.randomInt(-lowerRange);
            }
         } else {
            // For split-based levels the splits are added to the value already in results, so the
            // slot must start at zero for the sum to be right.
            int split = 0;

            while(split < GameState.splitCount) {
               GameState.results[player][lap] += GameState.splits[player][split];
               ++split;
            }
         }
      }

      sortIndices(GameState.playerCount, descending);
   }

   /**
    * For split-based levels, each opponent's total is the base plus a random extra of up to an
    * eighth (special players, non-base mode) or up to half of it, divided among the segments.
    * Levels 3 and 9 use 2/3 and 1/3. Level 6 uses 11, 8, 7 and 6 thirty-seconds, so base 104000
    * with no extra gives 35750 for the first segment. Level 10 gives a fifth first and ninths
    * after it. Level 11 gives two fifteenths to each segment and one to the last. count is used
    * only by levels 10 and 11.
    */
   public static void fillWeights(int count) {
      int level = GameState.levelIndex;
      int base;
      if(GameState.useBaseCosts) {
         base = baseCosts[level];
      } else {
         base = GameState.recordValues[level];
      }

      for(int player = 1; player < GameState.playerCount; ++player) {
         switch(level) {
         case 3:
         case 9:
            if(special[player] && !GameState.useBaseCosts) {
               GameState.splits[player][0] = 2 * (base + GameEngine.randomInt(base >> 3)) / 3;
               GameState.splits[player][1] = (base + GameEngine.randomInt(base >> 3)) / 3;
            } else {
               GameState.splits[player][0] = 2 * (base + GameEngine.randomInt(base >> 1)) / 3;
               GameState.splits[player][1] = (base + GameEngine.randomInt(base >> 1)) / 3;
            }
            break;
         case 6:
            if(special[player] && !GameState.useBaseCosts) {
               GameState.splits[player][0] = 11 * (base + GameEngine.randomInt(base >> 3)) >> 5;
               GameState.splits[player][1] = 8 * (base + GameEngine.randomInt(base >> 3)) >> 5;
               GameState.splits[player][2] = 7 * (base + GameEngine.randomInt(base >> 3)) >> 5;
               GameState.splits[player][3] = 6 * (base + GameEngine.randomInt(base >> 3)) >> 5;
            } else {
               GameState.splits[player][0] = 11 * (base + GameEngine.randomInt(base >> 1)) >> 5;
               GameState.splits[player][1] = 8 * (base + GameEngine.randomInt(base >> 1)) >> 5;
               GameState.splits[player][2] = 7 * (base + GameEngine.randomInt(base >> 1)) >> 5;
               GameState.splits[player][3] = 6 * (base + GameEngine.randomInt(base >> 1)) >> 5;
            }
            break;
         case 10:
            for(int segment = 0; segment < count; ++segment) {
               if(special[player] && !GameState.useBaseCosts) {
                  if(segment == 0) {
                     GameState.splits[player][segment] = (base + GameEngine.randomInt(base >> 3)) / 5;
                  } else {
                     GameState.splits[player][segment] = (base + GameEngine.randomInt(base >> 3)) / 9;
                  }
               } else if(segment == 0) {
                  GameState.splits[player][segment] = (base + GameEngine.randomInt(base >> 1)) / 5;
               } else {
                  GameState.splits[player][segment] = (base + GameEngine.randomInt(base >> 1)) / 9;
               }
            }
            break;
         case 11:
            for(int segment = 0; segment < count; ++segment) {
               int share;
               if(special[player] && !GameState.useBaseCosts) {
                  share = (base + GameEngine.randomInt(base >> 3)) / 15;
               } else {
                  share = (base + GameEngine.randomInt(base >> 1)) / 15;
               }

               if(segment == count - 1) {
                  GameState.splits[player][segment] = share;
               } else {
                  GameState.splits[player][segment] = share << 1;
               }
            }
         }
      }

   }

   /**
    * Returns {beaten, own, best}: own is player 0's split sum, best is the lowest opponent sum,
    * and beaten counts opponents with a lower sum than own. Player 0 comes first in the loop, so
    * own is complete before any comparison.
    */
   public static int[] summarize(int count) {
      int best = Integer.MAX_VALUE;
      int own = 0;
      int beaten = 0;

      for(int player = 0; player < GameState.playerCount; ++player) {
         int total = 0;

         for(int split = 0; split < count; ++split) {
            if(player == 0) {
               own += GameState.splits[player][split];
            } else {
               total += GameState.splits[player][split];
            }
         }

         if(player > 0) {
            if(total < best) {
               best = total;
            }

            if(total < own) {
               ++beaten;
            }
         }
      }

      return new int[]{beaten, own, best};
   }

   public static String[] formatDelta(int[] summary) {
      int rank = summary[0];
      int own = summary[1];
      int best = summary[2];
      // The first line is string 119 plus the number of opponents ahead.
      String[] lines = new String[]{ResourceCache.getString(rank + 119), null};
      // With no opponent ahead the gap is shown negative, as best minus own; otherwise it is
      // positive, as own minus best.
      if(rank == 0) {
         lines[1] = "-" + GameHud.formatValue(best - own, GameState.levelIndex, false, true);
      } else {
         lines[1] = "+" + GameHud.formatValue(own - best, GameState.levelIndex, false, true);
      }

      return lines;
   }

   /**
    * Insertion sort by totalPoints, highest first, into order, which init sized to playerCount.
    * The strict comparison keeps tied players in index order.
    */
   public static void rankOrder() {
      int[] sorted = new int[GameState.playerCount];
      GameEngine.fill(sorted, 0, GameState.playerCount, Integer.MIN_VALUE);

      for(int player = 0; player < GameState.playerCount; ++player) {
         int score = GameState.totalPoints[player];
         int slot = 0;

         while(slot < GameState.playerCount) {
            if(score > sorted[slot]) {
               // Shifts lower entries down one slot to open the insertion point.
               for(int k = GameState.playerCount - 1; k > slot; --k) {
                  sorted[k] = sorted[k - 1];
                  order[k] = order[k - 1];
               }

               sorted[slot] = score;
               order[slot] = player;
               break;
            }

            ++slot;
         }
      }

   }

   /**
    * Insertion sort of player indices by columnValue into GameState.ranking, highest first when
    * descending and lowest first otherwise. Sentinel fills let the first value always take slot 0.
    */
   public static void sortIndices(int count, boolean descending) {
      int[] sorted = new int[count];
      if(descending) {
         GameEngine.fill(sorted, 0, count, Integer.MIN_VALUE);

         for(int player = 0; player < count; ++player) {
            int value = GameModeLogic.columnValue(player);
            int slot = 0;

            while(slot < count) {
               if(value > sorted[slot]) {
                  for(int k = count - 1; k > slot; --k) {
                     sorted[k] = sorted[k - 1];
                     GameState.ranking[k] = GameState.ranking[k - 1];
                  }

                  sorted[slot] = value;
                  GameState.ranking[slot] = player;
                  break;
               }

               ++slot;
            }
         }
      } else {
         GameEngine.fill(sorted, 0, count, Integer.MAX_VALUE);

         for(int player = 0; player < count; ++player) {
            int value = GameModeLogic.columnValue(player);
            // missing or invalid results go to the end
            if(value <= 0) {
               // This value is still below the MAX_VALUE sentinel, so it is inserted. For values
               // 30, 0 and 20, the 0 becomes 2147483646 and the ranking ends as [2, 0, 1].
               value = 2147483646;
            }

            int slot = 0;

            while(slot < count) {
               if(value < sorted[slot]) {
                  for(int k = count - 1; k > slot; --k) {
                     sorted[k] = sorted[k - 1];
                     GameState.ranking[k] = GameState.ranking[k - 1];
                  }

                  sorted[slot] = value;
                  GameState.ranking[slot] = player;
                  break;
               }

               ++slot;
            }
         }
      }

   }
}
