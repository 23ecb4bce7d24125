/*
 * Checks the projection between latitude/longitude and world points, the ellipsoid distance, and
 * GeometryUtils' own maths and rectangle functions against known values and against
 * java.lang.Math.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map projection and the maths under it. */
public class MercatorTest {

    @Test
    public void projectionRoundTrips() {
        // Covers both hemispheres, the origin and a far north-western point; each must come back
        // within 3e-5 degrees.
        double[][] places = {{55.7558, 37.6176}, {59.9386, 30.3141}, {-33.86, 151.21}, {0, 0}, {70, -150}};
        for (double[] place : places) {
            GeoPoint back = Mercator.toGeo(Mercator.toPoint(new GeoPoint(place[0], place[1])));
            assertEquals(place[0], back.lat, 3e-5);
            assertEquals(place[1], back.lon, 3e-5);
        }
    }

    @Test
    public void pointsGrowEastAndSouthFromTheCorner() {
        Point origin = Mercator.toPoint(new GeoPoint(0, 0));
        // the equator and the prime meridian sit at half the world width
        assertEquals(1073741824L, origin.x, 2);
        assertEquals(1073741824L, origin.y, 2);
        Point moscow = Mercator.toPoint(new GeoPoint(55.7558, 37.6176));
        assertTrue(moscow.x > origin.x && moscow.y < origin.y);
        // latitudes past 89.3 are clamped
        assertEquals(Mercator.toPoint(new GeoPoint(89.3, 0)).y, Mercator.toPoint(new GeoPoint(90, 0)).y);
    }

    @Test
    public void distanceOnTheEllipsoid() {
        // Moscow to St Petersburg is about 634 km, one degree of longitude on the equator about
        // 111.32 km, and a point to itself exactly 0.
        assertEquals(634000, Mercator.distance(55.7558, 37.6176, 59.9386, 30.3141), 3000);
        assertEquals(111320, Mercator.distance(0, 0, 0, 1), 200);
        assertEquals(0.0, Mercator.distance(10, 10, 10, 10), 0);
    }

    @Test
    public void mathsThatTheDeviceLacks() {
        double[] xs = {-3.5, -1, -0.3, 0, 0.2, 0.99, 1, 2.5, 40};
        for (double x : xs) {
            // The tolerance is absolute for atan and asin, and relative to the value for exp and
            // pow, which reach e^40.
            assertEquals(Math.atan(x), GeometryUtils.atan(x), 1e-12);
            assertEquals(Math.exp(x), GeometryUtils.exp(x), Math.abs(Math.exp(x)) * 1e-12);
            if (Math.abs(x) <= 1) {
                assertEquals(Math.asin(x), GeometryUtils.asin(x), 1e-9);
            }
            if (x > 0) {
                assertEquals(Math.log(x), GeometryUtils.log(x), 1e-12);
                assertEquals(Math.pow(x, 1.5), GeometryUtils.pow(x, 1.5), Math.pow(x, 1.5) * 1e-12);
            }
        }
        assertEquals(5, GeometryUtils.distance(3, -4));
        // With both legs at Integer.MAX_VALUE, the expected result is -1.
        assertEquals(-1, GeometryUtils.distance(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    @Test
    public void rectanglesTouchingAtAnEdgeIntersect() {
        // The first pair shares only the corner 10,10 and the point-sized rectangle at 5,5 lies
        // inside, so both count; a rectangle starting at 11, past the edge at 10, does not.
        assertTrue(GeometryUtils.intersects(0, 0, 10, 10, 10, 10, 20, 20));
        assertTrue(GeometryUtils.intersects(0, 0, 10, 10, 5, 5, 5, 5));
        assertTrue(!GeometryUtils.intersects(0, 0, 10, 10, 11, 0, 20, 10));
        assertEquals(0xff8000, GeometryUtils.parseColor("#FF8000"));
    }
}
