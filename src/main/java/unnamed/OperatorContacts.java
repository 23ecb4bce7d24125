/*
 * Each request method builds an address with url(), appends its parameters and passes it to
 * send(), which queues an HttpLoader whose listener is this object and keeps the loader's id in
 * the field for that kind of request. When an answer arrives, onRequestComplete runs parse()
 * first, which updates the session id, the request counters, the contact list or one contact's
 * position. It then uses the stored ids to decide what comes next: the list form, a list reload or
 * the map refresh. The session id, number, password and record store are static and shared by
 * every instance. The points, relPoints, radii and enabled arrays run parallel to contacts and are
 * rebuilt to its length whenever a list is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

/**
 * The second operator's friend service (operatorIndex 1): sign-in by phone number and password,
 * the friend list (ServiceMenuForm), adding, renaming and deleting friends, and locating one,
 * whose position and accuracy circle are drawn on the map. All requests go to
 * StartupConfig.megafonHost under /navigator/ and answer XML; a failed one answers
 * {@code <error code="" desc=""/>}. The number and password are kept in the record store; the
 * session lives until logout or offline mode.
 */
public final class OperatorContacts extends XmlUtils implements Persistable, CommandListener2 {

    /**
     * Created by getInstance; resetInstance clears it so the next getInstance builds a fresh one,
     * while getCurrent never creates one.
     */
    private static OperatorContacts instance = null;

    public static String msisdn = "";
    public static String password = "";
    /** The password as sent: Base64 of its UTF-8 bytes, URL-encoded. */
    public static String encodedPassword = "";
    /** Free locate requests left, and the price of a paid one, from the last answer. */
    public static int requestsLeft;
    public static String requestCost = "";
    /**
     * The empty string means signed out; ensureLoggedIn and logout test for exactly that, and
     * reset and an expired-session answer set it back to "".
     */
    private static String sessionId = "";
    /**
     * Created and loaded only by the first constructor; since msisdn and password are static, the
     * values read then also serve every later instance.
     */
    private static RmsStorage store;

    /**
     * Index into contacts of the contact being renamed or last located, or -1; a list reload sets
     * it back to -1 because old indexes no longer apply.
     */
    public int selectedIndex = -1;
    /**
     * Each entry keeps the number in text, the nick in hint, whether a position is known in
     * selected, the date in label and the second point in minLatitude/minLongitude.
     */
    private LocationData[] contacts;
    // Per contact: the map point, the circle's centre offset point, the circle radius in pixels
    // and whether the circle is drawn.
    private Point[] points;
    /**
     * Each of these arrays has the same length as contacts; setSize replaces all four together.
     */
    private Point[] relPoints;
    private int[] radii;
    private boolean[] enabled;

    /**
     * Each field keeps only the id of the latest request of its kind, -1 before the first one. An
     * answer to an older request of the same kind matches no field, so after parse() nothing more
     * is done with it.
     */
    private long authRequestId = -1;
    private long registerRequestId = -1;
    private long remindRequestId = -1;
    private long listRequestId = -1;
    private long changeRequestId = -1;
    private long locateRequestId = -1;
    /**
     * Set before the locate request goes out, so that parse() can find the contact whose number
     * this is when the location answer arrives.
     */
    private String locateTarget;
    /** The desc of the last answer's error or result. */
    private String errorText = "";

    public static OperatorContacts getInstance() {
        if (instance == null) {
            instance = new OperatorContacts();
        }
        return instance;
    }

    /** The instance if one exists, else null; never creates it. */
    public static OperatorContacts getCurrent() {
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public OperatorContacts() {
        if (store == null) {
            store = new RmsStorage("a_nav", this);
            store.loadRecords();
        }
    }

    /**
     * Opens the friend list when signed in, else the sign-in form.
     */
    public final void ensureLoggedIn() {
        // A stored session skips sign-in and goes straight to loading the list; it can still turn
        // out expired, which onRequestComplete handles.
        if (!sessionId.equals("")) {
            requestContacts();
        } else {
            FormManager.instance.addElement(new LoginScreen2());
        }
    }

    /**
     * Examples: "+79161234567" and "89161234567" give "79161234567", "9161234567" gives
     * "79161234567"; anything else gives null.
     */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        // The checks below apply to whatever filterPhoneNumber leaves; only a leading '+' is
        // stripped here.
        String number = MiscUtil.filterPhoneNumber(phone);
        if (number.length() > 0 && number.charAt(0) == '+') {
            number = number.substring(1);
        }
        // 11 digits starting with 8 or 7 keep their last ten digits behind a 7, e.g. "89161234567"
        // gives "79161234567"; ten digits starting with 9 only get the 7 in front.
        if (number.length() == 11 && (number.charAt(0) == '8' || number.charAt(0) == '7')) {
            return "7" + number.substring(1);
        }
        if (number.length() == 10 && number.charAt(0) == '9') {
            return "7" + number;
        }
        return null;
    }

