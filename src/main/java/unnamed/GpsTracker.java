/*
 * Keeps the device's GPS state in a single shared instance: it takes fixes from a parsed text
 * position or a location callback, moves the map focus and heading arrow, feeds the track recorder
 * and speed panel and, in traffic mode, collects speed samples for upload. onLocation is the hub.
 * onCoordinatesParsed converts strings and calls it, and its results are read by drawArrow, the
 * timers and the upload code. Every repeating timer scheduled on MapCanvas calls back onTimer,
 * which tells them apart by comparing the handle against the stored ids. Samples are queued in
 * sendQueue and later sent by sendBatch as one compressed XML batch. After repeated request
 * errors, onLocation sends single-point URLs instead.
 */
package unnamed;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

public final class GpsTracker implements ChangeListener, SearchCallbacks, SearchController, LocationCallback, CommandListener2, Listener {
    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance
     * builds a fresh instance and schedules a fresh prompt timer.
     */
    private static GpsTracker instance = null;

    /**
     * Set true by the first accepted fix in onLocation and false by disableGps; drawArrow draws
     * only while it is true, and fullyStop clears position state only while it is false.
     */
    public static boolean gpsActive;

    /**
     * Milliseconds, from setTimeout (50 s gives 50000); the minimum gap between samples queued in
     * onLocation while sentOnce is false.
     */
    private int interval = -1;
    /**
     * Handle of the repeating batch-send timer; -1 means none has been scheduled yet, so
     * setTickInterval has nothing to remove.
     */
    private int timerHandle = -1;
    /**
     * Overwritten with 120000 by setCollectPeriod(120) in the constructor; sendBatch drops the
     * queue after this long while uploads are suppressed.
     */
    private long intervalMs = 600000L;
    private long lastSend = 0;
    /**
     * Becomes true after the second request error in onRequestError; from then on onLocation sends
     * each point as its own URL instead of queueing it for sendBatch.
     */
    private boolean sentOnce = false;
    /**
     * True after the first request error; the resent batch then sets useProxy on its request.
     */
    private boolean retrying = false;
    /**
     * sendQueue is filled by onLocation and emptied by sendBatch, while batch holds the points of
     * the request being built, kept for a resend when sendBatch(true) runs.
     */
    private Vector sendQueue;
    private Vector batch;
    public static boolean changedStartTimer;
    private static boolean stopped;
    private static TrackFilter speedEstimator;
    private BluetoothSearch btSearch;

    /**
     * Only refreshed, at most once per 300000 ms (five minutes), by onLocation.
     */
    private long lastTimeReset = 0;
    /**
     * Time of the last fix faster than 5; onLocation keeps isMoving at 2 for two minutes after it.
     */
    private static long lastTimeMoved=0L;
    /**
     * Speeds with timestamps for the 20-second traffic average; null outside traffic mode and on
     * the first fix in it.
     */
    private Vector speedSamples;
    /**
     * lastPos holds the newest fix, with -1 in both fields meaning no position; prevPos holds the
     * fix before, which onLocation uses to decide whether to pan.
     */
    public GeoPoint lastPos=new GeoPoint();
    private GeoPoint prevPos=new GeoPoint();
    /**
     * Time of the last queued or sent traffic sample; 0 means none yet, and the first traffic fix
     * sets it.
     */
    private volatile long lastTimePos;
    /**
     * Position of the last queued or sent traffic sample, the point the next travel distance is
     * measured from; both start at 0.
     */
    private double lastLon;
    private double lastLat;
    public double currentLon;
    public double currentLat;
    public String coordinatesDate = "";
    public int currentSpeed;
    public int currentDirection;

    /**
     * Cleared by resetOffsets after a pan and set again by turnOff; onLocation asks for a redraw
     * only while it is true and both offsets are nonzero.
     */
    public boolean currentPositionIsReal = true;
    private boolean firstRun = true;

    /**
     * Difference, in world units, between the pan target computed in onLocation and the fix;
     * resetOffsets sets both to 0.
     */
    public long offsetX;
    public long offsetY;

    /**
     * Triangle corners and icon offset relative to the focus point, recomputed by turnHeading and
     * added to the screen position in drawArrow.
     */
    private int arrowXpoint1, arrowYpoint1, arrowXpoint2, arrowYpoint2, arrowXpoint3, arrowYpoint3;
    private int xIcon, yIcon;
    private Image gpsIcon;
    /**
     * Set from the screen class in the constructor; for any other class it stays 0, and every
     * arrow point is then 0.
     */
    private static int radius;

    /**
     * Grey 0xBBBBBB marks no live fix (initially and after turnOff); each fix sets red 0xFF0000,
     * and onLocation treats a grey previous colour as a reason to activate.
     */
    public volatile int arrowColor = 0xBBBBBB;
    /**
     * Id of the last location method that connected, other than the native one; tryAutoStart and
     * retry reconnect with it, and an empty value means none is remembered.
     */
    public static String lastMessage = "";
    public static boolean trafficMode;
    public static boolean bluetoothDenied;
    /**
     * True until tryAutoStart has acted once, so automatic connection is tried at most once.
     */
    private static boolean wasAutoStarted = true;
    public static boolean gpsConnected;
    /**
     * 2 while moving or within two minutes of the last movement, 1 when that period has just
     * ended, 0 when idle; the blink timer reads it to drive the backlight.
     */
    private static int isMoving;
    /**
     * 1 after the blink timer slowed to 15 s, telling its next tick to switch the backlight off
     * and return to 1 s.
     */
    private static byte waitTimerStatus;
    public String[] name;
    /**
     * How many times the traffic-mode prompt has been shown, and when it was last shown; static,
     * so both outlive release.
     */
    public static int autoTrafficCheckCount;
    public static long autoTrafficCheckTimer;
    private static int autoTrafficTimerId;

