/*
 * Builds the application's main menu and turns each selection into an action on the map, route,
 * GPS, cache, settings and account subsystems. The constructor reads global state from many
 * subsystems to decide which items and submenus exist, which are enabled and which carry a marker,
 * and stores each created item in its own field. onCommand then identifies the chosen item by
 * comparing it against those fields and dispatches to the matching subsystem call. Commands it
 * does not recognise go first to handleExtraCommand, then to the track commands, and finally to
 * the parent Menu. The menu is therefore a snapshot of state at construction time and must be
 * rebuilt to reflect later changes.
 */
package unnamed;

import java.io.InputStream;

import yandexmaps.YandexMapsMidlet;

/**
 * Main application menu
 */
public final class MainMenu extends Menu
{
    //
    // Instance Fields
    //

    private MenuItem searchCommand;
    /**
     * Each command field below is assigned only when its item is actually built, so fields for
     * items hidden by the current state stay null; onCommand compares by identity and never
     * matches a null field because it returns early on a null command.
     */
    private MenuItem exitCommand;
    private MenuItem helpCommand;
    private MenuItem recommendCommand;
    private MenuItem aboutCommand;
    private MenuItem statsCommand;
    private MenuItem reportProblemCommand;
    private MenuItem findMeCommand;
    private MenuItem trafficCommand;
    private MenuItem clearMapCommand;
    private MenuItem reportPointCommand;
    private MenuItem offlineOnCommand;
    private MenuItem offlineOffCommand;
    private MenuItem authCommand;
    private MenuItem saveMapCommand;
    private MenuItem unsaveMapCommand;
    private MenuItem clearCacheCommand;
    private MenuItem clearHistoryCommand;
    private MenuItem enableJamsCommand;
    private MenuItem disableJamsCommand;
    private MenuItem pointsCommand;
    private MenuItem satelliteCommand;
    private MenuItem mapLayerCommand;
    private MenuItem publicMapCommand;
    private MenuItem zoomInCommand;
    private MenuItem zoomOutCommand;
    private MenuItem setPinCommand;
    private MenuItem pinsCommand;
    private MenuItem rasterMapCommand;
    private MenuItem blindJamsCommand;
    private MenuItem communitiesCommand;
    private MenuItem findParticipantCommand;
    private MenuItem mySettingsCommand;
    private MenuItem myPlacesCommand;
    private MenuItem findFriendsCommand;
    private MenuItem findOthersCommand;
    private MenuItem updateMapCommand;
    private MenuItem updateAppCommand;
    private MenuItem reportJamsCommand;
    private MenuItem disableGpsCommand;
    private MenuItem enableGpsCommand;
    private MenuItem manualGpsCommand;
    private MenuItem embeddedGpsCommand;
    private MenuItem embeddedGpsActiveCommand;
    private MenuItem routeCommand;
    private MenuItem rerouteCommand;
    private MenuItem hideRouteCommand;
    private MenuItem showRouteCommand;
    private MenuItem readJamsCommand;
    private MenuItem vectorMapCommand;
    private MenuItem tracksCommand;
    private MenuItem recordTrackCommand;
    private MenuItem stopRecordCommand;