    /**
     * For "login" this gives the host, then "/navigator/login?", then the UUID parameters; callers
     * append further "&name=value" pairs.
     */
    private static StringBuffer url(String command) {
        StringBuffer buffer = new StringBuffer(StartupConfig.megafonHost);
        buffer.append("/navigator/").append(command).append("?").append(StartupConfig.buildUuidParams());
        return buffer;
    }

    /**
     * The loading indicator of kind 3 is shown here and cleared with endLoading((byte) 3) in both
     * onRequestComplete and onRequestError.
     */
    private long send(StringBuffer address, String loading) {
        HttpLoader loader = new HttpLoader(address.toString(), this, (byte) 0);
        YandexMapsMidlet.mainController.enqueue(loader);
        MapScreen.getInstance().showLoading((byte) 3, loading);
        return loader.id;
    }

    public final void requestAuth() {
        StringBuffer address = url("login");
        address.append("&msisdn=").append(UrlEncoder.encode(msisdn));
        // Appended as it is, without UrlEncoder, because encodedPassword is already in its sent
        // form.
        address.append("&password=").append(encodedPassword);
        authRequestId = send(address, "Авторизация");
    }

    /** Registers msisdn with the service; the server sends the password by SMS. */
    public final void requestAgreement() {
        StringBuffer address = url("register");
        address.append("&msisdn=").append(UrlEncoder.encode(msisdn));
        registerRequestId = send(address, "Регистрация");
    }

    public final void restorePassword(String phone) {
        StringBuffer address = url("remind_password");
        address.append("&msisdn=").append(UrlEncoder.encode(phone));
        remindRequestId = send(address, "Запрос пароля");
    }

    public final void requestContacts() {
        StringBuffer address = url("contacts");
        address.append("&session=").append(sessionId);
        listRequestId = send(address, "Загрузка списка");
    }

    public final void addContact(String phone, String nick) {
        StringBuffer address = url("add_contact");
        address.append("&session=").append(sessionId);
        address.append("&msisdn=").append(UrlEncoder.encode(phone));
        // The nick is converted by RmsStorage.toUtf8String and then URL-encoded; alterContact does
        // the same.
        address.append("&nick=").append(UrlEncoder.encode(RmsStorage.toUtf8String(nick)));
        changeRequestId = send(address, "Добавление контакта");
    }

    /** Renames the contact at selectedIndex from oldNick to nick. */
    public final void alterContact(String oldNick, String nick) {
        StringBuffer address = url("alter_contact");
        address.append("&session=").append(sessionId);
        // Needs contacts loaded and selectedIndex pointing at the contact being renamed; with -1
        // or a null list this line throws.
        address.append("&msisdn=").append(UrlEncoder.encode(contacts[selectedIndex].text));
        address.append("&nick=").append(UrlEncoder.encode(RmsStorage.toUtf8String(nick)));
        changeRequestId = send(address, "Сохранение контакта");
    }

    /** Deletes the contact shown as nick. */
    public final void deleteContact(String nick) {
        // The first contact with this nick is taken, so with duplicate nicks only the earliest in
        // the list can be deleted this way; an unknown nick sends nothing.
        int index = indexOfNick(nick);
        if (index == -1) {
            return;
        }
        StringBuffer address = url("delete_contact");
        address.append("&session=").append(sessionId);
        address.append("&msisdn=").append(UrlEncoder.encode(contacts[index].text));
        changeRequestId = send(address, "Удаление контакта");
    }

    /** Asks the position of the contact with this number (own number included). */
    public final void requestContactLocation(String target) {
        locateTarget = target;
        StringBuffer address = url("locate");
        address.append("&session=").append(sessionId);
        address.append("&msisdn=").append(UrlEncoder.encode(target));
        locateRequestId = send(address, "Поиск друга");
    }

