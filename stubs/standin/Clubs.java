package standin;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The communities (ClubMoodManager): the club list and the mood icons of social.txt, each
 * signed-in user's preferences (chosen club, mood, position), the participants on the map and
 * found by name, and the mood band of each club, all kept in memory. Every answer but the mood
 * icons carries token_result: 2 for a live token (Account), 0 for a dead one.
 */
final class Clubs {
    static final class Prefs {
        String clubIds = "", mood = "";
        int moodId = -1;
        double lat, lon;
        boolean located;
    }

    static final class Entry {
        int id, club, mood;
        long time;
        String nick, text;
        double lat, lon;
    }

    private static final Social social = Social.load();
    private static final Map<String, Prefs> prefs = new HashMap<String, Prefs>();
    private static final List<Entry> band = new ArrayList<Entry>();
    private static final int MAX_ENTRIES = 20;

    static {
        for (Social.Member m : social.members) {
            addEntry(m.club, m.login, m.lat, m.lon, m.mood, mood(m.mood));
        }
    }

    static void register(StandIn server) {
        server.route("/clublist", Clubs::clubList);
        server.route("/moodiconslist", Clubs::moodIcons);
        server.route("/userprefs", Clubs::userPrefs);
        server.route("/clubusers", Clubs::clubUsers);
        server.route("/clubusersearch", Clubs::search);
        server.route("/moodband", Clubs::moodBand);
    }

    private static String mood(int id) {
        for (Social.Mood m : social.moods) {
            if (m.id == id) {
                return m.text;
            }
        }
        return "";
    }

    private static synchronized void addEntry(int club, String nick, double lat, double lon, int mood, String text) {
        Entry e = new Entry();
        e.id = band.size() + 1;
        e.club = club;
        e.time = System.currentTimeMillis();
        e.nick = nick;
        e.lat = lat;
        e.lon = lon;
        e.mood = mood;
        e.text = text;
        band.add(e);
    }

    /** The opening tag with token_result, and the token, or null when the token is dead. */
    private static String open(String tag, Request r) {
        String token = r.param("token", "");
        if (Account.loginOf(token) == null) {
            return null;
        }
        return "<" + tag + " token_result=\"2\"><token>" + Answer.esc(token) + "</token>";
    }

    private static Answer dead(String tag) {
        return Answer.xml("<" + tag + " token_result=\"0\"/>");
    }

