/*
 * Runs the social features against the server within one program instance, which start() opens
 * once for the whole class. The first tests drive screens with keys and menus and poll with await.
 * The later tests hand built XML straight to the managers' private parse methods through the
 * reflection helpers call, field and set, to pin down their rules. operator() swaps the operator
 * by parsing a fresh startup answer, and the friend tests restore "no operator" in finally. Sent
 * SMS appear as lines in sms-outbox.txt under dir, which outbox() reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The social half of the menu, run as the user runs it: sign-in, communities, friends (the services
 * of operators 0 and 1), the problem report and the recommendation by SMS, against the stand-in
 * server; then the rules these rest on: the remembered sign-in, a dead token, the reading of the
 * community and friend answers, the phone numbers.
 */
public class SocialTest {
    /**
     * The program is opened once for the class, so the tests share its state, such as the sign-in
     * and markers, and each test prepares what it needs.
     */
    @BeforeClass
    public static void start() throws Exception {
        toMap();
    }

    /**
     * The operator the startup answer names ("mts": operator 0, "megafon": 1, "": none), taken in
     * by the program's own reading of that answer, as at a start under that operator.
     */
    static void operator(String name) throws Exception {
        // The test waits until the start's own startup parsing is done, so the answer parsed here
        // is applied after it.
        await("the start's own startup answers", 20000, StartupConfig::isStarted);
        // The property makes the server name this operator in its startup answer.
        System.setProperty("standin.operator", name);
        // The answer is fetched here rather than through the network worker and handed to the
        // private parseResponse. The operator therefore takes effect before this method returns.
        java.io.InputStream in = new java.net.URL(ServerUrls.serverUrl + "/startup?app_version=" + StartupConfig.appVersionCode
                + "&uuid=" + StartupConfig.uuid + "&utf").openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        call(StartupConfig.getInstance(), "parseResponse", (Object) out.toByteArray());
    }

    @Test
    public void signInIsKeptAndSignsOut() throws Exception {
        // Each run begins signed out; a token left by an earlier test is dropped through the menu
        // first.
        if (AuthManager.hasToken()) {
            menu("Настройки", "Авторизация...");
            answer("Выйти?", SOFT_LEFT);
            await("the sign-out", 10000, () -> !AuthManager.hasToken());
        }
        menu("Настройки", "Авторизация...");
        signIn("demo", "wrong");
        // A wrong password brings an error dialog and must leave no token.
        answer("Неправильная пара логин-пароль", SOFT_RIGHT);
        assertFalse(AuthManager.hasToken());

        menu("Настройки", "Авторизация...");
        signIn("demo", "pass123");
        await("the token", 20000, AuthManager::hasToken);
        await("the welcome", 5000, () -> shown("авторизовались"));
        // loginOf maps the token back to its login, which shows that the token belongs to demo.
        assertEquals("demo", standin.Account.loginOf(AuthManager.getToken()));

        menu("Настройки", "Авторизация...");
        // With a token present, the same menu item offers to sign out, and the left soft key
        // confirms.
        answer("Вы авторизованы как demo", SOFT_LEFT);
        await("the sign-out", 10000, () -> !AuthManager.hasToken());
    }

    /** The records of a kind of map marker (7: community members, 0: friends). */
    static SortableRecord[] markers(int kind) throws Exception {
        // items is a private array of record arrays indexed by kind, read by reflection.
        return ((SortableRecord[][]) field(MapMarkers.getInstance(), "items"))[kind];
    }