    /**
     * Items are appended in display order, and every submenu is finished with onDestroy after its
     * last item, before it is wrapped in a MenuItem2 and added here.
     */
    public MainMenu()
    {
        // The screen-open event is logged only when the log already exists, so opening the menu
        // never creates it.
        if (UiActionLog.isCreated())
        {
            UiActionLog.logEvent((byte) 4, "main_menu");
        }

        // Locate-me is offered when location is available, when GPS is connected, or for account
        // type 0.
        if (CellLocationTracker.cellDataValid || GpsTracker.gpsConnected || AppConfig.operatorIndex == 0)
            addItem(new MenuItem2(findMeCommand = new MenuItem(this), "Найти меня", 0));

        // The findOthers item is built for account type 0 and findFriends for type 1, both with
        // the same label; any other type gets neither item.
        if (AppConfig.operatorIndex == 0)
        {
            findOthersCommand = new MenuItem(this);
            MenuItem2 m = new MenuItem2(findOthersCommand, "Найти других...", -1);
            m.setEnabled(ContactsManager.getInstance().state == 0);
            addItem(m);
        }
        else if (AppConfig.operatorIndex == 1)
            addItem(new MenuItem2(findFriendsCommand = new MenuItem(this), "Найти других...", -1));

        // The label reflects the current traffic layer state, so it reads "hide" while traffic is
        // shown and "show" otherwise; selecting it calls resumeMap.
        String title = Images.getInstance().isInteractive()
            ? "Скрыть пробки" : "Показать пробки";
        addItem(new MenuItem2(trafficCommand = new MenuItem(this), title, 2));

        addItem(new MenuItem2(clearMapCommand = new MenuItem(this), "Очистить карту", -1));

        // Reporting a point needs loaded POI categories, so the item stays visible but is disabled
        // while they are null.
        MenuItem2 mi = new MenuItem2(reportPointCommand = new MenuItem(this), "Сообщить о точке...", 8);

        if (PoiManager.categories == null)
            mi.setEnabled(false);
        addItem(mi);

        addItem(new MenuItem2(searchCommand = new MenuItem(this), "Поиск...", 4));

        itemList.addSeparator();

        // Need to show route navigation command?
        boolean showRoute = RouteNavigator.isCreated() && RouteNavigator.getInstance().isActive()
            && !YandexMapsMidlet.started;

        // Show route menu
        Menu routeSub = new Menu();
        {
            // Set route on map
            MenuItem2 setRoute = new MenuItem2(
                routeCommand = new MenuItem(this), "Проложить маршрут...", -1);
            // The expression reduces to "no navigator exists, or it is not recalculating", so a
            // new route cannot be requested during a recalculation.
            setRoute.setEnabled(!RouteNavigator.isCreated()
                || (RouteNavigator.isCreated() && !RouteNavigator.getInstance().isRecalculating()));
            routeSub.addItem(setRoute);

            // The reroute item exists only for an active route while the midlet's started flag is
            // clear, which is the offline state set by the offline command.
            if (showRoute)
            {
                MenuItem2 item = new MenuItem2(
                    rerouteCommand = new MenuItem(this), "Перепроложить маршрут", 6);
                routeSub.addItem(item);

                // The trafficJams check below always runs after this one and overrides it, so the
                // item ends up enabled exactly when RouteNavigator.trafficJams is set.
                if (GpsTracker.gpsActive)
                    item.setEnabled(GpsTracker.gpsActive);

                if (RouteNavigator.trafficJams)
                    item.setEnabled(RouteNavigator.trafficJams);
                else
                    item.setEnabled(false);
            }

            // Only one of the show and hide commands is created, chosen by the current
            // routeVisible flag, so the item toggles the present state.
            if (RouteNavigator.isCreated())
            {
                // Show hide/route command
                if (RouteNavigator.routeVisible)
                    routeSub.addItem(new MenuItem2(
                        hideRouteCommand = new MenuItem(this), "Скрыть маршрут", -1));
                else
                    routeSub.addItem(new MenuItem2(
                        showRouteCommand = new MenuItem(this), "Показать маршрут", -1));
            }

            // Passes 14 while traffic is considered for routing and -1 otherwise, the same pattern
            // every toggle item in this menu uses.
            readJamsCommand = new MenuItem(this);
            MenuItem2 showJamsItem = new MenuItem2(readJamsCommand, "Учитывать пробки",
                    RouteNavigator.trafficJams ? 14 : -1);
            routeSub.addItem(showJamsItem);

            routeSub.onDestroy();
        }

        addItem(new MenuItem2 ("Маршрут", routeSub));

        // Maps menu
        Menu mapSub = new Menu();
        {
            // Put pin
            setPinCommand = new MenuItem(this);
            mapSub.addItem(new MenuItem2(setPinCommand, "Поставить метку...", -1));

            // Map pins...
            pinsCommand = new MenuItem(this);
            mapSub.addItem(new MenuItem2(pinsCommand, "Метки...", 5));

            // Separates the pin items from the track recording items.
            mapSub.itemList.addSeparator();

            // Record track
            if (TrackRecorder.isRecording())
            {
                // Recording state decides which of the two commands exists; both map to the same
                // toggle in onCommand.
                stopRecordCommand = new MenuItem(this);
                mapSub.addItem(new MenuItem2(stopRecordCommand, "Остановить запись", -1));
            }
            else
            {
                recordTrackCommand = new MenuItem(this);
                mapSub.addItem(new MenuItem2(recordTrackCommand, "Запись трека", -1));
            }

            // Open track
            tracksCommand = new MenuItem(this);
            mapSub.addItem(new MenuItem2(tracksCommand, "Треки...", -1));
            mapSub.onDestroy();
        }
        addItem(new MenuItem2("Мои карты", mapSub));

        // Social menu
        if (ClubMoodManager.isCreated()
                && ClubMoodManager.getInstance().hasClubs())
        {
            // The communities submenu is added only when the manager exists and reports at least
            // one club.
            Menu socialSub = new Menu();
            {
                ClubMoodManager clubs = ClubMoodManager.getInstance();
                // Mood and participant search need at least one checked club, so these items are
                // disabled until the user has joined one.
                boolean joined = clubs.hasCheckedClubs();
                String clubName = clubs.getChatLabel();
                // The chat entry appears only when the manager supplies a label, and that label
                // becomes the item text.
                if (clubName != null)
                {
                    myPlacesCommand = new MenuItem(this);
                    MenuItem2 clubItem = new MenuItem2(myPlacesCommand, clubName, -1);
                    clubItem.setEnabled(joined);
                    socialSub.addItem(clubItem);
                }

                // Community selection is always enabled, since it is the way to join when nothing
                // is checked yet.
                mySettingsCommand = new MenuItem(this);
                MenuItem2 moodItem = new MenuItem2(mySettingsCommand, "Мое настроение...", -1);
                moodItem.setEnabled(joined);
                socialSub.addItem(moodItem);

                findParticipantCommand = new MenuItem(this);
                MenuItem2 participantItem = new MenuItem2(findParticipantCommand, "Найти участника...", -1);
                participantItem.setEnabled(joined);
                socialSub.addItem(participantItem);

                communitiesCommand = new MenuItem(this);
                socialSub.addItem(new MenuItem2(communitiesCommand, "Выбор сообщества...", -1));

                socialSub.onDestroy();
            }
            addItem(new MenuItem2("Сообщества", socialSub));
        }

        itemList.addSeparator();

        // Map or Maps menu
        Menu viewSub = new Menu();
        {
            // Show/hide traffic points
            MenuItem jamsCmd;
            String jamsTitle;
            // Only one of the enable and disable commands is created, chosen by
            // TrafficPanel.enabled, so the item always offers the opposite of the current state.
            if (TrafficPanel.enabled)
            {
                jamsCmd = disableJamsCommand = new MenuItem(this);
                jamsTitle = "Cкрыть баллы пробок";
            }
            else
            {
                jamsCmd = enableJamsCommand = new MenuItem(this);
                jamsTitle = "Показать баллы пробок";
            }
            viewSub.addItem(
                new MenuItem2(jamsCmd, jamsTitle, -1));

            // Show PoI's
            pointsCommand = new MenuItem(this);
            // The mi variable is reused here; like the report item, the points list needs loaded
            // POI categories.
            mi = new MenuItem2(pointsCommand, "Точки...", -1);
            mi.setEnabled(PoiManager.categories != null);
            viewSub.addItem(mi);

            viewSub.addSeparator();

            // Map types
            int mapType = Images.getInstance().getMode();
            // Modes 1, 2 and 3 map to the map, satellite and public map items; only the item
            // matching getMode() is marked with 14.
            mapLayerCommand = new MenuItem(this);
            viewSub.addItem(
                new MenuItem2(mapLayerCommand, "Карта", mapType == 1
                    ? 14 : -1));

            satelliteCommand = new MenuItem(this);
            viewSub.addItem(
                new MenuItem2(satelliteCommand, "Спутник", mapType == 2
                    ? 14 : -1));

            publicMapCommand = new MenuItem(this);
            viewSub.addItem(
                new MenuItem2(publicMapCommand, "Народная карта", mapType == 3
                    ? 14 : -1));

            viewSub.addSeparator();

            // Zoom in/out
            zoomInCommand = new MenuItem(this);
            // Zoom items call Images directly, the same calls the map keys reach.
            viewSub.addItem(
                new MenuItem2(zoomInCommand, "Увеличить", 1));

            zoomOutCommand = new MenuItem(this);
            viewSub.addItem(
                new MenuItem2(zoomOutCommand, "Уменьшить", 3));
            viewSub.onDestroy();
        }
        addItem(new MenuItem2("Вид", viewSub));

        // Settings
        viewSub = new Menu();
        {
            // Offline On/Off
            MenuItem offlineCmd = YandexMapsMidlet.started
                    ? (offlineOnCommand = new MenuItem(this))
                    : (offlineOffCommand = new MenuItem(this));

            // The started flag picks the command: when it is set, offlineOnCommand is created,
            // whose handler calls suspendServices; when it is clear, offlineOffCommand is created,
            // whose handler calls resumeServices.
            MenuItem2 menuItem = new MenuItem2(offlineCmd,
                "Оффлайн режим", YandexMapsMidlet.isStarted() ? 14
                    : -1);

            // Offline mode is selectable only when the map cache is enabled.
            menuItem.setEnabled(MapCache.cacheEnabled);
            viewSub.addItem(menuItem);

            // Authentication
            authCommand = new MenuItem(this);
            menuItem = new MenuItem2(authCommand, "Авторизация...", -1);
            // The authorization item is disabled while an auth request is in flight.
            menuItem.setEnabled(!AuthManager.isRequestInFlight());
            viewSub.addItem(menuItem);

            viewSub.addSeparator();

            // Records whether the GPS or traffic submenu was added, so that the separator after
            // them appears only when the group is not empty.
            boolean separateGroup = false;
            if (AppConfig.hasBluetooth || AppConfig.hasLocation)
            {
                // GPS setup
                viewSub.addItem(new MenuItem2("GPS", createGpsMenu()));
                separateGroup = true;
            }

            // The traffic renderer submenu is offered only when memory is not low and either
            // vector traffic is already on or there is enough memory to turn it on.
            if (!ImageCache3.isMemoryLow() && (TrackLayer.showTracks || TrackLayer.hasEnoughMemory()))
            {
                // Road jams
                Menu trafficSub = new Menu();
                {
                    vectorMapCommand = new MenuItem(this);
                    // Vector and raster items are mutually exclusive markers driven by
                    // TrackLayer.showTracks; both dispatch to the same handler.
                    mi = new MenuItem2(vectorMapCommand, "Векторные",
                            TrackLayer.showTracks ? 14 : -1);
                    trafficSub.addItem(mi);

                    // Raster traffic items
                    rasterMapCommand = new MenuItem(this);
                    trafficSub.addItem(new MenuItem2(rasterMapCommand, "Растровые",
                            !TrackLayer.showTracks ? 14 : -1));

                    trafficSub.onDestroy();
                }
                viewSub.addItem(new MenuItem2("Пробки", trafficSub));
                separateGroup = true;
            }

            // Without this check, two separators would stand next to each other when neither
            // submenu was added.
            if (separateGroup)
                viewSub.addSeparator();

            // Map saving
            if (AppConfig.hasFileConnection)
            {
                // Only one of the save and unsave commands is created, according to
                // AppConfig.offlineEnabled, so the item toggles saving.
                MenuItem saveCmd = AppConfig.offlineEnabled
                        ? (unsaveMapCommand = new MenuItem(this))
                        : (saveMapCommand = new MenuItem(this));

                menuItem = new MenuItem2(saveCmd,
                        "Сохранять карту", AppConfig.offlineEnabled ? 14
                            : -1);
                // Saving can be turned on at any time, but it cannot be turned off while the
                // offline (started) mode is active, because the item is disabled exactly when both
                // flags are set.
                menuItem.setEnabled(!YandexMapsMidlet.isStarted() || !AppConfig.offlineEnabled);
                viewSub.addItem(menuItem);

                // Clearing the cache is offered only when a file connection exists and the cache
                // is enabled.
                if (MapCache.cacheEnabled)
                {
                    clearCacheCommand = new MenuItem(this);
                    viewSub.addItem(new MenuItem2 (clearCacheCommand, "Очистить кэш", -1));
                }
            }

            // History clearing is always available and asks for confirmation in onCommand.
            clearHistoryCommand = new MenuItem(this);
            viewSub.addItem(new MenuItem2 (clearHistoryCommand, "Очистить историю", -1));

            viewSub.onDestroy();
        }

        // The viewSub variable is reused to hold the settings submenu.
        addItem(new MenuItem2("Настройки", viewSub));

        // What's new menu
        addItem(new MenuItem2("Что-то новенькое", createTrafficMenu()));

        // Help menu
        addItem(new MenuItem2("Справка", createHelpMenu()));

        // Separates the exit item from the rest of the menu.
        addSeparator();

        // Close
        exitCommand = new MenuItem(this);
        addItem(new MenuItem2(exitCommand, "Выход", -1));

        // Finishes this menu the same way every submenu was finished, after the last item has been
        // added.
        onDestroy();
    }

