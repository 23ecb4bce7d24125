/*
 * Plain data holder for one point of interest and its loading state; the timeouts are in
 * milliseconds, two minutes, five minutes and fifteen seconds.
 */
package unnamed;

public final class Poi {
	static int SHORT_TIMEOUT = 1000 * 60 * 2;
	static int LONG_TIMEOUT = 1000 * 60 * 5;
	static int RETRY_DELAY = 1000 * 15;
	
	public GeoPoint position = new GeoPoint();
	public Point tile = new Point();
	public int count;
	public int requestId;
	public String message;
	public String error;
	public boolean loading;
	public static String defaultText = "";
	public String url, title, content;
	public int categoryIdx;
	public String pointId;
	public int vote;
	public String voteDate;
	public boolean noVoting;
}