    @Test
    public void communityChosenMembersOnTheMapMoodSetParticipantFound() throws Exception {
        loggedIn();
        // Communities load after the sign-in, so the menu is used only once the manager exists and
        // has clubs.
        await("the communities", 20000, () -> ClubMoodManager.isCreated() && ClubMoodManager.getInstance().hasClubs());
        menu("Сообщества", "Выбор сообщества...");
        await("the community list", 5000, () -> top() instanceof GroupSelectForm);
        ((ListView) field(top(), "menu")).selectIndex(0);
        key(FIRE);
        key(SOFT_LEFT);
        // With traffic mode off, the program asks to enable an option first, and the test accepts.
        if (!GpsTracker.trafficMode) {
            answer("необходимо включить опцию", SOFT_LEFT);
        }
        await("the members on the map", 20000, () -> markers(7).length > 0);
        // Joining the first and last labels checks both ends of the member list for the uc7 image
        // tag at once.
        assertTrue((markers(7)[markers(7).length - 1].label + markers(7)[0].label).indexOf("<image=uc7>") >= 0);

        // my mood, with a smiley, from the community's chat
        menu("Сообщества", "Чат Автомобилисты...");
        await("the chat with the band", 20000, () -> top() instanceof ChatForm && text(top()).indexOf("alex") >= 0);
        key(SOFT_LEFT);
        await("the chat menu", 5000, () -> row("Смайлик...") >= 0);
        ((Menu) top()).itemList.selectIndex(row("Смайлик..."));
        key(SOFT_LEFT);
        await("the smileys", 5000, () -> top() instanceof SmileySelectScreen);
        // Right moves from the first smiley to the next one, whose trackId is 1.
        key(RIGHT);
        key(SOFT_LEFT);
        ChatForm chat = ChatForm.instance;
        assertEquals(1, chat.moodInfo.trackId);
        chat.inputField.setText("Stoyu na Tverskoy");
        key(SOFT_LEFT);
        await("the chat menu", 5000, () -> row("Отправить") >= 0);
        key(SOFT_LEFT);
        await("the own entry in the band", 20000, () -> text(chat).indexOf("Stoyu na Tverskoy") >= 0);
        // Sending sets the manager's current mood to the chosen smiley and the typed text.
        assertEquals(1, ClubMoodManager.getInstance().getCurrentMood().trackId);
        assertEquals("Stoyu na Tverskoy", ClubMoodManager.getInstance().getCurrentMood().label);
        // home returns to the map so that the next menu call starts there.
        home();

        // a participant by name: one found centres the map on him
        menu("Сообщества", "Найти участника...");
        await("the search form", 5000, () -> top() instanceof SearchForm);
        ((SearchForm) top()).queryField.setText("olga");
        // The query is set by code rather than typed, so the commands are refreshed before the
        // left soft key is pressed.
        FormManager.instance.refreshCommands();
        key(SOFT_LEFT);
        // The map counts as centred on the participant when both coordinates are within 0.002
        // degrees.
        await("the map on the participant", 20000, () -> Math.abs(Images.getInstance().getCenterGeo().lon - 37.609) < 0.002
                && Math.abs(Images.getInstance().getCenterGeo().lat - 55.749) < 0.002);
    }

    /** The SMS the phone sent: "number<TAB>text" lines. */
    static String outbox() throws Exception {
        // The whole outbox file is read as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "sms-outbox.txt").toPath()), "UTF-8");
    }

    /** Picks the row of the popup menu on top, opening it first. */
    static void pick(final String label) throws Exception {
        if (!(top() instanceof Menu)) {
            key(SOFT_LEFT);
        }
        // This calls PhoneRun's pick by its class name, since this method's own name hides the
        // static import.
        PhoneRun.pick(label);
    }

    /** Waits for the friend list with the nick, and selects the nick's row. */
    static void friend(final String nick) throws Exception {
        await("the friend list with " + nick, 30000, () -> top() instanceof LocatorScreen && text(top()).indexOf(nick) >= 0);
        ListView list = (ListView) field(top(), "contactList");
        // Every row whose text equals the nick is selected, so with duplicates the last one stays
        // selected.
        for (int i = 0; i < list.getItemCount(); i++) {
            if (((Label) list.getItem(i)).text.equals(nick)) {
                list.selectIndex(i);
            }
        }
    }

