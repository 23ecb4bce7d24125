/*
 * Tests road traffic two ways. On the map screen, it paints MapCanvas into an image and counts the
 * pixels of the jam colours, using keys and menus to switch jams, raster tiles and blind jams. On
 * a TrackLayer of its own, built by layer(), it reaches the private fields and methods through
 * field, set and call to check style parsing, the tile range requested and the jams placed in
 * tiles. Layers made by the tests start timers on MapCanvas, which stop() removes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Traffic: the jam styles and vector jams as TrackLayer reads them, and the jams in the map tiles. */
public class TrafficTest {
    /**
     * Style 7 has one zoom entry with no range. Style 9 has ranges 0–9, with arrows, and 10–23.
     * The colours are written as "#00ff00", "ff0000" and "0xffffff", and all three forms are read
     * as plain RGB ints.
     */
    static final String STYLES = "<?xml version=\"1.0\" encoding=\"utf-8\"?><tjam_styles>"
            + "<style id=\"7\"><zoom><line_color>#00ff00</line_color><line_width>3</line_width></zoom></style>"
            + "<style id=\"9\"><zoom from=\"0\" to=\"9\"><line_color>ff0000</line_color><line_width>9</line_width>"
            + "<arrows><color>0xffffff</color><dash>6</dash><space>10</space><thickness>1</thickness></arrows></zoom>"
            + "<zoom from=\"10\" to=\"23\"><line_color>f0c800</line_color><line_width>4</line_width></zoom></style>"
            + "</tjam_styles>";

    @BeforeClass
    public static void phone() throws Exception {
        start();
    }

    /**
     * The colours that count as jam pixels on the screen, and the colour that counts as a blind
     * jam.
     */
    static final int[] JAMS = {0x3cb43c, 0xf0c800, 0xdc2828};
    static final int BLIND = 0x6a1a8c;

    /** The map on top with the jams on (key 2 turns them on). */
    static void jamsOn() throws Exception {
        toMap();
        // Key 2 toggles the jams, so it is pressed only when they are off; isInteractive() is
        // false once they are off.
        if (!Images.getInstance().isInteractive()) {
            key('2');
        }
    }

    @Test
    public void keyTwoAndTheMenuTurnTheJamsOnAndOffAndTheMenuTheirScore() throws Exception {
        jamsOn();
        Images images = Images.getInstance();
        // More than 20 pixels are needed, so that a few stray pixels of the same colour do not
        // count as jams.
        waitFor("jams on the map", 15000, () -> onScreen(JAMS) > 20);
        waitFor("the score", 5000, () -> informer() != null);
        assertTrue(informer().kind >= 1 && informer().kind <= 3 && informer().index >= 0);
        menu("Вид", "крыть баллы пробок");     // its C is a Latin one
        assertFalse(TrafficPanel.enabled);
        menu("Вид", "Показать баллы пробок");
        assertTrue(TrafficPanel.enabled);

        // A second press of key 2 turns the jams off.
        key('2');
        assertFalse(images.isInteractive());
        waitFor("the map without jams", 15000, () -> onScreen(JAMS) == 0);
        menu("Показать пробки");
        assertTrue(images.isInteractive());
        waitFor("jams again", 15000, () -> onScreen(JAMS) > 20);
    }

    @Test
    public void rasterJamsComeWithTheMapTiles() throws Exception {
        jamsOn();
        // Switched back to vector jams in the finally block, so later tests still get vector jams.
        menu("Настройки", "Пробки", "Растровые");
        try {
            assertFalse(TrackLayer.showTracks);
            waitFor("raster jams on the map", 20000, () -> onScreen(JAMS) > 20);
            Vector tracks = (Vector) field(AppConfig.getInstance().mapRenderer, "tracks");
            for (int i = 0; i < tracks.size(); i++) {
                // With raster jams, each tile of the vector layer holds no items.
                assertEquals("no vector jams", 0, ((RouteResult) tracks.elementAt(i)).items.size());
            }
        } finally {
            menu("Настройки", "Пробки", "Векторные");
        }
        assertTrue(TrackLayer.showTracks);
    }

    @Test
    public void blindJamsAreShownAfterTheirConfirmation() throws Exception {
        jamsOn();
        menu("Что-то новенькое", "Глухие пробки");
        // Anything on top that is neither a menu nor the map is taken to be the confirmation.
        waitFor("the confirmation", 3000, () -> !(top() instanceof Menu) && top() != MapScreen.getInstance());
        key(SOFT_LEFT);                         // "Включить"
        try {
            assertTrue(AppConfig.blindJamsEnabled);
            hold(LEFT, 1500);                  // new tiles, asked with the blind jams
            waitFor("blind jams on the map", 15000, () -> onScreen(BLIND) > 20);
        } finally {
            // The same menu item turns the blind jams off again.
            menu("Что-то новенькое", "Глухие пробки");
        }
        assertFalse(AppConfig.blindJamsEnabled);
    }

