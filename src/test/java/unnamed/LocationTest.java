package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Find me (by the phone's cell), the built-in GPS, the Bluetooth GPS receiver and the jam reports,
 * run as the user runs them against the stand-ins: the cell table of the server stand-in, the
 * JSR-179 stand-in that reports the position of the system properties location.*, and the
 * stand-in receiver (standin.GpsReceiver, a child process) on BlueCove's emulated stack. Then the
 * rules they rest on: the NMEA sentences read and the fixes let through.
 */
public class LocationTest {
    static Process receiver;

    @BeforeClass
    public static void start() throws Exception {
        PhoneRun.start();
        // a first start switches the built-in GPS on by itself (it is on by default where there is one)
        waitFor("the start's GPS", 20000, () -> AppConfig.nativeGpsActive || !AppConfig.locationEnabled);
    }

    @AfterClass
    public static void stop() {
        if (receiver != null) {
            receiver.destroy();
        }
    }

    static Point at(double lat, double lon) {
        GeoPoint g = new GeoPoint();
        g.lat = lat;
        g.lon = lon;
        return Mercator.toPoint(g);
    }

    /** Whether the world point lies within 2 pixels of lat, lon on the map as it is zoomed. */
    static boolean near(Point p, double lat, double lon) {
        Point q = at(lat, lon);
        int shift = Images.getInstance().getZoomShift();
        return p != null && Math.abs(p.x - q.x) >> shift <= 2 && Math.abs(p.y - q.y) >> shift <= 2;
    }

    /** A menu command of the main menu, run as choosing it does. */
    static void menu(String command) throws Exception {
        MainMenu menu = new MainMenu();
        menu.onCommand((MenuItem) field(menu, command));
    }

    static void builtInGps(boolean on) throws Exception {
        if (AppConfig.nativeGpsActive != on) {
            GpsTracker.toggle();
        }
        await("the built-in GPS " + (on ? "on" : "off"), () -> GpsTracker.gpsActive == on);
    }

    /** The lines of a file of the server's data folder that this run (its uuid) sent. */
    static String stored(String file) throws Exception {
        File f = new File(server.dataDir, file);
        StringBuffer lines = new StringBuffer();
        for (String line : f.exists() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList<String>()) {
            if (line.indexOf("uuid=" + StartupConfig.uuid) >= 0) {
                lines.append(line).append('\n');
            }
        }
        return lines.toString();
    }

    @Test
    public void findMeCentresTheMapOnTheCellsPositionAndMarksIt() throws Exception {
        builtInGps(false);
        home();
        Images map = Images.getInstance();
        map.centerOn(at(55.70, 37.50));
        await("the map elsewhere", () -> near(map.getCenter(), 55.70, 37.50));
        key('0');
        await("the cell's position marked", () -> near(map.getFocus(), 55.7490, 37.6330) && CellLocationTracker.accuracyRadius > 0);
        await("the map on it", () -> near(map.getCenter(), 55.7490, 37.6330));
        // in the next cell, the last one's position is not taken for it while its own is asked
        System.setProperty("com.nokia.mid.cellid", "9523");
        try {
            CellLocationTracker cells = CellLocationTracker.getInstance();
            cells.updateLocation();
            cells.updateLocation();
            GeoPoint taken = cells.getLocation();
            assertTrue("the last cell's position", taken == null || taken.lat == 55.764);
            await("the next cell's position", () -> near(map.getFocus(), 55.7640, 37.6060));
        } finally {
            System.setProperty("com.nokia.mid.cellid", "9522");
        }
    }

    @Test
    public void aCellTheTableLacksGivesTheCodesMessage() throws Exception {
        builtInGps(false);
        home();
        byte operator = AppConfig.operatorIndex;
        AppConfig.operatorIndex = -1; // no operator's own locator to fall back on
        System.setProperty("com.nokia.mid.cellid", "7");
        try {
            key('0');
            await("the message", () -> shown("Не удалось определить местоположение"));
            assertNull(CellLocationTracker.getInstance().getLocation());
        } finally {
            System.setProperty("com.nokia.mid.cellid", "9522");
            AppConfig.operatorIndex = operator;
        }
    }

    @Test
    public void theBuiltInGpsPositionFollowsItsFixesUntilSwitchedOff() throws Exception {
        System.setProperty("location.latitude", "55.7539");
        builtInGps(true);
        GpsTracker gps = GpsTracker.getInstance();
        await("the first fix", () -> near(Images.getInstance().getFocus(), 55.7539, 37.6208) && gps.arrowColor == 0xFF0000);
        System.setProperty("location.latitude", "55.7610");
        await("the next fix", () -> near(Images.getInstance().getFocus(), 55.7610, 37.6208));
        // a fix lost greys the arrow and hands the position back to the cell; the next one takes it again
        System.clearProperty("location.latitude");
        await("the arrow grey", () -> gps.arrowColor == 0xBBBBBB && CellLocationTracker.locationEnabled);
        System.setProperty("location.latitude", "55.7539");
        await("the arrow red again", () -> gps.arrowColor == 0xFF0000);
        builtInGps(false);
        assertFalse(AppConfig.nativeGpsActive);
        await("the notice", () -> shown("GPS отключен"));
    }

    /** Starts the stand-in receiver, streaming 12.5 knots at 90 degrees, and points BlueCove at its radio. */
    static void startReceiver() throws Exception {
        if (receiver != null) {
            return;
        }
        String bind = System.getProperty("phone.run.bind", "127.0.0.9");
        File log = new File(dir, "gps-receiver.log");
        receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "standin.GpsReceiver", "--bind", bind, "--port", "8090", "--position", "55.7650,37.6400,12.5,90",
                "--name", "GPS stand-in").redirectErrorStream(true).redirectOutput(log).start();
        waitFor("the receiver", 20000, () -> new String(Files.readAllBytes(log.toPath())).indexOf("ready") > 0);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", bind);
        System.setProperty("bluecove.emu.rmiRegistryPort", "8090");
    }

    @Test
    public void aBluetoothReceiverIsFoundConnectedDisconnectedAndConnectedAgainByItsAddress() throws Exception {
        startReceiver();
        builtInGps(false);
        home();
        menu("manualGpsCommand");
        await("the receiver listed", () -> top() instanceof DeviceSearchForm && GpsTracker.changedStartTimer
                && text(top()).indexOf("GPS stand-in") >= 0);
        key(FIRE);
        GpsTracker gps = GpsTracker.getInstance();
        await("its fixes on the map", () -> GpsTracker.gpsActive && near(Images.getInstance().getFocus(), 55.7650, 37.6400));
        assertTrue(GpsTracker.lastMessage, GpsTracker.lastMessage.startsWith("btspp://00A096000001:"));
        await("its speed and course", () -> gps.currentSpeed == 23 && gps.currentDirection == 90);
        menu("disableGpsCommand");
        await("disconnected", () -> !GpsTracker.gpsActive && shown("GPS отключен"));
        menu("enableGpsCommand");
        await("connected again", () -> GpsTracker.gpsActive && shown("GPS подключен"));
        menu("disableGpsCommand");
        await("disconnected again", () -> !GpsTracker.gpsActive);
    }

    @Test
    public void jamReportsReachTheServerInBatchesThenOneByOneAfterTwoRefusals() throws Exception {
        GpsTracker gps = GpsTracker.getInstance();
        System.setProperty("location.latitude", "55.7539");
        builtInGps(true);
        GpsTracker.trafficMode = true;
        gps.setTimeout(1);
        gps.setTickInterval(2);
        try {
            await("a batch", () -> stored("ymm_collect.txt").indexOf("<point lat=\"55.7539\" lon=\"37.6208\"") > 0);
            assertTrue(stored("ymm_collect.txt").indexOf("\tcrc=ok\t") > 0);
            // a refused batch (answer code other than 200) goes again through the proxy; a second
            // refusal gives the batches up, and then each fix that moved 200 m from the last one
            // sent goes on its own
            int sent = stored("ymm_collect.txt").split("\n").length;
            gps.onRequestError(1, null);
            await("the batch again", () -> stored("ymm_collect.txt").split("\n").length > sent);
            gps.onRequestError(1, null);
            System.setProperty("location.latitude", "55.7569");
            await("a single report", () -> stored("traffic_collect.txt").indexOf("latitude=55.7569") >= 0);
            System.setProperty("location.latitude", "55.7571");
            Thread.sleep(3000);
            assertTrue(stored("traffic_collect.txt").indexOf("latitude=55.7571") < 0);
        } finally {
            GpsTracker.trafficMode = false;
            gps.setTimeout(10);
            gps.setTickInterval(30);
            System.setProperty("location.latitude", "55.7539");
            builtInGps(false);
        }
    }

    @Test
    public void theCellAndGpsPoolIsSent() throws Exception {
        WifiPoolReporter pool = WifiPoolReporter.getInstance();
        pool.recordSample((byte) 0);
        pool.scheduleFlush(1);
        try {
            await("the pool", () -> stored("wifipool.txt").length() > 0);
        } finally {
            pool.scheduleFlush(300);
        }
        String line = stored("wifipool.txt");
        assertTrue(line, line.indexOf("manufacturer=NOKIA") > 0 && line.indexOf("gzip=1") > 0 && line.indexOf("size=0") < 0);
    }

    @Test
    public void nmeaSentences() {
        ItemInfo fix = new ItemInfo();
        NmeaParser.parse("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n", fix);
        assertEquals(0, fix.sentenceKind);
        assertFalse(fix.noFix);
        assertEquals("4807.0380", fix.latitude);
        assertEquals("01131.0000", fix.longitude);
        assertEquals("022.4", fix.speed);
        assertEquals("084.4", fix.course);
        assertEquals("12:35:19/23.03.94", fix.fixTime);

        ItemInfo other = new ItemInfo(); // another talker, no checksum, a long fraction, no fix yet
        NmeaParser.parse("$GNRMC,235959.00,V,5545.123456,N,03737.5,E,,,311299,,,N", other);
        assertEquals(0, other.sentenceKind);
        assertTrue(other.noFix);
        assertEquals("5545.1234", other.latitude);
        assertEquals("03737.5000", other.longitude);
        assertEquals("", other.speed);

        String[] dropped = {"$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6B",
                "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", "$GPRMC,123519,A*"};
        for (int i = 0; i < dropped.length; i++) {
            ItemInfo none = new ItemInfo();
            NmeaParser.parse(dropped[i], none);
            assertEquals(dropped[i], -1, none.sentenceKind);
        }
    }

    @Test
    public void whichFixesReachTheMap() throws Exception {
        builtInGps(false);
        GpsTracker gps = GpsTracker.getInstance();
        BluetoothSearch search = new BluetoothSearch(gps, gps, null);
        try {
            ItemInfo fix = new ItemInfo();
            NmeaParser.parse("$GPRMC,101010,A,5545.6000,N,03738.4000,E,5.0,180.0,121226,,,A", fix);
            search.onServiceRecord(fix);
            assertEquals(55.76, gps.currentLat, 1e-6);
            assertEquals(37.64, gps.currentLon, 1e-6);
            assertEquals((int) (1.87f * 5), gps.currentSpeed);
            assertEquals(180, gps.currentDirection);
            assertEquals("10:10:10/12.12.26", gps.coordinatesDate);
            // slower than 5 km/h: the course stays; a sentence without position, an unread one and
            // one without date change nothing
            gps.onCoordinatesParsed("5545.6600", "03738.4000", "90.0", "2.0", "10:10:11/12.12.26");
            assertEquals(55.761, gps.currentLat, 1e-6);
            assertEquals(180, gps.currentDirection);
            gps.onCoordinatesParsed("5545.66", "03738.4000", "90.0", "20.0", "10:10:12/12.12.26");
            ItemInfo unread = new ItemInfo();
            unread.latitude = "5500.0000";
            unread.longitude = "03700.0000";
            unread.fixTime = "10:10:13/12.12.26";
            search.onServiceRecord(unread);
            gps.onCoordinatesParsed("5500.0000", "03700.0000", "90.0", "20.0", "");
            assertEquals(55.761, gps.currentLat, 1e-6);
            // the receiver says it has no fix: the arrow greys and the cell takes over
            ItemInfo noFix = new ItemInfo();
            NmeaParser.parse("$GPRMC,101014,V,,,,,,,121226,,,N", noFix);
            search.onServiceRecord(noFix);
            assertEquals(0xBBBBBB, gps.arrowColor);
            assertTrue(CellLocationTracker.locationEnabled);
        } finally {
            gps.disableGps(false);
            gps.fullyStop();
        }
    }
}
