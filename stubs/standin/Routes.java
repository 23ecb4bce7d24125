package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The route between point1 and point2 (RouteNavigator's /route_builder/?binary=1): a plain route
 * of three streets, a staircase from the start to the end, that goes east-west first, or, when
 * jams are taken into account (jams=1), north-south first. Its length is the sum of its legs and
 * its time that length at 40 km/h (25 km/h with jams). The answer is the binary form the program
 * reads: five little-endian ints (the length in metres is the fourth, the time in seconds the
 * third), then one group per street (maneuver at its start, street name in windows-1251, one part
 * of coordinates: plain floats for the first street, 1e-5 degree offsets from the part's base for
 * the others), then a zero short.
 */
final class Routes {
    static final String[] STREETS = {"Первая улица", "Второй проезд", "Третий переулок"};

    static void register(StandIn server) {
        server.route("/route_builder", Routes::answer);
    }

    static Answer answer(Request r) {
        double[] a = Places.ll(r.param("point1", ""));
        double[] b = Places.ll(r.param("point2", ""));
        if (a == null || b == null) {
            return Answer.status(400);
        }
        boolean jams = "1".equals(r.param("jams", "0"));
        return Answer.bytes("application/octet-stream", build(a, b, jams));
    }

    /** The corners of the staircase: start, two turns, end. */
    static double[][] corners(double[] a, double[] b, boolean jams) {
        if (jams) {
            double midLat = (a[0] + b[0]) / 2;
            return new double[][]{a, {midLat, a[1]}, {midLat, b[1]}, b};
        }
        double midLon = (a[1] + b[1]) / 2;
        return new double[][]{a, {a[0], midLon}, {b[0], midLon}, b};
    }

    static byte[] build(double[] a, double[] b, boolean jams) {
        double[][] c = corners(a, b, jams);
        List<double[][]> legs = new ArrayList<double[][]>();
        double metres = 0;
        for (int i = 0; i < 3; i++) {
            double[][] leg = new double[5][];
            for (int k = 0; k < 5; k++) {
                double t = k / 4.0;
                leg[k] = new double[]{c[i][0] + (c[i + 1][0] - c[i][0]) * t, c[i][1] + (c[i + 1][1] - c[i][1]) * t};
            }
            legs.add(leg);
            metres += Places.distance(c[i][0], c[i][1], c[i + 1][0], c[i + 1][1]);
        }
        int seconds = (int) (metres / ((jams ? 25 : 40) / 3.6));
        ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0).putInt(20).putInt(seconds).putInt((int) Math.round(metres)).putInt(0);
        for (int i = 0; i < 3; i++) {
            double[][] leg = legs.get(i);
            out.putShort((short) 1);
            out.putShort((short) (i == 0 ? 0 : turn(c[i - 1], c[i], c[i + 1])));
            putName(out, STREETS[i]);
            boolean offsets = i > 0 && fitsOffsets(leg);
            out.putShort((short) 0).putShort((short) (offsets ? 3 : 1)).putShort((short) leg.length).putShort((short) 0);
            out.putInt(0).putInt(0);
            out.putFloat((float) leg[0][0]).putFloat((float) leg[0][1]);
            putName(out, "");
            for (double[] p : leg) {
                if (offsets) {
                    out.putShort((short) Math.round((p[0] - (float) leg[0][0]) * 100000));
                    out.putShort((short) Math.round((p[1] - (float) leg[0][1]) * 100000));
                } else {
                    out.putFloat((float) p[0]).putFloat((float) p[1]);
                }
            }
        }
        out.putShort((short) 0);
        byte[] body = new byte[out.position()];
        out.flip();
        out.get(body);
        return body;
    }

    private static boolean fitsOffsets(double[][] leg) {
        for (double[] p : leg) {
            if (Math.abs(p[0] - leg[0][0]) > 0.3 || Math.abs(p[1] - leg[0][1]) > 0.3) {
                return false;
            }
        }
        return true;
    }

    private static void putName(ByteBuffer out, String name) {
        byte[] bytes = name.getBytes(Charset.forName("windows-1251"));
        out.putInt(bytes.length).put(bytes);
        for (int p = 3 - (bytes.length + 3) % 4; p > 0; p--) {
            out.put((byte) 0);
        }
    }

    /** Maneuver at the corner q coming from p and going to r: 2 right, 3 left, 1 straight on. */
    static int turn(double[] p, double[] q, double[] r) {
        double cross = (q[1] - p[1]) * (r[0] - q[0]) - (q[0] - p[0]) * (r[1] - q[1]);
        return cross > 1e-12 ? 3 : cross < -1e-12 ? 2 : 1;
    }
}
