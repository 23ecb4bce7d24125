package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * "My maps": the track upload (TrackListForm's multipart POST to /uploadtrack: uuid, token, data =
 * the gzipped GPX file, name) and the address of a point (Favorites' /geocode?ll=lat,lon, read as
 * a search answer whose first address titles a pin).
 * A track that arrives is kept as dataDir/tracks/NAME.gpx; the answer says why one is refused:
 * token_result 0 without a token, result 1 when the data is no GPX, 2 when it holds no two points.
 */
final class MyMaps {
    private final File tracks;
    private final Places places;

    private MyMaps(File tracks, Places places) {
        this.tracks = tracks;
        this.places = places;
    }

    static void register(StandIn server) {
        MyMaps maps = new MyMaps(new File(server.dataDir, "tracks"), Places.loadOrFail());
        server.route("/uploadtrack", maps::upload);
        server.route("/geocode", maps::geocode);
    }

    Answer upload(Request r) throws IOException {
        byte[] token = r.fields.get("token");
        if (token == null || token.length == 0) {
            return Answer.xml("<uploadtrack token_result=\"0\"/>");
        }
        String gpx;
        try {
            gpx = new String(StandIn.readAll(new GZIPInputStream(new ByteArrayInputStream(r.fields.get("data")))),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            gpx = "";
        }
        int result = 0;
        if (gpx.indexOf("<gpx") < 0 || gpx.indexOf("</gpx>") < 0) {
            result = 1;
        } else if (gpx.split("<trkpt ", -1).length < 3) {
            result = 2;
        } else {
            byte[] name = r.fields.get("name");
            String file = name == null ? "" : new String(name, StandardCharsets.UTF_8).replaceAll("[/\\\\\\x00]", "_");
            tracks.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(tracks, (file.length() == 0 ? "track" : file) + ".gpx"));
            out.write(gpx.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        return Answer.xml("<uploadtrack token_result=\"2\"><token>" + Answer.esc(new String(token, StandardCharsets.UTF_8))
                + "</token><result>" + result + "</result></uploadtrack>");
    }

    /** The house nearest ll (within 1 km) as the one address of a search answer; none farther away. */
    Answer geocode(Request r) throws IOException {
        double[] at = Places.ll(r.param("ll", null));
        StringBuilder x = new StringBuilder("<result><addresses>");
        Places.Street best = null;
        int bestHouse = 0;
        double bestDistance = 1000;
        if (at != null) {
            for (Places.Street s : places.streets) {
                for (int n = 1; n <= s.houses; n++) {
                    double[] h = s.house(n);
                    double d = Places.distance(at[0], at[1], h[0], h[1]);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = s;
                        bestHouse = n;
                    }
                }
            }
        }
        if (best != null) {
            double[] h = best.house(bestHouse);
            String title = best.name + ", " + bestHouse;
            x.append("<object kind=\"house\" ll=\"").append(Places.coord(h[0])).append(',').append(Places.coord(h[1]))
                    .append("\" zoomid=\"16\" title=\"").append(Answer.esc(title)).append("\" subtitle=\"")
                    .append(Answer.esc(best.city)).append("\"><fullname>").append(Answer.esc(best.city + ", " + title))
                    .append("</fullname><displayname>").append(Answer.esc(title)).append("</displayname></object>");
        }
        Answer answer = Answer.xml(x.append("</addresses></result>").toString());
        return r.params.containsKey("gzip") ? answer.gzip() : answer;
    }
}