    private GpsTracker() {
        sendQueue = new Vector();
        batch = new Vector();
        // Screen classes 1 and 2 use radius 13 and class 3 uses 15; for radius 13, turnHeading
        // puts the icon 13/3 = 4 pixels behind the centre.
        switch (MapCanvas.screenClass) {
            case 1:
                radius = 13; break;
            case 2:
                radius = 13; break;
            case 3:
                radius = 15; break;
            default:
                break;
        }
        // Heading 90 gives angle 0, so the tip starts at (radius, 0), pointing right.
        turnHeading(90.0);
        // If the image cannot be loaded, gpsIcon stays null.
        try {
            gpsIcon = Image.createImage("/gps.png");
        } catch (Exception e) {
        }
        // Defaults: 50 s between queued samples, a batch timer every 120 s, and a 120 s limit on
        // keeping suppressed samples.
        setTimeout(50);
        setTickInterval(120);
        setCollectPeriod(120);
    }

    /**
     * Only the first call, or the first call after release, schedules the 1000 ms timer that
     * onTimer uses for the traffic-mode prompt.
     */
    public static GpsTracker getInstance() {
        if (instance == null) {
            instance = new GpsTracker();
            autoTrafficTimerId = MapCanvas.getInstance().scheduleRepeating(instance, 1000);
        }
        return instance;
    }

    /**
     * Needs an existing instance. It stops the Bluetooth search and pending request, then drops
     * the instance.
     */
    public static void release() {
        if (instance.btSearch != null) {
            instance.btSearch.cancel();
        }
        instance.cancelRequest();
        instance = null;
    }

    /**
     * stopAll runs first because disableGps clears gpsActive, and fullyStop does its work only
     * once gpsActive is false.
     */
    public final void stop() {
        stopAll();
        fullyStop();
        if (TrackRecorder.isRecording()) {
            TrackRecorder.markSegment();
        }
        SpeedPanel.reset();
    }

    /**
     * Shows code as a status message for the native location method.
     */
    public final void onStatus(int code) {
        showStatus(code, "#i#JSR179");
    }

