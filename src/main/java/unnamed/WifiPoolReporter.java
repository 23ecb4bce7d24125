/*
 * Collects GPS and cell readings into a queue and periodically sends them to a server as
 * compressed XML. A record timer calls recordSample, which only queues while enabled and only when
 * cell info can be read. A flush timer moves the queue into a batch under the queue's lock, builds
 * the XML, compresses and XORs it, and enqueues an HttpLoader on the main controller. The listener
 * callbacks do nothing, so the result of the request is ignored. Both timers stay off until
 * startRecording and scheduleFlush are called.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

public final class WifiPoolReporter extends XmlUtils implements ChangeListener, CommandListener2 {
	/**
	 * Indexed by the status byte given to recordSample; the record timer always passes 0.
	 */
	private String[] statusNames = new String[]{"normal", "connected", "disconnected", "error"};
	/**
	 * Time at which the first flush was skipped because the midlet's started flag was set; 0 means
	 * not currently skipping.
	 */
	private long offlineSince = 0L;
	private static WifiPoolReporter instance = null;
	private int recordTimerId = -1;
	private int flushTimerId = -1;
	/**
	 * The default of 600000 ms is 10 minutes.
	 */
	private long maxOfflineMillis = 600000L;
	private boolean enabled;
	private Vector pending = new Vector();
	private Vector batch = new Vector();

	private WifiPoolReporter() {
	}

	public static WifiPoolReporter getInstance() {
		if (instance == null) {
			instance = new WifiPoolReporter();
		}

		return instance;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void onTimer(int timerId, int interval) {
		if (timerId == this.recordTimerId) {
			this.recordSample((byte)0);
		}

		if (timerId == this.flushTimerId) {
			// While the started flag is set nothing is sent. Once this has lasted longer than
			// maxOfflineMillis, the queued samples are dropped and the window restarts.
			if (YandexMapsMidlet.started) {
				// samples are dropped once sending has been blocked for too long
				if (this.offlineSince == 0L) {
					this.offlineSince = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - this.offlineSince > this.maxOfflineMillis) {
					this.offlineSince = 0L;
					this.pending.removeAllElements();
				}
				return;
			}
			this.offlineSince = 0L;
			// Copying under the queue's lock keeps recordSample from adding while the batch is
			// taken; the XML is built outside the lock.
			synchronized (this.pending) {
				this.batch.removeAllElements();
				int pendingCount = this.pending.size();
				for (int i = 0; i < pendingCount; ++i) {
					this.batch.addElement(this.pending.elementAt(i));
				}
				this.pending.removeAllElements();
			}

			int count;
			if ((count = this.batch.size()) != 0) {
				StringBuffer xml;
				(xml = new StringBuffer())
						.append(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"windows-1251\" ?><wifipool uuid=\"").append(StartupConfig.uuid).append("\" app_version=\"").append(StartupConfig.appVersionCode).append("\" app_platform=\"").append(StartupConfig.platform).append("\" clid=\"").append(AppConfig.clientId).append("\" manufacturer=\"").append(UrlEncoder.encode(DeviceVendor.getVendorName())).append("\"").toString());

				String platform;
				if ((platform = System.getProperty("microedition.platform")) != null && !platform.equals("")) {
					xml.append(" model=\"").append(UrlEncoder.encode(platform)).append("\"");
				}

				xml.append(">");
				long now = System.currentTimeMillis();

				LocationSample sample;
				for (int i = 0; i < count; ++i) {
					sample = (LocationSample)this.batch.elementAt(i);
					xml.append("<chunk type=\"").append(sample.status).append("\" time=\"").append(sample.timestamp).append("\">");
					// Coordinates of exactly 0,0 are treated as no fix and leave out the gps
					// element; speed and course of -1 are left out as well.
					if (sample.latitude != 0.0 || sample.longitude != 0.0) {
						xml.append("<gps lat=\"").append(sample.latitude).append("\" lon=\"").append(sample.longitude).append("\" ");
						if (sample.speed != -1) {
							xml.append("speed=\"").append(sample.speed).append("\" ");
						}

						if (sample.course != -1) {
							xml.append("course=\"").append(sample.course).append("\" ");
						}

						xml.append("/>");
					}

					xml.append("<cellinfos network_type=\"UNKNOWN\" radio_type=\"NONE\">");
					xml.append("<cellinfo cellid=\"").append(sample.cellId).append("\" lac=\"").append(sample.lac).append("\" operatorid=\"").append(sample.operatorId).append("\" countrycode=\"").append(sample.countryCode).append("\" ");
					// The age is the time elapsed between the cell reading and this flush.
					xml.append("age=\"").append(now - sample.cellTime).append("\" />");
					xml.append("</cellinfos>");
					xml.append("</chunk>");
				}

				xml.append("</wifipool>");
				StringBuffer url;
				(url = new StringBuffer()).append(StartupConfig.wifiPoolHost);
				url.append("/wifipool?");
				url.append("uuid=").append(StartupConfig.uuid);
				url.append("&app_version=").append(StartupConfig.appVersionCode);
				url.append("&app_platform=").append(StartupConfig.platform);
				url.append(AppConfig.buildClidParam());
				url.append("&ver=1");
				url.append("&manufacturer=").append(UrlEncoder.encode(DeviceVendor.getVendorName()));
				String model;
				if ((model = System.getProperty("microedition.platform")) != null && !model.equals("")) {
					url.append("&model=").append(UrlEncoder.encode(model));
				}

				byte[] body = xml.toString().getBytes();
				// on failure memory is freed and compression is retried once
				try {
					// If both attempts fail, the method returns and this batch is lost, since the
					// queue was already emptied.
					body = Downloader.compress(body);
				} catch (Throwable t) {
					AppConfig.freeMemory();
					try {
						body = Downloader.compress(body);
					} catch (Throwable t2) {
						AppConfig.freeMemory();
						return;
					}
				}

				url.append("&gzip=1");
				url.append("&sendtime=").append(MiscUtil.reformatDate(MiscUtil.formatGmtStamp(System.currentTimeMillis())));

				byte[] payload = new byte[body.length];
				System.arraycopy(body, 0, payload, 0, body.length);
				// The compressed copy is XORed with a fixed byte key before it is posted.
				byte[] encoded = MiscUtil.xorWithKey(payload, "WIFIPOOL_KEY_PLACEHOLDER".getBytes());

				// The started flag is checked again here, since it may have been set while the
				// batch was being built.
				if (!YandexMapsMidlet.started) {
					HttpLoader request;
					(request = new HttpLoader(url.toString(), this, (byte) 56)).addField("data", "application/gzip", encoded);
					YandexMapsMidlet.mainController.enqueue(request);
				}
			}
		}
	}

	public final void startRecording(int intervalSecs) {
		if (this.recordTimerId != -1) {
			MapCanvas.getInstance().removeTask(this.recordTimerId);
		}

		// The interval is taken in seconds; because the product is computed in int, it only covers
		// values up to 2147483 s.
		this.recordTimerId = MapCanvas.getInstance().scheduleRepeating(this, intervalSecs * 1000);
	}

	public final void scheduleFlush(int intervalSecs) {
		if (this.flushTimerId != -1) {
			MapCanvas.getInstance().removeTask(this.flushTimerId);
		}

		this.flushTimerId = MapCanvas.getInstance().scheduleRepeating(this, intervalSecs * 1000);
	}

	public final void setMaxOffline(int seconds) {
		// For example, 600 gives 600000 ms, which is the default; the multiplication is also done
		// in int.
		this.maxOfflineMillis = (long)(seconds * 1000);
	}

	public final boolean canHandle(HttpLoader request) {
		return false;
	}

	public final void onProgress(HttpLoader request) {
	}

	public final void onRequestError(int transferred, HttpLoader request) {
	}

	public final void onRequestComplete(HttpLoader request) {
	}

	public final boolean handleStream(HttpLoader request, int contentLength, InputStream is) {
		return false;
	}

	public final void onComplete(HttpLoader request) {
	}

	public final void recordSample(byte status) {
		// Disabled recording drops readings rather than queueing them.
		if (!this.enabled) {
			return;
		}

		synchronized (this.pending) {
			LocationSample sample = new LocationSample();

			sample.status = this.statusNames[status];
			GpsTracker gps = GpsTracker.getInstance();
			String format;
			// The GPS date is used as the timestamp only while GPS is active; otherwise the
			// current GMT time is used.
			if (GpsTracker.gpsActive) {
				sample.latitude = gps.currentLat;
				sample.longitude = gps.currentLon;
				sample.speed = gps.currentSpeed;
				sample.course = gps.currentDirection;
				format = gps.coordinatesDate;
			} else {
				format = MiscUtil.formatGmtStamp(System.currentTimeMillis());
			}

			sample.timestamp = MiscUtil.reformatDate(format);
			CellInfo cell;
			// The sample is queued only when cell info is available, so a GPS fix without a cell
			// reading is not kept.
			if ((cell = CellLocationTracker.readCellInfo()) != null) {
				sample.cellId = cell.cellId;
				sample.lac = cell.lac;
				sample.operatorId = cell.operatorId;
				sample.countryCode = cell.countryCode;
				sample.cellTime = cell.cellTime;
				this.pending.addElement(sample);
			}
		}
	}
}
