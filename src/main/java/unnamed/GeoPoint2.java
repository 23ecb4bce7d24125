/*
 * Named latitude/longitude point with region and city ids that default to -1.
 */
package unnamed;

public final class GeoPoint2 {

    public String name;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int regionId = -1;
    public int cityId = -1;
}