    @Test
    public void onlyTheTilesWithoutFreshJamsAreAsked() throws Exception {
        jamsOn();
        Images images = Images.getInstance();
        // The range of tiles in view, which the layer's request range is compared with.
        int x0 = images.tileMinX, x1 = images.tileMaxX, y0 = images.tileMinY, y1 = images.tileMaxY;
        TrackLayer layer = layer();
        Vector tracks = (Vector) field(layer, "tracks");
        for (int y = y0; y <= y1; y++) {                           // the west column has fresh jams
            RouteResult tile = new RouteResult();
            tile.tileX = x0;
            tile.tileY = y;
            tile.timestamp = System.currentTimeMillis();
            // Fresh because it was stamped now, and it expires after 600000 ms.
            tile.jamsExpireMs = 600000;
            tracks.addElement(tile);
        }
        set(layer, "pendingRequestId", Long.valueOf(-1));
        layer.refresh();
        // The fresh west column is left out of the request, so the range starts one column east.
        assertEquals(x0 + 1, field(layer, "viewMinX"));
        assertEquals(x1, field(layer, "viewMaxX"));
        assertEquals(y0, field(layer, "viewMinY"));
        assertEquals(y1, field(layer, "viewMaxY"));
        assertTrue(((Long) field(layer, "pendingRequestId")) != -1);

        waitFor("the answer", 10000, () -> ((Long) field(layer, "pendingRequestId")) == -1);
        tracks = (Vector) field(layer, "tracks");
        for (int i = 0; i < tracks.size(); i++) {                  // all of them expired
            ((RouteResult) tracks.elementAt(i)).timestamp -= 600001;
        }
        // Each tile is now 600001 ms old, one ms past its expiry, so refresh() asks for the whole
        // range again, from x0.
        layer.refresh();
        assertEquals(x0, field(layer, "viewMinX"));
        assertEquals(x1, field(layer, "viewMaxX"));
        waitFor("the answer", 10000, () -> ((Long) field(layer, "pendingRequestId")) == -1);
        stop(layer);
    }

    /** Stops the timers a test layer's jams answer started. */
    static void stop(TrackLayer layer) throws Exception {
        for (String timer : new String[]{"idEvent", "idRetry", "idUpdate", "idInformer"}) {
            // Each field holds the id of a task on MapCanvas.
            MapCanvas.getInstance().removeTask((Integer) field(layer, timer));
        }
    }

