/*
 * Mutable data record ordered by priority alone through compareTo; the copy constructor copies
 * every field except count, which starts at 0.
 */
package unnamed;

public final class SortableRecord implements IndexResolver {
   public long timestamp;
   public long priority;
   public int code;
   public String label;
   public byte kind;
   public int flags;
   public int count;

   public SortableRecord() {
   }

   public SortableRecord(SortableRecord other) {
      this.timestamp = other.timestamp;
      this.priority = other.priority;
      this.code = other.code;
      this.label = other.label;
      this.kind = other.kind;
      this.flags = other.flags;
   }

   public final int compareTo(Object o) {
      // Compares rather than subtracts, so long priorities far apart cannot overflow the int
      // result.
      return this.priority < ((SortableRecord)o).priority?-1:(this.priority > ((SortableRecord)o).priority?1:0);
   }
}