    /**
     * Handle key events
     */
    public final boolean onClick(int keyCode, int type)
    {
        // Handle menu navigation
        if (super.onClick(keyCode, type))
            return true;

        // Handle map navigation
        if (MapScreen.handleKeyCode(keyCode))
        {
            // A map key is handled by the map and then closes the menu by removing it from the
            // form stack; returning true stops further processing of the key.
            FormManager.instance.removeElement(this);
            return true;
        }
        return false;
    }

    /**
     * Dispatches by reference comparison against the command fields; every branch except the early
     * null return, the declined community prompt inside handleExtraCommand and the cancelled
     * problem report falls through to refreshCommands at the end. Confirmation branches compare
     * with == against the same literals they pass as labels, which works because equal literals
     * are one interned object, provided showChoice returns one of the label references it was
     * given.
     */
    public final void onCommand(MenuItem cmd)
    {
        // A null command returns at once, which also keeps unset command fields from ever
        // matching.
        if (cmd == null)
            return;
        Screen s;
        AppConfig app = AppConfig.getInstance();

        // Exit asks for confirmation and quits only on an explicit yes.
        if (cmd == exitCommand)
        {
            // Quit program
            if ("Да" == FormManager.instance.showChoice(
                    "Выход", "Выйти из программы?", "Да", "Нет"))
            {
                AppConfig.getInstance().exit();
            }
        }
        else if (cmd == findMeCommand)
        {
            // Actions that need the network first check canUseSession; when it returns false the
            // action is simply skipped.
            if (YandexMapsMidlet.canUseSession())
                AppConfig.checkLocationAvailable();
        }
        else if (cmd == trafficCommand)
        {
            // Toggle traffic display
            app.resumeMap();
        }
        else if (cmd == searchCommand)
        {
            // The search form opens pre-filled with the search history.
            if (YandexMapsMidlet.canUseSession())
                FormManager.instance.addElement(
                        new MapForm(SearchManager.getInstance().getHistory()));
        }
        else if (cmd == clearMapCommand)
        {
            // The clear map command calls AppConfig.pauseAll.
            AppConfig.pauseAll();
        }
        else if (cmd == helpCommand)
        {
            // Help is read from the /help.txt resource as cp1251 markup and wrapped in a scrolling
            // list view.
            InputStream is;
            Screen alert = new Screen("Справка");
            FormManager.positionFullWidth(alert);
            TextItem ti = new TextItem();
            ListView scroller;
            try
            {
                is = getClass().getResourceAsStream("/help.txt");
                // Any exception while loading or laying out the text is swallowed, so the screen
                // is still shown, with a Close button but possibly without content.
                ti.setContent(new MarkupReader(is, "cp1251"));
                scroller = new ListView();
                scroller.addChild(ti);
                scroller.setWidth(alert.getWidth() + padding + border - 2);
                scroller.setHeight(alert.getInnerHeight());
                scroller.onDestroy();
                alert.setContent(scroller);
            }
            catch (Exception ignored) {}
            alert.setBackCommandLabel("Закрыть");
            FormManager.instance.addElement(alert);
        }
        else if (cmd == recommendCommand)
        {
            // A phone number screen opens only after the user accepts the paid SMS notice.
            if ("Далее" == FormManager.instance.showChoice(
                    "Информация",
                    "Отправить ссылку на установку Яндекс.Карт другу по sms? SMS платная по тарифам вашего оператора.",
                    "Далее",
                    "Отменить"))
            {
                FormManager.instance.addElement(new PhoneNumberScreen());
            }
        }
        else if (cmd == aboutCommand)
        {
            FormManager.instance.addElement(new AboutScreen());
        }
        else if (cmd == statsCommand)
        {
            // The statistics text uses the same markup as other alerts, with bold section headers
            // and newline-separated lines.
            StringBuffer dump = new StringBuffer();
            dump.append("<b>").append("Сеть").append(":</b>\n");
            dump.append("Отправлено данных: ").append(MiscUtil.formatSize(HttpLoader.bytesSent)).append('\n');
            dump.append("Получено данных: ").append(MiscUtil.formatSize(HttpLoader.bytesDownloaded)).append('\n');
            // The total is the sum of the two counters, for example 1,000 sent and 5,000
            // downloaded give 6,000 bytes before formatting.
            dump.append("Всего данных: ").append(MiscUtil.formatSize(HttpLoader.bytesSent + HttpLoader.bytesDownloaded));

            // The cache section appears only when both file access and the cache are available.
            if (AppConfig.hasFileConnection && MapCache.cacheEnabled)
            {
                dump.append("\n\n<b>").append("Кэш").append(":</b>\n");

                // Every occurrence of this character in the cache path is replaced by a Latin 'i'
                // before display.
                final char c = (char) 0x456;
                String loc = MapCache.getCacheLocation();
                loc = loc.replace(c, 'i');
                dump.append("Местоположение: ").append(loc).append('\n');
                // A negative cache size is shown as "not determined" instead of being formatted.
                dump.append("Размер: ").append(
                        MapCache.getCacheSize() < 0 ? "не определен" :
                        MiscUtil.formatSize(MapCache.getCacheSize()));
            }
            dump.append("\n\n").append("Платформа").append(": ");
            dump.append(System.getProperty("microedition.platform"));

            dump.append("\n").append("Память").append(": ");
            // Shifting right by 10 divides by 1024, so 2,097,152 bytes of free memory is shown as
            // 2048 KB.
            dump.append(Runtime.getRuntime().freeMemory() >> 10).append("/")
                .append(Runtime.getRuntime().totalMemory()>> 10).append("КБ");
            // The third argument is false here and true for the history prompt.
            s = FormManager.createAlert("Статистика", dump.toString(), false);
            s.setBackCommandLabel("Закрыть");
            FormManager.instance.addElement(s);
        }
        else if (cmd == reportProblemCommand)
        {
            if (YandexMapsMidlet.canUseSession())
            {
                // AppConfig.autoUpdate gates a one-time disclosure notice: cancelling it returns
                // without a report, while continuing clears the flag and saves settings so the
                // notice is not shown again.
                if (AppConfig.autoUpdate)
                {
                    if ("Отменить" == FormManager.instance.showChoice(
                            "Информация",
                            "При отправке отчета будет передана техническая информации о мобильном устройстве, участке карты на экране, местоположении и последнем поисковом запросе. Вся передаваемая информация анонимна и будет использована для улучшения качества сервиса.",
                            "Далее",
                            "Отменить"))
                    {
                        // This branch returns early, so it refreshes the command bar itself
                        // instead of reaching the refresh at the end.
                        FormManager.instance.refreshCommands();
                        return;
                    }
                    else
                    {
                        AppConfig.autoUpdate = false;
                        SettingsStore.getInstance().save();
                    }
                }
                FormManager.instance.addElement(new BugReportScreen());
            }
        }
        else if (cmd == reportPointCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                PointReporter.open(true);
        }
        else if (cmd == offlineOnCommand)
        {
            // Offline on suspends network services, and offline off resumes them.
            YandexMapsMidlet.suspendServices();
        }
        else if (cmd == offlineOffCommand)
        {
            YandexMapsMidlet.resumeServices();
        }
        else if (cmd == findFriendsCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                OperatorContacts.getInstance().ensureLoggedIn();
        }
        else if (cmd == findOthersCommand)
        {
            ContactsManager cm;
            // The assignment inside the condition runs only after the session check succeeds, and
            // the form opens only in contacts state 0, the same state that enabled the item.
            if (YandexMapsMidlet.canUseSession()
                    && (cm = ContactsManager.getInstance()).state == 0)
                cm.onShow();
        }
        else if (cmd == updateAppCommand)
        {
            // Update commands exist only when StartupConfig flagged a pending update when the help
            // menu was built.
            StartupConfig.getInstance();
            StartupConfig.showChangelogDialog(false);
        }
        else if (cmd == updateMapCommand)
        {
            StartupConfig.getInstance();
            StartupConfig.showUpdateDialog(false);
        }
        else if (cmd == clearCacheCommand)
        {
            clearMapCache();
        }
        else if (cmd == clearHistoryCommand)
        {
            // History is cleared only when the user answers yes to the warning alert.
            final Screen alert = FormManager.createAlert(
                    "Внимание", "История поиска будет удалена.\nПродолжить?", true);

            if ("Да" == FormManager.instance.showAlertWithChoice(alert, "Да", "Нет"))
                SearchManager.getInstance().clearHistory();
        }
        else if (cmd == authCommand)
        {
            if (YandexMapsMidlet.canUseSession())
            {
                // With a stored token the command offers logout for the shown login; without one
                // it opens the login screen.
                if (AuthManager.hasToken())
                {
                    if (Screen.confirmYesNo("Внимание", "Вы авторизованы как "
                                + AuthManager.getLogin() + ".\nВыйти?"))
                    {
                        AuthManager.getInstance().logout();
                    }
                }
                else
                {
                    FormManager.instance.addElement(new LoginScreen());
                }
            }
        }
        else if (cmd == saveMapCommand)
        {
            // The guard makes a repeated command a no-op. It marks the settings as changed, sets
            // the stored mode to 0 and tells the cache to start saving.
            if (!AppConfig.offlineEnabled)
            {
                AppConfig.offlineEnabled = true;
                AppConfig.settingsChanged = true;
                AppConfig.storedMode = 0;
                MapCache.enableSave();
            }
        }
        else if (cmd == unsaveMapCommand)
        {
            // This mirrors the save branch, setting the stored mode to 3 and stopping cache saves.
            if (AppConfig.offlineEnabled)
            {
                AppConfig.offlineEnabled = false;
                AppConfig.settingsChanged = true;
                AppConfig.storedMode = 3;
                MapCache.disableSave();
            }
        }
        else if (cmd == enableJamsCommand)
        {
            // Each jams toggle changes the flag only when it differs and persists it with
            // flushStore; turning the scores on also needs a usable session.
            if (YandexMapsMidlet.canUseSession() && !TrafficPanel.enabled)
            {
                TrafficPanel.enabled = true;
                AppConfig.flushStore();
            }
        }
        else if (cmd == disableJamsCommand)
        {
            if (TrafficPanel.enabled)
            {
                TrafficPanel.enabled = false;
                AppConfig.flushStore();
            }
        }
        else if (cmd == pointsCommand)
        {
            if (YandexMapsMidlet.canUseSession())
            {
                Screen sc = new CategoriesScreen();
                FormManager.instance.addElement(sc);
            }
        }
        else if (cmd == satelliteCommand)
        {
            // Switching the map layer sets the Images mode and then requests a canvas repaint.
            Images.getInstance().setMode(2);
            MapCanvas.getInstance().requestRepaint();
        }
        else if (cmd == mapLayerCommand)
        {
            Images.getInstance().setMode(1);
            MapCanvas.getInstance().requestRepaint();
        }
        else if (cmd == publicMapCommand)
        {
            Images.getInstance().setMode(3);
            MapCanvas.getInstance().requestRepaint();
        }
        else if (cmd == zoomInCommand)
        {
            Images.getInstance().zoomIn();
        }
        else if (cmd == zoomOutCommand)
        {
            Images.getInstance().zoomOut();
        }
        else if (cmd == routeCommand)
        {
            if (YandexMapsMidlet.canUseSession())
            {
                // Starting a new route hides and stops any current route, redraws vector traffic
                // layers if shown, and then prompts for endpoints.
                RouteEndpointPicker.routeActive = true;
                RouteNavigator.routeVisible = false;
                RouteNavigator.getInstance().stopRoute();
                if (TrackLayer.showTracks)
                    Images.getInstance().redrawAll();
                RouteEndpointPicker.refreshPrompt();
            }
        }
        else if (cmd == rerouteCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                RouteNavigator.checkReroute();
        }
        else if (cmd == showRouteCommand || cmd == hideRouteCommand)
        {
            // Showing restarts routing, while hiding stops it; in both cases vector layers are
            // redrawn when shown and the canvas is repainted.
            if (RouteNavigator.isCreated())
            {
                if (cmd == showRouteCommand)
                {
                    RouteNavigator.routeVisible = true;
                    RouteNavigator.getInstance().startRouting();
                }
                else
                {
                    RouteNavigator.routeVisible = false;
                    RouteNavigator.getInstance().stopRoute();
                }
                if (TrackLayer.showTracks)
                    Images.getInstance().redrawAll();
                MapCanvas.getInstance().requestRepaint();
            }
        }
        else if (cmd == readJamsCommand)
        {
            // The flag is toggled and saved before the route is refreshed, so the refresh uses the
            // new setting and makes the route visible.
            RouteNavigator.trafficJams = !RouteNavigator.trafficJams;

            AppConfig.flushStore();
            // If route has been already created, refresh it
            if (RouteNavigator.isCreated() && YandexMapsMidlet.canUseSession())
            {
                RouteNavigator.routeVisible = true;
                RouteNavigator.getInstance().refreshRoute();
            }
        }
        else if (cmd == myPlacesCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                FormManager.instance.addElement(new ChatForm());
        }
        else if (cmd == mySettingsCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                FormManager.instance.addElement(new MoodSettingsScreen());
        }
        else if (cmd == this.findParticipantCommand)
        {
            if (YandexMapsMidlet.canUseSession())
                FormManager.instance.addElement(new SearchForm(
                        ClubMoodManager.getInstance().getRecentSearches()));
        }
        else if (cmd == this.communitiesCommand)
        {
            FormManager.instance.addElement(new GroupSelectForm());
        }
        else if (pinsCommand == cmd)
        {
            FormManager.instance.addElement(new MarkListScreen());
        }
        else if (setPinCommand == cmd)
        {
            // Images.onStart runs before the prompt is shown. The prompt text depends on whether
            // the canvas has seen a first touch, and touch devices get a shorter message without
            // key hints.
            final Images images = Images.getInstance();

            images.onStart();
            final String msg = MapCanvas.firstTouchDone
                ? "Выберите точку на карте и нажмите \"Поставить\""
                : "Выберите точку на карте и нажмите <image=hotOK>\n<image=hot0> - Найти меня, <image=hot4> - Поиск";

            // MarkListScreen.currentScreen holds the prompt only while the modal choice is open
            // and is reset to null afterwards, whatever the answer.
            MarkListScreen.currentScreen = Screen.createProgressForm(msg);
            MarkListScreen.currentScreen.overlayEnabled = true;

            if ("Поставить" == FormManager.instance.showAlertWithChoice(
                        MarkListScreen.currentScreen, "Поставить", "Отменить"))
            {
                MarkListScreen.addMark();
            }
            MarkListScreen.currentScreen = null;
        }
        else if (blindJamsCommand == cmd)
        {
            final String txt = "Глухие пробки - это возможность видеть на карте улицы,"
                + " скорость движения по которым не превышает 5 км/ч."
                + " Они выделяются отдельным цветом."
                + " Данные - экспериментальные, их качество может отличаться от основных.";

            // When blind jams are off, the command enables them unless the user picks Cancel. When
            // they are already on, the command turns them off without asking.
            if (!AppConfig.blindJamsEnabled
                    && "Отменить" != FormManager.instance.showChoice(
                            "Внимание", txt, "Включить", "Отменить"))
            {
                AppConfig.blindJamsEnabled = true;
                // Turning blind jams on while raster traffic is in use activates the map renderer,
                // since the argument evaluates to true.
                if (!TrackLayer.showTracks && app.mapRenderer != null)
                    app.mapRenderer.setActive(!TrackLayer.showTracks);
            }
            else
                AppConfig.blindJamsEnabled = false;
            // Both outcomes refresh the renderer when it exists and persist the setting.
            if (app.mapRenderer != null)
                app.mapRenderer.refresh();
            AppConfig.flushStore();
        }
        else if (cmd == vectorMapCommand || cmd == rasterMapCommand)
        {
            // Both commands run the same code: the renderer is activated when vector tracks are
            // off and refreshed when they are on. Neither command changes TrackLayer.showTracks
            // here.
            if (app.mapRenderer != null)
                app.mapRenderer.setActive(!TrackLayer.showTracks);
            if (TrackLayer.showTracks && app.mapRenderer != null)
                app.mapRenderer.refresh();
            app.updateMap();
        }
        else if (cmd == embeddedGpsCommand || cmd == embeddedGpsActiveCommand)
        {
            // The active and inactive built-in GPS commands both toggle the tracker; the marker
            // shows which state the menu was built in.
            GpsTracker.toggle();
        }
        else if (!handleExtraCommand(cmd))
        {
            // Commands not handled by handleExtraCommand reach the track commands, and anything
            // still unmatched goes to the parent Menu.
            if (cmd == tracksCommand)
            {
                new TrackListForm().open();
            }
            else if (cmd == recordTrackCommand || cmd == stopRecordCommand)
            {
                // Start and stop share one branch that inverts the current recording state.
                TrackRecorder.setRecording(!TrackRecorder.isRecording());
            }
            else
            {
                // Pass control to parent class
                super.onCommand(cmd);
            }
        }

        // The command bar is refreshed after every handled command so the labels follow the new
        // state.
        FormManager.instance.refreshCommands();
    }

