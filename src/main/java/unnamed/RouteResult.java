package unnamed;

import java.util.Vector;

public final class RouteResult {
   public long timestamp;
   public int status;
   public int count;
   public int size;
   /**
    * Default timeout in milliseconds, 15 s.
    */
   public static int defaultTimeoutMs = 15000;
   public Vector items = new Vector();
   public int pending;
   public int errors;
   public int level;
   /**
    * Starts empty rather than null, so readers can iterate without a check.
    */
   public RouteSegment[] segments = new RouteSegment[0];

}
