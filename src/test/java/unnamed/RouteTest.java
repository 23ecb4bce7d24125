/*
 * Tests routes in two ways. One test drives the running app: it sets A and B with held arrow keys,
 * then shows, hides and rebuilds the route with jams. The other tests build binary route answers
 * with header, group, part and name, and end them with end. They feed these to RouteNavigator's
 * parseRoute through call and read the results through field and getManeuverText. The builders
 * must be called in that order: a header, then each group followed by its parts, then end.
 * parseRoute is expected to return -1 on success, 1 when no group follows the header and 0 for an
 * answer cut short, keeping routeSegments in the last two cases. RouteNavigator is a shared
 * instance, so every test parses its own answer first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Routes: the binary route answer as RouteNavigator reads it, and the route line in the map tiles. */
public class RouteTest {

    @BeforeClass
    public static void phone() throws Exception {
        // The app is started once for the class; only the first test moves on to the map.
        PhoneRun.start();
    }

    @Test
    public void aRouteBetweenTwoPointsPickedOnTheMapIsShownHiddenAndRebuiltWithJams() throws Exception {
        PhoneRun.toMap();
        menu("Маршрут", "Проложить маршрут");
        PhoneRun.key(PhoneRun.SOFT_LEFT);                         // "Поставить А" at the centre
        // Holding right longer than down places B to the right of and below A.
        hold(PhoneRun.RIGHT, 700);
        hold(PhoneRun.DOWN, 500);
        PhoneRun.key(PhoneRun.SOFT_LEFT);                         // "Поставить Б"
        RouteNavigator nav = RouteNavigator.getInstance();
        // Waits up to 10 s for a finished route that is not being recalculated.
        PhoneRun.waitFor("the route", 10000, () -> nav.isActive() && !nav.isRecalculating());
        assertTrue(firstTurn(), firstTurn().startsWith("направо, "));   // east first, then south
        // The start balloon gives the length as digits and dots in metres or kilometres and says
        // that jams are not counted.
        assertTrue(bubble(), bubble().matches("Начало маршрута:\nдлина маршрута [0-9.]+ к?м\nбез учета пробок"));

        menu("Маршрут", "Скрыть маршрут");
        assertFalse(nav.isActive());
        menu("Маршрут", "Показать маршрут");
        assertTrue(nav.isActive());

        menu("Маршрут", "Учитывать пробки");
        // The jams item toggles. The finally block selects it again so that the shared navigator
        // does not keep jams on if a check fails.
        try {
            PhoneRun.waitFor("the route with jams", 10000, () -> !nav.isRecalculating() && firstTurn().startsWith("налево, "));
            assertTrue(bubble(), bubble().contains("\nс учетом пробок на "));
            menu("Маршрут", "Перепроложить маршрут");               // from where the phone is now
            PhoneRun.waitFor("the route from here", 10000, () -> !nav.isRecalculating());
            // The rebuilt route starts at the map focus, read from the private startPoint.
            assertEquals(Images.getInstance().getFocus().x, ((SearchState) field(nav, "startPoint")).primaryLink.x);
        } finally {
            menu("Маршрут", "Учитывать пробки");
            PhoneRun.waitFor("the route without jams", 10000, () -> !nav.isRecalculating());
        }
    }

