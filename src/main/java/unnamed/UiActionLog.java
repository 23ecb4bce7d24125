package unnamed;

import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

/**
 * Log of the user's actions for the session-log server: key presses (0) and releases (1), taps
 * released (2) and pressed (3) on the map, menus (4), map hot keys (5), map buttons (6) and the
 * titles of opened screens (7). The startup answer switches it on (element ui_actions_log, see
 * StartupConfig) and names the event types to record. Entries are buffered; once the buffer holds
 * FLUSH_SIZE characters a DataLoaderThread compresses and sends them, while new entries wait in
 * pendingEntries.
 */
public final class UiActionLog implements CommandListener2 {
    /**
     * 0 not yet decided, 1 switched on by the startup answer, 2 running; any other value from the
     * server keeps it off.
     */
    public static byte logMask = 0;
    private static UiActionLog instance = null;
    private static final int FLUSH_SIZE = 4096;

    Vector entries = new Vector();
    Vector pendingEntries = new Vector();
    volatile boolean flushing = false;
    int bufferedSize = 0;
    int pendingSize = 0;
    private final boolean[] enabledTypes = new boolean[8];

    private UiActionLog() {
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public static UiActionLog getInstance() {
        if (instance == null) {
            instance = new UiActionLog();
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    /**
     * events lists the event type numbers to record, separated by commas ("0,1,5,7"); an empty
     * list records every type.
     */
    public final void enableKeys(String events) {
        String list = events == null ? "" : events.trim();
        if (list.length() == 0) {
            for (int i = 0; i < enabledTypes.length; i++) {
                enabledTypes[i] = true;
            }
            return;
        }
        int start = 0;
        while (start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end == -1) {
                end = list.length();
            }
            try {
                int type = Integer.parseInt(list.substring(start, end).trim());
                if (type >= 0 && type < enabledTypes.length) {
                    enabledTypes[type] = true;
                }
            } catch (NumberFormatException e) {
            }
            start = end + 1;
        }
    }

    public static void logKeyCode(byte type, int keyCode) {
        logEvent(type, String.valueOf(keyCode));
    }

    /**
     * Does nothing while the log is not created or the type is not switched on.
     */
    public static void logEvent(byte type, String value) {
        UiActionLog log = instance;
        if (log == null || type < 0 || type >= log.enabledTypes.length || !log.enabledTypes[type]) {
            return;
        }
        log.add(type, value);
    }

    private synchronized void add(byte type, String value) {
        StringBuffer entry = new StringBuffer("<action type=\"");
        entry.append(type).append("\" time=\"").append(System.currentTimeMillis()).append("\" value=\"");
        entry.append(BugReportScreen.escapeXml(value == null ? "" : value));
        entry.append("\"/>");
        String item = entry.toString();
        if (flushing) {
            pendingEntries.addElement(item);
            pendingSize += item.length();
            return;
        }
        entries.addElement(item);
        bufferedSize += item.length();
        if (bufferedSize >= FLUSH_SIZE) {
            flush();
        }
    }

    private synchronized void flush() {
        if (flushing || entries.size() == 0) {
            return;
        }
        flushing = true;
        new DataLoaderThread(this).start();
    }

    /**
     * Records nothing more and sends what is buffered.
     */
    public final void stop() {
        for (int i = 0; i < enabledTypes.length; i++) {
            enabledTypes[i] = false;
        }
        flush();
    }

    /**
     * The buffered entries as one UTF-8 XML document.
     */
    final byte[] toXml() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<ui_actions_log uuid=\"").append(StartupConfig.uuid).append("\">");
        for (int i = 0; i < entries.size(); i++) {
            xml.append((String) entries.elementAt(i));
        }
        xml.append("</ui_actions_log>");
        return TextUtil.encodeUtf8(xml.toString());
    }

    /**
     * Posts the compressed log to the session-log host.
     */
    static void sendLog(UiActionLog owner, byte[] data) {
        StringBuffer url = new StringBuffer(StartupConfig.sessionLogsHost);
        url.append("/ui_actions_log?").append(StartupConfig.buildUuidParams());
        url.append("&app_version=").append(StartupConfig.appVersionCode);
        url.append("&compressed=1");
        HttpLoader request = new HttpLoader(url.toString(), owner, (byte) 57);
        request.addField("data", "application/gzip", data);
        YandexMapsMidlet.mainController.enqueue(request);
    }

    public final boolean canHandle(HttpLoader request) {
        return false;
    }

    public final void onProgress(HttpLoader request) {
    }

    public final boolean handleStream(HttpLoader request, int contentLength, InputStream is) {
        return false;
    }

    public final void onComplete(HttpLoader request) {
    }

    public final void onRequestComplete(HttpLoader request) {
    }

    public final void onRequestError(int code, HttpLoader request) {
    }
}
