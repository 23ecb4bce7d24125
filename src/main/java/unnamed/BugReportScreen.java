/*
 * Full-width text-entry screen where the user describes a problem and sends it to a server as an
 * XML report. When the editor does not take focus, the left soft key is bound to a send command.
 * Choosing that command reads the text, builds the report from map view, device, cell, GPS and
 * search state, queues an HttpLoader on the main controller and closes the screen. The loader
 * later calls this object back, and the callbacks show a thanks or an error message on the map
 * screen depending on the server reply.
 */
package unnamed;

import java.io.InputStream;
import java.util.Date;

import yandexmaps.YandexMapsMidlet;

public final class BugReportScreen extends Screen implements CommandListener2 {
    /**
     * Left soft-key command; onCommand compares by identity against this instance to start the
     * send.
     */
    private MenuItem sendCommand;
    /**
     * Editor whose text becomes the user comment in the report.
     */
    private TextEditor problemForm;

    public BugReportScreen() {
        super("Опишите проблему");
        FormManager.positionFullWidth(this);
        this.backColor = Theme.bgEdit;
        this.problemForm = new TextEditor();
        // No limit (-1): the phone's text box takes up to 500 characters.
        this.problemForm.maxLength = -1;
        this.setContent(this.problemForm);
        this.problemForm.onDestroy();
        this.layoutItem(this.problemForm);
        this.sendCommand = new MenuItem(this);
        this.setBackCommandLabel("Отменить");
    }

    @Override
    public final boolean isFocusable() {
        // Only when the content does not take focus is the left soft key set to the send command;
        // the method returns true either way.
        if (this.content != null && this.content.isFocusable()) {
            return true;
        }
        SoftKeyController.getInstance().setLeftCommand(this.sendCommand, "Сообщить", Theme.iconColor, false);
        return true;
    }

