/*
 * Plain track record; each instance takes its serial id from a shared counter starting at 1.
 */
package unnamed;

public final class TrackInfo {
   public GeoPoint shape;
   public Point point;
   public String title = "";
   public int serialId;
   public int index;
   public String path;
   public static int nextId = 1;

   public TrackInfo() {
      this.serialId = nextId++;
   }
}
