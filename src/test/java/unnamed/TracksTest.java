/*
 * Drives the running phone program through the PhoneRun helpers to test tracks: recording, the
 * track list's actions, upload, and the reading and writing of GPX files. record() moves the GPS
 * by setting the location system properties and waits for GpsTracker and TrackRecorder to see each
 * fix. It then finds the new GPX file under the emulator's folder by comparing the folder listing
 * before and after. The later tests read these files with GpxFile. The last tests feed TrackFilter
 * directly through fix(), whose clock and counter are static and shared, and newFilter() resets
 * only the counter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.PhoneRun.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tracks as the user runs them from "Мои карты": recording while the built-in GPS moves, the list
 * (show on the map, rename, delete), the GPX file in the phone's folder read back and uploaded to
 * the stand-in; then the GPX writing and reading and the track filter that these rest on.
 */
public class TracksTest {
    /**
     * The starting point of every recorded track, and the location that the properties are set
     * back to after recording.
     */
    static final double LAT = 55.7539, LON = 37.6208;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class and brings up the map screen before the first test.
        toMap();
    }

    // ---- driving the program through its screens

    /** Opens the track list and the menu of the track of that name. */
    static void trackMenu(final String name) throws Exception {
        menu("Мои карты", "Треки...");
        // Waits for the list form and also for the entry, because listed() gives a negative index
        // while the name is not in the list.
        await("the track " + name + " listed", () -> top() instanceof TrackListForm && listed(name) >= 0);
        ((ListView) ((Screen) top()).content).selectIndex(listed(name));
        key(SOFT_LEFT);
        await("the track menu", () -> top() instanceof Menu);
    }

    // ---- the GPS stand-in and the phone's folder

    static void moveTo(final double lat, final double lon) throws Exception {
        System.setProperty("location.latitude", Double.toString(lat));
        System.setProperty("location.longitude", Double.toString(lon));
        // Uses exact == on purpose, because Double.toString round-trips, so the parsed property
        // equals lat and lon exactly once the tracker has read them.
        await("the fix " + lat + "," + lon, () -> GpsTracker.getInstance().currentLat == lat && GpsTracker.getInstance().currentLon == lon);
        Thread.sleep(200);
    }

    /** The folder that a file URL of the phone names, under the emulator's file system root. */
    static File phoneFile(String url) {
        return new File(dir, "phone/.microemulator/filesystem/" + url.substring("file:///".length()));
    }

    static File trackFile(String name) {
        return phoneFile(GpxFile.trackPath(name));
    }

    static String read(File f) throws IOException {
        // Reads the file as UTF-8, because track names can be Cyrillic, such as "прогулка".
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Records a track through the menu: n fixes 130 m apart going north-east, with a fix 11 m on
     * after the first (too near to be kept), and a loss of the fix before the last one when
     * broken; then stops and returns the name of the new file once it holds just the n fixes.
     */
    static String record(int n, boolean broken) throws Exception {
        // The tracks folder under the storage root, which is where the new file is looked for.
        File dir = phoneFile(AppStorage.getInstance().rootUri + "tracks/");
        moveTo(LAT, LON);
        // a new track takes its name from the minute: one left from this minute is put aside
        trackFile(GpxFile.currentTimestamp()).renameTo(trackFile("earlier" + System.nanoTime()));
        // Any file not in this listing is new; the listing is empty when the folder does not exist
        // yet.
        final String[] before = dir.exists() ? dir.list() : new String[0];
        menu("Мои карты", "Запись трека");
        assertTrue(TrackRecorder.isRecording());
        try {
            for (int i = 0; i < n; i++) {
                // In the broken case, emptying the latitude property before the last fix takes the
                // fix away, and the recorder shows this as lastLatitude 0.0.
                if (broken && i == n - 1) {
                    System.setProperty("location.latitude", "");
                    await("the fix lost", () -> TrackRecorder.lastLatitude == 0.0);
                }
                // Each step adds 0.001° to both coordinates, which is about 111 m north and about
                // 63 m east at this latitude, or roughly 130 m. For example, i=2 gives 55.7559,
                // 37.6228.
                final double lat = LAT + 0.001 * i;
                moveTo(lat, LON + 0.001 * i);
                // Waits until the recorder has kept this point, so that each of the n points is
                // taken before the next move.
                await("the fix kept", () -> TrackRecorder.lastLatitude == lat);
                if (i == 0) {
                    // Moves 0.0001° north, about 11 m, after the first point. The point count
                    // checked at the end proves that this fix was not kept.
                    moveTo(LAT + 0.0001, LON);
                }
            }
            menu("Мои карты", "Остановить запись");
            assertFalse(TrackRecorder.isRecording());
        } finally {
            System.setProperty("location.latitude", Double.toString(LAT));
            System.setProperty("location.longitude", Double.toString(LON));
        }
        final String[] name = new String[1];
        await("the new track file", () -> {
            for (String f : dir.list()) {
                String gpx = read(new File(dir, f));
                // Takes only a file that is new, written through to its closing tag and holding
                // exactly n trkpt elements. The substring drops the ".gpx" extension from the
                // name.
                if (!java.util.Arrays.asList(before).contains(f) && gpx.endsWith("</gpx>") && count(gpx, "<trkpt ") == n) {
                    name[0] = f.substring(0, f.length() - 4);
                    return true;
                }
            }
            return false;
        });
        return name[0];
    }

    static int count(String s, String what) {
        // The limit -1 keeps trailing empty pieces, so a match at the end still counts: "a<x>b<x>"
        // split on "<x>" gives "a", "b", "", which is 2.
        return s.split(what, -1).length - 1;
    }

    // ---- the jobs

    @Test
    public void recordedTrackIsListedShownRenamedAndDeleted() throws Exception {
        String name = record(4, false);
        String gpx = read(trackFile(name));
        // The last point, i=3, is at 55.7569, 37.6238. It is written from a float with six
        // decimals, which gives 55.756901 and 37.623798. The index is above 0 because the header
        // comes first.
        assertTrue(gpx.indexOf("<trkpt lat=\"55.756901\" lon=\"37.623798\">") > 0);

        trackMenu(name);
        pick("Показать на карте");
        await("the track on the map", () -> top() instanceof MapScreen && TrackRecorder.selectedTrack != null
                && TrackRecorder.selectedTrack.fileName.equals(name));
        TrackData track = TrackRecorder.selectedTrack.track;
        // Four points: the fix 11 m after the first was not kept.
        assertEquals(4, track.currentCount);
        assertTrue(TrackRecorder.hasTrackData());
        final Images map = Images.getInstance();
        final long x = track.minX + (track.maxX - track.minX) / 2, y = track.minY + (track.maxY - track.minY) / 2;
        final long span = Math.max(track.maxX - track.minX, track.maxY - track.minY);
        // The zoom check is on the larger side, against the screen dimension along that axis. For
        // example, with a span of 2000 and a side of 240, shift 4 gives 125 <= 240 while shift 3
        // gives 250 > 240, so shift 4 is the only one accepted.
        final int side = track.maxX - track.minX > track.maxY - track.minY ? MapCanvas.width : MapCanvas.height;
        // centred at the nearest zoom that shows the whole track
        await("the map on the track", () -> Math.abs(map.getCenter().x - x) < 2 << map.getZoomShift()
                && Math.abs(map.getCenter().y - y) < 2 << map.getZoomShift()
                && span >> map.getZoomShift() <= side && span >> (map.getZoomShift() - 1) > side);

        trackMenu(name);
        pick("Переименовать");
        enter("Название трека", "прогулка");
        await("the list with the new name", () -> top() instanceof TrackListForm && listed("прогулка") >= 0);
        // Renaming moves the file: the old name is gone and the content is the same, byte for
        // byte.
        assertFalse(trackFile(name).exists());
        assertEquals(gpx, read(trackFile("прогулка")));

        trackMenu("прогулка");
        pick("Удалить");
        // The deletion is confirmed with the left soft key on the question.
        answer("Трек будет удален", SOFT_LEFT);
        await("the track gone from the list", () -> top() instanceof TrackListForm && listed("прогулка") < 0);
        assertFalse(trackFile("прогулка").exists());
    }

    @Test
    public void exportedTrackReadsBackAndUploadsToTheServer() throws Exception {
        String name = record(3, false);
        File file = trackFile(name);
        // Logs in first, so that the upload is done by a logged-in account.
        loggedIn();
        // Reads the file before the upload, because the upload rewrites the file's header.
        String sent = read(file);
        trackMenu(name);
        pick("Загрузить в");
        answer("Трек отправлен", SOFT_LEFT);
        assertEquals("the stand-in holds the same track", sent, read(new File(server.dataDir, "tracks/" + name + ".gpx")));
        String marked = read(file);
        assertTrue(marked.indexOf("uploaded=\"true\"") > 0);
        // Only the header changes: everything from <trk> on is the same as before.
        assertEquals(sent.substring(sent.indexOf("<trk>")), marked.substring(marked.indexOf("<trk>")));
        GpxFile back = new GpxFile(name);
        // Reading with false reads the header alone, which is enough for the uploaded flag.
        back.readTrack(false);
        assertTrue(back.uploaded);
        home();
    }

    // ---- what the jobs rest on

    @Test
    public void fixLostSplitsTheTrackIntoSegments() throws Exception {
        String name = record(4, true);
        String gpx = read(trackFile(name));
        // The lost fix closes the first part, so there are three points in one segment and the
        // last point in a second one.
        assertEquals(2, count(gpx, "<trkseg>"));
        assertEquals(count(gpx, "<trkseg>"), count(gpx, "</trkseg>"));
        GpxFile back = new GpxFile(name);
        back.readTrack(true);
        assertEquals("two parts drawn apart", 2, back.track.chunks.size());
        assertEquals(3, ((Point[]) back.track.chunks.elementAt(0)).length);
        // The last part is kept even with a single point, and it is the one counted in
        // currentCount.
        assertEquals(1, back.track.currentCount);
    }

    @Test
    public void aOnePointPartIsDroppedAndATrackStandingStillIsShown() throws Exception {
        String pt = "\n\t<trkpt lat=\"55.75\" lon=\"37.62\">\n\t</trkpt>";
        File file = trackFile("standing");
        file.getParentFile().mkdirs();
        // Writes two segments by hand: one with a single point, then one with two points at the
        // same place.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n<gpx creator=\"x\" version=\"1.1\" uploaded=\"false\">"
                + "\n<trk>\n<trkseg>" + pt + "\n</trkseg>\n<trkseg>" + pt + pt + "\n</trkseg>\n</trk>\n</gpx>").getBytes(StandardCharsets.UTF_8));
        GpxFile back = new GpxFile("standing");
        back.readTrack(true);
        // The one-point segment is dropped, so only the two-point part is left, and it is the
        // current one.
        assertEquals(1, back.track.chunks.size());
        assertTrue("the points after the dropped one are the drawn part", back.track.chunks.lastElement() == back.track.current);
        assertEquals(2, back.track.currentCount);

        TrackRecorder.wakeWorker(); // the list is read again when it is opened next
        // Waits until the recorder has let go of the cached list, so the file written by hand
        // shows up in the list.
        await("the track list let go", () -> TrackRecorder.getTracks() == null);
        trackMenu("standing");
        pick("Показать на карте");
        // All the points are at one place, so the track has no extent and the test checks only the
        // centre.
        final Point at = Mercator.toPoint(new GeoPoint(55.75, 37.62));
        final Images map = Images.getInstance();
        await("the map on the track", () -> top() instanceof MapScreen
                && Math.abs(map.getCenter().x - at.x) < 2 << map.getZoomShift() && Math.abs(map.getCenter().y - at.y) < 2 << map.getZoomShift());
        // Deletes the file so that later track lists do not hold it.
        Files.delete(file.toPath());
    }

    @Test
    public void gpxPointsAreWrittenWithRoundedCoordinatesAndLocalTime() throws Exception {
        // The expected time is formatted with SimpleDateFormat in the default time zone, so the
        // test holds in any zone.
        long time = 1700000000000L;
        StringBuffer b = new StringBuffer();
        // Coordinates are passed as float bits. 55.7539f is stored a little below 55.7539, so it
        // prints as 55.753899, and -0.05f keeps its sign as -0.050000.
        GpxFile.appendTrkpt(Float.floatToIntBits(55.7539f), Float.floatToIntBits(-0.05f), time, 12, 270, b);
        assertEquals("\n\t<trkpt lat=\"55.753899\" lon=\"-0.050000\">\n\t\t<speed>12</speed>\n\t\t<course>270</course>\n\t\t<time>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time)) + "</time>\n\t</trkpt>", b.toString());
        b.setLength(0);
        // 1.0000006f rounds up at the sixth decimal, to 1.000001.
        GpxFile.appendTrkpt(Float.floatToIntBits(1.0000006f), Float.floatToIntBits(7.25f), time, 0, 0, b);
        assertTrue(b.toString(), b.toString().startsWith("\n\t<trkpt lat=\"1.000001\" lon=\"7.250000\">"));
    }

    @Test
    public void cutShortFilesAreRefusedAndTheHeaderReadAlone() throws Exception {
        // The uploaded attribute is in upper case here, and it is still read as true.
        String gpx = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n<gpx creator=\"x\" version=\"1.1\" uploaded=\"TRUE\">"
                + "\n<trk>\n<trkseg>\n\t<trkpt lat=\"55.75\" lon=\"37.62\">\n\t</trkpt>\n\t<trkpt lat=\"55.76\" lon=\"37.63\">\n\t</trkpt>"
                + "\n</trkseg>\n</trk>\n</gpx>";
        File cut = trackFile("cut");
        cut.getParentFile().mkdirs();
        // Cuts 20 characters off the end, so the closing tags are missing.
        Files.write(cut.toPath(), gpx.substring(0, gpx.length() - 20).getBytes(StandardCharsets.UTF_8));
        try {
            new GpxFile("cut").readTrack(true);
            fail("a track without its end read");
        } catch (IOException expected) {
        }
        try {
            new GpxFile("cut").readBytes();
            fail("a track without its end sent");
        } catch (IOException expected) {
        }
        Files.write(cut.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        GpxFile whole = new GpxFile("cut");
        // Reading with false reads only the header: the uploaded flag is set and track stays null.
        whole.readTrack(false);
        assertTrue(whole.uploaded);
        assertEquals(null, whole.track);
        whole.readTrack(true);
        assertEquals(2, whole.track.currentCount);
        // readBytes returns the whole file unchanged, ready to be sent.
        assertEquals(gpx, new String(whole.readBytes(), StandardCharsets.UTF_8));
        Files.delete(cut.toPath());
    }

    @Test
    public void uploadAnswersAreTold() throws Exception {
        // Keeps the current token so it can be set back at the end.
        String kept = AuthManager.getToken();
        AuthManager.setToken("t1");
        // Result 0 with a new token gives 10 and stores t2. Result 1 gives 11, an answer other
        // than uploadtrack gives -2, and a result that is not a number gives -1.
        assertEquals(10, TrackRecorder.parseUploadResponse(xml("<uploadtrack token_result=\"2\"><token>t2</token><result>0</result></uploadtrack>")));
        assertEquals("t2", AuthManager.getToken());
        assertEquals(11, TrackRecorder.parseUploadResponse(xml("<uploadtrack token_result=\"2\"><result>1</result></uploadtrack>")));
        assertEquals(-2, TrackRecorder.parseUploadResponse(xml("<error/>")));
        assertEquals(-1, TrackRecorder.parseUploadResponse(xml("<uploadtrack token_result=\"2\"><result>x</result></uploadtrack>")));
        // token_result 1 gives 1 and clears the stored token.
        assertEquals(1, TrackRecorder.parseUploadResponse(xml("<uploadtrack token_result=\"1\"/>")));
        assertEquals("a refused token is dropped", "", AuthManager.getToken());
        AuthManager.setToken(kept);
    }

    // ---- the track filter (heading and speed from the fixes)

    static TrackFilter filter;
    /**
     * Only ever grows and is never reset, so the sample times stay increasing across tests.
     */
    static long clock;

    /**
     * Feeds a fix a number of ms after the last; the filter recomputes from the twelfth on, when
     * its window is full (the window size is shared with the program's own filter).
     */
    static void fix(double lat, double lon, long ms) {
        clock += ms;
        filter.addSample(Mercator.toPoint(new GeoPoint(lat, lon)), lat, lon, clock);
        // The first 11 samples only fill the window, and from the twelfth on each sample is
        // followed by a recompute.
        if (++fed >= 12) {
            filter.recompute();
        }
    }

    static int fed;

    static void newFilter() {
        // fed is set back to 0 so that the new filter waits for a full window again.
        filter = new TrackFilter();
        fed = 0;
    }

    @Test
    public void headingFollowsTheLineOfTheFixesEachWay() {
        // Each row gives the sign of the latitude step, the sign of the longitude step and the
        // expected heading. At this latitude, 0.0005° of latitude and 0.0009° of longitude are
        // both about 56 m, so the diagonals lie at 45° steps.
        double[][] ways = {{1, 1, 45}, {-1, 1, 135}, {-1, -1, 225}, {1, -1, 315}, {-1, 0, 180}, {0, 1, 90}};
        for (double[] w : ways) {
            newFilter();
            for (int i = 0; i < 12; i++) {
                fix(LAT + w[0] * 0.0005 * i, LON + w[1] * 0.0009 * i, 1000);
            }
            // Allows 3 degrees either way.
            assertEquals("heading of " + w[0] + "," + w[1], w[2], filter.getHeading(), 3);
        }
    }

    @Test
    public void headingTurnsAtMost40DegreesAFixAndSpeedIsTheDistanceOverTime() {
        newFilter();
        for (int i = 0; i < 12; i++) {
            fix(LAT, LON + 0.001 * i, 2000);
        }
        assertEquals(90, filter.getHeading(), 2);
        // The distance per ms times 3600 gives km/h when the distance is in metres.
        double kmh = Mercator.distance(LAT, LON, LAT, LON + 0.001) / 2000 * 3600;
        assertEquals(kmh, filter.getSpeed(), kmh / 100);
        int before = filter.getHeading();
        // Turns south from the end point. The smaller of turn and 360 - turn measures the turn
        // across north too, for example from 350 to 10 as 20.
        for (int i = 1; i < 20; i++) {
            fix(LAT - 0.0009 * i, LON + 0.011, 2000);
            int turn = Math.abs(filter.getHeading() - before);
            assertTrue("turned " + turn, Math.min(turn, 360 - turn) <= 40);
            before = filter.getHeading();
        }
        assertEquals("south at last", 180, filter.getHeading(), 3);
    }

    @Test
    public void standingStillGivesTheSpeedOverTheLastFixes() {
        newFilter();
        for (int i = 0; i < 12; i++) {
            fix(LAT, LON + 0.001 * i, 1000);
        }
        fix(LAT, LON + 0.011, 1000);
        fix(LAT, LON + 0.011, 1000);
        // After 14 fixes, the 12-fix window holds fixes 2 to 13. That is LON+0.002 to LON+0.011
        // over 11 intervals of 1000 ms, so the two stops lower the speed rather than zero it.
        double kmh = Mercator.distance(LAT, LON + 0.002, LAT, LON + 0.011) / 11000 * 3600;
        assertEquals(kmh, filter.getSpeed(), kmh / 100);
    }
}