    /**
     * Builds the help submenu and assigns the help, statistics, about, report, recommend and
     * optional update command fields as it goes.
     */
    private Menu createHelpMenu()
    {
        // Help menu
        Menu helpSub = new Menu();

        helpCommand = new MenuItem(this);
        helpSub.addItem(new MenuItem2(helpCommand, "Помощь", -1));

        statsCommand = new MenuItem(this);
        helpSub.addItem(new MenuItem2(statsCommand, "Статистика", -1));

        aboutCommand = new MenuItem(this);
        helpSub.addItem(new MenuItem2(aboutCommand, "О программе", -1));

        helpSub.itemList.addSeparator();

        reportProblemCommand = new MenuItem(this);
        helpSub.addItem(new MenuItem2(reportProblemCommand, "Сообщить о проблеме...", -1));

        recommendCommand = new MenuItem(this);
        helpSub.addItem(new MenuItem2(recommendCommand, "Рекомендовать другу...", -1));

        // The separator and update items appear only when at least one update flag is set, and
        // each flag adds its own item.
        if (StartupConfig.mustUpdate || StartupConfig.needsRefresh)
        {
            helpSub.itemList.addSeparator();
            if (StartupConfig.mustUpdate)
            {
                updateAppCommand = new MenuItem(this);
                helpSub.addItem(new MenuItem2(updateAppCommand, "Обновить приложение...", -1));
            }

            if (StartupConfig.needsRefresh)
            {
                updateMapCommand = new MenuItem(this);
                helpSub.addItem(new MenuItem2(updateMapCommand,"Обновить карту...", -1));
            }
        }

        helpSub.onDestroy();
        return helpSub;
    }

