package unnamed;

/**
 * Receives what LocationTracker learns from the built-in GPS: each fix, the outcome of starting it
 * (0 running, 1 access denied, 2 failed), a lost fix, and the stop.
 */
public interface LocationCallback {
    /**
     * Latitude and longitude in degrees, heading in degrees and speed in knots (-1 when the fix
     * has none), the date as "HH:MM:SS/DD.MM.YY" in GMT.
     */
    void onLocation(double latitude, double longitude, float heading, float speed, String coordinatesDate);

    void onStatus(int code);

    /**
     * Called once when a held fix is lost; the next fix comes through onLocation.
     */
    void turnOff();

    void stop();
}
