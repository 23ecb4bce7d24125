package unnamed;

/**
 * The serving cell as the phone reports it (country code, operator id, area code and cell id), and
 * the position the server answered for it. Strings as they arrive, null when not given.
 */
public final class CellInfo {
    public String countryCode;
    public String operatorId;
    public String lac;
    public String cellId;
    /** When the phone entered this cell, in ms. */
    public long cellTime;

    /**
     * The position is kept as the server's text, not parsed.
     */
    public String latitude;
    public String longitude;
    public String nLatitude;
    public String nLongitude;
    /**
     * These two start empty, not null.
     */
    public String description = "";
    public String date = "";
    public int errorCode;
}