    /** Fills the friend form on top (phone only when adding) and presses its left key. */
    static void friendForm(String phone, String nick, int color) throws Exception {
        await("the friend form", 5000, () -> top() instanceof ContactEditForm);
        Screen form = (Screen) top();
        // The edit form is filled with a null phone, because its phone field is left alone.
        if (phone != null) {
            ((InputField) field(form, "phoneField")).setText(phone);
        }
        ((InputField) field(form, "nickField")).setText(nick);
        ItemGrid colors = (ItemGrid) field(form, "colorChoice");
        // The colour is set on the grid directly, and the grid is then focused in the form before
        // the left soft key submits.
        colors.selectedIndex = color;
        ((ListView) form.content).selectIndex(((ListView) form.content).indexOfChild(colors));
        key(SOFT_LEFT);
    }

    @Test
    public void friendsListedShownAddedEditedDeletedAndSelfLocated() throws Exception {
        // Operator 0 is taken for the test, and finally restores no operator even when an
        // assertion fails.
        operator("mts");
        try {
            friends();
        } finally {
            operator("");
        }
    }

    private void friends() throws Exception {
        ContactsManager friends = ContactsManager.getInstance();
        menu("Найти других...");
        // The operator notice may or may not come before the SMS question, so the notice is
        // answered only when shown.
        await("the notice or the SMS question", 10000, () -> shown("бесплатный SMS-запрос") || shown("в сети МТС"));
        if (shown("в сети МТС")) {
            answer("в сети МТС", SOFT_LEFT);
        }
        answer("бесплатный SMS-запрос", SOFT_LEFT);
        friend("Маша");
        assertTrue(text(top()).indexOf("Петя") >= 0);

        // a friend on the map, from the position the list brought
        pick("Показать на карте");
        // The dialog carries the date at which the friend's position was determined.
        answer("Координаты определялись 17.05.2010 14:30", SOFT_RIGHT);
        await("the friend's marker", 5000, () -> markers(0).length == 1);
        // The friend's world point is converted back to latitude and checked to 0.001 degrees; a
        // radius above 1 means an accuracy circle is drawn.
        assertEquals(55.757, Mercator.toGeo(new Point(friends.contacts[0].worldX, friends.contacts[0].worldY)).lat, 0.001);
        assertTrue(friends.contacts[0].radius > 1);

        // added by nick and phone; a malformed phone first
        menu("Найти других...");
        friend("Маша");
        pick("Добавить...");
        // "12345" is refused with a format error while the form stays open, so it is filled again
        // with a valid number.
        friendForm("12345", "Vasya", 3);
        answer("Неверный формат номера", SOFT_LEFT);
        friendForm("89167654321", "Vasya", 3);
        answer("ожидается авторизация", SOFT_LEFT);
        friend("Vasya");
        // The add request goes by SMS with the number in operator form, 89167654321 becoming
        // 79167654321, followed by colour 3.
        assertTrue(outbox().matches("(?s).*4887\t\\w+_contact_add \\w+ \\w+ 79167654321 fggbhdhjgb 3\n.*"));

        // edited, then deleted
        key(SOFT_RIGHT);
        menu("Найти других...");
        friend("Маша");
        pick("Редактировать...");
        friendForm(null, "Masha", 5);
        friend("Masha");
        // After the edit, the first contact is the renamed one with colour 5.
        assertEquals(5, friends.contacts[0].color);
        pick("Удалить");
        answer("Удалить выбранный контакт?", SOFT_LEFT);
        // The deletion is done when the reloaded list no longer shows the name.
        await("the list without her", 20000, () -> top() instanceof LocatorScreen && text(top()).indexOf("Masha") < 0);
        key(SOFT_RIGHT);

        // self: the network's position, when the phone's own fails
        CellLocationTracker.cellReady = false;
        friends.refresh();
        await("the own position", 20000, () -> CellLocationTracker.cellReady);
    }