    @Test
    public void groupsBecomeSegmentsEndingInTheTurnOfTheNextGroup() throws Exception {
        // A size of 24 adds four filler bytes after the 20 fixed bytes; 1234 metres is expected as
        // "1.23 км".
        ByteBuffer b = header(24, 1234);
        group(b, 0, "Ая");
        part(b, true, 1, 0, 0, 55.70, 37.60, 55.70, 37.61);
        // For kind 5, part writes a count of 0/2+3 = 3 but no coordinate bytes.
        part(b, false, 5, 0, 0);                       // a part without coordinates
        group(b, 8, "");                               // a flag-8 group runs on in the same segment
        // Offsets (0,500) and (0,1000) in 1e-5 degrees from 55.70,37.61 give 37.615 and 37.62.
        // Segment 0 therefore holds 2+2 = 4 points, and items[3] lies at 55.70,37.62.
        part(b, false, 3, 55.70f, 37.61f, 0, 500, 0, 1000);
        group(b, 102, "Тверская");
        part(b, false, 1, 0, 0, 55.70, 37.62, 55.71, 37.62);
        RouteNavigator nav = RouteNavigator.getInstance();
        assertEquals(-1, parse(nav, end(b)));

        Category[] segments = (Category[]) field(nav, "routeSegments");
        // The flag-8 group merges into the first segment, which takes the flags and name of the
        // next group, 102 and Тверская.
        assertEquals(2, segments.length);
        assertEquals(4, segments[0].items.length);
        assertEquals(102, segments[0].flags);
        assertEquals("Тверская", segments[0].name);
        GeoPoint offset = Mercator.toGeo(segments[0].items[3]);
        assertEquals(55.70, offset.lat, 1e-4);
        assertEquals(37.62, offset.lon, 1e-4);
        assertEquals(2, segments[1].items.length);
        assertEquals(1, segments[1].flags);
        // Index 0 is the first turn, -1 the start and 1, the last segment, the end.
        assertEquals("направо, съезд, Тверская", text(nav, 0));
        assertTrue(text(nav, -1), text(nav, -1).startsWith("Начало маршрута:\nдлина маршрута 1.23 км\n"));
        assertTrue(text(nav, 1), text(nav, 1).startsWith("Конец маршрута:"));
    }

    @Test
    public void lengthIsShownInMetresOrKilometres() throws Exception {
        RouteNavigator nav = RouteNavigator.getInstance();
        // Worked values: 347 becomes 340 м (cut to tens), 5678 becomes 5.67 км (cut to hundredths)
        // and 12345 becomes 12.3 км.
        int[] metres = {9, 347, 5678, 12345, 123456, -1};
        String[] shown = {"9 м", "340 м", "5.67 км", "12.3 км", "123 км", "123 км"};
        for (int i = 0; i < metres.length; i++) {
            // Each answer has no filler bytes, one group and one part with two points.
            ByteBuffer b = header(20, metres[i]);
            group(b, 0, "");
            part(b, false, 1, 0, 0, 55.70, 37.60, 55.71, 37.60);
            assertEquals(-1, parse(nav, end(b)));
            assertTrue(text(nav, -1), text(nav, -1).contains("длина маршрута " + shown[i] + "\n"));
        }
    }

    @Test
    public void anAnswerWithoutRouteOrCutShortKeepsTheLastRoute() throws Exception {
        RouteNavigator nav = RouteNavigator.getInstance();
        ByteBuffer b = header(20, 500);
        group(b, 0, "");
        part(b, false, 1, 0, 0, 55.70, 37.60, 55.71, 37.60);
        byte[] good = end(b);
        assertEquals(-1, parse(nav, good));
        Object route = field(nav, "routeSegments");
        assertEquals("no group: service unavailable", 1, parse(nav, end(header(20, 500))));
        assertSame(route, field(nav, "routeSegments"));
        // Cutting 6 bytes drops the closing zero short and the last float.
        assertEquals("cut short: request error", 0, parse(nav, Arrays.copyOf(good, good.length - 6)));
        assertSame(route, field(nav, "routeSegments"));
    }

    @Test
    public void theRouteLineIsBurntIntoTheTilesItCrosses() throws Exception {
        RouteNavigator nav = RouteNavigator.getInstance();
        nav.clearRoute();
        ByteBuffer b = header(20, 2500);
        group(b, 0, "");
        // Five points along 55.70 run every 0.05 degrees of longitude, with a joint at 37.60
        // inside the tile under test.
        part(b, false, 1, 0, 0, 55.70, 37.50, 55.70, 37.55, 55.70, 37.60, 55.70, 37.65, 55.70, 37.70);
        assertEquals(-1, parse(nav, end(b)));
        set(nav, "routeActive", Boolean.TRUE);
        Images images = Images.getInstance();
        int shift = images.getZoomShift();
        Point p = Mercator.toPoint(new GeoPoint(55.70, 37.60));
        // Tiles are 128 pixels: the zoom shift turns map units into pixels, and >>7 gives the
        // tile. For example, pixel x 1000 is tile 7, column 104.
        long tx = (p.x >> shift) >> 7, ty = (p.y >> shift) >> 7;
        int row = (int) ((p.y >> shift) - (ty << 7)), vertex = (int) ((p.x >> shift) - (tx << 7));
        // isPointNearRoute takes the tile's pixel origin; three tiles further down is off the
        // route.
        assertTrue(nav.isPointNearRoute(tx << 7, ty << 7));
        assertFalse(nav.isPointNearRoute(tx << 7, (ty + 3) << 7));
        int[] pixels = drawnTile(() -> nav.onMapTouch((int) tx, (int) ty));
        // Checks every 16th pixel of the route's row and skips the columns within 7 of the joint.
        for (int x = 0; x < 128; x += 16) {
            if (Math.abs(x - vertex) < 8) {
                continue; // the joint, drawn twice
            }
            assertEquals("route at " + x + "," + row, 0xFF7F7FFF, pixels[(row << 7) + x]);
            // &127 wraps the row 20 below back into the same tile.
            assertEquals("off the route", 0xFFFFFFFF, pixels[(((row + 20) & 127) << 7) + x]);
        }
    }