    // Escapes characters that would break the XML report markup
    static String escapeXml(String text) {
        // Only four characters are replaced and everything else, including apostrophes, is copied
        // unchanged. An existing entity is escaped again, so "a<b&lt;" becomes "a&lt;b&amp;lt;".
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(ch);
            }
        }
        return out.toString();
    }

    @Override
    public final void onCommand(MenuItem cmd) {
        if (cmd == this.sendCommand) {
            try {
                // The text is kept in AppConfig.statusText while the report is built. A null or
                // empty text skips the send and leaves the screen open, but statusText is still
                // reset below.
                AppConfig.statusText = this.problemForm.getText();
                if (AppConfig.statusText != null) {
                    if (!AppConfig.statusText.equals("")) {
                        HttpLoader loader;
                        // The URL is userReportHost followed by "/bug_report". This screen is
                        // passed as the listener that receives the loader's callbacks.
                        HttpLoader loader2 = loader = new HttpLoader(new StringBuffer().append(StartupConfig.userReportHost).append("/bug_report").toString(), this, (byte)26);
                        Images img = Images.getInstance();
                        StringBuffer report = new StringBuffer();
                        report.append("<?xml version=\"1.0\" encoding=\"WINDOWS-1251\"?>");
                        report.append("<userreport uuid=\"").append(StartupConfig.uuid);
                        report.append("\" platform=\"").append(StartupConfig.platform);
                        report.append("\" version=\"").append(StartupConfig.appVersionCode).append("\">");
                        report.append("<mapinfo>");
                        // Layer id and view centre, zoom and traffic flag all come from the same
                        // Images instance; isInteractive is written as 1 or 0.
                        report.append("<layerid>").append(img.mode).append("</layerid>");
                        GeoPoint viewCenter = img.getCenterGeo();
                        report.append("<view_lat>").append(MiscUtil.formatDouble(viewCenter.lat)).append("</view_lat>");
                        report.append("<view_lon>").append(MiscUtil.formatDouble(viewCenter.lon)).append("</view_lon>");
                        report.append("<view_zoom>").append(img.getZoom()).append("</view_zoom>");
                        report.append("<traffic_layer>").append(img.isInteractive() ? 1 : 0).append("</traffic_layer>");
                        report.append("</mapinfo>");
                        // Date and time are formatted separately and joined by one space.
                        report.append("<time>").append(MiscUtil.formatDate(new Date().getTime(), false)).append(" ").append(MiscUtil.formatTime(new Date().getTime())).append("</time>");
                        report.append("<send_autojams>").append(GpsTracker.trafficMode).append("</send_autojams>");
                        report.append("<heap>").append(ImageCache3.budget).append("</heap>");
                        report.append("<phone_model>").append(DeviceVendor.getVendor()).append("</phone_model>");
                        report.append("<microedition_platform>").append(System.getProperty("microedition.platform")).append("</microedition_platform>");
                        // The networkinfo block is added only when cell info can be read, and
                        // gpsdata only while GpsTracker reports GPS as active; otherwise both
                        // blocks are simply absent.
                        CellInfo ci = CellLocationTracker.readCellInfo();
                        if (ci != null) {
                            report.append("<networkinfo>");
                            report.append("<cellid>").append(ci.cellId).append("</cellid>");
                            report.append("<lac>").append(ci.lac).append("</lac>");
                            report.append("<countrycode>").append(ci.countryCode).append("</countrycode>");
                            report.append("<operatorid>").append(ci.operatorId).append("</operatorid>");
                            report.append("</networkinfo>");
                        }
                        if (GpsTracker.gpsActive) {
                            report.append("<gpsdata>");
                            report.append("<lat>").append(GpsTracker.getInstance().currentLat).append("</lat>");
                            report.append("<lon>").append(GpsTracker.getInstance().currentLon).append("</lon>");
                            report.append("<speed>").append(GpsTracker.getInstance().currentSpeed).append("</speed>");
                            report.append("<heading>").append(GpsTracker.getInstance().currentDirection).append("</heading>");
                            report.append("</gpsdata>");
                        }
                        // The user's comment and the search entry are the only values passed
                        // through escapeXml.
                        report.append("<usercomment>").append(escapeXml(AppConfig.statusText)).append("</usercomment>");
                        String[] history = SearchManager.getInstance().getHistory();
                        // The first history entry is added only when the array exists, is
                        // non-empty and that entry is not an empty string.
                        if (history != null && history.length > 0 && !history[0].equals("")) {
                            report.append("<lastsearch>").append(escapeXml(history[0])).append("</lastsearch>");
                        }
                        report.append("</userreport>");
                        // The whole report is turned into bytes by RmsStorage.encodeToBytes and
                        // attached as the single field "data".
                        loader2.addField("data", null, RmsStorage.encodeToBytes(report.toString()));
                        loader.useProxy = true;
                        // The request is queued before the screen is removed, so the callbacks
                        // still reach this object after it leaves the form stack.
                        YandexMapsMidlet.mainController.enqueue(loader);
                        FormManager.instance.removeElement(this);
                    }
                }
            }
            catch (Exception exception) {
            }
            // Runs after a send, after an empty comment and after any caught exception, so
            // statusText never keeps the comment past this command.
            AppConfig.statusText = "";
            return;
        }
        super.onCommand(cmd);
    }

    @Override
    public final void onProgress(HttpLoader loader) {
    }

    @Override
    public final void onRequestComplete(HttpLoader loader) {
        byte[] response;
        String message;
        // The send counts as successful only when the body, decoded with the platform default
        // charset, is exactly "ok". Any other body, or no data at all, shows the retry message.
        if ((response = loader.getData()) != null && new String(response).equals("ok")) {
            message = "Спасибо!\nСообщение отправлено.";
        } else {
            message = "Ошибка отправки отчета. Повторите попытку.";
        }
        MapScreen.getInstance().showMessage("", message);
    }

    @Override
    public final void onRequestError(int statusCode, HttpLoader loader) {
        MapScreen.getInstance().showMessage("", "Ошибка отправки отчета. Повторите попытку.");
    }

    @Override
    public final boolean handleStream(HttpLoader loader, int len, InputStream stream) {
        // Returning false here and in canHandle leaves the stream and the request to the loader's
        // default handling.
        return false;
    }

    @Override
    public final boolean canHandle(HttpLoader loader) {
        return false;
    }

    @Override
    public final void onComplete(HttpLoader loader) {
    }
}
