/*
 * Holds a vector of items together with a flag marking that they changed.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
  public Vector items = new Vector();
  public boolean dirty;
}
