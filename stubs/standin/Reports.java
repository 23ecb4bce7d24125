package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * The problem report (BugReportScreen): a multipart POST whose field "data" is the report, an
 * XML document in windows-1251. A report with its user comment is stored as
 * bug_reports/report-N.xml in the data folder and answered "ok"; anything else is refused.
 */
final class Reports {
    private static File folder;

    static void register(StandIn server) {
        folder = new File(server.dataDir, "bug_reports");
        server.route("/bug_report", Reports::answer);
    }

    static synchronized Answer answer(Request r) throws IOException {
        byte[] data = r.fields.get("data");
        String text = data == null ? "" : new String(data, Charset.forName("windows-1251"));
        int comment = text.indexOf("<usercomment>");
        if (!text.contains("<userreport ") || comment < 0 || text.startsWith("</usercomment>", comment + 13)) {
            return Answer.bytes("text/plain", "error".getBytes("US-ASCII"));
        }
        folder.mkdirs();
        int n = 1;
        while (new File(folder, "report-" + n + ".xml").exists()) {
            n++;
        }
        Files.write(new File(folder, "report-" + n + ".xml").toPath(), data);
        return Answer.bytes("text/plain", "ok".getBytes("US-ASCII"));
    }
}
