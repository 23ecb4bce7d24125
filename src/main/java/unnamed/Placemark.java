/*
 * Plain data record for a place: position, id, text fields, tags and Phone items. The constructor
 * gives every field a non-null empty value and sets id to -1.
 */
package unnamed;

public final class Placemark {

  public GeoPoint position;

  public int id;

  public String name;

  public String description;

  public String[] tags;

  public boolean hasCategory;

  public Phone[] items;

  public String url;

  public String hours;

  public String iconUrl;

  public String source;


  public Placemark()
  {
    position = new GeoPoint();
    id = -1;
    name = "";
    description = "";
    source = "";
    tags = new String[0];
    hasCategory = false;
    items = new Phone[0];
    url = "";
    hours = "";
    iconUrl = "";
  }

}
