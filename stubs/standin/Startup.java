package standin;

import java.util.UUID;

/**
 * The startup configuration (StartupConfig): the hosts the program uses next (all this server,
 * under the name it was reached by), its own version as the current one, and a uuid for a new
 * install. The operator is the one the stand-in is set to (system property standin.operator:
 * "mts", "megafon", or none). The releases it offers: standin.app_version, the newest program
 * version code (310 for 3.10; none: the asking program's own, so no update is offered), and
 * standin.map_version, the newest map version (none: 1), with a change note per map version.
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
        int asked = Integer.parseInt(version);
        int newest = Math.max(asked, Integer.getInteger("standin.app_version", asked));
        int maps = Math.max(1, Integer.getInteger("standin.map_version", 1));
        StringBuilder changes = new StringBuilder();
        for (int v = 2; v <= maps; v++) {
            changes.append("<changes version=\"").append(v).append("\">Версия карт ").append(v)
                    .append(": новые улицы и дома</changes>");
        }
        return Answer.xml("<startup>"
                + "<app cur_app_version=\"" + newest + "\" min_app_version=\"" + version + "\">" + r.base() + "/app.jad</app>"
                + (newest > asked ? "<changelog>Версия " + newest / 100 + "." + newest % 100 / 10 + newest % 10
                        + ": исправления и ускорение работы</changelog>" : "")
                + "<uuid>" + uuid + "</uuid>"
                + "<operator>" + Answer.esc(operator) + "</operator>"
                + "<features><traffic_collect enabled=\"1\" scan_timeout=\"10\" send_timeout=\"30\" error_timeout=\"120\"/>"
                + "<network_scanner enabled=\"1\" scan_timeout=\"60\" send_timeout=\"300\" error_timeout=\"600\"/></features>"
                + "<maps min_map_version=\"1\" cur_map_version=\"" + maps + "\">" + changes + "</maps>"
                + "<query_hosts>" + hosts + "</query_hosts>"
                + "</startup>");
    }
}
