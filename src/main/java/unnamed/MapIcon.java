/*
 * Holds a map icon's label, image, raw bytes, path and track id. The copy constructor copies
 * references, so the copy shares the same Image and byte array.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapIcon {
  public String label;
  public Image  image;
  public byte[] data;
  public String path;
  public int    trackId;

  public static int count = 0;

  public MapIcon()
  {
    trackId = -1;
    label = "";
  }

  public MapIcon(MapIcon mapIcon)
  {
    trackId = mapIcon.trackId;
    label = mapIcon.label;
    image = mapIcon.image;
    data = mapIcon.data;
    path = mapIcon.path;
  }

}
