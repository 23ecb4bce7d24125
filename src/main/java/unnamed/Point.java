package unnamed;

/**
 * A point in the map's own units (see Mercator): x grows east, y grows south.
 */
public final class Point {
   public long x;
   public long y;

   public Point() {
   }

   public Point(long x, long y) {
      this.x = x;
      this.y = y;
   }

   public Point(Point other) {
      this(other.x, other.y);
   }
}
