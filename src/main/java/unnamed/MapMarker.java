package unnamed;

/**
 * One friend of the location service (ContactsManager's list): who it is, the last position the
 * service reported, and where it stands on the map. worldX/worldY are the position and
 * targetX/targetY a second point whose distance gives the accuracy circle's radius in pixels;
 * Images.setWaypoint sets them.
 */
public final class MapMarker {
    /**
     * The text fields start as empty strings rather than null.
     */
    public String id = "";
    public String nick = "";
    public String phone = "";
    /** Colour number of the contact icon; it also picks the icon in /lbs_contact.png. */
    public int color;
    public boolean online;
    /** The stored position is stale and is asked for again before showing. */
    public boolean needsRefresh;
    public boolean hasLocation;
    public double latitude;
    public double longitude;
    /**
     * Kept next to latitude/longitude; only the names tie them to that point.
     */
    public double nlatitude;
    public double nlongitude;
    public String description = "";
    public String date = "";
    /** Shown on the map. */
    public boolean selected;
    /** The accuracy circle is drawn. */
    public boolean enabled;
    public long worldX;
    public long worldY;
    public long targetX;
    public long targetY;
    /**
     * Accuracy circle radius in pixels: the distance from worldX/worldY to targetX/targetY.
     */
    public int radius;
}
