/*
 * Drives the running program through four map behaviours and checks them against the test server,
 * the canvas, and the phone's record and file stores. The tile test adds a route that reads each
 * asked tile from the request's XML and answers each tile with 404, a one-off 408 or the PNG. It
 * then waits until every tile of the view is in the downloader's store. The timer test samples
 * counters across sleeps, the settings test rewrites the YaMap300 record store, and the cache test
 * writes, reads and suppresses files under the current map version's folder. Tests that move the
 * map, host or version put them back in finally, since later tests reuse the same running program.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import standin.Answer;

/**
 * The rules the map's jobs rest on: which tiles are asked and how the tile answer is read, the
 * canvas timers, the settings record at start, and the map cache's files.
 */
public class MapStartRulesTest {
    /**
     * Matches one tile element of the request's tiles field, with groups for latitude, longitude,
     * zoom and the comma-separated layer names; only a size of 128 matches, so a tile asked at
     * another size is neither counted nor answered.
     */
    private static final Pattern TILE = Pattern.compile(
            "<tile lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\" zoom=\"(\\d+)\" size=\"128\" layers=\"([a-z,]+)\"/>");

    /** A 128x128 PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        // Every pixel is set to rgb, so the encoded bytes depend only on the colour, and a stored
        // tile can be compared byte for byte with the one served.
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 128 * 128; i++) {
            // i & 127 is the column and i >> 7 the row: i = 130 gives pixel 2,1.
            image.setRGB(i & 127, i >> 7, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Writes v as two bytes, low byte first: 408 becomes 0x98 then 0x01; bits above the sixteenth
     * are dropped.
     */
    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    @Test
    public void theTilesAskedAreTheViewsTileCentresAndEachAnswerEntryIsReadByItsStatus() throws Exception {
        PhoneRun.toMap();
        final Images map = Images.getInstance();
        final byte[] tile = png(0x2060a0);
        final Map<String, Integer> asked = new ConcurrentHashMap<String, Integer>();
        final List<String> wrong = new ArrayList<String>();
        // status by the tile's numbers: (x+y)%3 == 0 no tile (404), 1 later (408, then the tile), 2 the tile
        PhoneRun.server.route("/p5tiles/printer", r -> {
            Matcher m = TILE.matcher(new String(r.fields.get("tiles"), "UTF-8"));
            ByteArrayOutputStream head = new ByteArrayOutputStream(), bodies = new ByteArrayOutputStream();
            // The answer starts with four zero bytes, then one 24-byte entry per tile (status and
            // body length as little-endian 16-bit values, then 20 zero bytes); all entries come
            // before any body.
            head.write(new byte[4]);
            // One request may name several tiles; each match adds one entry to the head and, for a
            // 200, one PNG to the bodies, in the same order.
            while (m.find()) {
                // Shifting the point by 23 - zoom gives its pixel at that zoom, a shift of 13 at
                // zoom 10; px >> 7 is then the 128-pixel tile and px & 127 the place inside it.
                int shift = 23 - Integer.parseInt(m.group(3));
                Point p = Mercator.toPoint(new GeoPoint(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
                long px = p.x >> shift, py = p.y >> shift;
                // A tile asked anywhere but within one pixel of its centre (64), or for any layer
                // list other than map alone, is recorded as wrong and fails the test at the end.
                if (Math.abs((px & 127) - 64) > 1 || Math.abs((py & 127) - 64) > 1 || !m.group(4).equals("map")) {
                    wrong.add(m.group());
                }
                long x = px >> 7, y = py >> 7;
                // Counts asks per tile across requests; the test thread reads the same map
                // afterwards.
                int times = asked.merge(x + "," + y, 1, Integer::sum);
                // Tile 5,4 sums to 9, so it gets 404; tile 5,5 sums to 10 and 10 % 3 = 1, so it
                // gets 408 on its first ask and 200 on the second; tile 5,6 sums to 11, so it gets
                // 200.
                int status = (x + y) % 3 == 0 ? 404 : (x + y) % 3 == 1 && times == 1 ? 408 : 200;
                le16(head, status);
                le16(head, status == 200 ? tile.length : 0);
                head.write(new byte[20]);
                if (status == 200) {
                    bodies.write(tile);
                }
            }
            head.write(bodies.toByteArray());
            return Answer.bytes("application/octet-stream", head.toByteArray());
        });
        final String host = StartupConfig.tilesHost;
        int zoom = map.getZoom(), mode = map.getMode();
        GeoPoint centre = map.getCenterGeo();
        // a place not seen yet: none of its tiles in the file cache
        File[] saved = new File(PhoneRun.cacheFolder(), "1_10").listFiles();
        // listFiles gives null when the folder does not exist yet, and the loop guards against
        // that.
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        try {
            // Sends tile requests to the route above until finally restores the host.
            StartupConfig.tilesHost = host + "/p5tiles";
            // The view change is queued to the canvas through invokeLater rather than called from
            // the test thread.
            MapCanvas.getInstance().invokeLater(() -> {
                map.setMode(1);
                map.centerOnGeo(10, new GeoPoint(59.9386, 30.3141));
            });
            // Passes only when the map is still at zoom 10 and every tile from tileMinX..tileMaxX
            // by tileMinY..tileMaxY has data in layer 1, so a tile refused with 408 must have been
            // asked again.
            PhoneRun.waitFor("the view's tiles read", 20000, () -> {
                for (int x = map.tileMinX; x <= map.tileMaxX; x++) {
                    for (int y = map.tileMinY; y <= map.tileMaxY; y++) {
                        ImageCacheEntry e = TileDownloader.instance.tileStore.findEntry(10, x, y, 1);
                        if (map.getZoom() != 10 || e == null || e.data == null) {
                            return false;
                        }
                    }
                }
                return true;
            });
            for (int x = map.tileMinX; x <= map.tileMaxX; x++) {
                for (int y = map.tileMinY; y <= map.tileMaxY; y++) {
                    byte[] data = TileDownloader.instance.tileStore.findEntry(10, x, y, 1).data;
                    File file = new File(PhoneRun.cacheFolder(), "1_10/" + x + "_" + y);
                    if ((x + y) % 3 == 0) {
                        // A 404 leaves the shared Images.fallbackBytes array itself in the store,
                        // which is checked by identity, and nothing is written to the cache
                        // folder.
                        assertSame("no tile: the noData marker " + x + "," + y, Images.fallbackBytes, data);
                        assertFalse("the marker is not saved", file.exists());
                    } else {
                        assertArrayEquals(tile, data);
                        // Tiles with (x + y) % 3 == 1 were refused once with 408, so they were
                        // asked exactly twice; the others were asked exactly once.
                        assertEquals("asked again after 408 " + x + "," + y, (x + y) % 3 == 1 ? 2 : 1, (int) asked.get(x + "," + y));
                        // The file is written after the store is filled, so the test waits for its
                        // full length.
                        PhoneRun.waitFor("the saved tile " + file, 5000, () -> file.exists() && file.length() == tile.length);
                    }
                }
            }
            // Every tile that reached the route must lie in the view at zoom 10, so no tile
            // outside it was fetched.
            for (String xy : asked.keySet()) {
                String[] p = xy.split(",");
                assertTrue("a tile of the view: " + xy, map.isInView(10, Long.parseLong(p[0]), Long.parseLong(p[1])));
            }
            assertTrue(wrong.toString(), wrong.isEmpty());
        } finally {
            // The host and view go back even when an assertion fails.
            StartupConfig.tilesHost = host;
            MapCanvas.getInstance().invokeLater(() -> {
                map.setMode(mode);
                map.centerOnGeo(zoom, centre);
            });
        }
    }

    @Test
    public void repeatingTimersFireUntilRemovedOnceOnesOnceAndUpdateTaskChangesThePeriod() throws Exception {
        PhoneRun.start();
        final AtomicInteger repeated = new AtomicInteger(), single = new AtomicInteger();
        final AtomicInteger seen = new AtomicInteger();
        final int[] ids = new int[2];
        MapCanvas canvas = MapCanvas.getInstance();
        // The callback gets the task id and its current interval; only firings at 100 ms are
        // counted, so any after the period change do not count.
        ids[0] = canvas.scheduleRepeating((id, interval) -> {
            seen.set(id);
            if (interval == 100) {
                repeated.incrementAndGet();
            }
        }, 100);
        ids[1] = canvas.scheduleOnce((id, interval) -> single.incrementAndGet(), 100);
        // At a 100 ms period, 1500 ms would allow about 15 firings; asking for only 4 leaves room
        // for a slow canvas thread, while the single task must have fired exactly once.
        Thread.sleep(1500);
        assertTrue("fired " + repeated.get(), repeated.get() >= 4);
        assertEquals(1, single.get());
        assertEquals(ids[0], seen.get());
        // After the period rises to 100000 ms, the 300 ms pause lets a firing already due go by
        // before the count is sampled; the next 1000 ms must then add none.
        canvas.updateTask(ids[0], 100000);
        Thread.sleep(300);
        int n = repeated.get();
        Thread.sleep(1000);
        assertEquals("the longer period", n, repeated.get());
        canvas.updateTask(ids[0], 100);
        // Set back to 100 ms, the task fires again within 3 s.
        PhoneRun.waitFor("the short period again", 3000, () -> repeated.get() > n);
        // removeTask stops the task, checked with the same pause-then-sample steps.
        canvas.removeTask(ids[0]);
        Thread.sleep(300);
        int m = repeated.get();
        Thread.sleep(1000);
        assertEquals("removed", m, repeated.get());
    }

    @Test
    public void withoutSettingsTheMapStartsAtTheDefaultPlaceAndAShortRecordGivesItsViewOnly() throws Exception {
        PhoneRun.toMap();
        Images map = Images.getInstance();
        int zoom = map.getZoom(), mode = map.getMode();
        GeoPoint centre = map.getCenterGeo();
        String uuid = StartupConfig.uuid;
        try {
            // With no YaMap300 store, loading falls back to zoom 12 near 55.754, 37.619.
            RecordStore.deleteRecordStore("YaMap300");
            AppConfig.getInstance().loadSavedState();
            assertEquals(12, map.getZoom());
            assertEquals(55.754, map.getCenterGeo().lat, 0.005);
            assertEquals(37.619, map.getCenterGeo().lon, 0.005);
            // an older, shorter record: the view and the layer, nothing after them
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record holds zoom as an int, latitude and longitude as doubles, and the layer as
            // an int: 24 bytes in all.
            out.writeInt(9);
            out.writeDouble(59.9386);
            out.writeDouble(30.3141);
            out.writeInt(3);
            RecordStore store = RecordStore.openRecordStore("YaMap300", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            // uuid is set before loading; it must still read kept afterwards, so a record that
            // ends after the layer leaves the later fields as they were.
            StartupConfig.uuid = "kept";
            AppConfig.getInstance().loadSavedState();
            assertEquals(9, map.getZoom());
            assertEquals(3, map.getMode());
            assertEquals(59.9386, map.getCenterGeo().lat, 0.05);
            assertEquals(30.3141, map.getCenterGeo().lon, 0.05);
            assertEquals("the fields after the end keep their values", "kept", StartupConfig.uuid);
        } finally {
            StartupConfig.uuid = uuid;
            map.setMode(mode);
            map.centerOnGeo(zoom, centre);
            // Writes the restored state back, so the store no longer holds the short record.
            AppConfig.flushStore();
        }
    }

    @Test
    public void theMapCacheKeepsATileInTheFileVersionLayerZoomXYAndReadsItBackAsTheTile() throws Exception {
        PhoneRun.toMap();
        AppConfig.offlineEnabled = true;
        MapCache.enableSave();
        // The cache path ends in the current map version's folder, which cacheFolder maps into the
        // emulator's file system.
        assertTrue(MapCache.cache, MapCache.cache.endsWith("/mapcache/" + StartupConfig.currentMapVersion + "/"));
        final byte[] tile = png(0x40a040);
        // Files sit under layer_zoom/x_y: store(3, 5, 4, 1) is x 3, y 5, zoom 4, layer 1, hence
        // 1_4/3_5.
        final File file = new File(PhoneRun.cacheFolder(), "1_4/3_5");
        file.delete();
        MapCache.store(3, 5, 4, 1, tile);
        // The file appears later than the call returns, so the test waits for its full length
        // before comparing bytes.
        PhoneRun.waitFor("the written file", 5000, () -> file.exists() && file.length() == tile.length);
        assertArrayEquals(tile, Files.readAllBytes(file.toPath()));

        // a file put there is read back as the tile, as if downloaded
        final byte[] other = png(0xa04040);
        Files.write(file.toPath(), other);
        // loadTile takes the same x, y, zoom, layer order, but the tile store is searched as zoom,
        // x, y, layer.
        MapCache.loadTile(3, 5, 4, 1, false);
        PhoneRun.waitFor("the tile read from its file", 5000, () -> {
            ImageCacheEntry e = TileDownloader.instance.tileStore.findEntry(4, 3, 5, 1);
            return e != null && java.util.Arrays.equals(other, e.data);
        });

        // saving off: nothing is written
        final File off = new File(PhoneRun.cacheFolder(), "1_4/4_5");
        off.delete();
        MapCache.disableSave();
        MapCache.store(4, 5, 4, 1, tile);
        // The pause gives a write time to happen, and saving is enabled again before the absence
        // is checked.
        Thread.sleep(1500);
        MapCache.enableSave();
        assertFalse(off.exists());

        // another map version, another folder
        int version = StartupConfig.currentMapVersion;
        // switchVersion moves the cache path to the new version's folder; finally switches back to
        // the original version.
        MapCache.switchVersion(version + 1, true);
        try {
            assertTrue(MapCache.cache, MapCache.cache.endsWith("/mapcache/" + (version + 1) + "/"));
        } finally {
            MapCache.switchVersion(version, true);
        }
        file.delete();
    }
}