    @Test
    public void problemReportReachesTheServerWithItsFields() throws Exception {
        java.io.File reports = new java.io.File(dir, "server/bug_reports");
        // Existing reports are counted, so the new one is the file numbered before + 1.
        final int before = reports.exists() ? reports.list().length : 0;
        menu("Справка", "Сообщить о проблеме...");
        // With autoUpdate on, a notice about the technical information comes before the form.
        if (AppConfig.autoUpdate) {
            answer("техническая информации", SOFT_LEFT);
        }
        await("the report form", 5000, () -> top() instanceof BugReportScreen);
        TextEditor editor = (TextEditor) field(top(), "problemForm");
        editor.setText("Нет плиток <у Кремля> & \"пробок\"");
        editor.onDestroy();
        key(SOFT_LEFT);
        await("the thanks", 20000, () -> shown("Сообщение отправлено"));
        String report = new String(java.nio.file.Files.readAllBytes(new java.io.File(reports, "report-" + (before + 1) + ".xml").toPath()),
                "windows-1251");
        assertTrue(report, report.startsWith("<?xml version=\"1.0\" encoding=\"WINDOWS-1251\"?><userreport uuid=\"" + StartupConfig.uuid + "\""));
        // The comment's <, >, & and " must appear as XML entities.
        assertTrue(report, report.indexOf("<usercomment>Нет плиток &lt;у Кремля&gt; &amp; &quot;пробок&quot;</usercomment>") > 0);
        assertTrue(report, report.matches("(?s).*<mapinfo><layerid>\\d+</layerid><view_lat>55\\.\\d+</view_lat><view_lon>37\\.\\d+</view_lon>.*"));
        // The network block must carry the phone's cell, area, country and operator values
        // exactly.
        assertTrue(report, report.indexOf("<networkinfo><cellid>9522</cellid><lac>7713</lac><countrycode>250</countrycode><operatorid>01</operatorid></networkinfo>") > 0);
    }

    @Test
    public void recommendationGoesBySmsToANumberFromTheAddressBook() throws Exception {
        menu("Справка", "Рекомендовать другу...");
        answer("Отправить ссылку на установку", SOFT_LEFT);
        await("the number form", 5000, () -> top() instanceof PhoneNumberScreen);
        ListView form = (ListView) ((Screen) top()).content;
        // Row 1 of the number form opens the address book, and row 0 later sends the message.
        form.selectIndex(1);
        key(FIRE);
        await("the address book", 5000, () -> top() instanceof Result && text(top()).indexOf("Smith John") >= 0);
        ((ListView) field(top(), "list")).selectIndex(1);
        key(SOFT_LEFT);
        await("the numbers of the contact", 5000, () -> text(top()).indexOf("+74951234567") >= 0);
        ((ListView) field(top(), "list")).selectIndex(1);
        key(SOFT_LEFT);
        await("the number taken", 5000, () -> top() instanceof PhoneNumberScreen);
        assertEquals("+74951234567", ((InputField) field(top(), "phoneField")).getText());
        form.selectIndex(0);
        FormManager.instance.refreshCommands();
        key(SOFT_LEFT);
        // An outbox line is the number, a tab, the message text and a newline.
        await("the SMS in the outbox", 10000,
                () -> outbox().indexOf("+74951234567\tРекомендую бесплатное приложение ГеоКомпас: http://m.geokompas.example/ymm?s\n") >= 0);
        await("the form closed", 5000, () -> !(top() instanceof PhoneNumberScreen));
    }

    static String b64(String s) throws Exception {
        // Encodes the windows-1251 bytes in Base64, the form in which the user answers carry
        // logins and notes.
        return java.util.Base64.getEncoder().encodeToString(s.getBytes("windows-1251"));
    }

