/*
 * Runs the location-based contacts feature: finding the user's own position, loading the contact
 * list, locating a friend, and adding, editing or deleting contacts. Each operation is scheduled
 * by a method that records it in pendingOperation and state, shows a loading indicator and calls
 * startTimer, which arms a repeating 10 s request timer and a one-shot error timer. On each
 * request tick, onTimer builds the HTTP polling URL for the current state; on the error tick it
 * cancels the request and shows an error. Sessions and some operations start with SMS commands
 * from sendCommand. onRequestComplete matches each response by loader id and current state, parses
 * it, and maps server codes to retries, messages or session resets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

// LBS contacts manager
public final class ContactsManager extends XmlUtils implements Persistable, ChangeListener, CommandListener2 {

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static ContactsManager instance = null;

    /* Network */
    private static int timeoutTimerId = -1;
    /**
     * Ids of the tasks scheduled on MapCanvas. They are static, so they are shared across
     * instances, and they are -1 until first scheduled. onTimer compares its incoming code against
     * these two to decide between sending a request and handling a timeout.
     */
    private static int requestTimerId = -1;
    // request ids
    private long contactListRequestId;
    /**
     * Loader ids returned by sendRequest. Each is overwritten every time onTimer sends the
     * matching request, so only the latest poll for an operation is recognised in
     * onRequestComplete.
     */
    private long locationRequestId;
    private long friendSearchRequestId;
    private long friendLocationsRequestId;
    private long addRequestId;
    private long alterRequestId;
    private long deleteRequestId;

    /* Workflow */
    // local buffers
    private String sessionId = "";
    /**
     * requestId names a self or friend location search and operationId an add. Both are fresh
     * random hex ids made when the operation is scheduled, sent in the SMS command and in the
     * polling URL, and cleared when the operation ends. An empty sessionId means no session, which
     * onShow and refresh test for.
     */
    private String requestId = "";
    private String operationId = "";
    /**
     * Rebuilt by parseContactsResponse with online contacts first, then offline ones. It is null
     * when the server returns none.
     */
    public MapMarker[] contacts; // contact list
    /**
     * Cleared after a successful list load. While it is set, onShow reloads the list instead of
     * rebuilding the window.
     */
    public boolean needsReload = true; // invalidation flag
    /**
     * Makes the first location poll use locate_self and later polls get_location_result. onTimer
     * clears it after each location request, and resetLocation sets it back.
     */
    private boolean locateSelf = true;
    /**
     * Holds one STATE_* value at a time, not a combination of the bit values. Responses that
     * arrive while the state has changed are dropped in onRequestComplete.
     */
    public byte state = 0;
    private final static int STATE_IDLE = 0;
    private final static int STATE_LOCATION = 1;
    private final static int STATE_LIST = 2;
    private final static int STATE_SEARCH = 4;
    private final static int STATE_ADD = 8;
    private final static int STATE_ALTER = 16;
    private final static int STATE_DELETE = 32;
    private final static int STATE_LOCATIONS = 64;
    /**
     * Persisted through readFrom/writeTo. It starts at STAGE_NOOP, so the first
     * ensureLocationAccess shows the notice, then moves to STAGE_CALLER for good.
     */
    private byte stage = 1;
    private final static int STAGE_NOOP = 1;
    private final static int STAGE_CALLER = 2;
    /**
     * Index into contacts of the contact being located, edited or deleted, or -1 for none. It is
     * reset to -1 on every successful list reload.
     */
    public int selectedIndex = -1;

    /**
     * When set, startTimer sends the first request immediately instead of waiting 10 s. A timeout
     * in a session where it is still false discards that session.
     */
    private boolean dataLoaded; // true once a request has succeeded in the current session
    /**
     * STATE_* code of the operation waiting to be sent. It survives while the user is asked to
     * start an SMS session, so checkLocation can resume it. cancelPending zeroes it.
     */
    private byte pendingOperation = 0;
    /**
     * Contact whose nick and colour go into an alter request, or whose phone, nick and colour went
     * into the add SMS.
     */
    public MapMarker editedContact;

    /**
     * Record store backed by this object's readFrom/writeTo. saveRecords writes the stage byte.
     */
    public RmsStorage mtsAuth;
    /**
     * Set only from the desc attribute of an error with code 1009. showError shows it for add,
     * alter and delete failures when it is non-empty.
     */
    private String errorDescription = "";

    /**
     * Creates the record store and slices the contact pin sprite into seven cached images, keyed
     * by a prefix plus the index 0 to 6.
     */
    public ContactsManager() {
        mtsAuth = new RmsStorage("a_mts", this);
        // init image cache
        try {
            Image image = Image.createImage("/lbs_contact.png");
            Rect cropRect = null;
            // Sprite row and cell size depend on the screen class. For class 2, each cell is 9
            // wide and 11 high, starting at y=9, so pin 3 is cut from x=27.
            switch(MapCanvas.screenClass) {
                case 1:
                    cropRect = new Rect(0, 0, 7, 9);
                    break;
                case 2:
                    cropRect = new Rect(0, 9, 9, 11);
                    break;
                default:
                    cropRect =  new Rect(0, 20, 14, 18);
                    break;
            }
            // The seven pins sit side by side in one row, so pin i starts at i times the cell
            // width.
            for(int i = 0; i < 7; i++) {
                Image pinImage = ImageUtils.cropImage(image, new int[] { i * cropRect.width, cropRect.y, cropRect.width, cropRect.height });
                ImageCache.instance.putImage(pinImage, "mts" + i);
            }
        } catch (IOException exception) {
            // Without the sprite the cache stays unfilled, but construction still succeeds.
            ;
        }
    }

    /**
     * Maps an empty array to null, so callers only need a null test.
     */
    public final MapMarker[] getContacts() {
        if(contacts == null || contacts.length == 0)
            return null;
        return contacts;
    }

    /**
     * Returns null for no selection or no list. An index past the end throws, and the exception is
     * caught and also yields null.
     */
    public final MapMarker getSelectedContact() {
        if(selectedIndex < 0 || contacts == null || contacts.length == 0)
            return null;
        try {
            return contacts[selectedIndex];
        } catch(Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ContactsManager getInstance() {
        if(instance == null)
            instance = new ContactsManager();
        return instance;
    }

    // clears the pending location request
    private void resetLocation() {
        requestId = "";
        // Besides clearing requestId, it ends both timers and the loading indicator, and restores
        // locateSelf so the next search starts with locate_self.
        cancelPending();
        locateSelf = true;
    }

    // schedule
    private void requestLocation(boolean userRequest) {
        // Each self search gets a fresh requestId. The 59 s error timeout bounds the whole polling
        // cycle of the search.
        pendingOperation = STATE_LOCATION;
        requestId = MiscUtil.randomHexId();
        startTimer(userRequest, 59000);
        locateSelf = true;
        state = STATE_LOCATION;
        showLoading("Поиск" + " " + "местоположения");
    }

    /**
     * Uses loading slot 3, the same slot cancelPending ends.
     */
    private static void showLoading(String text) {
        MapScreen.getInstance().showLoading((byte) 3, text);
    }

    /**
     * Maps a phase code to a message: 1 own location, 2 list, 3 friend search, 4 session, 5 to 7
     * add/alter/delete, 8 SMS permission. For 5 to 7, the server's own description replaces the
     * default text when one was received. Phases 1 to 4 ask yes/no and retry on yes; the others
     * only show the message.
     */
    final void showError(final int phase) {
        String message = "";
        switch(phase) {
            case 4:
                message = "Сессия не установлена или просрочена.\nПовторите попытку.";
                break;
            case 1:
                message = "Не удалось определить ваше местоположение.\nПовторите попытку.";
                break;
            case 2:
                message = "Ошибка загрузки списка контактов.\nПовторите попытку.";
                break;
            case 3:
                message = "Невозможно выполнить запрос. Тарификация не произведена. Повторите позже.\nПовторите попытку.";
                break;
            case 5:
            case 6:
            case 7:
                if (errorDescription.equals("")) {
                    message = phase == 5 ? "Ошибка при добавлении." : phase == 6 ? "Ошибка при сохранении изменений." : "Ошибка при удалении.";
                } else {
                    message = errorDescription;
                }
                break;
            case 8:
                message = "Для выполнения запроса необходимо разрешить отправку СМС в настройках системы безопасности или при запросе. Для изменения настроек требуется перезапуск приложения.";
                break;
        }
        // Retry on yes: phase 1 re-pends the self search and, like phase 4, offers a new SMS
        // session. Phase 2 reloads through onShow. Phase 3 starts a new friend search and sends
        // its SMS.
        switch(phase) {
            case 1:
            case 2:
            case 3:
            case 4:
                if(Screen.confirmYesNo("Внимание", message)) {
                    switch(phase) {
                        case 1:
                            pendingOperation = STATE_LOCATION;
                            // fall-through
                        case 4:
                            requestPaidSms();
                            break;
                        case 2:
                            onShow();
                            break;
                        case 3:
                            searchFriend(false);
                            // searchFriend runs first so the command carries the newly generated
                            // requestId.
                            sendCommand("yandex_contact_loc " + sessionId + " " + requestId + " " + contacts[selectedIndex].id);
                            break;
                    }
                }
                break;
            default:
                Screen.confirmOk("Внимание", message);
                break;
        }
    }

    // schedule
    private void loadContacts(boolean userRequest) {
        // No id is generated here, because the list URL needs only the session.
        pendingOperation = STATE_LIST;
        startTimer(userRequest, 59000);
        state = STATE_LIST;
        showLoading("Загрузка списка");
    }

    private void resetSearch() {
        // Unlike resetLocation, this leaves locateSelf untouched.
        requestId = "";
        cancelPending();
    }

    // schedule
    private void searchFriend(boolean userRequest) {
        pendingOperation = STATE_SEARCH;
        requestId = MiscUtil.randomHexId();
        // Friend search has twice the 59 s timeout used for list and self location, because the
        // friend's position has to be resolved.
        startTimer(userRequest, 118000);
        state = STATE_SEARCH;
        showLoading("Поиск друга");
    }

    private void resetAdd() {
        operationId = "";
        cancelPending();
    }

    // schedule
    private void addContact(boolean userRequest) {
        pendingOperation = STATE_ADD;
        // The new operationId must exist before addNewContact builds the add SMS.
        operationId = MiscUtil.randomHexId();
        startTimer(userRequest, 59000);
        state = STATE_ADD;
        showLoading("Добавление контакта");
    }

    /**
     * Editing sends no SMS. The alter request built in onTimer itself carries the nick and colour.
     */
    public final void updateContact(MapMarker contact) {
        editedContact = contact;
        saveContact(false);
    }

    /**
     * Returns false, after a format message, when the phone can't be normalized. Otherwise it
     * stores the normalized phone, schedules the add and sends the add SMS with the phone, the
     * nick as UTF-8 hex and the colour; the result is then polled by operationId.
     */
    public final boolean addNewContact(MapMarker contact) {
        String phone = normalizePhone(contact.phone);
        if (phone == null) {
            Screen.confirmOk("Внимание", "Неверный формат номера.\nПравильный вариант:\n8код1234567");
            return false;
        }
        contact.phone = phone;
        editedContact = contact;
        addContact(false);
        sendCommand("yandex_contact_add " + sessionId + " " + operationId + " " + editedContact.phone + " "
                + MiscUtil.toHex(TextUtil.encodeUtf8(editedContact.nick)) + " " + editedContact.color);
        return true;
    }

    /**
     * Filters the number, drops a leading +, then rewrites it to 11 digits starting with 7. For
     * example, 7 digits 1234567 first become 79851234567; 11 digits starting with 8 or 7 get a
     * leading 7; 10 digits starting with 9 get 7 prepended. Any other length or first digit gives
     * null.
     */
    private static String normalizePhone(String phone) {
        try {
            String number = MiscUtil.filterPhoneNumber(phone);
            if (number.charAt(0) == '+') {
                number = number.substring(1);
            }
            if (number.length() == 7) {
                number = "7985" + number;
            }
            if (number.length() == 11 && (number.charAt(0) == '8' || number.charAt(0) == '7')) {
                number = "7" + number.substring(1);
            } else if (number.length() == 10 && number.charAt(0) == '9') {
                number = "7" + number;
            } else {
                return null;
            }
            return number;
        } catch(Exception ignored) {
            return null;
        }
    }

    // schedule
    private void saveContact(boolean userRequest) {
        pendingOperation = STATE_ALTER;
        // Edit and delete poll with a 20 s timeout, shorter than the list and search operations.
        startTimer(userRequest, 20000);
        state = STATE_ALTER;
        showLoading("Сохранение контакта");
    }

    // schedule
    public final void deleteContact(boolean userRequest) {
        // Public. The target is contacts[selectedIndex], read when onTimer builds the URL, so the
        // selection must be set and valid beforehand.
        pendingOperation = STATE_DELETE;
        startTimer(userRequest, 20000);
        state = STATE_DELETE;
        showLoading("Удаление контакта");
    }

    // schedule
    private void getFriendLocations(boolean userRequest) {
        // Reads stored positions of the selected contact without a new paid search.
        pendingOperation = STATE_LOCATIONS;
        startTimer(userRequest, 20000);
        state = STATE_LOCATIONS;
        showLoading("Поиск друга");
    }

    /**
     * Order matters. onTimer is called before requestTimerId is reassigned, so the code it gets
     * still matches requestTimerId and the request goes out at once. The task scheduled afterwards
     * sends it again after 10 s.
     */
    private void startTimer(boolean userRequest, int errorTimeout) {
        // Both old tasks are removed before scheduling, so only one operation's timers are ever
        // running.
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.removeTask(timeoutTimerId);
        timeoutTimerId = canvas.scheduleOnce(this, errorTimeout);
        canvas.removeTask(requestTimerId);
        // When neither flag is set (a session just started by SMS), the first request waits 10 s
        // so the SMS can reach the server. The state is the operation's already, so that an
        // immediate onTimer sends its request.
        state = pendingOperation;
        if(userRequest || dataLoaded)
            onTimer(requestTimerId, -1);
        // Repeats every 10 s until cancelPending removes it, so each tick sends the poll again
        // while the state holds.
        requestTimerId = canvas.scheduleRepeating(this, 10000);
    }

    /**
     * Does nothing while an operation is in flight. With userAction, it starts a new session: a
     * fresh sessionId, dataLoaded cleared and the start SMS sent. It then reschedules
     * pendingOperation with userRequest = !userAction, so after a new SMS session the first poll
     * waits 10 s, while resuming an existing session polls at once.
     */
    private void checkLocation(boolean userAction) {
        if(state != STATE_IDLE)
            return;
        if(userAction) {
            sessionId = MiscUtil.randomHexId();
            dataLoaded = false;
            sendCommand("yandex_start " + sessionId);
        }
        if(pendingOperation == STATE_LOCATION)
            requestLocation(!userAction);
        else if(pendingOperation == STATE_LIST)
            loadContacts(!userAction);
        else if(pendingOperation == STATE_SEARCH)
            searchFriend(!userAction);
        else if(pendingOperation == STATE_ADD)
            addContact(!userAction);
        else if(pendingOperation == STATE_ALTER)
            saveContact(!userAction);
        else if(pendingOperation == STATE_DELETE)
            deleteContact(!userAction);
        else if(pendingOperation == STATE_LOCATIONS)
            getFriendLocations(!userAction);
    }

    public final void onStateReset() {
        // The session is dropped and whichever operation is pending is cancelled. Operations that
        // own a request or operation id use their own reset, so that id is cleared too.
        sessionId = "";
        switch(pendingOperation) {
            case STATE_LOCATION:
                resetLocation();
                break;
            case STATE_LIST:
                cancelPending();
                break;
            case STATE_SEARCH:
                resetSearch();
                break;
            case STATE_ADD:
                resetAdd();
                break;
            case STATE_ALTER:
                cancelPending();
                break;
            case STATE_DELETE:
                cancelPending();
                break;
            case STATE_LOCATIONS:
                cancelPending();
                break;
        }
    }

    private void cancelPending() {
        // Common end of every operation: the pending operation is forgotten, both timers removed,
        // loading hidden and state returned to idle, so any late response for it is dropped in
        // onRequestComplete.
        pendingOperation = 0;
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.removeTask(timeoutTimerId);
        canvas.removeTask(requestTimerId);
        MapScreen.getInstance().endLoading((byte) 3);
        state = STATE_IDLE;
    }

    private void sendCommand(final String s) {
        try {
            // The Loader and SmsSendTask each run on their own thread. Any exception while
            // starting them is ignored, so the caller still goes on to poll.
            Loader loader = new Loader("4887", s, (byte) 2);
            (new Thread(loader)).start();
            (new Thread(new SmsSendTask(this, loader))).start();
        } catch (Exception ignored) {
            ;
        }
    }

    /**
     * Builds the marker list record: world X and Y go into the timestamp and priority fields, and
     * the contact index into code. The label is the date plus nick, or just the nick when there is
     * no date. For dates in the 16-character day.month.year hour:minute form made by
     * parseContactsResponse, a date whose first 10 characters equal today's formatted date is
     * shortened to its hour:minute part.
     */
    private SortableRecord buildListItem(int i) {
        SortableRecord item = new SortableRecord();
        item.timestamp = (int) contacts[i].worldX;
        item.priority = (int) contacts[i].worldY;
        item.code = i;
        String date = contacts[i].date;
        if (!date.equals("")) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(date.substring(0, 10));
            final String currentDate = MiscUtil.formatDate(new Date().getTime(), true);
            if (currentDate.equals(buffer.toString())) {
                buffer = new StringBuffer(date.substring(11, 16)).append(" ").append(contacts[i].nick);
                item.label = buffer.toString();
            } else {
                item.label = new StringBuffer(contacts[i].date).append(" ").append(contacts[i].nick).toString();
            }
        } else {
            item.label = contacts[i].nick;
        }
        item.kind = 0;
        return item;
    }

    private void updateMarkers(boolean focus) {
        final Images images = Images.getInstance();
        MapMarkers vector = MapMarkers.getInstance();
        // All type-0 markers are removed first, so deselected or vanished contacts disappear even
        // when the list is now null.
        vector.removeType((byte) 0);
        if(contacts == null)
            return;
        // create item -> marker mapping
        Vector items = new Vector();
        for (int i = 0, n = contacts.length; i < n; i++) {
            // The current selection is skipped here and added last, so it is never added twice and
            // is the only waypoint that may take focus.
            if(contacts[i].selected && i != selectedIndex) {
                images.setWaypoint(i, contacts[i].latitude, contacts[i].longitude, contacts[i].nlatitude, contacts[i].nlongitude, false);
                items.addElement(buildListItem(i));
            }
        }
        if(selectedIndex != -1) {
            images.setWaypoint(selectedIndex, contacts[selectedIndex].latitude, contacts[selectedIndex].longitude, contacts[selectedIndex].nlatitude, contacts[selectedIndex].nlongitude, focus);
            items.addElement(buildListItem(selectedIndex));
        }
        // convert items to array and add to window
        if(items.size() > 0) {
            // addItems takes an array, so the collected records are copied out of the Vector.
            SortableRecord[] records = new SortableRecord[items.size()];
            for(int i = 0, n = records.length; i < n; i++)
                records[i] = (SortableRecord) items.elementAt(i);
            vector.addItems((byte) 0, records);
        }
    }

    public final void onShow() {
        // Without a session, a list load is recorded as pending and the access prompts decide
        // whether to start one. With a stale list, it reloads only when idle. Otherwise it
        // rebuilds the contacts window from the loaded list.
        if(sessionId.equals("")) {
            pendingOperation = STATE_LIST;
            ensureLocationAccess();
        } else if(needsReload) {
            if(state == STATE_IDLE)
                loadContacts(true);
        } else {
            // re-create the contacts window
            if(LocatorScreen.instance != null)
                FormManager.instance.removeElement(LocatorScreen.instance);
            FormManager.instance.addElement(new LocatorScreen());
        }
    }

    private void ensureLocationAccess() {
        // At STAGE_CALLER, it offers the SMS when there is no session, or else resumes the pending
        // operation. At STAGE_NOOP, it shows the availability notice, offers the SMS, then stores
        // STAGE_CALLER so the notice is shown only once.
        if(stage >= STAGE_CALLER) {
            if(sessionId.equals("")) {
                requestPaidSms();
            } else {
                checkLocation(false);
            }
        } else if(stage == STAGE_NOOP) {
            if(Screen.confirmOk("Внимание",
                    "Данный функционал доступен только при работе в сети МТС.")) {
                requestPaidSms();
            }
            stage = STAGE_CALLER;
            mtsAuth.saveRecords();
        }
    }

    private void requestPaidSms() {
        // On consent, the map is repainted and waited for before checkLocation(true) starts a new
        // session and resumes pendingOperation.
        if(Screen.confirmYesNo("Внимание", "Необходимо отправить бесплатный SMS-запрос. Продолжить?")) {
            MapCanvas.getInstance().repaintAndWait();
            checkLocation(true);
        }
    }

    // dispatch contact gesture
    public final void selectContact(int i) {
        // For a contact with a known location, it asks whether to refresh. Declining shows the
        // stored position, fetching it first through get_contact_locations when needsRefresh is
        // set, and skips the paid request. Otherwise, after the charge is confirmed, it starts a
        // friend search and sends its SMS with the new requestId.
        selectedIndex = i;
        // getContacts returns null for an empty list, so i must index a non-empty list.
        MapMarker contact = getContacts()[selectedIndex];
        boolean needSms = true;
        if(contact.hasLocation) {
            // ask whether to refresh the known location
            StringBuffer message = new StringBuffer();
            message.append("Координаты определялись ");
            if (!contact.date.equals("")) message.append(contact.date);
            else message.append("ранее");
            message.append(".\nОбновить? Иначе будут показаны старые координаты.");
            if (!Screen.confirmYesNo("Внимание", message.toString())) {
                // show current
                if (contact.needsRefresh)
                    getFriendLocations(false);
                else {
                    if (!contact.description.equals(""))
                        AppConfig.showMessage("", contact.description);
                    updateMarkers(true);
                }
                needSms = false;
            }
        }
        if(needSms) {
            if (Screen.confirmYesNo("Внимание", "Запрос платный (стоимость см. в разделе \"Помощь\"). Продолжить?")) {
                searchFriend(false);
                sendCommand("yandex_contact_loc " + sessionId + " " + requestId + " " + contacts[selectedIndex].id);
            }
        }
    }

    public final boolean clearSelection() {
        // Returns false only when there is no list at all; an empty array still returns true.
        if(contacts != null) {
            for (int i = 0, n = contacts.length; i < n; i++)
                contacts[i].selected = false;
            return true;
        }
        return false;
    }


    public final void refresh() {
        // Starts a self-location search only when idle, going through the access prompts when
        // there is no session.
        if(state == STATE_IDLE) {
            pendingOperation = STATE_LOCATION;
            if(sessionId.equals(""))
                ensureLocationAccess();
            else
                requestLocation(false);
        }
    }

    private long sendRequest(String url) {
        // The response comes back through onRequestComplete or onRequestError of this object.
        HttpLoader loader = new HttpLoader(url, this, (byte) 14);
        YandexMapsMidlet.mainController.enqueue(loader);
        // The returned id is matched against the stored request ids in onRequestComplete.
        return loader.id;
    }

    /**
     * Returns 0 on success, the server code from an error element, 6 when no parser could be made,
     * or 7 on any parse exception. Each contact element may be followed by a coordinates element
     * that gives it a position. Online contacts go into an array grown by one per contact, offline
     * ones into a Vector, so the new list holds online then offline contacts, each in server
     * order.
     */
    private int parseContactsResponse(final byte[] binary) {
        int errorCode = 0;
        XmlParser parser = createParser(binary);
        if (parser == null)
            return 6;
        try {
            // Becomes false on the first child of a contacts element, so a reply with no children
            // leads to the list being cleared.
            boolean noContacts = true;
            String tagName = findFirstText(parser);
            MapMarker[] online = null;
            Vector offline = new Vector();
            while (tagName != null) {
                if (tagName.compareTo("error") == 0) {
                    for (int i = 0, n = parser.attributeCount; i < n; i++) {
                        String key = parser.getAttributeName(i);
                        if (key.equals("code"))
                            errorCode = Integer.parseInt(parser.getAttributeValue(i));
                    }
                } else if (tagName.compareTo("contacts") == 0) {
                    String childName = findTextUntil(tagName, parser);
                    while (childName != null) {
                        noContacts = false;
                        MapMarker contact = new MapMarker();
                        if (childName.compareTo("contact") == 0) {
                            for (int i = 0, n = parser.attributeCount; i < n; i++) {
                                String key = parser.getAttributeName(i);
                                if (key.equals("id"))
                                    contact.id = parser.getAttributeValue(i);
                                else if (key.equals("nick"))
                                    contact.nick = parser.getAttributeValue(i);
                                else if (key.equals("color"))
                                    contact.color = Integer.valueOf(parser.getAttributeValue(i)).intValue();
                                else if (key.equals("status"))
                                    contact.online = Integer.valueOf(parser.getAttributeValue(i)).intValue() == 1;
                                // mark for fetch
                                contact.needsRefresh = true;
                            }
                        }
                        // next tag?
                        childName = findTextUntil(tagName, parser);
                        // A coordinates element directly after the contact attaches its position.
                        // Any attribute there sets hasLocation and clears needsRefresh.
                        if ((childName != null) && (childName.compareTo("coordinates") == 0)) {
                            for (int i = 0, n = parser.attributeCount; i < n; i++) {
                                String key = parser.getAttributeName(i);
                                if (key.equals("latitude"))
                                    contact.latitude = Double.parseDouble((parser.getAttributeValue(i)));
                                else if (key.equals("longitude"))
                                    contact.longitude = Double.parseDouble(parser.getAttributeValue(i));
                                else if (key.equals("nlatitude"))
                                    contact.nlatitude = Double.parseDouble((parser.getAttributeValue(i)));
                                else if (key.equals("nlongitude"))
                                    contact.nlongitude = Double.parseDouble(parser.getAttributeValue(i));
                                else if (key.equals("description"))
                                    contact.description = parser.getAttributeValue(i);
                                else if (key.equals("code"))
                                    ;
                                else if (key.equals("date")) {
                                    // Reorders an ISO-style year-month-day and hour:minute prefix
                                    // (characters 0-3 year, 5-6 month, 8-9 day, 11-15 time) into
                                    // day.month.year hour:minute.
                                    String date = parser.getAttributeValue(i);
                                    if (!date.equals("")) {
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(date.substring(8, 10)).append(".");
                                        buffer.append(date.substring(5, 7)).append(".");
                                        buffer.append(date.substring(0, 4)).append(" ");
                                        buffer.append(date.substring(11, 16));
                                        contact.date = buffer.toString();
                                    } else {
                                        contact.date = "";
                                    }
                                }
                                contact.hasLocation = true;
                                contact.needsRefresh = false;
                            }
                            // next tag
                            childName = findTextUntil(tagName, parser);
                        }
                        if (online == null) {
                            if (contact.online) {
                                online = new MapMarker[1];
                                online[0] = contact;
                            } else {
                                offline.addElement(contact);
                            }
                        } else {
                            if (contact.online) {
                                int size = online.length;
                                // Each online contact copies the array into one a single element
                                // longer.
                                MapMarker[] onlineZ = new MapMarker[size + 1];
                                System.arraycopy(online, 0, onlineZ, 0, size);
                                online = onlineZ;
                                online[size] = contact;
                            } else {
                                offline.addElement(contact);
                            }
                        }
                    }
                }
                tagName = findFirstText(parser);
            }
            // handle persistence
            boolean[] selected = null;
            String[] ids = null;
            int size = 0;
            if (contacts != null && contacts.length != 0 && !noContacts) {
                size = contacts.length;
                selected = new boolean[size];
                ids = new String[size];
                for (int i = 0; i < size; i++) {
                    selected[i] = contacts[i].selected;
                    ids[i] = contacts[i].id;
                }
            }
            // done, write over
            if (errorCode != 0)
                return errorCode;
            if (noContacts) {
                // An empty reply clears the list, the selection and all contact markers.
                contacts = null;
                selectedIndex = -1;
                updateMarkers(false);
            } else {
                // first we add the online contacts
                int offset = 0;
                if (online != null)
                    offset = online.length;
                contacts = new MapMarker[offset + offline.size()];
                if (online != null)
                    System.arraycopy(online, 0, contacts, 0, offset);
                for (int i = 0; i < offline.size(); i++)
                    contacts[offset++] = (MapMarker) offline.elementAt(i);
                // restore persistence
                for (int i = 0; i < contacts.length; i++) {
                    for (int j = 0; j < size; j++)
                        if (contacts[i].id.equals(ids[j])) {
                            contacts[i].selected = selected[j];
                            break;
                        }
                }
            }
        } catch (Exception e) {
            errorCode = 7;
        }
        return errorCode;
    }

    /**
     * Returns the first result found. An error element gives its code, and its desc is saved only
     * when code 1009 was read before desc among the attributes. getOperationResultResult gives 0,
     * or 9999 for any nonzero code. alter and delete results give their raw code. It returns -1
     * when nothing matched or no parser was made, and 7 on a parse failure.
     */
    private int parseResultCode(final byte[] data) {
        XmlParser parser = createParser(data);
        if (parser == null)
            return -1;
        try {
            String tagName = findFirstText(parser);
            while (tagName != null) {
                if (tagName.compareTo("error") == 0) {
                    int code = 0;
                    // clear error message
                    errorDescription = "";
                    for (int i = 0, n = parser.attributeCount; i < n; i++) {
                        String key = parser.getAttributeName(i);
                        if (key.equals("code")) {
                            code = Integer.parseInt(parser.getAttributeValue(i));
                        } else if (code == 1009 && key.equals("desc")) {
                            errorDescription = parser.getAttributeValue(i);
                        }
                    }
                    return code;
                } else if (tagName.compareTo("getOperationResultResult") == 0) {
                    String childName = findTextUntil(tagName, parser);
                    while (childName != null) {
                        if (childName.compareTo("code") == 0) {
                            int result = Integer.parseInt(readTextAfter(parser));
                            if (result == 0)
                                return 0;
                            else
                                return 9999;
                        }
                        childName = findTextUntil(tagName, parser);
                    }
                } else if (tagName.compareTo("alterContactResult") == 0) {
                    String childName = findTextUntil(tagName, parser);
                    while (childName != null) {
                        if (childName.compareTo("code") == 0) {
                            int result = Integer.parseInt(readTextAfter(parser));
                            return result;
                        }
                        childName = findTextUntil(tagName, parser);
                    }
                } else if (tagName.compareTo("deleteContactResult") == 0) {
                    String childName = findTextUntil(tagName, parser);
                    while (childName != null) {
                        if (childName.compareTo("code") == 0) {
                            int result = Integer.parseInt(readTextAfter(parser));
                            return result;
                        }
                        childName = findTextUntil(tagName, parser);
                    }
                }
                // next operation result
                tagName = findFirstText(parser);
            }
            return -1;
        } catch (Exception exception) {
            return 7;
        }
    }

    public final void onProgress(HttpLoader loader) { ; }

    /**
     * Dispatches by loader id. Each branch returns early if state has moved on, so cancelled or
     * stale replies are ignored. Shared code meanings: 1003 is a session expiry, acted on only
     * once this session has loaded data. 1004 does nothing, so the timers keep polling. 1006 and
     * 1007 drop the session.
     */
    public final void onRequestComplete(HttpLoader loader) {
        byte[] data = loader.getData();
        if(loader.id == locationRequestId) {
            if(state != STATE_LOCATION)
                return;
            CellLocationTracker tracker = CellLocationTracker.getInstance();
            int errorCode = -1;
            CellInfo cellInfo = null;
            if(tracker.parseResponse(data))
                cellInfo = tracker.lastResult;
            // A failed parse counts as code 1.
            errorCode = cellInfo == null ? 1 : cellInfo.errorCode;
            // A result that carries an error code or both coordinates is kept, and the global
            // AppConfig.needsReload flag, not this class's field, is cleared. Otherwise the search
            // ends with a message and code -1, which matches none of the branches below.
            if((cellInfo != null) && ((errorCode != 0) || (cellInfo.longitude != null && cellInfo.latitude != null)))
                AppConfig.needsReload = false;
            else {
                resetLocation();
                cellInfo = new CellInfo();
                errorCode = -1;
                AppConfig.showMessage("", "Не удалось определить местоположение");
            }
            if((cellInfo == null) || (errorCode == 1001) || (errorCode == 1002) || (errorCode == 2000) || ((errorCode > 0) && (errorCode <= 7))) {
                resetLocation();
                AppConfig.showMessage("", "Не удалось определить ваше местоположение.");
            } else if(errorCode == 1000 || (errorCode >= 1008 && errorCode < 2000)) {
                resetLocation();
                showError(1);
            } else if(errorCode == 1003) {
                // Before any data has loaded, an expiry code is ignored and polling continues.
                // After that, it re-pends the self search and offers a new session.
                if(dataLoaded) {
                    sessionId = "";
                    resetLocation();
                    pendingOperation = STATE_LOCATION;
                    showError(4);
                }
            } else if(errorCode == 1004) {
                ;
            } else if(errorCode == 1006 || errorCode == 1007) {
                sessionId = "";
                resetLocation();
                showError(1);
            } else if(errorCode == 0 && cellInfo != null) {
                dataLoaded = true;
                resetLocation();
                // With GPS inactive, the cell position is shown by forcing a redraw. With GPS
                // active, only the description message is shown.
                boolean resetGps = !GpsTracker.gpsActive;
                if(!cellInfo.description.equals("") && !resetGps)
                    AppConfig.showMessage("", cellInfo.description);
                CellLocationTracker.cellReady = true;
                CellLocationTracker.getInstance().setCoordinates(cellInfo.latitude, cellInfo.longitude, cellInfo.nLatitude, cellInfo.nLongitude);
                // there is no gps
                if(resetGps)
                    Images.getInstance().scheduleRedraw();
            }
        } else if(loader.id == contactListRequestId) {
            if(state != STATE_LIST)
                return;
            int code = parseContactsResponse(data);
            // Codes 1001, 1002, 2000 and 1 to 7 end the load with a message. 1005 ends it with a
            // retry prompt but keeps the session, while 1006 to 1999 other than 1003 to 1005 also
            // drop it.
            if(code == 1001 || code == 1002 || code == 2000 || (code > 0 && code <= 7)) {
                cancelPending();
                AppConfig.showMessage("", "Ошибка загрузки списка контактов.");
            } else if(code == 1003) {
                if(dataLoaded) {
                    sessionId = "";
                    cancelPending();
                    pendingOperation = STATE_LIST;
                    showError(4);
                }
            } else if(code == 1004) {
                ;
            } else if(code == 1005) {
                cancelPending();
                showError(2);
            } else if(code == 1006 || code == 1007) {
                sessionId = "";
                cancelPending();
                showError(2);
            } else  if(code == 1008 || (code >= 1009 && code < 2000)) {
                sessionId = "";
                cancelPending();
                showError(2);
            } else if(code == 0) {
                // Success marks the list fresh and the session as having loaded data, then
                // rebuilds markers and the contacts window.
                needsReload = false;
                dataLoaded = true;
                cancelPending();
                if(contacts != null) {
                    selectedIndex = -1;
                    updateMarkers(false);
                }
                if (LocatorScreen.instance != null)
                    FormManager.instance.removeElement(LocatorScreen.instance);
                FormManager.instance.addElement(new LocatorScreen());
            }
        } else if(loader.id == friendLocationsRequestId || loader.id == friendSearchRequestId) {
            if(state != STATE_SEARCH && state != STATE_LOCATIONS)
                return;
            CellLocationTracker tracker = CellLocationTracker.getInstance();
            int errorCode = -1;
            CellInfo cellInfo = null;
            if(tracker.parseResponse(data))
                cellInfo = tracker.lastResult;
            errorCode = cellInfo == null ? 1 : cellInfo.errorCode;
            // An OK code without both coordinates counts as failure. Code -1 then matches no
            // branch below.
            if((cellInfo == null) || (errorCode == 0 && (cellInfo.longitude == null || cellInfo.latitude == null))) {
                resetSearch();
                new CellInfo();
                errorCode = -1;
                AppConfig.showMessage("", "Не удалось определить местоположение");
            }
            if((errorCode == 1001) || (errorCode == 1002) || (errorCode == 2000) || ((errorCode > 0) && (errorCode <= 7))) {
                resetSearch();
                AppConfig.showMessage("", "Невозможно выполнить запрос. Тарификация не произведена. Повторите позже.");
            } else if(errorCode == 1000 || (errorCode >= 1008 && errorCode < 2000)) {
                resetSearch();
                showError(3);
            } else if(errorCode == 1003) {
                if(dataLoaded) {
                    sessionId = "";
                    resetSearch();
                    pendingOperation = STATE_SEARCH;
                    showError(4);
                }
            } else if(errorCode == 1004) {
                ;
            } else if(errorCode == 1006 || errorCode == 1007) {
                sessionId = "";
                resetSearch();
                showError(3);
            } else if(errorCode == 0 && cellInfo != null) {
                dataLoaded = true;
                resetSearch();
                // Copies position, description and date into the selected contact and focuses its
                // marker.
                contacts[selectedIndex].latitude = Double.parseDouble((cellInfo.latitude));
                contacts[selectedIndex].longitude = Double.parseDouble(cellInfo.longitude);
                contacts[selectedIndex].nlatitude = Double.parseDouble((cellInfo.nLatitude));
                contacts[selectedIndex].nlongitude = Double.parseDouble(cellInfo.nLongitude);
                contacts[selectedIndex].description = cellInfo.description;
                contacts[selectedIndex].date = cellInfo.date;
                contacts[selectedIndex].needsRefresh = false;
                if(!cellInfo.description.equals(""))
                    AppConfig.showMessage("", cellInfo.description);
                updateMarkers(true);
            }
        } else if(loader.id == addRequestId || loader.id == alterRequestId || loader.id == deleteRequestId) {
            if((loader.id == addRequestId && state != STATE_ADD) || (loader.id == alterRequestId && state != STATE_ALTER)
                    || (loader.id == deleteRequestId && state != STATE_DELETE))
                return;
            int code = parseResultCode(data);
            // Codes 1008, 1905 and 1903 leave the operation running, so the next tick polls again.
            // Every other code ends it first.
            if(code != 1008 && code != 1905 && code != 1903) {
                if(loader.id == addRequestId)
                    resetAdd();
                else if(loader.id == alterRequestId)
                    cancelPending();
                else if(loader.id == deleteRequestId)
                    cancelPending();
            }
            if(code == 1001 || code == 2000 || (code > 0 && code <= 7)) {
                if(loader.id == addRequestId)
                    AppConfig.showMessage("", "Ошибка при добавлении.");
                else if(loader.id == alterRequestId)
                    AppConfig.showMessage("", "Ошибка при сохранении изменений.");
                else if(loader.id == deleteRequestId)
                    AppConfig.showMessage("", "Ошибка при удалении.");
            } else if(code == 1003) {
                // On session expiry the operation is already ended above, and a list load, not the
                // failed operation, is re-pended before the session prompt.
                if(dataLoaded) {
                    sessionId = "";
                    pendingOperation = STATE_LIST;
                    showError(4);
                }
            } else if(code == 1008 || code == 1905 || code == 1903) {
                ;
            } else if(code == 1005 || code == 1006 || code == 1007 || (code >= 1009 && code < 2000)) {
                // 1005 keeps the session; the other codes here drop it.
                if(code == 1006 || code == 1007 || (code >= 1009 && code < 2000))
                    sessionId = "";
                if(loader.id == addRequestId)
                    showError(5);
                else if(loader.id == alterRequestId)
                    showError(6);
                else if(loader.id == deleteRequestId)
                    showError(7);
            } else if(code == 0 || code == 9999) {
                // 0 is success. 9999 comes from a nonzero getOperationResultResult code and, for
                // an add, means the contact awaits authorization. Each success reloads the list.
                if(loader.id == addRequestId) {
                    resetAdd();
                    if(code == 0) // confirmation
                        AppConfig.showMessage("", "\nКонтакт добавлен.\n ");
                    else // pending
                        Screen.confirmOk("Внимание", "Контакт добавлен в список и ожидается авторизация.");
                    loadContacts(false);
                } else if(loader.id == alterRequestId) {
                    cancelPending();
                    AppConfig.showMessage("", "\nКонтакт изменен.\n ");
                    loadContacts(false);
                } else if(loader.id == deleteRequestId) {
                    cancelPending();
                    AppConfig.showMessage("", "\nКонтакт удален.\n ");
                    loadContacts(false);
                }
            }
        }
        // Repaints after every matched response, including ignored codes.
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * Errors follow the same path as completions, so whatever data the failed loader holds is
     * parsed like a reply and yields an error code.
     */
    public final void onRequestError(int code, HttpLoader loader) { onRequestComplete(loader); }

    /**
     * This listener neither consumes raw streams nor claims loaders.
     */
    public final boolean handleStream(HttpLoader loader, int code, InputStream stream) { return false; }

    public final boolean canHandle(HttpLoader loader) { return false; }

    public final void onComplete(HttpLoader loader) { ; }

    public final void readFrom(DataInputStream stream) throws IOException {
        // Only the stage byte is persisted, and it must be read in the order writeTo wrote it.
        stage = stream.readByte();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(stage);
    }

    // timer callback
    public final void onTimer(int code, int remaining) {
        // request timer: send the HTTP request for the current state
        if(code == requestTimerId) {
            // The contacts window is removed on every request tick; only a successful list load
            // adds it back.
            if (LocatorScreen.instance != null)
                FormManager.instance.removeElement(LocatorScreen.instance);
            if(state == STATE_LIST) {
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/get_contact_list?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                showLoading("Загрузка списка");
                contactListRequestId = sendRequest(address.toString());
            } else if(state == STATE_LOCATION) {
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                // The first poll of a self search asks the server to locate; later polls fetch the
                // result for the same requestId.
                if(locateSelf)
                    address.append("/lbs/locate_self?uuid=");
                else
                    address.append("/lbs/get_location_result?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&requestid="); address.append(requestId);
                StringBuffer buffer = new StringBuffer("Поиск");
                buffer.append(" ");
                buffer.append("местоположения");
                showLoading(buffer.toString());
                locationRequestId = sendRequest(address.toString());
                locateSelf = false;
            } else if(state == STATE_SEARCH) {
                // The contact is marked as located but stale before any answer arrives. If the
                // search fails, a later selectContact then offers the stored-locations fetch.
                contacts[selectedIndex].hasLocation = true;
                contacts[selectedIndex].needsRefresh = true;
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/get_location_result?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&requestid="); address.append(requestId);
                showLoading("Поиск друга");
                friendSearchRequestId = sendRequest(address.toString());
            } else if(state == STATE_ADD) {
                // The add itself went by SMS; this only polls its result by operationId.
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/get_operation_result?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&operationid="); address.append(operationId);
                showLoading("Добавление контакта");
                addRequestId = sendRequest(address.toString());
            } else if(state == STATE_ALTER) {
                // Takes the id from contacts[selectedIndex], but the nick and colour from
                // editedContact.
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/alter_contact?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&contactid="); address.append(UrlEncoder.encode(contacts[selectedIndex].id));
                address.append("&contactnick="); address.append(UrlEncoder.encode(editedContact.nick));
                address.append("&contactcolor="); address.append(editedContact.color);
                showLoading("Сохранение контакта");
                alterRequestId = sendRequest(address.toString());
            } else if(state == STATE_DELETE) {
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/delete_contact?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&contactid="); address.append(UrlEncoder.encode(contacts[selectedIndex].id));
                showLoading("Удаление контакта");
                deleteRequestId = sendRequest(address.toString());
            } else if(state == STATE_LOCATIONS) {
                StringBuffer address = new StringBuffer();
                address.append(ServerUrls.serverUrl);
                address.append("/lbs/get_contact_locations?uuid=");
                address.append(StartupConfig.uuid);
                address.append("&sessionid="); address.append(sessionId);
                address.append("&contactid="); address.append(UrlEncoder.encode(contacts[selectedIndex].id));
                address.append("&historylength=1");
                showLoading("Поиск друга");
                friendLocationsRequestId = sendRequest(address.toString());
            }
        } else if(code == timeoutTimerId) {
            // error timer: the operation has timed out
            boolean sessionReset = true;
            // Cancels the in-flight request for the current state, ends the operation and shows
            // its phase error. A friend search and a stored-locations fetch share phase 3.
            if(state == STATE_LOCATION) {
                YandexMapsMidlet.mainController.cancelTask(locationRequestId);
                resetLocation();
                showError(1);
            }  else if(state == STATE_LIST) {
                YandexMapsMidlet.mainController.cancelTask(contactListRequestId);
                cancelPending();
                showError(2);
            } else if(state == STATE_SEARCH) {
                YandexMapsMidlet.mainController.cancelTask(friendSearchRequestId);
                resetSearch();
                showError(3);
            } else if(state == STATE_ADD) {
                YandexMapsMidlet.mainController.cancelTask(addRequestId);
                resetAdd();
                showError(5);
            } else if(state == STATE_ALTER) {
                YandexMapsMidlet.mainController.cancelTask(alterRequestId);
                cancelPending();
                showError(6);
            } else if(state == STATE_DELETE) {
                YandexMapsMidlet.mainController.cancelTask(deleteRequestId);
                cancelPending();
                showError(7);
            } else if(state == STATE_LOCATIONS) {
                YandexMapsMidlet.mainController.cancelTask(friendLocationsRequestId);
                cancelPending();
                showError(3);
            } else {
                // No operation was running, so the session is kept.
                sessionReset = false;
            }
            // A timeout before any success in this session discards it, so the next attempt starts
            // a new session by SMS.
            if((sessionReset) && !dataLoaded)
                sessionId = "";
        }
    }
}
