/*
 * Connects to a Bluetooth serial service, either at a given URL or by trying each discovered
 * service record, and reads '$'-started, CRLF-ended sentences from it. startReading spawns a
 * thread whose run stops the tracker's timer, connects, reports success or failure to the
 * BluetoothSearch listener, then reads until the link fails or goes silent. Each complete sentence
 * is parsed into an ItemInfo and handed to the listener. The volatile flags let stop() on another
 * thread coordinate with the reader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements Runnable {
	private BluetoothClient worker = this;
	private InputStream input;
	private StreamConnection connection;
	private byte[] pendingData;
	private byte[] readBuffer;
	private BluetoothSearch listener;
	private Vector serviceRecords;
	private String url;
	private volatile boolean stopped = false;
	private volatile boolean connecting = true;
	private long lastReceiveTime;
	private volatile boolean connected = false;
	private volatile boolean reading = false;

	public BluetoothClient(Vector serviceRecords, BluetoothSearch listener) {
		this.serviceRecords = serviceRecords;
		readBuffer = new byte[256];
		pendingData = new byte[0];
		this.listener = listener;
	}

	public BluetoothClient(String url, BluetoothSearch listener) {
		this.url = url;
		readBuffer = new byte[256];
		pendingData = new byte[0];
		this.listener = listener;
	}

	/**
	 * A SecurityException also disables GPS, records the Bluetooth denial and stops the tracker
	 * timer, and marks the client stopped, so no retry follows.
	 */
	private boolean connect(String address) {
		try {
			connection = (StreamConnection) Connector.open(address);
			input = connection.openInputStream();
		} catch (SecurityException ignored) {
			stopped = true;
			GpsTracker.getInstance().disableGps(false);
			GpsTracker.getInstance();
			GpsTracker.markBluetoothDenied();
			GpsTracker.getInstance().stopTimer();
			return false;
		} catch (Exception ignored) {
			return false;
		}

		return connection != null && input != null;
	}

	public final void stop() {
		stopped = true;
		close(true);
	}

	/**
	 * Closes the connection and input separately, ignoring failures, since either may be null.
	 * The disconnect is reported only once per connection.
	 */
	private void close(boolean notify) {
		connecting = false;

		try {
			connection.close();
		} catch (Exception ignored) {
		}

		try {
			input.close();
		} catch (Exception ignored) {
		}

		if (connected) {
			GpsTracker.getInstance().disableGps(notify);
			connected = false;
		}

		CellLocationTracker.locationEnabled = true;
	}

	private synchronized void runConnection() {
		reading = true;
		if (stopped) {
			return;
		}

		try {
			if (connected) {
				return;
			}

			if (worker.url == null) {
				int size = worker.serviceRecords.size();
				boolean found = false;

				for (int index = 0; index < size; ++index) {
					// Tries each record's URL in turn and keeps the first that opens. The last
					// tried URL stays stored, so a later run reconnects to it directly.
					worker.url = ((ServiceRecord) worker.serviceRecords.elementAt(index)).getConnectionURL(0, false);
					if (worker.connect(worker.url)) {
						found = true;
						break;
					}
				}

				if (!found) {
					if (connecting && !stopped) {
						listener.reportResult(true, null);
					}
					return;
				}
			} else {
				if (!worker.connect(worker.url)) {
					if (connecting && !stopped) {
						listener.reportResult(true, null);
					}
					return;
				}
			}

			connected = true;
			if (stopped) {
				close(false);
			} else {
				listener.reportResult(false, url);
			}

			// Starting the clock 5 seconds ahead allows 7 seconds before an empty read counts as
			// silence, instead of the usual 2.
			lastReceiveTime = System.currentTimeMillis() + 5000L;

			try {
				while (true) {
					BluetoothClient self = worker;
					int read;
					// Reads are appended to pendingData, and every complete sentence is removed per
					// read, so a burst of sentences is drained at once.
					if ((read = input.read(worker.readBuffer)) > 0) {
						byte[] pending = worker.pendingData;
						byte[] buffer = worker.readBuffer;
						byte[] old = pending;
						byte[] merged = new byte[pending.length + read];
						System.arraycopy(old, 0, merged, 0, old.length);
						System.arraycopy(buffer, 0, merged, old.length, read);
						worker.pendingData = merged;
						BluetoothClient self2 = self;
						int dollarIndex;
						boolean extracted;

						do {
						extracted = false;
						dollarIndex = -1;
						// Cut out the first complete sentence starting with '$' and ending with CRLF
						for (int j = 0; j < self2.pendingData.length; j++) {
							if (self2.pendingData[j] == 36) {
								dollarIndex = j;
								break;
							}
						}

						if (dollarIndex != -1) {
							int lineEnd = -1;

							for (int k = dollarIndex + 1; k < self2.pendingData.length - 1; k++) {
								if (self2.pendingData[k] == 13 && self2.pendingData[k + 1] == 10) {
									lineEnd = k + 2;
									break;
								}
							}

							// With pending "xx$GPGGA,1\r\n$GP", '$' is at 2 and CR at 10, so
							// lineEnd is 12. The line is "$GPGGA,1\r\n", the leading "xx" is
							// dropped, and "$GP" waits for the next read.
							if (lineEnd > dollarIndex) {
								byte[] line = new byte[lineEnd - dollarIndex];
								System.arraycopy(self2.pendingData, dollarIndex, line, 0, lineEnd - dollarIndex);
								byte[] rest = new byte[self2.pendingData.length - lineEnd];
								System.arraycopy(self2.pendingData, lineEnd, rest, 0, self2.pendingData.length - lineEnd);
								self2.pendingData = rest;
								ItemInfo item = new ItemInfo();

								try {
									// Only a complete sentence refreshes the receive time. Parse
									// errors are ignored and the item is still passed on.
									self2.lastReceiveTime = System.currentTimeMillis();
									NmeaParser.parse(new String(line, 0, line.length), item);
								} catch (Exception ignored) {
								}

								self2.listener.onServiceRecord(item);
								extracted = true;
							}
						}
						} while (extracted);

						// Keep only the last 512 bytes of unparsed data
						BluetoothClient self3 = self;
						// Without a CRLF the buffer would keep growing, so past 512 bytes only the
						// newest 512 are kept: 600 bytes keep bytes 88 to 599.
						if (self.pendingData.length > 512) {
							byte[] kept = new byte[512];
							System.arraycopy(self3.pendingData, self3.pendingData.length - 512, kept, 0, 512);
							self3.pendingData = null;
							self3.pendingData = kept;
						}
					} else if (System.currentTimeMillis() - self.lastReceiveTime > 2000L) {
						throw new IOException();
					}

					try {
						Thread.sleep(5L);
					} catch (Exception ignored) {
					}
				}
			} catch (Exception e) {
				handleDisconnect();
			}
		} finally {
			reading = false;
		}
	}

	/**
	 * Also called from run after runConnection returns. The connected check in close keeps the GPS
	 * disable to one per connection, and the timer restarts only when not stopped and not
	 * cancelled.
	 */
	private void handleDisconnect() {
		if (!stopped) {
			close(true);
			if (!listener.cancelled) {
				GpsTracker.getInstance().startTimer();
			}
		}
	}

	public static void reportFailure() {
		GpsTracker.getInstance().stopTimer();
	}

	public final void run() {
		GpsTracker.getInstance().stopTimer();
		runConnection();
		handleDisconnect();
	}

	public final void startReading() {
		if (connected || stopped) {
			GpsTracker.getInstance().stopTimer();
		} else {
			// reading is set before the thread starts, so a second call during startup spawns no
			// second reader; runConnection clears it when it ends.
			if (!reading) {
				reading = true;
				(new Thread(worker)).start();
			}
		}

	}
}
