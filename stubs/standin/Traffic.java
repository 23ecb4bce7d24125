package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Traffic: the jam styles (/tjamstyles.gz), the vector jams of a box at a zoom (/jamsvec) and the
 * jams drawn into the raster traffic tiles (Tiles, layer trf). The jams lie on a grid of streets
 * whose spacing follows the zoom (a street every three quarters of a 128-pixel tile); each stretch
 * of street between two crossings is free (style 1), slow (2) or jammed (3), chosen from its
 * position, and with blind jams asked (betajams) one stretch in five is a blind jam (style 4).
 * The informer is the box's centre, its score taken from the centre's position (0 to 10).
 */
final class Traffic {
    static final int[] COLORS = {0x3cb43c, 0xf0c800, 0xdc2828, 0x6a1a8c};
    static final int NEXT_UPDATE = 20, EXPIRE = 600, RETRY = 30;

    static void register(StandIn server) {
        server.route("/tjamstyles", r -> styles());
        server.route("/jamsvec", Traffic::jams);
    }

    /** Four styles (free, slow, jammed, blind), each thin when zoomed out and wide with arrows when
     *  zoomed in; the zoom ranges are in the program's coordinate shift (23 - zoom), which it
     *  compares them with. */
    static Answer styles() throws IOException {
        StringBuilder s = new StringBuilder("<tjam_styles>");
        for (int i = 0; i < COLORS.length; i++) {
            String color = String.format("%06x", COLORS[i]);
            s.append("<style id=\"").append(i + 1).append("\">")
                    .append("<zoom from=\"10\" to=\"23\"><line_color>").append(color).append("</line_color><line_width>3</line_width></zoom>")
                    .append("<zoom from=\"0\" to=\"9\"><line_color>").append(color).append("</line_color><line_width>5</line_width>")
                    .append("<arrows><color>ffffff</color><dash>6</dash><space>10</space><thickness>1</thickness>")
                    .append("<arrow_height>3</arrow_height><arrow_length>4</arrow_length></arrows></zoom></style>");
        }
        return Answer.xml(s.append("</tjam_styles>").toString()).gzip();
    }

    /** Degrees between two streets of the grid at a zoom: three quarters of a tile of longitude. */
    static double step(int zoom) {
        return 360.0 / (1L << (zoom + 1)) * 0.75;
    }

    /** Style (1..4) of the stretch from grid crossing (i, j) east (dir 0) or north (dir 1); 0 = no street. */
    static int style(long i, long j, int dir, boolean blind) {
        long h = (i * 73856093L) ^ (j * 19349663L) ^ (dir * 83492791L);
        h = (h ^ (h >>> 13)) * 0x5bd1e995L;
        int v = (int) ((h ^ (h >>> 15)) & 0x7fffffff);
        if (v % 5 == 0) {
            return 0;
        }
        if (blind && v % 4 == 0) {
            return 4;
        }
        return 1 + (v / 5) % 3;
    }

    /** The stretches in the box, as {style, lat1, lon1, lat2, lon2}. */
    static List<double[]> stretches(int zoom, double south, double west, double north, double east, boolean blind) {
        List<double[]> out = new ArrayList<double[]>();
        double step = step(zoom);
        long i0 = (long) Math.floor(west / step) - 1, i1 = (long) Math.floor(east / step) + 1;
        long j0 = (long) Math.floor(south / step) - 1, j1 = (long) Math.floor(north / step) + 1;
        if ((i1 - i0) * (j1 - j0) > 2000) {
            return out;
        }
        for (long i = i0; i <= i1; i++) {
            for (long j = j0; j <= j1; j++) {
                for (int dir = 0; dir < 2; dir++) {
                    int s = style(i, j, dir, blind);
                    if (s != 0) {
                        out.add(new double[]{s, j * step, i * step, (j + dir) * step, (i + 1 - dir) * step});
                    }
                }
            }
        }
        return out;
    }

    static Answer jams(Request r) throws IOException {
        int zoom = (int) r.number("zoom", 10);
        double tlLat = r.number("tl_lat", 0), tlLon = r.number("tl_lon", 0);
        double brLat = r.number("br_lat", 0), brLon = r.number("br_lon", 0);
        boolean blind = r.params.containsKey("betajams");
        double lat = (tlLat + brLat) / 2, lon = (tlLon + brLon) / 2;
        int score = (int) (Math.abs(Math.floor(lat * 20) * 7 + Math.floor(lon * 20) * 3)) % 11;
        String color = score <= 3 ? "green" : score <= 6 ? "yellow" : "red";
        StringBuilder s = new StringBuilder("<tjam_tracks><meta>")
                .append("<time>").append(System.currentTimeMillis() / 1000).append("</time>")
                .append("<next_update>").append(NEXT_UPDATE).append("</next_update>")
                .append("<informer_expire_in>").append(EXPIRE).append("</informer_expire_in>")
                .append("<jams_expire_in>").append(EXPIRE).append("</jams_expire_in>")
                .append("<retry_timout>").append(RETRY).append("</retry_timout>")
                .append("<jam_informers><informer lat=\"").append(lat).append("\" lon=\"").append(lon)
                .append("\" value=\"").append(score).append("\" color=\"").append(color).append("\"/></jam_informers>")
                .append("</meta><tracks>");
        if (!r.params.containsKey("notracks")) {
            for (double[] t : stretches(zoom, Math.min(tlLat, brLat), Math.min(tlLon, brLon), Math.max(tlLat, brLat), Math.max(tlLon, brLon), blind)) {
                s.append("<track style_id=\"").append((int) t[0]).append("\">");
                for (int k = 0; k <= 2; k++) {
                    s.append(t[1] + (t[3] - t[1]) * k / 2).append(' ').append(t[2] + (t[4] - t[2]) * k / 2).append(' ');
                }
                s.append("</track>");
            }
        }
        return Answer.xml(s.append("</tracks></tjam_tracks>").toString()).gzip();
    }

    /** Draws the jams of raster tile (x, y) at a zoom (tiles of 128 px, world of 2^31 units). */
    static void drawTile(Graphics2D g, int zoom, int x, int y) {
        double unit = (double) (128L << (23 - zoom)) / 128;
        g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double lonPerTile = 360.0 / (1L << (zoom + 1));
        double west = x * lonPerTile - 180, east = west + lonPerTile;
        double north = lat(y * 128 * unit), south = lat((y + 1) * 128 * unit);
        for (double[] t : stretches(zoom, south, west, north, east, false)) {
            g.setColor(new Color(COLORS[(int) t[0] - 1]));
            g.drawLine((int) Math.round(Tiles.worldX(t[2]) / unit - x * 128), (int) Math.round(Tiles.worldY(t[1]) / unit - y * 128),
                    (int) Math.round(Tiles.worldX(t[4]) / unit - x * 128), (int) Math.round(Tiles.worldY(t[3]) / unit - y * 128));
        }
    }

    /** Latitude of a world y (inverse of Tiles.worldY, by bisection). */
    static double lat(double worldY) {
        double lo = -89.3, hi = 89.3;
        for (int k = 0; k < 60; k++) {
            double mid = (lo + hi) / 2;
            if (Tiles.worldY(mid) > worldY) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }
}
