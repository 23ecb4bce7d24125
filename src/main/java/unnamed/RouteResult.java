/*
 * Holder for a result: timestamp, timing fields, an item list, zoom and tile position, and
 * initially empty segments.
 */
package unnamed;

import java.util.Vector;

public final class RouteResult {
   public long timestamp;
   public int nextUpdateMs;
   public int informerExpireMs;
   public int jamsExpireMs;
   public static int defaultTimeoutMs = 15000;
   public Vector items = new Vector();
   public int zoom;
   public int tileX;
   public int tileY;
   public RouteSegment[] segments = new RouteSegment[0];

}