    /**
     * Hands the current map focus to CellLocationTracker as its last point, clears the focus, and
     * writes -1 into lastPos and the cell tracker's target as the no-position marker. It locks on
     * this, as onLocation does when it moves the focus.
     */
    public final void fullyStop() {
        if (!gpsActive) {
            synchronized (this) {
                Images im = Images.getInstance();
                Point pos = im.getFocus();
                if (pos != null) {
                    CellLocationTracker cb = CellLocationTracker.getInstance();
                    if (cb.lastPoint == null) {
                        cb.lastPoint = new Point();
                    }
                    cb.lastPoint.x = pos.x;
                    cb.lastPoint.y = pos.y;
                    im.setFocus(null);
                }
                lastPos.lon = -1.0D;
                lastPos.lat = -1.0D;
                GeoPoint pont2 = CellLocationTracker.getInstance().targetCoord;
                pont2.lon = -1.0D;
                pont2.lat = -1.0D;
            }
            MapCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * Heading is in degrees clockwise from straight up, because screen y grows downwards. The two
     * rear corners sit 40° either side of the backward direction. For radius 13 and heading 0 the
     * tip is (0,-13), the corners are (8,9) and (-8,9), and the icon is at (0,4).
     */
    private void turnHeading(double heading) {
        double degree = heading - 90;
        double degreel = degree + 180 - 40;
        double degreer = degree + 180 + 40;
        double k = radius * Math.cos(Math.toRadians(degree));
        arrowXpoint1 = (int) k;
        k = radius * Math.sin(Math.toRadians(degree));
        arrowYpoint1 = (int) k;
        k = radius * Math.cos(Math.toRadians(degreel));
        arrowXpoint2 = (int) k;
        k = radius * Math.sin(Math.toRadians(degreel));
        arrowYpoint2 = (int) k;
        k = radius * Math.cos(Math.toRadians(degreer));
        arrowXpoint3 = (int) k;
        k = radius * Math.sin(Math.toRadians(degreer));
        arrowYpoint3 = (int) k;
        k = (radius / 3) * Math.cos(Math.toRadians(degree + 180));
        xIcon = (int) k;
        k = (radius / 3) * Math.sin(Math.toRadians(degree + 180));
        yIcon = (int) k;
    }

    /**
     * x is the latitude and y the longitude. Negative heading and speed mean the receiver gave
     * none.
     */
    public final void onLocation(double x, double y, float heading, float speed, String coordinatesDate) {
        Images im = Images.getInstance();

        lastPos.lat = x;
        lastPos.lon = y;

        // A real fix replaces any cell-based target, so the target is marked unset.
        CellLocationTracker.getInstance().targetCoord.lon = -1.0d;
        CellLocationTracker.getInstance().targetCoord.lat = -1.0d;
        this.coordinatesDate = coordinatesDate;

        if (lastTimeReset + 300000L <= System.currentTimeMillis()) {
            lastTimeReset = System.currentTimeMillis();
        }

        // If the position cannot be converted to map units, the whole fix is ignored.
        Point pos = Mercator.toPoint(lastPos);
        if (pos != null) {

            // -1 records that no focus existed before this fix; the activation check further down
            // relies on it.
            long imRX = -1;
            long imRY = -1;
            Point referencePoint = im.getFocus();
            if (referencePoint != null) {
                imRX = referencePoint.x;
                imRY = referencePoint.y;
            }

            boolean hasAutoSpeedAndDirection = false;

            // The estimator gets every fix, even when the receiver reports speed and heading, so
            // it has enough samples if they later stop coming.
            if (speedEstimator == null) {
                speedEstimator = new TrackFilter();
            }
            speedEstimator.addSample(pos, x, y, System.currentTimeMillis());
            speedEstimator.recompute();

            // Only when both values are missing: use the estimator's results once it has enough
            // samples, otherwise treat the fix as stationary and facing up.
            if (speed < 0 && heading < 0) {
                if (speedEstimator.hasEnoughSamples()) {
                    speed = speedEstimator.getSpeed();
                    heading = speedEstimator.getHeading();

                    hasAutoSpeedAndDirection = true;
                } else {
                    heading = 0;
                    speed = 0;
                }
            }

            // The direction for the uploads is taken here as an int, whether the heading came from
            // the receiver or the estimator.
            int lastDirection = (int) heading;
            int prevColor = arrowColor;

            // Focus and current values change under the lock that fullyStop, cancelRequest and
            // turnOff also use.
            synchronized (this) {
                // The existing focus Point is changed in place; a new one is created only when
                // there was none.
                if (referencePoint == null) {
                    referencePoint = new Point();
                }
                referencePoint.x = pos.x;
                currentLat = x;
                referencePoint.y = pos.y;
                currentLon = y;

                im.setFocus(referencePoint);
                arrowColor = 0xFF0000;

                // Receiver speed is multiplied by 1.87 (10 becomes 18.7, then 18), while the
                // estimator's speed is used as it is.
                currentSpeed = hasAutoSpeedAndDirection ? (int) speed : (int) (1.87f * speed);

                // Below 5, receiver headings are ignored, so the arrow keeps its last direction
                // while nearly stationary.
                if (currentSpeed >= 5 || hasAutoSpeedAndDirection) {
                    currentDirection = lastDirection;

                    turnHeading(heading);
                }

                if (TrackRecorder.isRecording()) {
                    // Records a point only after moving more than 40 from the last recorded one,
                    // or for the first point, when both last coordinates still hold the
                    // Long.MAX_VALUE marker.
                    if (Mercator.distance(TrackRecorder.lastLatitude, TrackRecorder.lastLongitude, x, y) > 40 ||
                        (TrackRecorder.lastLatitude == Long.MAX_VALUE && TrackRecorder.lastLongitude == Long.MAX_VALUE)) {
                        TrackRecorder.addPoint(x, y, System.currentTimeMillis(), currentSpeed, currentDirection);
                        TrackRecorder.lastLatitude = x;
                        TrackRecorder.lastLongitude = y;
                    }
                }

                SpeedPanel n = SpeedPanel.getInstance();
                n.setSpeed(currentSpeed);

                if (trafficMode) {

                    if (currentDirection >= 0) {
                        // The first fix in traffic mode only creates the list; averaging starts
                        // with the next fix.
                        if (speedSamples == null) {
                            speedSamples = new Vector();
                        } else {
                            // average speed over the last 20 seconds
                            long t = System.currentTimeMillis();
                            speedSamples.addElement(new TimedId(currentSpeed, t));
                            int sum = 0;
                            int i = speedSamples.size();
                            // Walks backwards so that removing an old sample does not shift the
                            // ones not yet visited. The sample just added is always newer than 20
                            // s, so the size is at least 1 when dividing; samples 30, 40 and 50
                            // average to 40.
                            while (--i >= 0) {
                                TimedId m = (TimedId) speedSamples.elementAt(i);
                                if (m.timestamp <= t - 20000) {
                                    speedSamples.removeElementAt(i);
                                } else {
                                    sum += m.index;
                                }
                            }
                            currentSpeed = sum / speedSamples.size();
                        }

                        // Distance from the last sent or queued sample; since lastLat and lastLon
                        // start at 0, the first distance is measured from (0,0).
                        double kb = Mercator.distance(lastLat, lastLon, currentLat, currentLon);

                        if (lastTimePos == 0) {
                            lastTimePos = System.currentTimeMillis();
                        }

                        if (sentOnce) {
                            // Reads as (at least two minutes and at least 50) or at least 200. For
                            // example, 1 minute and 250 sends, 3 minutes and 60 sends, and 3
                            // minutes and 30 does not.
                            if ((System.currentTimeMillis() - lastTimePos) >= 1000*60*2 && kb >= 50 || kb >= 200) {
                                StringBuffer url = buildCollectUrl(currentLat, currentLon, currentSpeed,
                                        lastDirection, this.coordinatesDate);
                                // The request is queued only while YandexMapsMidlet.started is
                                // false, but the baseline below moves either way.
                                if (!YandexMapsMidlet.started) {
                                    HttpLoader buffer = new HttpLoader(url.toString(), this, (byte) 25);
                                    YandexMapsMidlet.mainController.enqueue(buffer);
                                }
                                // The sent fix is the one the next distance and time are measured from.
                                lastTimePos = System.currentTimeMillis();
                                this.lastLat = currentLat;
                                lastLon = currentLon;
                            }
                        } else {
                            // Before sentOnce, a sample is queued once interval ms have passed,
                            // however little the position changed; the batch timer later sends it
                            // through sendBatch.
                            if (System.currentTimeMillis() - lastTimePos >= interval) {
                                lastTimePos = System.currentTimeMillis();
                                this.lastLat = currentLat;
                                lastLon = currentLon;

                                LocationSample point = new LocationSample();
                                point.latitude = this.lastLat;
                                point.longitude = this.lastLon;
                                point.speed = currentSpeed;
                                point.course = lastDirection;
                                point.timestamp = MiscUtil.reformatDate(this.coordinatesDate);
                                sendQueue.addElement(point);
                            }
                        }
                    }
                } else {
                    // Leaving traffic mode drops the speed history, so old speeds do not enter the
                    // next average.
                    if (speedSamples != null) {
                        speedSamples.removeAllElements();
                        speedSamples = null;
                    }
                }
            }

            // For example, after stopping, isMoving stays 2 for two minutes; the first fix after
            // that sets it to 1, and the blink timer then takes it to 0.
            if (currentSpeed > 5) {
                isMoving = 2;
                lastTimeMoved = System.currentTimeMillis();
            } else if ((lastTimeMoved + 1000 * 60 * 2) > System.currentTimeMillis()) {
                isMoving = 2;
            } else if (isMoving == 2) {
                isMoving = 1;
            }

            // Activates when there was no focus before this fix, when the arrow was grey (after
            // turnOff), or while cell location is still on. blinkTimerId 0 means the blink timer
            // is not running yet.
            if (imRX == -1 || imRY == -1 || prevColor == 0xBBBBBB || CellLocationTracker.locationEnabled) {
                gpsActive = true;
                if (blinkTimerId == 0) {
                    blinkTimerId = MapCanvas.getInstance().scheduleRepeating(this, 1000);
                }

                // Reads as (real position with both offsets nonzero) or first run, so the first
                // fix always asks for a redraw.
                boolean f = currentPositionIsReal && offsetX != 0
                        && offsetY != 0 || firstRun;
                if (f) {
                    Images.getInstance().scheduleRedraw();
                    firstRun = false;
                }

                MapCanvas.getInstance().requestRepaint();

                // Once a GPS fix arrives, the cell-based location is switched off.
                if (CellLocationTracker.locationEnabled) {
                    Images.shutdownSubsystems();
                    CellLocationTracker.getInstance().stopLocation();
                    MapCanvas.getInstance().requestRepaint();
                }
            }

            // Both coordinates must be above -400, which the -1 no-position values also pass.
            if (x > -400 && y > -400) {
                int zoom = im.getZoomShift();
                Point d = im.getOffset();
                Point prev_p = Mercator.toPoint(prevPos);
                Point fixp1 = new Point();
                // Map units become screen pixels by shifting right by the zoom and subtracting the
                // view offset. The map follows only if the previous fix was on screen.
                fixp1.x = (prev_p.x >> zoom) - d.x;
                fixp1.y = (prev_p.y >> zoom) - d.y;
                if (fixp1.x >= 0 && fixp1.x < MapCanvas.width && fixp1.y >= 0 && fixp1.y < MapCanvas.height) {

                    Point fixp2 = new Point();
                    fixp2.x = (pos.x >> zoom) - d.x;
                    fixp2.y = (pos.y >> zoom) - d.y;

                    Point newOffset = new Point();
                    // The view is moved by the marker's screen movement, plus half the view, then
                    // shifted back to map units. For example, zoom 0, offset (100,100), a move
                    // from (50,50) to (60,55) and a 240x320 view give (230,265).
                    newOffset.x = (d.x + fixp2.x - fixp1.x + (im.viewWidth >> 1)) << zoom;
                    newOffset.y = (d.y + fixp2.y - fixp1.y + (im.viewHeight >> 1)) << zoom;

                    // While an animation runs, the offsets and the view are left alone.
                    if (!Images.animating) {

                        offsetX = newOffset.x - pos.x;
                        offsetY = newOffset.y - pos.y;

                        // Pans only if the marker moved by at least one pixel. resetOffsets then
                        // clears the offsets and currentPositionIsReal.
                        if (fixp2.x != fixp1.x || fixp2.y != fixp1.y) {
                            Images.getInstance().cancelAnimation();
                            long x2 = newOffset.x, y2 = newOffset.y;
                            if (x2 != -1 && y2 != -1) {
                                Images im2 = Images.getInstance();
                                im2.panTo(x2, y2);
                                resetOffsets();
                                im2.updateRenderer();
                            }
                            MapCanvas.getInstance().requestRepaint();
                        }
                    }
                }
            }
            // prevPos is updated last, so the next fix is compared with this one.
            prevPos.lat = x;
            prevPos.lon = y;
            MapCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * Latitude is read as two degree digits, two minute digits, one skipped character and four
     * digits of fractional minutes; longitude has three degree digits. "5545.1234" gives 55 +
     * 45/60 + 1234/600000, about 55.752057.
     */
    public final void onCoordinatesParsed(String latitude, String longitude, String heading, String speed, String coordinatesDate) {

        // A fix without a date is dropped.
        if (coordinatesDate == null || coordinatesDate.equals("")) {
            return;
        }
        this.coordinatesDate = coordinatesDate;

        float heading_;
        float speed_;

        int latDegrees = 0;
        int latMinutes = 0;
        int latHalfHexMinutes = 0;
        int lonDegrees = 0;
        int lonMinutes = 0;
        int lonHalfHexMinutes = 0;

        // Any parse failure, such as a string that is too short or has non-digits, drops the whole
        // fix.
        try {
            latDegrees = Integer.parseInt(latitude.substring(0, 2));
            latMinutes = Integer.parseInt(latitude.substring(2, 4));
            latHalfHexMinutes = Integer.parseInt(latitude.substring(5, 9));

            lonDegrees = Integer.parseInt(longitude.substring(0, 3));
            lonMinutes = Integer.parseInt(longitude.substring(3, 5));
            lonHalfHexMinutes = Integer.parseInt(longitude.substring(6, 10));
        } catch (Exception e) {
            return;
        }

        // An unreadable heading or speed becomes -1, so onLocation falls back to its estimator.
        try {
            heading_ = Float.parseFloat(heading);
        } catch (Exception e) {
            heading_ = -1;
        }
        try {
            speed_ = Float.parseFloat(speed);
        } catch (Exception e) {
            speed_ = -1;
        }

        double x1 = latDegrees + (double) latMinutes / 60 + (double) latHalfHexMinutes / 600000;
        double y1 = lonDegrees + (double) lonMinutes / 60 + (double) lonHalfHexMinutes / 600000;

        onLocation(x1, y1, heading_, speed_, coordinatesDate);
    }

    /**
     * Builds a single-point GET request. The packet id is the CRC32 of the sample's fields XORed
     * with the uuid bytes. Cell data is added when available, and errors while reading it are
     * ignored. Any other exception or error returns null.
     */
    private static StringBuffer buildCollectUrl(double latitude, double longitude, int speed, int direction, String coordinatesDate) {
        try {
            String lat = MiscUtil.formatDouble(latitude);
            String lon = MiscUtil.formatDouble(longitude);

            StringBuffer url = new StringBuffer();
            url.append(StartupConfig.trafficSendHost)
                    .append("/traffic_collect/?type=auto")
                    .append("&latitude=").append(lat)
                    .append("&longitude=").append(lon)
                    .append("&avg_speed=").append(speed);

            // -1 means no direction, and the parameter is left out.
            if (direction != -1) {
                url.append("&direction=").append(direction);
            }

            url.append("&").append(StartupConfig.buildUuidParams());
            url.append(AuthManager.tokenQuery());

            url.append("&time=").append(UrlEncoder.encode(MiscUtil.reformatDate(coordinatesDate)));

            StringBuffer packetIdSource = new StringBuffer();
            // The id is built from the same values as the URL, except that the date is the raw
            // coordinatesDate, not the reformatted time.
            packetIdSource.append(lat).append(lon).append(String.valueOf(speed));
            if (direction != -1) {
                packetIdSource.append(String.valueOf(direction));
            }
            packetIdSource.append(coordinatesDate);
            byte[] packetIdBytes = packetIdSource.toString().getBytes();
            byte[] key = StartupConfig.uuid.getBytes();
            packetIdBytes = MiscUtil.xorWithKey(packetIdBytes, key);
            long packetId = MiscUtil.crc32(packetIdBytes);
            url.append("&packetid=").append(packetId);

            try {
                CellInfo cellInfo = CellLocationTracker.readCellInfo();
                if (cellInfo != null) {
                    url.append("&countrycode=").append(cellInfo.countryCode)
                            .append("&operatorid=").append(cellInfo.operatorId)
                            .append("&cellid=").append(cellInfo.cellId)
                            .append("&lac=").append(cellInfo.lac);
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
            return url;
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    /**
     * Seconds to milliseconds: 50 becomes 50000.
     */
    public final void setTimeout(int second) {
        interval = second * 1000;
    }

    /**
     * Removes the existing batch timer before scheduling the new one, so only one is active; its
     * handle is stored so onTimer can recognise it.
     */
    public final void setTickInterval(int second) {
        if (timerHandle != -1) {
            MapCanvas.getInstance().removeTask(timerHandle);
        }
        timerHandle = MapCanvas.getInstance().scheduleRepeating(this, second * 1000);
    }

    /**
     * Seconds to milliseconds, read by sendBatch.
     */
    public final void setCollectPeriod(int second) {
        intervalMs = second * 1000;
    }

    /**
     * With stop true (the resend after an error), the previous batch is kept and new samples are
     * added to it; with stop false, the batch starts empty.
     */
    private void sendBatch(boolean stop) {

        // While uploads are suppressed, nothing is sent. The first such call starts a clock, and
        // once intervalMs has passed the queued samples are thrown away.
        if (YandexMapsMidlet.started && !trafficMode) {
            if (lastSend == 0) {
                lastSend = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastSend > intervalMs) {
                lastSend = 0;
                sendQueue.removeAllElements();
            }
            return;
        }

        lastSend = 0;
        if (!stop) {
            batch.removeAllElements();
        }

        // Moves every queued sample into batch and empties the queue while holding sendQueue's
        // lock.
        synchronized (sendQueue) {
            int size = sendQueue.size();
            for (int i = 0; i < size; i++) {
                batch.addElement(sendQueue.elementAt(i));
            }
            sendQueue.removeAllElements();
        }

        if (batch.size() == 0) {
            return;
        }


        int batchSize = batch.size();

        StringBuffer batchBuffer = new StringBuffer();
        batchBuffer.append("<?xml version=\"1.0\" encoding=\"utf8\"?><traffic_collect>");
        System.currentTimeMillis();
        for (int i = 0; i < batchSize; i++) {
            LocationSample pos = (LocationSample) this.batch.elementAt(i);
            batchBuffer
                    .append("<point lat=\"").append(pos.latitude)
                    .append("\" lon=\"").append(pos.longitude)
                    .append("\" avg_speed=\"").append(pos.speed)
                    .append("\" direction=\"").append(pos.course)
                    .append("\" time=\"").append(pos.timestamp)
                    .append("\" />");
        }
        batchBuffer.append("</traffic_collect>");
        StringBuffer url = new StringBuffer();
        url.append(StartupConfig.trafficCollectHost);
        url.append("/ymm_collect/2.x/?");
        byte[] data = batchBuffer.toString().getBytes();
        // If compression throws, it frees memory and tries once more; a second failure returns
        // with the batch not sent.
        try {
            data = Downloader.compress(data);
        } catch (Throwable e) {
            e.printStackTrace();
            AppConfig.freeMemory();
            try {
                data = Downloader.compress(data);
            } catch (Throwable j) {
                AppConfig.freeMemory();
                return;
            }
        }

        // The packet id is computed from a copy, so data is sent as compressed whatever xorWithKey
        // does with its argument.
        byte[] data0 = new byte[data.length];
        System.arraycopy(data, 0, data0, 0, data.length);

        long packetId = MiscUtil.crc32(MiscUtil.xorWithKey(data0, StartupConfig.uuid.getBytes()));

        if (!YandexMapsMidlet.started) {
            HttpLoader buffer = new HttpLoader(url.toString(), this, (byte) 25);
            buffer.addField("uuid", "text/plain", StartupConfig.uuid.getBytes());
            if (AuthManager.hasToken()) {
                buffer.addField("token", "text/plain", AuthManager.getToken().getBytes());
            }
            buffer.addField("packetid", "text/plain", Long.toString(packetId).getBytes());
            buffer.addField("compressed", "text/plain", "1".getBytes());
            buffer.addField("data", "application/gzip", data);
            // A batch sent after the first error (retrying true) goes through the proxy.
            buffer.useProxy = this.retrying;

            YandexMapsMidlet.mainController.enqueue(buffer);
        }
    }

    public final void start(SearchController callback) {
        changedStartTimer = false;
        startTask(null, callback, true);
    }

    /**
     * For the JSR179 id with location support, it only switches native GPS on, and only if it is
     * off; any other method cancels the current search when asked and starts a new Bluetooth
     * search.
     */
    private void startTask(String locationMethod, SearchController callback, boolean cancelCurrent) {
        if (AppConfig.hasLocation && locationMethod != null && locationMethod.equals("#i#JSR179")) {
            if (!AppConfig.nativeGpsActive) {
                GpsTracker.toggle();
            }
            return;
        }

        if (cancelCurrent) {
            cancelRequest();
        }
        // Clears the flag that the wait-dialog timer checks, so the dialog stays until showStatus
        // sets it again.
        stopped = false;
        btSearch = new BluetoothSearch(this, callback, locationMethod);
        btSearch.startSearch();
    }

    /**
     * Can be called with no search running. The focus is cleared only when cell location is off,
     * but the track segment mark and speed panel reset always happen.
     */
    public final void cancelRequest() {
        if (btSearch != null) {
            btSearch.cancelServices();
            btSearch.cancel();
            if (!CellLocationTracker.locationEnabled) {
                synchronized (this) {
                    Images par = Images.getInstance();
                    par.setFocus(null);
                }
            }
        }

        btSearch = null;
        if (TrackRecorder.isRecording()) {
            TrackRecorder.markSegment();
        }

        SpeedPanel.reset();
    }

    /**
     * Does nothing if the arrow is already grey. Otherwise it greys the arrow, hands location back
     * to the cell tracker and stops the moving state.
     */
    public final void turnOff() {
        if (arrowColor == 0xBBBBBB) {
            return;
        }
        currentPositionIsReal = true;
        synchronized (this) {
            arrowColor = 0xBBBBBB;
        }
        CellLocationTracker.locationEnabled = true;
        if (gpsActive) {
            isMoving = 0;
        }

        SpeedPanel.reset();

        if (TrackRecorder.isRecording()) {
            TrackRecorder.markSegment();
        }

        SpeedPanel.reset();
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * Acts only while currentPositionIsReal is true, so after a pan the offsets stay 0 until
     * turnOff sets the flag again.
     */
    public final void resetOffsets() {
        if (currentPositionIsReal) {
            currentPositionIsReal = false;
            offsetX = 0;
            offsetY = 0;
        }
    }

    public static void markBluetoothDenied() {
        bluetoothDenied = true;
    }

    /**
     * Each call copies the array into a new one that is one element longer, with the message last.
     */
    public final void addMessage(String message) {
        String[] tempName;
        if (name != null) {
            tempName = new String[name.length + 1];
            System.arraycopy(name, 0, tempName, 0, name.length);
            tempName[name.length] = message;
            name = tempName;
        } else {
            name = new String[1];
            name[0] = message;
        }
    }

    public final void markRestart() {
        changedStartTimer = true;
    }

    /**
     * Removes the blink timer and sets its id to 0, so the next activating fix in onLocation
     * schedules it again.
     */
    public final void disableGps(boolean messageEnabled) {
        SpeedPanel.reset();

        gpsActive = false;
        gpsConnected = false;
        if (messageEnabled) {
            AppConfig.showMessage("", "\nGPS отключен\n "); // Инфо
        }

        isMoving = 0;
        MapCanvas.getInstance().removeTask(blinkTimerId);
        blinkTimerId = 0;
    }

    /**
     * Native GPS flags are cleared only if native GPS was active, and disableGps always runs with
     * the message shown.
     */
    public final void stopAll() {
        if (AppConfig.nativeGpsActive) {
            AppConfig.nativeGpsActive = false;
            AppConfig.locationEnabled = false;
        }
        disableGps(true);
    }

    /**
     * Failure maps to message id 2 and success to 0.
     */
    public final void reportStatus(boolean failed, String locationMethod) {
        int messageId;
        if (failed) {
            messageId = 2;
        } else {
            messageId = 0;
        }
        showStatus(messageId, locationMethod);
    }

    /**
     * Id 0 reports a connection and remembers a non-native method in lastMessage. Id 2 reports a
     * failure. Id 1 shows a titled permission notice and returns early. For the native method, its
     * flags follow success, and locationMode becomes 1 for native and 2 otherwise.
     */
    private static void showStatus(int messageId, String locationMethod) {
        String locationMethod_ = locationMethod == null ? "" : locationMethod;
        boolean nativeGps_ = locationMethod_.equals("#i#JSR179");
        if (nativeGps_) {
            boolean b = messageId == 0;
            AppConfig.nativeGpsActive = b;
            AppConfig.locationEnabled = b;
        }
        AppConfig.locationMode = (byte) (nativeGps_ ? 1 : 2);

        // Tells the wait-dialog timer in onTimer to close the dialog.
        stopped = true;

        String message[] = new String[1];
        if (messageId == 0) {
            AppConfig.locationEnabled = true;
            message[0] = "\nGPS подключен\n ";
            if (!nativeGps_) {
                lastMessage = locationMethod_;
            }
            AppConfig.flushStore();
            gpsConnected = true;
        } else if (messageId == 2) {
            message[0] = "\n" + (nativeGps_ ? "Не удалось подключить GPS" : "Не удалось опознать GPS устройство")
            + "\n ";
            AppConfig.flushStore();
            gpsConnected = false;
        } else if (messageId == 1) {
            message[0] = "Для работы со встроенным GPS необходимо разрешить доступ приложению в настройках системы безопасности или при запросе. Для изменения настроек необходим перезапуск приложения.";
            gpsConnected = false;
            AppConfig.showMessage(
                    "Внимание",
                    "Для работы со встроенным GPS необходимо разрешить доступ приложению в настройках системы безопасности или при запросе. Для изменения настроек необходим перезапуск приложения.");
            return;
        }
        AppConfig.showMessage("", message[0]); // Инфо
    }

    /**
     * Runs once at most, and only while location is enabled and no device is connected. Native
     * mode starts JSR179; otherwise it reconnects to the remembered device (the only case that
     * returns true) or opens a device search form.
     */
    public final boolean tryAutoStart() {
        if ((AppConfig.hasLocation || AppConfig.hasBluetooth) && AppConfig.locationEnabled && !gpsConnected && wasAutoStarted) {
            if (AppConfig.locationMode == 1) {
                startTask("#i#JSR179", this, false);
            } else {
                if (!lastMessage.equals("")) {
                    startTask(lastMessage, this, false);
                    wasAutoStarted = false;
                    return true;
                } else {
                    DeviceSearchForm form = new DeviceSearchForm();
                    FormManager.instance.addElement(form);
                }
            }
            wasAutoStarted = false;
        }
        return false;
    }

    /**
     * Switching native GPS off returns location to the cell tracker and marks a track segment.
     * Switching it on first cancels any Bluetooth connection if location was enabled.
     */
    public static void toggle() {
        LocationTracker.init(getInstance());
        if (AppConfig.nativeGpsActive) {
            AppConfig.nativeGpsActive = false;
            LocationTracker.stop();
            AppConfig.locationEnabled = false;
            CellLocationTracker.locationEnabled = true;
            if (TrackRecorder.isRecording()) {
                TrackRecorder.markSegment();
            }
        } else {
            if (AppConfig.locationEnabled) {
                AppConfig.locationEnabled = false;
                getInstance().cancelRequest();
            }
            AppConfig.nativeGpsActive = true;
            LocationTracker.start();
        }
    }

    /**
     * Vendor codes 3, 5, 6 and 1 or 2 each select the backlight API of the class loaded;
     * Class.forName throws if that class is absent, and the exception is caught and printed.
     */
    private static void setLights(boolean enable) {
            try {
                int m = DeviceVendor.getVendor();
                switch (m) {
                    case 3:
                        Class.forName("com.motorola.multimedia.Lighting");
                        if (enable) {
                            Lighting.backlightOn();
                        } else {
                            Lighting.backlightOff();
                        }
                        break;
                    case 5:
                        Class.forName("com.siemens.mp.game.Light");
                        if (enable) {
                            Light.setLightOn();
                        } else {
                            Light.setLightOff();
                        }
                        break;
                    case 6:
                        Class.forName("com.samsung.util.LCDLight");
                        if (enable) {
                            LCDLight.on(268435455);
                        } else {
                            LCDLight.off();
                        }
                        break;
                    case 1:
                    case 2:
                        Class.forName("com.nokia.mid.ui.DeviceControl");
                        if (enable) {
                            DeviceControl.setLights(0, 100);
                        } else {
                            DeviceControl.setLights(0, 0);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Handles of timers that call onTimer; 0 means not scheduled.
     */
    private int blinkTimerId = 0;
    private int autoTrafficReconnectTimerId;
    private int autoTrafficCancelTimerId;

    /**
     * Schedules the 15 s reconnect timer only if none is running.
     */
    public final void startTimer() {
        if (autoTrafficReconnectTimerId == 0) {
            autoTrafficReconnectTimerId = MapCanvas.getInstance().scheduleRepeating(this, 15000);
        }
    }

    public final void stopTimer() {
        MapCanvas.getInstance().removeTask(autoTrafficReconnectTimerId);
        autoTrafficReconnectTimerId = 0;
    }

    /**
     * Draws only while GPS is active and the focus lies strictly inside the view. The focus is
     * converted to screen pixels, the precomputed corners are added, and the triangle is filled in
     * arrowColor, then the icon is drawn, then a white outline.
     */
    public static void drawArrow(Graphics g) {
        if (gpsActive) {
            Images im = Images.getInstance();
            Point current = im.getFocus();
            if (current != null) {
                int zoom = im.getZoomShift();
                int x = (int) (current.x >> zoom);
                int y = (int) (current.y >> zoom);
                Point im_origin = im.getOffset();

                int xOffset = (int) (x - im_origin.x);
                int yOffset = (int) (y - im_origin.y);
                if (x > im_origin.x && x < im_origin.x + im.viewWidth) {
                    if (y > im_origin.y && y < im_origin.y + im.viewHeight) {
                        GpsTracker m = getInstance();
                        g.setColor(m.arrowColor);
                        g.fillTriangle(
                                xOffset + m.arrowXpoint1, yOffset + m.arrowYpoint1,
                                xOffset + m.arrowXpoint2, yOffset + m.arrowYpoint2,
                                xOffset + m.arrowXpoint3, yOffset + m.arrowYpoint3);
                        g.drawImage(m.gpsIcon, xOffset + m.xIcon, yOffset + m.yIcon, Graphics.HCENTER | Graphics.VCENTER);

                        g.setColor(0xFFFFFF);
                        g.drawLine(xOffset + m.arrowXpoint1, yOffset + m.arrowYpoint1, xOffset + m.arrowXpoint2, yOffset + m.arrowYpoint2);
                        g.drawLine(xOffset + m.arrowXpoint3, yOffset + m.arrowYpoint3, xOffset + m.arrowXpoint2, yOffset + m.arrowYpoint2);
                        g.drawLine(xOffset + m.arrowXpoint3, yOffset + m.arrowYpoint3, xOffset + m.arrowXpoint1, yOffset + m.arrowYpoint1);
                    }
                }
            }
        }
    }

    /**
     * Every timer calls this method; type holds the handle and is compared with each stored id.
     */
    public final void onTimer(int type, int handle) {
        // Polls every 100 ms until showStatus sets stopped, then removes itself and the wait
        // dialog.
        if (type == autoTrafficCancelTimerId) {
            if (stopped) {
                MapCanvas.getInstance().removeTask(autoTrafficCancelTimerId);
                FormManager.instance.removeElement(waitDialog);
                return;
            }
        } else {
            if (type == timerHandle) {
                sendBatch(false);
                return;
            }
            if (type == autoTrafficTimerId) {
                if (gpsActive && !trafficMode) {
                    getInstance();

                    boolean showPrompt = false;
                    long currentTimeMillis = System.currentTimeMillis();

                    // The first two ticks prompt at once. The third prompt needs 2 days since the
                    // last one (172800000 ms), the fourth needs 5 days, and after that there are
                    // no more prompts. Each prompt removes this timer, so one instance prompts at
                    // most once.
                    switch (autoTrafficCheckCount) {
                        case 0:
                            showPrompt = true;
                            autoTrafficCheckCount++;
                            break;
                        case 1:
                            showPrompt = true;
                            autoTrafficCheckTimer = currentTimeMillis;
                            autoTrafficCheckCount++;
                            break;
                        case 2:
                            if (currentTimeMillis > autoTrafficCheckTimer + 1000 * 60 * 60 * 24 * 2) {
                                showPrompt = true; // 2 дня
                                autoTrafficCheckTimer = currentTimeMillis;
                                autoTrafficCheckCount++;
                            }
                            break;
                        case 3:
                            if (currentTimeMillis > autoTrafficCheckTimer + 1000 * 60 * 60 * 24 * 5) {
                                showPrompt = true; // 5 дней
                                autoTrafficCheckTimer = currentTimeMillis;
                                autoTrafficCheckCount++;
                            }
                            break;
                        default:
                            break;
                    }

                    if (showPrompt) {
                        System.out.println("GPS.onTick()");
                        MapCanvas.getInstance().removeTask(autoTrafficTimerId);
                        Screen f = FormManager
                                .createAlertWithColor(
                                        null,
                                        "GPS-приемник обнаружен и успешно подключен.\n\nВы можете принять участие в создании карты свободных дорог, включив режим \"Cообщать о пробках\".\n\nПри скорости, большей чем 40 км/ч, вы будете оставлять на карте зеленый след. Он означает, что эта дорога свободна.\n\nДанные о вашей скорости полностью анонимны. Объем данных незначителен и практически не отразится на вашем балансе.\n\nСообщать о пробках?",
                                        true,
                                        Theme.bgEdit);
                        // Answering with the first choice turns traffic mode on and saves
                        // settings.
                        if ("\u041eK" == FormManager.instance.showAlertWithChoice(f, "\u041eK",
                                "Позже")) {
                            trafficMode = true;
                            AppConfig.flushStore();
                            MapCanvas.getInstance().removeTask(type);
                        }
                        return;
                    }
                }
            } else if (type == blinkTimerId) {
                // While moving, the backlight is switched on every tick. When isMoving is 1, it
                // becomes 0 and the timer slows to 15 s; the next tick then switches the lights
                // off and returns to 1 s.
                if (isMoving != 0) {
                    if (isMoving == 1) {
                        isMoving = 0;
                        waitTimerStatus = 1;
                        MapCanvas.getInstance().updateTask(blinkTimerId, 15000);
                    }
                    setLights(true);
                    return;
                }
                if (waitTimerStatus == 1) {
                    setLights(false);
                    MapCanvas.getInstance().updateTask(blinkTimerId, 1000);
                    waitTimerStatus = 0;
                    return;
                }
            } else if (type == autoTrafficReconnectTimerId) {
                // While GPS is on, the lost receiver is connected again 15 s after startTimer. Once
                // GPS is off, the timer is removed.
                if (AppConfig.locationEnabled) {
                    GpsTracker m = getInstance();
                    m.btSearch.serviceTask.startReading();
                    return;
                }
                stopTimer();
            }
        }
    }

    /**
     * Shows the wait dialog, then stops the running service search and connects to the device at
     * index.
     */
    public final void connectDevice(int index) {
        showWaitDialog();
        GpsTracker m = getInstance();
        if (m.btSearch != null) {
            m.btSearch.cancelServices();
            m.btSearch.selectDevice(index);
        }
    }

    /**
     * Reconnects with the remembered method and cancels the current search first.
     */
    public final void retry() {
        showWaitDialog();
        startTask(GpsTracker.lastMessage, this, true);
    }

    /**
     * Builds the connecting alert with a cancel command and starts the 100 ms timer that closes it
     * once showStatus sets stopped.
     */
    private void showWaitDialog() {
        waitDialog = FormManager.createAlert(null, "\nИдет подключение GPS\n ",
                false);
        waitDialog.backColor = Theme.bgHighlight;
        cancelCommand = new MenuItem(this);
        cancelCommand.label = "Отменить";
        waitDialog.dismissable = true;
        waitDialog.rightCommand = cancelCommand;
        FormManager fm = FormManager.instance;
        Screen form_ = waitDialog;
        fm.addElement(form_);
        autoTrafficCancelTimerId = MapCanvas.getInstance().scheduleRepeating(this, 100);
    }

    private Screen waitDialog;
    private MenuItem cancelCommand;

    /**
     * Cancel closes the dialog, stops the connection attempt and removes the dialog's polling
     * timer.
     */
    public final void onCommand(MenuItem command){
        if (command == cancelCommand) {
            FormManager.instance.removeElement(waitDialog);
            GpsTracker m = getInstance();
            m.cancelRequest();
            MapCanvas.getInstance().removeTask(autoTrafficCancelTimerId);
        }
    }

    /**
     * Responses to the upload requests are not read.
     */
    public final boolean handleStream(HttpLoader request, int responseCode, InputStream responseData) {
        return false;
    }

    public final void onComplete(HttpLoader request) {
    }

    public final boolean canHandle(HttpLoader request) {
        return false;
    }

    public final void onProgress(HttpLoader request) {
    }

    /**
     * Only states 5, 1 and 4 count. Before sentOnce, the first error sets retrying and resends the
     * kept batch through the proxy. The second stops the batch timer and sets sentOnce, so
     * onLocation sends single points from then on. Later errors do nothing.
     */
    public final void onRequestError(int state, HttpLoader request) {
        if (state == 5
                || state == 1
                || state == 4) {
            boolean f = true;
            if (!retrying && !sentOnce) {
                retrying = true;
            } else {
                if (retrying && !sentOnce) {
                    MapCanvas.getInstance().removeTask(timerHandle);
                    retrying = false;
                    sentOnce = true;
                }
                f = false;
            }
            if (!f) {
                return;
            }
            sendBatch(true);
            return;
        }
    }

    public final void onRequestComplete(HttpLoader request) {
    }
}