    /** Opens the service's site in the phone's browser. */
    public final void openWapUrl() {
        try {
            // The browser is opened by a Loader on its own thread; any exception from starting it
            // is dropped.
            new Thread(new Loader(new StringBuffer(StartupConfig.megafonHost).append("/navigator/wap").toString())).start();
        } catch (Exception ignored) {
        }
    }

    /** Ends the session: the server is told, the friends leave the map. */
    public static void logout() {
        // The server is told only when a session exists; the answer goes to getInstance(), which
        // creates an instance if none exists yet.
        if (!sessionId.equals("")) {
            StringBuffer address = url("logout");
            address.append("&session=").append(sessionId);
            YandexMapsMidlet.mainController.enqueue(new HttpLoader(address.toString(), getInstance(), (byte) 0));
        }
        // Runs at once, without waiting for the server's answer to the logout request.
        reset();
    }

    /** Drops the session and the friends' positions (offline mode, logout). */
    public static void reset() {
        sessionId = "";
        if (instance != null) {
            instance.contacts = null;
            instance.selectedIndex = -1;
            // Empty arrays make getContactCount return 0 until the next list arrives.
            instance.setSize(0);
        }
        if (MapMarkers.isCreated()) {
            // Markers of type 0 are the friend markers that refreshMapObjects adds; other marker
            // types stay.
            MapMarkers.getInstance().removeType((byte) 0);
        }
    }

    public static LocationData[] getContacts() {
        if (instance == null) {
            return null;
        }
        return instance.contacts;
    }

