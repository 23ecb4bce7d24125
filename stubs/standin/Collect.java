package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * What the program reports from the road, stored in the data folder so that a run can read what
 * arrived (the answers are empty: the program ignores them):
 * <ul>
 * <li>jam reports one fix at a time (GET /traffic_collect/?type=auto&latitude=...): one line of its
 * parameters (name=value, tab-separated) in traffic_collect.txt;</li>
 * <li>jam reports in batches (POST /ymm_collect/...: uuid, packetid, compressed, data = a gzipped
 * &lt;traffic_collect&gt; document): one line "uuid=U	packetid=P	crc=ok|bad	&lt;the document&gt;" in
 * ymm_collect.txt, where crc tells whether packetid is the CRC32 of the data XORed with the uuid;</li>
 * <li>the cell/GPS pool (POST /wifipool?uuid=...: data, coded as it comes): one line of its
 * parameters and the data's size in wifipool.txt, the data itself in wifipool/N.bin.</li>
 * </ul>
 */
final class Collect {
    private static File dir;

    static void register(StandIn server) {
        dir = server.dataDir;
        server.route("/traffic_collect", r -> store("traffic_collect.txt", params(r.params)));
        server.route("/ymm_collect", Collect::batch);
        server.route("/wifipool", Collect::pool);
    }

    static Answer batch(Request r) throws IOException {
        byte[] data = r.fields.get("data");
        String uuid = text(r.fields.get("uuid"));
        String packetId = text(r.fields.get("packetid"));
        if (data == null) {
            return Answer.status(400);
        }
        byte[] xored = data.clone();
        byte[] key = uuid.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; key.length > 0 && i < xored.length; i++) {
            xored[i] ^= key[i % key.length];
        }
        CRC32 crc = new CRC32();
        crc.update(xored);
        String doc = new String(StandIn.readAll(new GZIPInputStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
        return store("ymm_collect.txt", "uuid=" + uuid + "\tpacketid=" + packetId + "\tcrc="
                + (String.valueOf(crc.getValue()).equals(packetId) ? "ok" : "bad") + "\t" + doc.replace('\n', ' '));
    }

    static synchronized Answer pool(Request r) throws IOException {
        byte[] data = r.fields.get("data");
        if (data == null) {
            return Answer.status(400);
        }
        File folder = new File(dir, "wifipool");
        folder.mkdirs();
        int n = folder.list().length + 1;
        Files.write(new File(folder, n + ".bin").toPath(), data);
        return store("wifipool.txt", params(r.params) + "\tdata=" + n + ".bin\tsize=" + data.length);
    }

    private static String params(Map<String, String> params) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().length() > 0) {
                s.append(s.length() > 0 ? "\t" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return s.toString();
    }

    private static String text(byte[] field) {
        return field == null ? "" : new String(field, StandardCharsets.UTF_8).trim();
    }

    /** Appends one line to the file of the data folder; an empty answer. */
    private static Answer store(String file, String line) throws IOException {
        StandIn.appendLine(new File(dir, file), line);
        return Answer.status(200);
    }
}
