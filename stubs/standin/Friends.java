package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The friends service of operator 0 (ContactsManager): the phone starts a session, asks a
 * friend's position and adds a friend by SMS to the service number, then polls these /lbs/
 * calls. The SMS reach this stand-in through the phone's outbox (the emulator's SMS stand-in
 * writes "<number>\t<text>" lines to sms-outbox.txt next to the server's data folder): a session,
 * a request or an operation that no SMS announced yet is "not ready" (1004 / 1008), as on the real
 * service. Each phone (uuid) has its own contacts, starting from the friends of social.txt, with
 * positions; alter and delete change them.
 */
final class Friends {
    static final String SERVICE_NUMBER = "4887";

    private static final Map<String, List<Social.Friend>> contacts = new HashMap<String, List<Social.Friend>>();
    private static final Set<String> operations = new HashSet<String>();
    private static int nextId = 1000;
    private static File outbox;

    static void register(StandIn server) {
        outbox = new File(server.dataDir.getAbsoluteFile().getParentFile(), "sms-outbox.txt");
        server.route("/lbs/", Friends::answer);
    }

    /** The texts sent to the service number so far. */
    private static List<String> sms() throws IOException {
        List<String> texts = new ArrayList<String>();
        if (outbox.exists()) {
            for (String line : Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                String to = tab < 0 ? "" : line.substring(0, tab);
                if (to.equals(SERVICE_NUMBER) || to.startsWith(SERVICE_NUMBER + ":")) {
                    texts.add(line.substring(tab + 1));
                }
            }
        }
        return texts;
    }

    /**
     * The words of the last SMS whose command word ends with the kind ("_start", "_contact_loc",
     * "_contact_add") and whose next words are these, or null.
     */
    private static String[] command(String kind, String... args) throws IOException {
        String[] found = null;
        for (String text : sms()) {
            String[] w = text.trim().split(" +");
            boolean match = w.length > args.length && w[0].endsWith(kind);
            for (int i = 0; match && i < args.length; i++) {
                match = w[i + 1].equals(args[i]);
            }
            if (match) {
                found = w;
            }
        }
        return found;
    }

    private static Social.Friend find(List<Social.Friend> list, String id) {
        for (Social.Friend f : list) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    private static Answer error(int code) {
        return Answer.xml("<error code=\"" + code + "\"/>");
    }

    static synchronized Answer answer(Request r) throws IOException {
        String call = r.path.substring("/lbs/".length());
        String session = r.param("sessionid", "");
        if (session.length() == 0 || command("_start", session) == null) {
            // the session's SMS has not arrived (yet)
            return error(call.equals("get_operation_result") ? 1008 : 1004);
        }
        List<Social.Friend> list = contacts.computeIfAbsent(r.param("uuid", ""),
                k -> new ArrayList<Social.Friend>(Social.load().friends));
        if (call.equals("get_contact_list")) {
            StringBuilder x = new StringBuilder("<contacts>");
            for (Social.Friend f : list) {
                x.append("<contact id=\"").append(Answer.esc(f.id)).append("\" nick=\"").append(Answer.esc(f.nick))
                        .append("\" color=\"").append(f.color).append("\" status=\"").append(f.status).append("\"/>");
                if (f.located) {
                    x.append(coordinates(f.lat, f.lon, f.radius, f.description, f.date));
                }
            }
            return Answer.xml(x.append("</contacts>").toString());
        } else if (call.equals("locate_self") || call.equals("get_location_result")) {
            String request = r.param("requestid", "");
            String[] ask = command("_contact_loc", session, request);
            if (ask == null) {
                if (!call.equals("locate_self")) {
                    return error(1004);
                }
                Social s = Social.load();
                return location(s.selfLat, s.selfLon, s.selfRadius, s.selfDescription, now());
            }
            Social.Friend f = ask.length > 3 ? find(list, ask[3]) : null;
            if (f == null) {
                return error(1009);
            }
            if (f.status != 1) {
                return error(1010);
            }
            f.date = now();
            return location(f.lat, f.lon, f.radius, f.description, f.date);
        } else if (call.equals("get_contact_locations")) {
            Social.Friend f = find(list, r.param("contactid", ""));
            if (f == null || !f.located) {
                return error(1009);
            }
            return location(f.lat, f.lon, f.radius, f.description, f.date);
        } else if (call.equals("get_operation_result")) {
            String op = r.param("operationid", "");
            String[] add = command("_contact_add", session, op);
            if (add == null || add.length < 6) {
                return error(1008);
            }
            if (!operations.contains(op)) {
                Social.Friend f = new Social.Friend();
                f.id = String.valueOf(nextId++);
                f.phone = add[3];
                f.nick = unhex(add[4]);
                f.color = Integer.parseInt(add[5]);
                list.add(f);
                operations.add(op);
            }
            // a new friend still has to agree to be found
            return Answer.xml("<getOperationResultResult><code>1</code></getOperationResultResult>");
        } else if (call.equals("alter_contact")) {
            Social.Friend f = find(list, r.param("contactid", ""));
            if (f == null) {
                return Answer.xml("<error code=\"1009\" desc=\"Контакт не найден.\"/>");
            }
            f.nick = r.param("contactnick", f.nick);
            f.color = Integer.parseInt(r.param("contactcolor", String.valueOf(f.color)));
            return Answer.xml("<alterContactResult><code>0</code></alterContactResult>");
        } else if (call.equals("delete_contact")) {
            Social.Friend f = find(list, r.param("contactid", ""));
            if (f == null) {
                return Answer.xml("<error code=\"1009\" desc=\"Контакт не найден.\"/>");
            }
            list.remove(f);
            return Answer.xml("<deleteContactResult><code>0</code></deleteContactResult>");
        }
        return Answer.status(404);
    }

    /** The nick as the SMS carries it: UTF-8 bytes, one letter a..p per half byte. */
    static String unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((s.charAt(2 * i) - 'a') << 4 | (s.charAt(2 * i + 1) - 'a'));
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** The point radius metres north-east of lat,lon: the edge of a position's accuracy, sent as a second point. */
    static double[] edge(double lat, double lon, double radius) {
        double dLat = radius / 111320.0 / Math.sqrt(2);
        return new double[]{lat + dLat, lon + dLat / Math.cos(Math.toRadians(lat))};
    }

    /** The position and, as nlatitude/nlongitude, its {@link #edge}. */
    private static String coordinates(double lat, double lon, double radius, String description, String date) {
        double[] n = edge(lat, lon, radius);
        return "<coordinates latitude=\"" + lat + "\" longitude=\"" + lon + "\" nlatitude=\"" + n[0]
                + "\" nlongitude=\"" + n[1] + "\" description=\"" + Answer.esc(description) + "\" code=\"0\" date=\""
                + date + "\"/>";
    }

    /** The answer of one position (also the cell's, CellLocation). */
    static Answer location(double lat, double lon, double radius, String description, String date) {
        return Answer.xml("<location>" + coordinates(lat, lon, radius, description, date) + "</location>");
    }
}
