package unnamed;

/**
 * The network's last known state as NetworkWorker reports it: 1 online, 2 requests cancelled
 * (offline), 3 the connection failed.
 */
final class NetStatus {
	private static NetStatus instance;

	/**
	 * One of the three codes in the class comment; 0 until first set.
	 */
	private byte state;

	static NetStatus getInstance() {
		if (instance == null) {
			instance = new NetStatus();
		}
		return instance;
	}

	final void setState(byte state) {
		this.state = state;
	}
}
