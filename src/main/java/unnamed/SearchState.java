package unnamed;

/**
 * A route end: the point in map units, its geographic position (sent in the route request) and
 * where its icon goes on the screen.
 */
public final class SearchState {
    /**
     * primaryLink is in map units and screenPoint in screen pixels; they are not interchangeable.
     */
    public Point primaryLink;
    public GeoPoint connection;
    public Point screenPoint;
}