    /** How many pixels of the screen have one of the colours. */
    static int onScreen(int... colors) {
        int w = MapCanvas.width, h = MapCanvas.height;
        Image shot = Image.createImage(w, h);
        // Paints the whole canvas into an off-screen image the size of the screen.
        MapCanvas.getInstance().paint(shot.getGraphics());
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : rgb) {
            for (int c : colors) {
                // Masks off the alpha before comparing with the plain RGB colours.
                if ((p & 0xFFFFFF) == c) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The informer the traffic panel shows: the one nearest the screen centre. */
    static RouteSegment informer() throws Exception {
        RouteSegment[] informers = (RouteSegment[]) field(TrafficPanel.getInstance(), "segments");
        // Null when the panel has no segment.
        return informers.length == 0 ? null : informers[0];
    }

    /** A layer of its own, with the styles read and no request of its own in flight. */
    static TrackLayer layer() throws Exception {
        TrackLayer layer = new TrackLayer(Images.getInstance());
        set(layer, "pendingRequestId", Long.valueOf(0));
        // Parses the style sheet directly, with no request made for it.
        call(layer, "parseStyles", STYLES.getBytes("UTF-8"));
        return layer;
    }

    @Test
    public void stylesPickTheLineOfTheZoom() throws Exception {
        TrackStyle[] styles = (TrackStyle[]) field(layer(), "styles");
        assertEquals(2, styles.length);
        assertEquals("9", styles[1].id);
        // Zoom 3 falls in the 0–9 line of style 9. The arrow dash of 6 plus the space of 10 makes
        // 16.
        StyleLine near = styles[1].lines[styles[1].indexForZoom(3)];
        assertEquals(0xff0000, near.lineColor);
        assertTrue(near.arrows);
        assertEquals(0xffffff, near.arrowColor);
        assertEquals(16, near.dash + near.space);
        // Zoom 11 falls in the 10–23 line, which has no arrows.
        StyleLine far = styles[1].lines[styles[1].indexForZoom(11)];
        assertEquals(0xf0c800, far.lineColor);
        assertFalse(far.arrows);
        // The single line of style 7 has no range, and it still serves zoom 17.
        assertEquals(0x00ff00, styles[0].lines[styles[0].indexForZoom(17)].lineColor);
        // a style sheet that does not read is asked for again
        TrackLayer unread = new TrackLayer(Images.getInstance());
        // Null bytes stand for a sheet that did not read.
        call(unread, "parseStyles", (Object) null);
        assertTrue("the retry timer set", (Integer) field(unread, "idRetry") != 0);
        stop(unread);
    }

    @Test
    public void jamsGoToTheTilesTheyCrossAndAreDrawnThere() throws Exception {
        TrackLayer layer = layer();
        Images images = Images.getInstance();
        int shift = images.getZoomShift();
        Point p = Mercator.toPoint(new GeoPoint(55.70, 37.60));
        // Shifting a point right by the zoom shift gives pixels, and a further 7 gives 128-pixel
        // tiles. For example, pixel y 1000 is in tile 7, at row 1000 - 896 = 104 within the tile.
        int tx = (int) ((p.x >> shift) >> 7), ty = (int) ((p.y >> shift) >> 7);
        int row = (int) ((p.y >> shift) - ((long) ty << 7));
        // the west half of tile tx: a jam of style 9 along latitude 55.70 and a free road (style 7) in tile tx+1
        GeoPoint west = Mercator.toGeo(new Point(((long) tx << 7) + 10 << shift, p.y));
        GeoPoint mid = Mercator.toGeo(new Point(((long) tx << 7) + 50 << shift, p.y));
        // Pixel column 200 from the start of tile tx lies in tile tx+1, at its column 72.
        GeoPoint east = Mercator.toGeo(new Point(((long) tx << 7) + 200 << shift, p.y));
        set(layer, "minTileX", tx);
        set(layer, "maxTileX", tx + 1);
        set(layer, "minTileY", ty);
        set(layer, "maxTileY", ty);
        set(layer, "zoomForCoord", shift);
        set(layer, "zoomLevel", images.getZoom());
        // Asks for an update after 5 s and has jams expire in 600 s. There are two informers: one
        // at the jam's point and one away from it.
        String answer = "<tjam_tracks><meta><time>0</time><next_update>5</next_update>"
                + "<informer_expire_in>60</informer_expire_in><jams_expire_in>600</jams_expire_in>"
                + "<jam_informers><informer lat=\"55.70\" lon=\"37.60\" value=\"4\" color=\"Yellow\"/>"
                + "<informer lat=\"55.80\" lon=\"37.70\" value=\"0\" color=\"green\"/></jam_informers></meta>"
                + "<tracks><track style_id=\"9\">" + west.lat + " " + west.lon + " " + mid.lat + " " + mid.lon + " </track>"
                + "<track style_id=\"7\">" + east.lat + " " + (east.lon - 0.001) + " " + east.lat + " " + east.lon + " </track>"
                + "</tracks></tjam_tracks>";
        assertEquals(Boolean.TRUE, call(layer, "parseTracks", answer.getBytes("UTF-8")));

        Vector tracks = (Vector) field(layer, "tracks");
        // One entry for each tile: tx holds the jam and tx+1 the free road.
        assertEquals(2, tracks.size());
        for (int i = 0; i < 2; i++) {
            RouteResult tile = (RouteResult) tracks.elementAt(i);
            assertEquals("next update raised to 20 s", 20000, tile.nextUpdateMs);
            assertEquals(600000, tile.jamsExpireMs);
            assertEquals(1, tile.items.size());
            // Style 9 is the second style read, so its index is 1, and style 7's index is 0.
            assertEquals(tile.tileX == tx ? 1 : 0, ((TrackPath) tile.items.elementAt(0)).styleIndex);
            assertEquals(2, tile.segments.length);
        }
        RouteSegment informer = ((RouteResult) tracks.elementAt(0)).segments[0];
        // The yellow informer with value 4 gives kind 2 and index 4, and the green one gives kind
        // 1.
        assertEquals(2, informer.kind);
        assertEquals(4, informer.index);
        // Placed within one screen pixel of the point, in zoomed units.
        assertEquals(p.x, informer.owner.x, 1 << shift);
        assertEquals(1, ((RouteResult) tracks.elementAt(0)).segments[1].kind);
        assertTrue(layer.hasTrack(tx, ty));

        int[] pixels = drawnTile(() -> layer.drawTrack(tx, ty));
        // Expects the 0–9 line's colour when the zoom shift is 9 or less, and the 10–23 line's
        // colour otherwise.
        int color = shift <= 9 ? 0xFFFF0000 : 0xFFF0C800;
        // Pixel column 30 lies between the jam's points at columns 10 and 50, on its row.
        assertEquals(color, pixels[(row << 7) + 30]);
        assertEquals("the jam ends at its last point", 0xFFFFFFFF, pixels[(row << 7) + 100]);
        // Twenty rows off the jam's row, wrapped within the 128-pixel tile by & 127, the tile
        // stays white.
        assertEquals(0xFFFFFFFF, pixels[(((row + 20) & 127) << 7) + 30]);
        stop(layer);
    }
}
