/*
 * Holds one GPS and cell reading queued by WifiPoolReporter; speed and course of -1 mean absent,
 * and zero coordinates mean no fix.
 */
package unnamed;

public final class LocationSample {
	public String status;
	public String timestamp;
	public double latitude;
	public double longitude;
	public int speed;
	public int course;
	public String cellId;
	public String lac;
	public String operatorId;
	public String countryCode;
	public long cellTime;

	public LocationSample() {
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.speed = -1;
		this.course = -1;
		this.cellId = null;
		this.lac = null;
		this.operatorId = null;
		this.countryCode = null;
	}
}
