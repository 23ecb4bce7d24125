// Stand-in for javax.microedition.location.QualifiedCoordinates (JSR-179, Location API): the
// position of a fix in WGS84 degrees. Only the members the program calls.
package javax.microedition.location;

public class QualifiedCoordinates {
    private double latitude;
    private double longitude;

    /**
     * Unlike JSR-179, the coordinates are not range-checked.
     */
    public QualifiedCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