    @Test
    public void rememberedSignInReturnsAtTheNextStartAndAForgottenOneDoesNot() throws Exception {
        // Two rounds run, first with "remember" on and then off, and each starts signed out.
        for (boolean remember : new boolean[]{true, false}) {
            if (AuthManager.hasToken()) {
                AuthManager.getInstance().logout();
                await("the sign-out", 10000, () -> !AuthManager.hasToken());
            }
            menu("Настройки", "Авторизация...");
            await("the sign-in dialog", 10000, () -> top() instanceof LoginScreen);
            ((CheckBoxItem) field(top(), "rememberBox")).setChecked(remember);
            signIn("demo", "pass123");
            await("the token", 20000, AuthManager::hasToken);
            await("the answers to the sign-in", 20000, () -> !AuthManager.isRequestInFlight() && ClubMoodManager.isCreated());
            // The extra second lets late answers to the sign-in arrive before the restart is
            // imitated.
            Thread.sleep(1000);

            // the next start: no token yet, the stored account is read back
            AuthManager.setToken("");
            ClubMoodManager.destroy();
            AuthManager.loadCredentials();
            if (remember) {
                await("the silent sign-in", 20000, AuthManager::hasToken);
                assertEquals("demo", standin.Account.loginOf(AuthManager.getToken()));
                await("the answers to the sign-in", 20000, () -> !AuthManager.isRequestInFlight() && ClubMoodManager.isCreated());
            } else {
                // For a forgotten sign-in, 3 s must pass with no token; in neither case may a
                // sign-in screen be shown.
                Thread.sleep(3000);
                assertFalse(AuthManager.hasToken());
            }
            assertFalse(top() instanceof LoginScreen);
        }
    }

    @Test
    public void aDeadTokenEndsTheCommunitySessionAndAsksToSignInAgain() throws Exception {
        loggedIn();
        // Moods must be loaded so that a live community session exists when the token dies.
        await("the communities and moods", 20000, () -> ClubMoodManager.isCreated() && ClubMoodManager.getInstance().getMoods() != null);
        Thread.sleep(2000);
        ClubMoodManager clubs = ClubMoodManager.getInstance();
        // A token the server does not accept is sent with the preferences request, and the
        // resulting sign-in prompt is declined.
        AuthManager.setToken("0123456789abcdef");
        clubs.requestUserPrefs();
        answer("Требуется повторная авторизация", SOFT_RIGHT);
        // other answers on the way with the same token ask again: decline them too
        for (int n = 0; n < 10; n++) {
            Thread.sleep(300);
            if (text(top()).indexOf("Требуется повторная авторизация") >= 0) {
                key(SOFT_RIGHT);
            }
        }
        // Declining drops the token, the community manager and the stored password.
        assertFalse(AuthManager.hasToken());
        assertFalse(ClubMoodManager.isCreated());
        assertEquals("", AuthManager.getPassword());
        // a mood list still on the way reaches the dropped session, which has no mood now
        deliver(clubs, "moodRequestId", "<moodicons version=\"" + MapIcon.count + "\"></moodicons>");
        await("the mood shown as none", () -> clubs.getCurrentMood() != null && "not_mood".equals(clubs.getCurrentMood().path));
        // a band answer with a dead token asks to sign in again too
        deliver(ClubMoodManager.getInstance(), "bandRequestId", "<moodband token_result=\"0\"/>");
        // A band answer with token_result 0 brings the prompt again and leaves no manager.
        answer("Требуется повторная авторизация", SOFT_RIGHT);
        assertFalse(ClubMoodManager.isCreated());
    }

    /** A server answer handed to the manager as the network worker hands one on, on the map's thread. */
    private static void deliver(ClubMoodManager clubs, String requestId, String answer) throws Exception {
        // The loader gets the answer bytes, status 200 and retryCount -1 directly. Its id is
        // stored in the manager's request field, so the manager takes it as the answer it awaits,
        // and the dispatch runs on the map canvas thread.
        HttpLoader loader = new HttpLoader("", clubs, (byte) 0);
        set(loader, "data", xml(answer));
        set(loader, "responseCode", 200);
        set(loader, "retryCount", -1);
        set(clubs, requestId, loader.id);
        MapCanvas.getInstance().invokeLater(new RequestDispatcher(loader));
    }

