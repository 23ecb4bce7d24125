package standin;

import java.util.UUID;

/**
 * The startup configuration (StartupConfig): the hosts the program uses next (all this server,
 * under the name it was reached by), its own version as the current one, and a uuid for a new
 * install. The operator is the one the stand-in is set to (system property standin.operator:
 * "mts", "megafon", or none).
 */
final class Startup {
    private static final String[] HOST_TYPES = {"default", "tiles", "search", "userpoicats", "userpoivote",
            "userpoiget", "userpoisend", "userpoiiconget", "trafficget", "trafficsend", "trafficcollect", "wifipool",
            "userreport", "auth", "clublist", "clubusers", "clubusersearch", "moodiconslist", "moodband",
            "userprefs", "cellid", "gpsstat", "sessionlogs", "megafon", "geocode"};

    static void register(StandIn server) {
        server.route("/startup", Startup::answer);
    }

    static Answer answer(Request r) {
        String version = r.param("app_version", "0");
        String uuid = r.param("uuid", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        StringBuilder hosts = new StringBuilder();
        for (String type : HOST_TYPES) {
            hosts.append("<host type=\"").append(type).append("\">").append(r.base()).append("</host>");
        }
        String operator = System.getProperty("standin.operator", "");
        return Answer.xml("<startup>"
                + "<app cur_app_version=\"" + version + "\" min_app_version=\"" + version + "\">" + r.base() + "/app.jad</app>"
                + "<uuid>" + uuid + "</uuid>"
                + "<operator>" + Answer.esc(operator) + "</operator>"
                + "<features><traffic_collect enabled=\"1\" scan_timeout=\"10\" send_timeout=\"30\" error_timeout=\"120\"/>"
                + "<network_scanner enabled=\"1\" scan_timeout=\"60\" send_timeout=\"300\" error_timeout=\"600\"/></features>"
                + "<maps min_map_version=\"1\" cur_map_version=\"1\"/>"
                + "<query_hosts>" + hosts + "</query_hosts>"
                + "</startup>");
    }
}
