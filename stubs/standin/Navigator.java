package standin;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The friend service of operator 1 (OperatorContacts), under /navigator/: sign-in of the one
 * subscriber of social.txt by phone number and password (Base64 of its UTF-8 bytes), the friend
 * list (the friends of social.txt, by phone), adding, renaming and deleting a friend, and
 * locating a friend or oneself, each locate counted against three free ones. Every call but
 * login, register and remind_password needs a live session; a dead one answers error code 1.
 */
final class Navigator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int FREE_LOCATES = 3;
    private static final Map<String, String> sessions = new HashMap<String, String>();
    private static final Map<String, List<Social.Friend>> friends = new HashMap<String, List<Social.Friend>>();
    private static final Map<String, Integer> locates = new HashMap<String, Integer>();

    static void register(StandIn server) {
        server.route("/navigator/", Navigator::answer);
    }

    private static Answer error(int code, String desc) {
        return Answer.xml("<error code=\"" + code + "\" desc=\"" + Answer.esc(desc) + "\"/>");
    }

    private static Answer result(String desc) {
        return Answer.xml(desc == null ? "<result/>" : "<result desc=\"" + Answer.esc(desc) + "\"/>");
    }

    /** The number as the service keeps it: 7 and ten digits, or null. */
    static String msisdn(String s) {
        String d = s.replaceAll("[^0-9]", "");
        if (d.length() == 11 && (d.charAt(0) == '7' || d.charAt(0) == '8')) {
            return "7" + d.substring(1);
        }
        return d.length() == 10 && d.charAt(0) == '9' ? "7" + d : null;
    }

    private static Social.Friend find(List<Social.Friend> list, String phone) {
        for (Social.Friend f : list) {
            if (f.phone.equals(phone)) {
                return f;
            }
        }
        return null;
    }

    private static String position(double lat, double lon, int radius, String date) {
        double[] n = Friends.edge(lat, lon, radius);
        return " lat=\"" + lat + "\" lon=\"" + lon + "\" nlat=\"" + n[0] + "\" nlon=\"" + n[1] + "\" date=\""
                + Answer.esc(date) + "\"";
    }

    static synchronized Answer answer(Request r) throws UnsupportedEncodingException {
        String call = r.path.substring("/navigator/".length());
        Social social = Social.load();
        if (call.equals("wap")) {
            return Answer.bytes("text/html; charset=utf-8",
                    "<html><body>Навигатор: управление услугой</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        if (call.equals("login")) {
            String phone = msisdn(r.param("msisdn", ""));
            String password = new String(Base64.getDecoder().decode(r.param("password", "")), StandardCharsets.UTF_8);
            if (phone == null || !phone.equals(social.subscriber) || !password.equals(social.subscriberPassword)) {
                return error(2, "Неверный номер телефона или пароль.");
            }
            String id = new BigInteger(64, RANDOM).toString(16);
            sessions.put(id, phone);
            return Answer.xml("<session id=\"" + id + "\" requests_left=\"" + left(phone) + "\" cost=\"5 руб.\"/>");
        }
        if (call.equals("register") || call.equals("remind_password")) {
            String phone = msisdn(r.param("msisdn", ""));
            if (phone == null) {
                return error(3, "Неверный номер телефона.");
            }
            return result(phone.equals(social.subscriber) && call.equals("register") ? "Номер " + phone + " уже подключен к услуге."
                    : "Пароль будет выслан на номер " + phone + " в SMS.");
        }
        String me = sessions.get(r.param("session", ""));
        if (me == null) {
            return error(1, "Сессия завершена. Войдите снова.");
        }
        List<Social.Friend> list = friends.computeIfAbsent(me, k -> new ArrayList<Social.Friend>(Social.load().friends));
        if (call.equals("contacts")) {
            StringBuilder x = new StringBuilder("<contacts>");
            for (Social.Friend f : list) {
                x.append("<contact msisdn=\"").append(f.phone).append("\" nick=\"").append(Answer.esc(f.nick)).append("\" visible=\"")
                        .append(f.status).append("\"").append(f.located && f.status == 1 ? position(f.lat, f.lon, f.radius, f.date) : "")
                        .append("/>");
            }
            return Answer.xml(x.append("</contacts>").toString());
        } else if (call.equals("add_contact")) {
            String phone = msisdn(r.param("msisdn", ""));
            if (phone == null || find(list, phone) != null) {
                return error(4, phone == null ? "Неверный номер телефона." : "Этот номер уже в списке.");
            }
            Social.Friend f = new Social.Friend();
            f.phone = phone;
            f.id = phone;
            f.nick = Objects.toString(r.utf8("nick"), "");
            list.add(f);
            return result(null);
        } else if (call.equals("alter_contact") || call.equals("delete_contact") || call.equals("locate")) {
            String phone = r.param("msisdn", "");
            Social.Friend f = find(list, phone);
            if (call.equals("locate") && phone.equals(me)) {
                return located(me, social.selfLat, social.selfLon, social.selfRadius);
            }
            if (f == null) {
                return error(5, "Нет такого друга в списке.");
            }
            if (call.equals("alter_contact")) {
                f.nick = Objects.toString(r.utf8("nick"), "");
                return result(null);
            } else if (call.equals("delete_contact")) {
                list.remove(f);
                return result(null);
            } else if (!f.located || f.status != 1) {
                return error(6, "Друг не разрешил определять свое местоположение.");
            }
            f.date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
            return located(me, f.lat, f.lon, f.radius);
        } else if (call.equals("logout")) {
            sessions.remove(r.param("session", ""));
            return result(null);
        }
        return Answer.status(404);
    }

    private static int left(String me) {
        Integer used = locates.get(me);
        return Math.max(0, FREE_LOCATES - (used == null ? 0 : used));
    }

    private static Answer located(String me, double lat, double lon, int radius) {
        Integer used = locates.get(me);
        locates.put(me, used == null ? 1 : used + 1);
        return Answer.xml("<location" + position(lat, lon, radius, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()))
                + " requests_left=\"" + left(me) + "\" cost=\"5 руб.\"/>");
    }
}