    @Test
    public void communityAnswersBecomeMarkersAndABandOfTheNewestEntries() throws Exception {
        loggedIn();
        // the map draws members with the mood icons: they come after the sign-in
        await("the moods", 20000, () -> ClubMoodManager.isCreated() && ClubMoodManager.getInstance().getMoods() != null);
        // A separate manager is used so that the parse calls do not touch the running one.
        ClubMoodManager clubs = new ClubMoodManager();
        String me = AuthManager.getLogin();
        // The answer has five users: my own login, a named one with a mood tag, an anonymous one
        // with no login, and two whose typed brackets are empty or hold a word.
        assertEquals(2, call(clubs, "parseUsers", (Object) xml("<users token_result=\"2\"><meta><next_update>45</next_update>"
                + "<users_expire_in>90</users_expire_in><retry_timeout>7</retry_timeout></meta>"
                + "<user lat=\"55.75\" lon=\"37.62\" userlogin=\"" + b64(me) + "\" moodiconid=\"1\">" + b64("me") + "</user>"
                + "<user lat=\"55.76\" lon=\"37.61\" userlogin=\"" + b64("alex") + "\" moodiconid=\"1\">" + b64(":[m1]: Алекс") + "</user>"
                + "<user lat=\"55.74\" lon=\"37.60\" userlogin=\"\" moodiconid=\"-1\">" + b64("anon") + "</user>"
                // brackets a member typed, empty or with a word, show no image and keep the note
                + "<user lat=\"55.73\" lon=\"37.63\" userlogin=\"" + b64("boris") + "\" moodiconid=\"1\">" + b64(":[]: Борис") + "</user>"
                + "<user lat=\"55.72\" lon=\"37.64\" userlogin=\"" + b64("vera") + "\" moodiconid=\"1\">" + b64(":[кафе]: Вера") + "</user></users>")));
        // The meta values, given in seconds, are stored in milliseconds: 45 becomes 45000, 90
        // becomes 90000 and 7 becomes 7000.
        assertEquals(45000, Bookmark.longTimeoutMs);
        assertEquals(90000, Bookmark.maxTimeoutMs);
        assertEquals(7000, Bookmark.shortTimeoutMs);
        // me without my mood, a named one with his mood (the icon after the moods' 3 own ones), the anonymous
        assertEquals("0 me|2 anon|4 Алекс|4 Борис|4 Вера", flagsAndLabels(markers(7)));
        // a mood list sent without icons keeps the stored ones, so a note's mood tag keeps its image
        StringBuffer list = new StringBuffer("<moodicons version=\"" + MapIcon.count + "\">");
        for (MapIcon mood : clubs.getMoods()) {
            list.append("<moodicon id=\"").append(mood.trackId).append("\" default_text=\"").append(mood.label).append("\"/>");
        }
        assertEquals(0, call(clubs, "parseMoodIcons", (Object) xml(list.append("</moodicons>").toString())));
        // The tag ":[m1]:" expands to the image tag " <image=um1>" while the text after it stays.
        assertEquals(" <image=um1> hi", call(clubs, "expandMoodImages", ":[m1]: hi"));

        // the band keeps the newest max_entries entries, old ones first, and asks from the last id on
        String meta = "<meta><next_update>30</next_update><message_update>5</message_update><retry_timeout>10</retry_timeout>"
                + "<timestamp>100</timestamp><max_entries>4</max_entries></meta>";
        call(clubs, "parseMoodBand", (Object) xml("<moodband token_result=\"2\">" + meta + "<entries>" + entries(1, 3) + "</entries></moodband>"));
        // The two answers give entries 1–3 and 4–6, and only the newest four, 3–6, stay. band[0]
        // is entry 3, with time 12:03 and nick n3.
        call(clubs, "parseMoodBand", (Object) xml("<moodband token_result=\"2\">" + meta + "<entries>" + entries(4, 6) + "</entries></moodband>"));
        String[] band = clubs.getBandItems();
        assertEquals(4, band.length);
        assertEquals("<color=666666>12:03</color> <color=0000FF>n3</color><image=um1> text 3", band[0]);
        assertTrue(band[3].endsWith("n6</color><image=um1> text 6"));
        TransferState state = (TransferState) field(clubs, "moodBand");
        // The transfer state records the last entry id (6) as length and the timestamp (100) as
        // offset; message_update 5 becomes 5000.
        assertEquals(6, state.length);
        assertEquals(100, state.offset);
        assertEquals(5000, TransferState.allocCount);
    }

