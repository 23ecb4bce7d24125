/*
 * Pairs an index with a timestamp, both fixed at construction.
 */
package unnamed;

final class TimedId {
   public final int index;
   public final long timestamp;

   TimedId(int index, long timestamp) {
      this.index = index;
      this.timestamp = timestamp;
   }
}
