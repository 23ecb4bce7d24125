package standin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user points (PoiManager): /userpoi/getcatlist (the categories of the place list, with
 * their icons drawn at the size asked when the request asks for icons), /userpoi/getpoints (the
 * points of the categories asked inside the box asked, with this user's votes), /userpoi/addpoint
 * (a new point of an editable category, shown from the next getpoints on; a packet id seen before
 * is not added twice) and /userpoi/vote. Points and votes are kept in memory; what arrives is also
 * written to userpoi.txt in the data folder.
 */
final class Points {
    /** The version of the icons drawn here; the program asks for the icons while its copy is older. */
    static final int ICONS_VERSION = 1;

    private final Places places;
    private final File log;
    /** point id -> (uuid -> {vote, date}) */
    private final Map<String, Map<String, String[]>> votes = new HashMap<String, Map<String, String[]>>();
    private final Set<String> packets = new HashSet<String>();
    private int added;

    private Points(Places places, File dataDir) {
        this.places = places;
        this.log = new File(dataDir, "userpoi.txt");
    }

    static void register(StandIn server) {
        Points points = new Points(Places.loadOrFail(), server.dataDir);
        server.route("/userpoi/getcatlist", points::categories);
        server.route("/userpoi/getpoints", points::points);
        server.route("/userpoi/addpoint", points::add);
        server.route("/userpoi/vote", points::vote);
    }

    Answer categories(Request r) throws IOException {
        boolean icons = r.params.containsKey("sizes");
        int size = (int) r.number("sizes", 18);
        StringBuilder x = new StringBuilder("<catlist iconsversion=\"").append(ICONS_VERSION).append("\" count=\"")
                .append(places.categories.size()).append("\">");
        for (Places.Category c : places.categories) {
            x.append("<cat idx=\"").append(c.id).append("\" name=\"").append(Answer.esc(c.name))
                    .append("\" default_show=\"").append(c.show ? 1 : 0).append("\" editable=\"").append(c.editable ? 1 : 0).append("\">");
            if (icons) {
                // a disc of the category's colour (grey when disabled) with its first letter
                String letter = c.name.substring(0, 1);
                x.append("<icons><icon><normal>").append(Social.icon(c.color, size, letter)).append("</normal><disabled>")
                        .append(Social.icon(0x909090, size, letter)).append("</disabled></icon></icons>");
            }
            x.append("</cat>");
        }
        Answer answer = Answer.xml(x.append("</catlist>").toString());
        return r.params.containsKey("gzip") ? answer.gzip() : answer;
    }

    Answer points(Request r) throws IOException {
        String uuid = r.param("uuid", "");
        double top = r.number("tl_lat", 90), left = r.number("tl_lon", -180);
        double bottom = r.number("br_lat", -90), right = r.number("br_lon", 180);
        Set<Integer> asked = new HashSet<Integer>();
        for (String id : r.param("catlist", "").split(",")) {
            if (id.matches("-?\\d+")) {
                asked.add(Integer.parseInt(id));
            }
        }
        StringBuilder wpts = new StringBuilder();
        int count = 0;
        synchronized (this) {
            for (Places.Poi p : places.points) {
                if (!asked.contains(p.category) || p.lat > top || p.lat < bottom || p.lon < left || p.lon > right) {
                    continue;
                }
                count++;
                Places.Category c = places.category(p.category);
                String[] mine = votes.containsKey(p.id) ? votes.get(p.id).get(uuid) : null;
                wpts.append("<wpt lat=\"").append(Places.coord(p.lat)).append("\" lon=\"").append(Places.coord(p.lon))
                        .append("\" catidx=\"").append(p.category).append("\" point_id=\"").append(p.id)
                        .append("\" vote=\"").append(mine == null ? "0" : mine[0]).append('"');
                if (mine != null) {
                    wpts.append(" vote_dt=\"").append(mine[1]).append('"');
                }
                wpts.append("><name>").append(Answer.esc(c == null ? "" : c.name)).append("</name><comment>")
                        .append(Answer.esc(p.comment)).append("</comment><time>").append(date(p.time)).append("</time>");
                if (p.author.length() > 0 && p.author.equals(uuid)) {
                    wpts.append("<no_voting/>");
                }
                wpts.append("</wpt>");
            }
        }
        Answer answer = Answer.xml("<gpx count=\"" + count + "\"><extensions><userpoi><next_update>120</next_update>"
                + "<expire_timeout>300</expire_timeout><retry_timeout>15</retry_timeout>"
                + "<no_voting_text>Нельзя голосовать за свою точку</no_voting_text></userpoi></extensions>" + wpts + "</gpx>");
        return r.params.containsKey("gzip") ? answer.gzip() : answer;
    }

    Answer add(Request r) throws IOException {
        Places.Category c = places.category((int) r.number("catidx", -1));
        double lat = r.number("lat", Double.NaN), lon = r.number("lon", Double.NaN);
        if (c == null || !c.editable) {
            return Answer.xml("<error>Точку этой категории добавить нельзя</error>");
        }
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 85 || Math.abs(lon) > 180) {
            return Answer.xml("<error>Неверное место точки</error>");
        }
        synchronized (this) {
            // the same packet sent again (a retry) is not a second point
            if (packets.add(r.param("packetid", "") + "/" + r.param("uuid", ""))) {
                Places.Poi p = new Places.Poi();
                p.id = "u" + (++added);
                p.category = c.id;
                p.lat = lat;
                p.lon = lon;
                p.comment = r.param("comment", "");
                p.author = r.param("uuid", "");
                p.time = System.currentTimeMillis();
                places.points.add(p);
                StandIn.appendLine(log, "addpoint " + p.id + " " + c.id + " " + Places.coord(lat) + "," + Places.coord(lon) + " " + p.author + " " + p.comment);
            }
        }
        return Answer.xml("<point_added/>");
    }

    Answer vote(Request r) throws IOException {
        String id = r.param("point_id", "");
        String uuid = r.param("uuid", "");
        String value = r.param("vote", "");
        synchronized (this) {
            Places.Poi found = null;
            for (Places.Poi p : places.points) {
                if (p.id.equals(id)) {
                    found = p;
                }
            }
            if (found == null) {
                return Answer.xml("<error>Точка не найдена</error>");
            }
            if (!value.equals("1") && !value.equals("-1")) {
                return Answer.xml("<error>Неверный голос</error>");
            }
            if (found.author.length() > 0 && found.author.equals(uuid)) {
                return Answer.xml("<error>Нельзя голосовать за свою точку</error>");
            }
            String dt = date(System.currentTimeMillis());
            if (!votes.containsKey(id)) {
                votes.put(id, new HashMap<String, String[]>());
            }
            votes.get(id).put(uuid, new String[]{value, dt});
            StandIn.appendLine(log, "vote " + id + " " + value + " " + uuid);
            return Answer.xml("<vote_accepted><vote dt=\"" + dt + "\">" + value + "</vote></vote_accepted>");
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(time));
    }
}
