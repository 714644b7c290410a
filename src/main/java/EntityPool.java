/**
 * Keeps a growable array of reusable nodes, with two circular doubly linked lists threaded through
 * them. allocate reuses the lowest freed slot or appends a new one, then links the node into the
 * primary or secondary list by its kind; release unlinks it and marks the slot free. count is the
 * number of slots handed out since the last reset, and scans stop there. sortByPriority reorders
 * only the primary list.
 */
public final class EntityPool {
   private static PoolNode[] pool = new PoolNode[16];
   public static int count;
   public static final PoolNode primaryHead = new PoolNode();
   private static PoolNode secondaryHead = new PoolNode();

   public static PoolNode allocate(int kind, int data) {
      int i;
      // Stops at the first node whose slot is negative, the mark release leaves; i equals count
      // when every slot is live.
      for(i = 0; i != count && (pool[i]).slot >= 0; ++i) {
      }

      PoolNode node;
      if(i == count) {
         ++count;
         // When the array is full its capacity doubles, e.g. 16 becomes 32, and existing entries
         // keep their indices.
         if(i >= pool.length) {
            PoolNode[] oldPool = pool;
            int oldLen = pool.length;
            int gapStart = pool.length;
            int delta = pool.length;
            int index = gapStart;
            int len = oldLen;
            PoolNode[] grown = oldPool;
            if(delta >= 0) {
               if(grown.length < len + delta) {
                  PoolNode[] grown1 = new PoolNode[len + delta];
                  GameEngine.arraycopy(grown, 0, grown1, 0, len);
                  grown = grown1;
               }
            } else {
               index -= delta;
            }

            GameEngine.arraycopy(grown, index, grown, index + delta, len - index);
            pool = grown;
         }

         node = new PoolNode(i);
         pool[i] = node;
      } else {
         node = pool[i];
         node.slot = i;
      }

      node.kind = kind;
      node.data = data;
      // Bits 4 to 7 of kind pick the list: kind 0x12 goes to the primary list, 0x25 to the
      // secondary list, any other value to neither.
      if((kind & 240) == 16) {
         linkAfter(primaryHead, node);
      } else if((kind & 240) == 32) {
         linkAfter(secondaryHead, node);
      }

      return node;
   }

   public static void release(int index) {
      PoolNode node;
      if(((node = pool[index]).kind & 240) == 16 || (node.kind & 240) == 32) {
         unlink(node);
      }

      node.slot = -1;
      node.kind = 0;
   }

   public static void reset() {
      for(int i = 0; i < count; ++i) {
         if((pool[i]).slot != -1) {
            release(i);
         }

         // Entries are dropped, so the next allocate builds fresh nodes from index 0.
         pool[i] = null;
      }

      count = 0;
      primaryHead.next = primaryHead;
      primaryHead.prev = primaryHead;
   }

   public static PoolNode get(int i) {
      return pool[i];
   }

   private static void linkAfter(PoolNode anchor, PoolNode node) {
      node.next = anchor.next;
      node.prev = anchor;
      anchor.next = node;
      node.next.prev = node;
   }

   private static void unlink(PoolNode node) {
      PoolNode prev = node.prev;
      PoolNode next = node.next;
      prev.next = next;
      next.prev = prev;
   }

   public static void sortByPriority() {
      PoolNode node;
      for(node = primaryHead.next; node != primaryHead; node = node.next) {
         node.priority = (node.valuesA)[1];
      }

      node = primaryHead.next;
      // The head's priority is Integer.MIN_VALUE, so it stops every backward scan below.
      int maxPriority = primaryHead.priority;
      PoolNode next;
      // Insertion sort into ascending order: a node lower than the largest priority so far moves
      // back after the nearest predecessor not greater than it, e.g. 5,2,7 becomes 2,5,7; equal
      // priorities keep their order.
      for(; node != primaryHead; node = next) {
         int nodePriority = node.priority;
         next = node.next;
         if(nodePriority < maxPriority) {
            PoolNode prev;
            for(prev = node.prev; nodePriority < prev.priority; prev = prev.prev) {
            }

            unlink(node);
            linkAfter(prev, node);
         } else {
            maxPriority = nodePriority;
         }
      }

   }

   public static boolean hasKind20() {
      int i = count;

      do {
         if(--i < 0) {
            return false;
         }
      } while((pool[i]).kind != 20);

      return true;
   }
}
