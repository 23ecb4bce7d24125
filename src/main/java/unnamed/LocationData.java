/*
 * Holds the text, coordinates, zoom, time values and latitude/longitude bounding box of one
 * location entry; this class itself contains no logic.
 */
package unnamed;

public final class LocationData
{
  public String text = "";
  public String hint = "";
  public boolean visible = false;
  String label = "";
  double latitude;
  double longitude;
  double radius;
  double scale;
  int zoom;
  long startTime;
  long endTime;
  long createdAt;
  long updatedAt;
  boolean enabled = false;
  String url = "";
  double minLatitude;
  double minLongitude;
  double maxLatitude;
  double maxLongitude;
  public boolean selected;
}