    /**
     * Builds the submenu with the single blind jams toggle.
     */
    private Menu createTrafficMenu()
    {
        Menu menu = new Menu();
        // The command is created before the flag is normalised below, so the marker shows the
        // corrected state.
        blindJamsCommand = new MenuItem(this);
        // Blind jams are only available with vector traffic
        if (!TrackLayer.showTracks)
            AppConfig.blindJamsEnabled = false;
        // Because of the reset above, the marker is never 14 while raster traffic is in use.
        menu.addItem(new MenuItem2(blindJamsCommand, "Глухие пробки",
            AppConfig.blindJamsEnabled
                ? 14 : -1));

        menu.onDestroy();
        return menu;
    }

    /**
     * Builds the GPS submenu from device capabilities: built-in GPS when location is available,
     * and connect and manual items when Bluetooth is present.
     */
    private Menu createGpsMenu()
    {
        Menu menu = new Menu();

        // Both built-in commands are created, but only the one matching nativeGpsActive is added;
        // onCommand treats either one as a toggle.
        if (AppConfig.hasLocation)
        {
            embeddedGpsActiveCommand = new MenuItem(this);
            embeddedGpsCommand = new MenuItem(this);
            // The chosen command follows nativeGpsActive, so the item always represents the
            // current built-in state.
            MenuItem gpsCommand = (AppConfig.nativeGpsActive
                ? embeddedGpsActiveCommand : embeddedGpsCommand);
            menu.addItem(new MenuItem2(gpsCommand, "Встроенный GPS",
                AppConfig.nativeGpsActive
                    ? 14 : -1));
        }

        // External GPS
        if (AppConfig.hasBluetooth)
        {
            if (!GpsTracker.lastMessage.equals(""))
            {
                MenuItem2 connectItem;
                if (AppConfig.locationEnabled)
                {
                    connectItem = new MenuItem2(disableGpsCommand = new MenuItem(this),
                        "Отключить GPS", -1);
                    menu.addItem(connectItem);
                }
                else
                {
                    connectItem = new MenuItem2(enableGpsCommand = new MenuItem(this),
                        "Подключить GPS", -1);
                    menu.addItem(connectItem);
                }
                // External GPS connection items are disabled while built-in GPS is active, so only
                // one source is used.
                connectItem.setEnabled(!AppConfig.nativeGpsActive);
            }

            // Manual connection is always listed with Bluetooth, but it follows the same rule of
            // being disabled while built-in GPS is active.
            MenuItem2 manualConnect = new MenuItem2(manualGpsCommand = new MenuItem(this),
                "Подключить вручную...", -1);
            manualConnect.setEnabled(!AppConfig.nativeGpsActive);
            menu.addItem(manualConnect);
        }

        // Report jams using GPS
        reportJamsCommand = new MenuItem(this);
        // The traffic reporting item carries 14 while GpsTracker.trafficMode is set.
        MenuItem2 reportGpsMenu = new MenuItem2(reportJamsCommand, "Сообщать о пробках",
            GpsTracker.trafficMode ? 14 : -1);
        menu.addItem(reportGpsMenu);

        menu.onDestroy();
        return menu;
    }

