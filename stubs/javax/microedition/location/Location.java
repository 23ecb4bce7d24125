// Stand-in for javax.microedition.location.Location (JSR-179, Location API): one fix of the
// phone's location provider. Only the members the program calls; an invalid fix (no position
// known) has no coordinates.
package javax.microedition.location;

public class Location {
    /** Location method: the fix comes from a satellite receiver. */
    public static final int MTE_SATELLITE = 1;

    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;
    private long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Ground speed in metres per second, NaN when not known. */
    public float getSpeed() {
        return speed;
    }

    /** Course over ground in degrees from true north, NaN when not known. */
    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Always satellite, even for an invalid fix; JSR-179 gives a combination of method bits.
     */
    public int getLocationMethod() {
        return MTE_SATELLITE;
    }
}
