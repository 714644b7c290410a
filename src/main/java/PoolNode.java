/**
 * A pooled node that holds slot, kind, data, two three-int arrays, list links and a sort priority.
 */
public final class PoolNode {
   public int slot;
   public int kind;
   public int data;
   public int[] valuesA;
   public int[] valuesB;
   public PoolNode prev;
   public PoolNode next;
   public int priority;
   public int[] extra;

   /**
    * Builds a list head: it links to itself, has slot -1 and has priority Integer.MIN_VALUE, so
    * sorting never moves a node past it.
    */
   public PoolNode() {
      this.valuesA = new int[3];
      this.valuesB = new int[3];
      this.slot = -1;
      this.next = this;
      this.prev = this;
      this.priority = Integer.MIN_VALUE;
   }

   public PoolNode(int slot) {
      this.valuesA = new int[3];
      this.valuesB = new int[3];
      this.slot = slot;
   }
}
