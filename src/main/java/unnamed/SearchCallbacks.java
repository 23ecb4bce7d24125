package unnamed;

/**
 * Receives the fixes that a Bluetooth GPS receiver sends, as BluetoothSearch passes them on.
 */
public interface SearchCallbacks {
    /**
     * One fix as the receiver wrote it: latitude as DDMM.ffff, longitude as DDDMM.ffff, heading
     * in degrees and speed in knots, the date as "HH:MM:SS/DD.MM.YY".
     */
    void onCoordinatesParsed(String latitude, String longitude, String heading, String speed, String coordinatesDate);

    /** The receiver reports that it has no fix. */
    void turnOff();

    /** The device inquiry has ended. */
    void fullyStop();
}