    /**
     * Handles the GPS and traffic reporting commands and returns true when the command was one of
     * them, even if the user declined, so onCommand stops dispatching it.
     */
    private boolean handleExtraCommand(MenuItem command)
    {
        // Auto-connect and manual connect share the Bluetooth permission check before they
        // diverge.
        if (command == enableGpsCommand || command == manualGpsCommand)
        {
            final GpsTracker gpsTracker = GpsTracker.getInstance();

            // When bluetoothDenied is set, neither the manual form nor auto-connect starts; the user can
            // only continue or restart the app.
            if (GpsTracker.bluetoothDenied)
            {
                // Picking Exit quits the application, while OK just returns with nothing started.
                if ("Выход" == FormManager.instance.showChoice(
                            "Внимание",
                            "Для работы с bluetooth необходимо разрешить доступ приложению в настройках системы безопасности или при запросе. Для изменения настроек необходим перезапуск приложения.",
                            "\u041eK",
                            "Выход"))
                {
                    AppConfig.getInstance().exit();
                }
            }
            else if (command == manualGpsCommand)
            {
                // Manual connection opens the device search form instead of retrying the last
                // device.
                FormManager.instance.addElement(new DeviceSearchForm());
            }
            else
            {
                // GPS autoconnection is assumed here
                gpsTracker.retry();
            }
        }
        else if (command == disableGpsCommand)
        {
            final GpsTracker gpsTracker = GpsTracker.getInstance();

            // The task is cancelled and gpsActive cleared only while GPS is connected; otherwise
            // only the enabled flag is reset.
            if (GpsTracker.gpsConnected)
            {
                MapCanvas.getInstance().requestRepaint();
                gpsTracker.cancelRequest();
                GpsTracker.gpsActive = false;
            }
            // The location flag is cleared in every case, whether or not a connection was active.
            AppConfig.locationEnabled = false;
        }
        else if (command == reportJamsCommand)
        {
            // If the mode is about to be turned off and the community manager wants user data,
            // the prompt is shown first; declining keeps the mode on, confirming leaves all
            // communities.
            if (GpsTracker.trafficMode && ClubMoodManager.isCreated()
                && ClubMoodManager.getInstance().shouldRequestUsers())
            {
                // Any answer other than yes returns true, which leaves trafficMode unchanged.
                if ("Да" != FormManager.instance.showChoice(
                        "Внимание",
                        "Отключив эту опцию, вы отключите участие в сообществах.\nПродолжить?",
                        "Да",
                        "Нет"))
                {
                    return true;
                }
                // Confirming unchecks every community before the mode is switched off.
                ClubMoodManager.getInstance().uncheckAll();
            }

            // The toggle runs only after any required confirmation.
            GpsTracker.trafficMode = !GpsTracker.trafficMode;

            // Switching the mode off also clears the community selection, and the new mode is then
            // persisted.
            if (!GpsTracker.trafficMode)
                ClubMoodManager.getInstance().clearSelection();

            AppConfig.flushStore();
        }
        else
        {
            // Returning false lets onCommand try the track commands and then the parent menu.
            return false;
        }
        return true;
    }

