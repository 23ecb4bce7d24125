package unnamed;

/**
 * A geographic position in degrees.
 */
public final class GeoPoint {
   /**
    * No range is enforced; the values are kept as given.
    */
   public double lat;
   public double lon;

   public GeoPoint() {
   }

   public GeoPoint(double lat, double lon) {
      this.lat = lat;
      this.lon = lon;
   }
}
