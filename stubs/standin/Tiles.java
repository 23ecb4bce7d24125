package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Map tiles (TileDownloader's /printer): each tile asked is drawn for its own layer, zoom and
 * position (a plain renderer: the layer's colour, the tile's edges and its numbers), PNG for the
 * map, public map and traffic layers, JPEG for the satellite layer. The answer is a 4-byte
 * header, 24 bytes per tile (status and body size as little-endian shorts) and the bodies.
 */
final class Tiles {
    private static final Pattern TILE = Pattern.compile("<tile\\s([^>]*)/?>");
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static void register(StandIn server) {
        server.route("/printer", Tiles::answer);
    }

    static Answer answer(Request r) throws IOException {
        byte[] field = r.fields.get("tiles");
        String list = field != null ? new String(field, StandardCharsets.UTF_8) : r.param("tiles", "");
        List<byte[]> bodies = new ArrayList<byte[]>();
        Matcher m = TILE.matcher(list);
        while (m.find()) {
            double lat = 0, lon = 0;
            int zoom = 0;
            String layers = "map";
            Matcher a = ATTR.matcher(m.group(1));
            while (a.find()) {
                String v = a.group(2);
                switch (a.group(1)) {
                    case "lat": lat = Double.parseDouble(v); break;
                    case "lon": lon = Double.parseDouble(v); break;
                    case "zoom": zoom = Integer.parseInt(v); break;
                    case "layers": layers = v; break;
                    default: break;
                }
            }
            long size = 128L << (23 - zoom);
            bodies.add(draw(layers, zoom, (int) (worldX(lon) / size), (int) (worldY(lat) / size)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[4]);
        for (byte[] body : bodies) {
            byte[] entry = new byte[24];
            entry[0] = (byte) 200;
            entry[2] = (byte) body.length;
            entry[3] = (byte) (body.length >> 8);
            out.write(entry);
        }
        for (byte[] body : bodies) {
            out.write(body);
        }
        return Answer.bytes("application/octet-stream", out.toByteArray());
    }

    /** The program's map units (Mercator.toPoint): 2^31 across the world, y growing south. */
    static double worldX(double lon) {
        return 53.5865939582453 * (Math.toRadians(lon) * 6378137.0 + 20037508.342789244);
    }

    static double worldY(double lat) {
        double e = Math.sqrt(0.00669437999014133);
        double phi = Math.toRadians(Math.max(-89.3, Math.min(89.3, lat)));
        double y = 6378137.0 * Math.log(Math.tan(Math.PI / 4 + phi / 2)
                / Math.pow(Math.tan(Math.PI / 4 + Math.asin(e * Math.sin(phi)) / 2), e));
        return -53.5865939582453 * (y - 20037508.342789244);
    }

    static byte[] draw(String layers, int zoom, int x, int y) throws IOException {
        boolean satellite = layers.startsWith("sat");
        boolean traffic = layers.equals("trf");
        BufferedImage image = new BufferedImage(128, 128, traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (traffic) {
            // the same jams as the vector ones (Traffic)
            Traffic.drawTile(g, zoom, x, y);
        } else {
            g.setColor(satellite ? new Color(0x4a, 0x63, 0x3c) : layers.startsWith("pmap") ? new Color(0xe4, 0xee, 0xf6) : new Color(0xf4, 0xf0, 0xe6));
            g.fillRect(0, 0, 128, 128);
            g.setColor(satellite ? new Color(0x8a, 0xa0, 0x78) : new Color(0xc8, 0xc0, 0xb0));
            g.drawRect(0, 0, 127, 127);
            g.setColor(satellite ? Color.WHITE : new Color(0x50, 0x50, 0x50));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            g.drawString(layers + " z" + zoom, 6, 18);
            g.drawString("x " + x, 6, 34);
            g.drawString("y " + y, 6, 50);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, satellite ? "jpg" : "png", out);
        return out.toByteArray();
    }
}
