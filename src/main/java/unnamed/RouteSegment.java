/*
 * Data holder for a GeoPoint, owning Point, index and kind.
 */
package unnamed;

public final class RouteSegment {
	public GeoPoint		stateGroup = new GeoPoint();
	public Point		owner;
	public int			index;
	public byte			kind;
}
