package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The position of a phone's cell (/cellid_location/?cellid=&operatorid=&countrycode=&lac=), from
 * the small cell table stubs/standin/cells.txt: the cell's centre (latitude, longitude) and a point
 * on the edge of its area (nlatitude, nlongitude: the radius to the north-east, the answer Friends
 * gives for a friend's position), code 0 and the time of the answer. A cell the table lacks gets an
 * error element (code 6), which the program reads as "no position".
 */
final class CellLocation {
    static void register(StandIn server) {
        server.route("/cellid_location", CellLocation::answer);
    }

    static Answer answer(Request r) throws IOException {
        long[] asked = {number(r.param("countrycode", "")), number(r.param("operatorid", "")), number(r.param("lac", "")),
                number(r.param("cellid", ""))};
        for (String line : Files.readAllLines(new File("stubs/standin/cells.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 7) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < 4; i++) {
                same &= number(f[i]) == asked[i] && asked[i] >= 0;
            }
            if (same) {
                String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
                return Friends.location(Double.parseDouble(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6]), "", date);
            }
        }
        return Answer.xml("<error code=\"6\"/>");
    }

    /** A cell field as a number (leading zeros of the network code do not count), -1 if none. */
    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