    /**
     * Compares the nick (hint), not the number.
     */
    private int indexOfNick(String nick) {
        if (contacts != null) {
            for (int i = 0; i < contacts.length; i++) {
                if (contacts[i].hint.equals(nick)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void setSize(int n) {
        points = new Point[n];
        relPoints = new Point[n];
        radii = new int[n];
        enabled = new boolean[n];
    }

    public static int getContactCount() {
        // After a list load this equals the number of contacts; it is 0 before any list, after
        // reset, and when no instance exists.
        return instance == null || instance.points == null ? 0 : instance.points.length;
    }

    public static boolean isContactEnabled(int i) {
        // Requires an instance and i within range; true only when the circle was enabled and a map
        // point has been set.
        return instance.enabled[i] && instance.points[i] != null;
    }

    public static void enableContact(int i) {
        instance.enabled[i] = true;
    }

    public static void disableAllContacts() {
        if (instance != null && instance.enabled != null) {
            for (int i = 0; i < instance.enabled.length; i++) {
                instance.enabled[i] = false;
            }
        }
    }

    /**
     * The only accessor here that checks bounds; the others assume an instance and an index below
     * getContactCount().
     */
    public static Point getContactPoint(int i) {
        if (instance == null || instance.points == null || i < 0 || i >= instance.points.length) {
            return null;
        }
        return instance.points[i];
    }

    public static void setContactPoint(int i, long x, long y) {
        instance.points[i] = new Point(x, y);
    }

    public static Point getContactRelPoint(int i) {
        return instance.relPoints[i];
    }

    public static void setContactRelPoint(int i, long x, long y) {
        instance.relPoints[i] = new Point(x, y);
    }

    /**
     * Returns the circle radius in pixels stored by setContactStatus.
     */
    public static int getContactStatus(int i) {
        return instance.radii[i];
    }

    public static void setContactStatus(int i, int radius) {
        instance.radii[i] = radius;
    }

    /**
     * Puts every friend with a known position on the map; the selected one comes last and, with
     * focus, gets its accuracy circle and the map's attention.
     */
    public final void refreshMapObjects(boolean focus) {
        MapMarkers markers = MapMarkers.getInstance();
        markers.removeType((byte) 0);
        if (contacts == null) {
            return;
        }
        Images images = Images.getInstance();
        Vector items = new Vector();
        // With selectedIndex 2 and contacts 0 to 3 all having positions, pass 0 adds 0, 1 and 3
        // and pass 1 adds 2, so the order is 0, 1, 3, 2; with selectedIndex -1 pass 1 adds
        // nothing.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < contacts.length; i++) {
                // The first pass takes the others, the second only the selected one.
                if (contacts[i].selected && (pass == 0) == (i != selectedIndex)) {
                    // Focus is passed on only in the second pass, so at most the selected contact
                    // gets the map's attention.
                    images.setWaypointPath(i, contacts[i].latitude, contacts[i].longitude, contacts[i].minLatitude, contacts[i].minLongitude, pass == 1 && focus);
                    SortableRecord item = new SortableRecord();
                    item.code = i;
                    // A date label L and nick N give "L N"; without a date only the nick is shown.
                    item.label = contacts[i].label.equals("") ? contacts[i].hint
                            : new StringBuffer(contacts[i].label).append(" ").append(contacts[i].hint).toString();
                    item.kind = 0;
                    items.addElement(item);
                }
            }
        }
        // addItems is called only when at least one friend has a position; otherwise the layer
        // stays empty after the removeType above.
        if (items.size() > 0) {
            SortableRecord[] records = new SortableRecord[items.size()];
            items.copyInto(records);
            markers.addItems((byte) 0, records);
        }
        MapCanvas.getInstance().requestRepaint();
    }

    private static double parseDouble(String s) {
        // Missing or empty values give 0.0, which suits the optional nlat/nlon; any other text
        // that is not a number throws, and parse() turns that into -1.
        return s == null || s.length() == 0 ? 0.0 : Double.parseDouble(s);
    }

    /**
     * Returns 0 when the answer holds no error, else the error's code (its desc in errorText), or
     * -1 when the answer cannot be read. Fills the list from a contacts answer and the position
     * from a location answer.
     */
    private int parse(byte[] data) {
        // Cleared first so that the desc of an earlier answer is never shown for this one.
        errorText = "";
        XmlParser parser = createParser(data);
        if (parser == null) {
            return -1;
        }
        try {
            // Stays 0 unless an error tag appears, so an answer with no recognised tags counts as
            // success.
            int code = 0;
            Vector list = null;
            for (String tag = findFirstText(parser); tag != null; tag = findFirstText(parser)) {
                if (tag.equals("error")) {
                    String value = parser.getAttributeValueByName("code");
                    // An error without a code gives -1; a code that is not a number throws and
                    // makes the whole answer -1.
                    code = value == null ? -1 : Integer.parseInt(value);
                    value = parser.getAttributeValueByName("desc");
                    errorText = value == null ? "" : value;
                } else if (tag.equals("session")) {
                    sessionId = parser.getAttributeValueByName("id");
                    readCounters(parser);
                } else if (tag.equals("result")) {
                    String value = parser.getAttributeValueByName("desc");
                    errorText = value == null ? "" : value;
                } else if (tag.equals("contacts")) {
                    // Contact tags count only after a contacts tag; contact tags before it are
                    // skipped.
                    list = new Vector();
                } else if (tag.equals("contact") && list != null) {
                    LocationData contact = new LocationData();
                    contact.text = parser.getAttributeValueByName("msisdn");
                    contact.hint = parser.getAttributeValueByName("nick");
                    contact.visible = "1".equals(parser.getAttributeValueByName("visible"));
                    // A contact counts as having a position (selected) only when lat and lon were
                    // both given.
                    contact.selected = readPosition(parser, contact);
                    list.addElement(contact);
                } else if (tag.equals("location")) {
                    readCounters(parser);
                    // When several contacts share the number, the last one wins; with no list or
                    // no match the position is dropped.
                    int index = -1;
                    if (contacts != null) {
                        for (int i = 0; i < contacts.length; i++) {
                            if (contacts[i].text.equals(locateTarget)) {
                                index = i;
                            }
                        }
                    }
                    if (index != -1 && readPosition(parser, contacts[index])) {
                        contacts[index].selected = true;
                        selectedIndex = index;
                    }
                }
            }
            // Only an answer that contained a contacts tag replaces the list; location, session or
            // error answers leave it as it was.
            if (list != null) {
                // Positions already shown stay known by number across the reload.
                LocationData[] old = contacts;
                contacts = new LocationData[list.size()];
                list.copyInto(contacts);
                // Every point, radius and enabled flag starts again as null, 0 or false, even for
                // contacts whose positions are carried over below.
                setSize(contacts.length);
                for (int i = 0; i < contacts.length; i++) {
                    // For example, if the old list showed a position for 79161234567 and the new
                    // answer lists that number without lat/lon, the old position, date and second
                    // point are copied.
                    if (!contacts[i].selected && old != null) {
                        for (int j = 0; j < old.length; j++) {
                            if (old[j].text.equals(contacts[i].text) && old[j].selected) {
                                contacts[i].selected = true;
                                contacts[i].latitude = old[j].latitude;
                                contacts[i].longitude = old[j].longitude;
                                contacts[i].label = old[j].label;
                                contacts[i].minLatitude = old[j].minLatitude;
                                contacts[i].minLongitude = old[j].minLongitude;
                            }
                        }
                    }
                }
                selectedIndex = -1;
            }
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void readCounters(XmlParser parser) {
        String value = parser.getAttributeValueByName("requests_left");
        if (value != null) {
            // A value that is not a number throws here and makes parse() return -1.
            requestsLeft = Integer.parseInt(value);
        }
        value = parser.getAttributeValueByName("cost");
        if (value != null) {
            requestCost = value;
        }
    }

    /**
     * Reads lat/lon, the second point nlat/nlon (its distance from the first is the accuracy
     * radius; kept in minLatitude/minLongitude) and the date; true when a position was given.
     */
    private boolean readPosition(XmlParser parser, LocationData contact) {
        String lat = parser.getAttributeValueByName("lat");
        String lon = parser.getAttributeValueByName("lon");
        // When no position is given, the contact's earlier position fields stay as they were.
        if (lat == null || lon == null || lat.length() == 0 || lon.length() == 0) {
            return false;
        }
        contact.latitude = Double.parseDouble(lat);
        contact.longitude = Double.parseDouble(lon);
        contact.minLatitude = parseDouble(parser.getAttributeValueByName("nlat"));
        contact.minLongitude = parseDouble(parser.getAttributeValueByName("nlon"));
        String date = parser.getAttributeValueByName("date");
        contact.label = date == null ? "" : date;
        return true;
    }

    private void showList() {
        // The old list form is removed before the new one is added, so only one copy is kept.
        if (ServiceMenuForm.instance != null) {
            FormManager.instance.removeElement(ServiceMenuForm.instance);
        }
        FormManager.instance.addElement(new ServiceMenuForm());
    }

    public final void onRequestComplete(HttpLoader loader) {
        MapScreen.getInstance().endLoading((byte) 3);
        // Parsing comes first so the session, list and positions are up to date before the id
        // decides what to do next.
        int code = parse(loader.getData());
        // Code 1 on the sign-in request itself is not treated as an expired session; it falls
        // through to the error message below.
        if (code == 1 && loader.id != authRequestId) {
            // The session has expired: sign in again.
            sessionId = "";
            FormManager.instance.addElement(new LoginScreen2());
            return;
        }
        if (code != 0) {
            // An error without a desc gets a general retry message.
            AppConfig.showMessage("", errorText.equals("") ? "Ошибка. Повторите попытку." : errorText);
            return;
        }
        if (loader.id == authRequestId) {
            // The number and password are written to the record store only after a sign-in the
            // server accepted.
            store.saveRecords();
            if (LoginScreen2.instance != null) {
                FormManager.instance.removeElement(LoginScreen2.instance);
            }
            requestContacts();
        } else if (loader.id == registerRequestId || loader.id == remindRequestId) {
            // The result desc, when present, is shown after a registration or password reminder.
            if (!errorText.equals("")) {
                AppConfig.showMessage("", errorText);
            }
        } else if (loader.id == listRequestId) {
            showList();
        } else if (loader.id == changeRequestId) {
            // Any add, rename or delete is followed by a fresh list, so indexes and positions come
            // from the server again.
            requestContacts();
        } else if (loader.id == locateRequestId) {
            // Unlike the list answer, a location answer redraws the friends with focus on the
            // located one.
            refreshMapObjects(true);
        }
    }

    public final void onRequestError(int code, HttpLoader loader) {
        MapScreen.getInstance().endLoading((byte) 3);
        // HTTP 401 on sign-in means a wrong number or password; error code 7 shows nothing, and
        // every other failure shows a connection message.
        if (loader.id == authRequestId && loader.getResponseCode() == 401) {
            AppConfig.showMessage("", "Неправильная пара логин-пароль.");
        } else if (code != 7) {
            AppConfig.showMessage("", "Ошибка соединения. Повторите попытку.");
        }
    }

    public final boolean canHandle(HttpLoader loader) {
        // Always false, so answers are read through getData in onRequestComplete, never from the
        // stream.
        return false;
    }

    public final void onProgress(HttpLoader loader) {
    }

    public final boolean handleStream(HttpLoader loader, int contentLength, InputStream is) {
        return false;
    }

    public final void onComplete(HttpLoader loader) {
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // The record holds two UTF strings, number then password; readFrom and writeTo must keep
        // this order.
        msisdn = in.readUTF();
        password = in.readUTF();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // Only the plain password is stored; encodedPassword is not written.
        out.writeUTF(msisdn);
        out.writeUTF(password);
    }
}