    /**
     * Dump entire cache!
     *
     * @return true if the user confirmed the deletion
     */
    public static boolean clearMapCache()
    {
        // Deletion needs two separate confirmations, and No at either prompt returns false before
        // anything is touched.
        if ("Нет" == FormManager.instance.showChoice(
                "Внимание",
                "Удалить все файлы кешей карт?\n<b>Данная операция необратима!</b>",
                "Да",
                "Нет"))
        {
            return false;
        }
        if ("Нет" == FormManager.instance.showChoice(
                "Внимание",
                "Действительно удалить кэш?",
                "Да",
                "Нет"))
        {
            return false;
        }

        // Files are deleted only when file access exists, but the progress task and message below
        // run in either case.
        if (AppConfig.hasFileConnection)
            MapCache.deleteAll();

        MapCanvas mc = MapCanvas.getInstance();
        // The previous repeating task is removed before a new one is scheduled with 250 as its
        // interval argument, so only one task runs and its id is kept in MapScreen.cacheCommandId.
        mc.removeTask(MapScreen.cacheCommandId);
        MapScreen.cacheCommandId = mc.scheduleRepeating(MapScreen.getInstance(), 250);

        // The message shows the usage percentage once, at the moment the screen opens.
        StringBuffer msg = new StringBuffer();
        msg.append("Удаление кэша").append('\n')
           .append(MapCache.getUsagePercent()).append("%");

        // Show message screen
        MessageScreen.show(msg.toString());
        // Abort is the only choice offered; when it is returned, the message is hidden, the task
        // removed and the deletion finished.
        if ("Прервать" == FormManager.instance.showAlertWithChoice(
                MessageScreen.current, null, "Прервать"))
        {
            MessageScreen.hide();
            MapCanvas.getInstance().removeTask(MapScreen.cacheCommandId);
            MapCache.finishDelete();
            // Bit 4 of pendingActions chooses the follow-up: when it is set the news screen is
            // shown, and otherwise everything is refreshed.
            if ((StartupConfig.pendingActions & 4) != 0)
            {
                StartupConfig.getInstance();
                StartupConfig.showNews();
            }
            else
                AppConfig.getInstance().refreshAll();
        }
        // True means the user confirmed both prompts, whatever the progress dialog returned.
        return true;
    }
}