    private static List<Integer> ids(String list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : list.split(",")) {
            if (s.trim().length() > 0) {
                ids.add(Integer.valueOf(s.trim()));
            }
        }
        return ids;
    }

    static Answer clubList(Request r) {
        String head = open("clubs", r);
        if (head == null) {
            return dead("clubs");
        }
        List<Integer> full = ids(r.param("fullinfo", ""));
        StringBuilder x = new StringBuilder(head);
        for (Social.Club c : social.clubs) {
            x.append("<club id=\"").append(c.id).append("\" version=\"").append(c.version).append("\" name=\"")
                    .append(Answer.esc(c.name)).append("\">");
            if (full.contains(-1) || full.contains(c.id)) {
                x.append("<icon>").append(Social.icon(c.color, (int) r.number("iconsz", 16), null)).append("</icon>");
            }
            x.append("</club>");
        }
        return Answer.xml(x.append("</clubs>").toString());
    }

    static Answer moodIcons(Request r) throws java.io.IOException {
        if (Account.loginOf(r.param("token", "")) == null) {
            return Answer.xml("<error/>");
        }
        StringBuilder x = new StringBuilder("<moodicons version=\"1\">");
        if (r.param("fullinfo", "0").equals("1")) {
            for (Social.Mood m : social.moods) {
                x.append("<moodicon id=\"").append(m.id).append("\" default_text=\"").append(Answer.esc(m.text))
                        .append("\"><icon>").append(Social.icon(m.color, (int) r.number("iconsz", 18), null)).append("</icon></moodicon>");
            }
        }
        return Answer.xml(x.append("</moodicons>").toString()).gzip();
    }

    static Answer userPrefs(Request r) throws UnsupportedEncodingException {
        String head = open("userprefs", r);
        if (head == null) {
            return dead("userprefs");
        }
        String login = Account.loginOf(r.param("token", ""));
        int code = 0;
        String result = "";
        Prefs p;
        synchronized (Clubs.class) {
            p = prefs.get(login);
            if (p == null) {
                prefs.put(login, p = new Prefs());
            }
            if (r.params.containsKey("clubids")) {
                p.clubIds = r.param("clubids", "");
            }
            // the program sends the mood as UTF-8 ("&utf")
            String mood = r.utf8("mood");
            if (mood != null && mood.length() > 140) {
                code = 1;
                result = "Слишком длинный текст настроения.";
            } else if (mood != null) {
                p.mood = mood;
                p.moodId = Integer.parseInt(r.param("moodiconid", "-1"));
                if (r.params.containsKey("lat")) {
                    p.lat = r.number("lat", 0);
                    p.lon = r.number("lon", 0);
                    p.located = true;
                }
                for (int club : ids(p.clubIds)) {
                    addEntry(club, login, p.lat, p.lon, p.moodId, p.mood);
                }
            }
        }
        List<Integer> clubs = ids(p.clubIds);
        return Answer.xml(head + "<moodresult code=\"" + code + "\" text=\"" + Answer.esc(result) + "\"/><clubids>"
                + (clubs.isEmpty() ? "" : clubs.get(0)) + "</clubids><mood>" + Answer.esc(p.mood) + "</mood><moodiconid>"
                + p.moodId + "</moodiconid></userprefs>");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.Charset.forName("windows-1251")));
    }

    /** The participants of the clubs: {login, lat, lon, mood, note with the club and mood tags}. */
    private static synchronized List<Object[]> users(List<Integer> clubs) {
        List<Object[]> users = new ArrayList<Object[]>();
        for (Social.Member m : social.members) {
            if (clubs.contains(m.club)) {
                users.add(new Object[]{m.login, m.lat, m.lon, m.mood, ":[" + m.club + "]: " + m.note + " :[m" + m.mood + "]:"});
            }
        }
        for (Map.Entry<String, Prefs> e : prefs.entrySet()) {
            Prefs p = e.getValue();
            for (int club : ids(p.clubIds)) {
                if (p.located && clubs.contains(club)) {
                    users.add(new Object[]{e.getKey(), p.lat, p.lon, p.moodId, ":[" + club + "]: " + e.getKey() + ": " + p.mood
                            + (p.moodId == -1 ? "" : " :[m" + p.moodId + "]:")});
                    break;
                }
            }
        }
        return users;
    }

    private static String user(Object[] u, boolean mood) {
        return "<user lat=\"" + u[1] + "\" lon=\"" + u[2] + "\" userlogin=\"" + b64((String) u[0]) + "\""
                + (mood ? " moodiconid=\"" + u[3] + "\"" : "") + ">" + b64((String) u[4]) + "</user>";
    }

    static Answer clubUsers(Request r) throws java.io.IOException {
        String head = open("users", r);
        if (head == null) {
            return dead("users").gzip();
        }
        double top = r.number("tl_lat", 90), left = r.number("tl_lon", -180);
        double bottom = r.number("br_lat", -90), right = r.number("br_lon", 180);
        List<Integer> clubs = ids(r.param("clubids", ""));
        StringBuilder x = new StringBuilder(head).append("<meta><next_update>30</next_update><users_expire_in>60</users_expire_in>"
                + "<retry_timeout>10</retry_timeout><icons><icon type=\"moods\" version=\"1\"/>");
        for (Social.Club c : social.clubs) {
            if (clubs.contains(c.id)) {
                x.append("<icon type=\"clubs/").append(c.id).append("\" version=\"").append(c.version).append("\"/>");
            }
        }
        x.append("</icons></meta>");
        for (Object[] u : users(clubs)) {
            double lat = (Double) u[1], lon = (Double) u[2];
            if (lat <= top && lat >= bottom && lon >= left && lon <= right) {
                x.append(user(u, true));
            }
        }
        return Answer.xml(x.append("</users>").toString()).gzip();
    }

    static Answer search(Request r) throws java.io.IOException {
        String head = open("users", r);
        if (head == null) {
            return dead("users").gzip();
        }
        String name = r.param("name", "").toLowerCase(Locale.ROOT);
        StringBuilder x = new StringBuilder(head);
        for (Object[] u : users(ids(r.param("clubids", "")))) {
            if (name.length() > 0 && ((String) u[0]).toLowerCase(Locale.ROOT).contains(name)) {
                x.append(user(new Object[]{u[0], u[1], u[2], u[3], u[0] + ": " + ((String) u[4]).replaceAll(":\\[m?\\d+\\]:", "").trim()}, false));
            }
        }
        return Answer.xml(x.append("</users>").toString()).gzip();
    }

    static Answer moodBand(Request r) throws java.io.IOException {
        String head = open("moodband", r);
        if (head == null) {
            return dead("moodband").gzip();
        }
        List<Integer> clubs = ids(r.param("clubid", ""));
        int last = (int) r.number("lastentryid", 0);
        List<Entry> entries = new ArrayList<Entry>();
        synchronized (Clubs.class) {
            for (Entry e : band) {
                if (e.id > last && clubs.contains(e.club)) {
                    entries.add(e);
                }
            }
        }
        if (entries.size() > MAX_ENTRIES) {
            entries = entries.subList(entries.size() - MAX_ENTRIES, entries.size());
        }
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        StringBuilder x = new StringBuilder(head).append("<meta><next_update>30</next_update><message_update>5</message_update>"
                + "<retry_timeout>10</retry_timeout><timestamp>").append(System.currentTimeMillis() / 1000)
                .append("</timestamp><max_entries>").append(MAX_ENTRIES)
                .append("</max_entries><icons><icon type=\"moods\" version=\"1\"/></icons></meta><entries>");
        for (Entry e : entries) {
            x.append("<entry id=\"").append(e.id).append("\" time=\"").append(hm.format(new Date(e.time))).append("\" nick=\"")
                    .append(Answer.esc(e.nick)).append("\" lat=\"").append(e.lat).append("\" lon=\"").append(e.lon)
                    .append("\" moodiconid=\"").append(e.mood).append("\" moodtext=\"").append(Answer.esc(e.text)).append("\"/>");
        }
        return Answer.xml(x.append("</entries></moodband>").toString()).gzip();
    }
}