    /** The text of the balloon over the map. */
    static String bubble() {
        SortableRecord shown = MapControl.instance.selected;
        return shown == null ? "" : shown.label;
    }

    /** Steps back to the route's start with key 7, then to its first turn with key 9. */
    static String firstTurn() throws Exception {
        // Gives up after 8 presses; firstTurn then returns "", which fails the callers' startsWith
        // checks.
        for (int i = 0; i < 8 && !bubble().startsWith("Начало маршрута"); i++) {
            PhoneRun.key('7');
        }
        String start = bubble();
        PhoneRun.key('9');
        String turn = bubble();
        // Steps back to the start so that the balloon is where it was.
        PhoneRun.key('7');
        return start.startsWith("Начало маршрута") ? turn : "";
    }

    // --- the route answer: little-endian ints, shorts and floats, names padded to 4 bytes

    static ByteBuffer header(int size, int metres) {
        // The buffer holds 2048 bytes; putting more throws BufferOverflowException. The fixed part
        // is five ints: 0, size, 0, metres, 0.
        ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(size).putInt(0).putInt(metres).putInt(0);
        for (int i = 20; i < size; i++) {
            b.put((byte) 0x7f);
        }
        return b;
    }

    static void group(ByteBuffer b, int flags, String name) throws Exception {
        b.putShort((short) 1).putShort((short) flags);
        name(b, name);
    }

    /** A part; kind 1 takes lat,lon pairs, kind 3 pairs of 1e-5 degree offsets from the base. */
    static void part(ByteBuffer b, boolean more, int kind, float baseLat, float baseLon, double... coords) throws Exception {
        // Writes the part's fields in order: the more flag, the kind, the point count and a zero
        // short. Then come two zero ints and the base as floats, the name, and the coordinates, as
        // shorts for kind 3 (so offsets are limited to ±32767) and as floats otherwise.
        b.putShort((short) (more ? 1 : 0)).putShort((short) kind).putShort((short) (coords.length / 2 + (kind == 5 ? 3 : 0)));
        b.putShort((short) 0).putInt(0).putInt(0).putFloat(baseLat).putFloat(baseLon);
        name(b, "part");
        for (double c : coords) {
            if (kind == 3) {
                b.putShort((short) c);
            } else {
                b.putFloat((float) c);
            }
        }
    }

    static void name(ByteBuffer b, String name) throws Exception {
        // windows-1251 gives one byte per Cyrillic letter.
        byte[] bytes = name.getBytes("windows-1251");
        b.putInt(bytes.length).put(bytes);
        // Pads the name to 4 bytes: "Ая" has 2 bytes, so 3-(5%4) = 2 zeros; "part" and an empty
        // name get none.
        for (int p = 3 - (bytes.length + 3) % 4; p > 0; p--) {
            b.put((byte) 0);
        }
    }

    static byte[] end(ByteBuffer b) {
        b.putShort((short) 0);
        // Cuts the array to the bytes written.
        return Arrays.copyOf(b.array(), b.position());
    }

    static int parse(RouteNavigator nav, byte[] data) throws Exception {
        // Calls the private parseRoute by reflection and unboxes the Integer it returns.
        return (Integer) call(nav, "parseRoute", data);
    }

    static String text(RouteNavigator nav, int segment) throws Exception {
        return (String) call(nav, "getManeuverText", segment);
    }
}