    private static String flagsAndLabels(SortableRecord[] records) {
        String[] out = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            // lastIndexOf(' ') + 1 gives 0 for a label without a space, so the whole label is
            // kept. Sorting makes the result independent of marker order.
            out[i] = records[i].flags + " " + records[i].label.substring(records[i].label.lastIndexOf(' ') + 1);
        }
        java.util.Arrays.sort(out);
        return String.join("|", out);
    }

    private static String entries(int from, int to) {
        StringBuffer b = new StringBuffer();
        // Builds entries from..to inclusive; for example, entries(1, 3) gives ids 1–3 with times
        // 12:01 to 12:03 and mood 1.
        for (int i = from; i <= to; i++) {
            b.append("<entry id=\"").append(i).append("\" time=\"12:0").append(i).append("\" nick=\"n").append(i)
                    .append("\" lat=\"55.7\" lon=\"37.6\" moodiconid=\"1\" moodtext=\"text ").append(i).append("\"/>");
        }
        return b.toString();
    }

    @Test
    public void friendAnswersListOnlineFriendsFirstAndKeepTheirChoiceOnTheMap() throws Exception {
        // A fresh manager is used, so the answers are parsed in isolation from the running
        // program.
        ContactsManager friends = new ContactsManager();
        String list = "<contacts><contact id=\"1\" nick=\"Off\" color=\"2\" status=\"0\"/>"
                + "<contact id=\"2\" nick=\"On\" color=\"6\" status=\"1\"/>"
                + "<coordinates latitude=\"55.1\" longitude=\"37.2\" nlatitude=\"55.2\" nlongitude=\"37.3\" description=\"there\""
                + " code=\"0\" date=\"2010-05-17T14:30:00\"/></contacts>";
        assertEquals(0, call(friends, "parseContactsResponse", (Object) xml(list)));
        // The online contact "On" (status 1) comes first, though it is second in the answer. It
        // gets the coordinates (nlatitude 55.2) and the date reformatted to day.month.year
        // hours:minutes.
        assertEquals("On", friends.contacts[0].nick);
        assertEquals(6, friends.contacts[0].color);
        assertTrue(friends.contacts[0].hasLocation);
        assertEquals(55.2, friends.contacts[0].nlatitude, 0);
        assertEquals("17.05.2010 14:30", friends.contacts[0].date);
        assertEquals("Off", friends.contacts[1].nick);
        // The offline contact has no location and is marked as needing a refresh.
        assertFalse(friends.contacts[1].hasLocation);
        assertTrue(friends.contacts[1].needsRefresh);

        // shown on the map stays shown after a reload, by id; an unreadable answer keeps the list
        friends.contacts[0].selected = true;
        // After a reload that renames the other contact, the selection is restored by id.
        assertEquals(0, call(friends, "parseContactsResponse", (Object) xml(list.replace("nick=\"Off\"", "nick=\"Off2\""))));
        assertTrue(friends.contacts[0].selected);
        assertFalse(friends.contacts[1].selected);
        MapMarker[] kept = friends.contacts;
        // A date without a time makes the parse return 7, and the error element returns its code
        // 1003; in both cases the same array stays in place.
        assertEquals(7, call(friends, "parseContactsResponse", (Object) xml(list.replace("2010-05-17T14:30:00", "2010-05-17"))));
        assertTrue(kept == friends.contacts);
        assertEquals(1003, call(friends, "parseContactsResponse", (Object) xml("<error code=\"1003\"/>")));
        assertTrue("an error answer keeps the list", kept == friends.contacts);

        // operation results: done, awaiting the friend's consent, the server's own words
        assertEquals(0, call(friends, "parseResultCode", (Object) xml("<getOperationResultResult><code>0</code></getOperationResultResult>")));
        // Code 0 maps to 0 and code 3 to 9999. An error element returns its code and keeps its
        // description in errorDescription.
        assertEquals(9999, call(friends, "parseResultCode", (Object) xml("<getOperationResultResult><code>3</code></getOperationResultResult>")));
        assertEquals(1009, call(friends, "parseResultCode", (Object) xml("<error code=\"1009\" desc=\"Нет такого абонента\"/>")));
        assertEquals("Нет такого абонента", field(friends, "errorDescription"));
    }

    @Test
    public void phoneNumbersTakeTheOperatorsFormOrAreRefused() throws Exception {
        // Numbers starting with +7 or 8, or bare ten digits, become 7 plus ten digits, and seven
        // digits get the 7985 prefix. A foreign country code or letters give null.
        String[][] cases = {{"+7 916 123-45-67", "79161234567"}, {"8 (916) 123 45 67", "79161234567"}, {"9161234567", "79161234567"},
                {"123-45-67", "79851234567"}, {"+380441234567", null}, {"abc", null}};
        for (String[] c : cases) {
            // Each input doubles as the assertion message.
            assertEquals(c[0], c[1], call(ContactsManager.getInstance(), "normalizePhone", c[0]));
        }
    }

    @Test
    public void friendsOfTheSecondOperatorSignInListLocateAndAdd() throws Exception {
        // Operator 1's own sign-in screen appears when its friends are opened.
        operator("megafon");
        try {
            menu("Найти других...");
            await("the service's sign-in", 5000, () -> top() instanceof LoginScreen2);
            Screen login = (Screen) top();
            InputField password = (InputField) field(login, "passwordField");
            ((InputField) field(login, "phoneField")).setText("8 916 987-65-43");
            password.setText("4321");
            ((ListView) login.content).selectIndex(((ListView) login.content).indexOfChild(password));
            key(SOFT_LEFT);
            await("the friend list", 20000, () -> top() instanceof ServiceMenuForm && text(top()).indexOf("Петя") >= 0);

            // locate a friend: a free locate, the position and its circle on the map
            ((ListView) field(top(), "contactList")).selectIndex(0);
            pick("Найти друга...");
            // The locate question shows three free locates, and afterwards requestsLeft must be 2.
            await("the locate question", 5000, () -> text(top()).indexOf("Осталось бесплатных определений: 3") >= 0);
            ((ListView) ((Screen) top()).content).selectIndex(0);
            FormManager.instance.refreshCommands();
            key(SOFT_LEFT);
            await("the friend on the map", 20000, () -> markers(0).length == 1);
            assertEquals(2, OperatorContacts.requestsLeft);
            assertEquals(55.757, Mercator.toGeo(OperatorContacts.getContactPoint(0)).lat, 0.001);

            // add one by number and nick
            OperatorContacts.getInstance().ensureLoggedIn();
            await("the friend list", 20000, () -> top() instanceof ServiceMenuForm);
            pick("Добавить друга...");
            await("the friend form", 5000, () -> top() instanceof AddFriendForm);
            ((InputField) field(top(), "nickField")).setText("Vasya");
            ((InputField) field(top(), "phoneField")).setText("+79167654321");
            ((ListView) ((Screen) top()).content).selectIndex(1);
            key(SOFT_LEFT);
            await("the list with him", 20000, () -> top() instanceof ServiceMenuForm && text(top()).indexOf("Vasya") >= 0);
            // The new third contact holds the number without its plus sign.
            assertEquals("79167654321", OperatorContacts.getContacts()[2].text);
            // The list is removed from the form manager so that the map is on top for later tests.
            FormManager.instance.removeElement((Screen) top());
        } finally {
            // Resets the operator's contacts and restores no operator, even on failure.
            OperatorContacts.reset();
            operator("");
        }
    }
}
