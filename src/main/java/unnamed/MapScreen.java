/*
 * Hosts the map as a borderless full-screen screen and handles map-level input and timer events. A
 * single onTimer method dispatches on the task id. The message and hint overlays close themselves
 * after five seconds. Ids held in the public static command fields trigger map, marker, route and
 * cache actions. A repeating task, scheduled in onUpdate and removed in onLayout, drains the
 * messages that queueMessage adds under a shared lock. Keys go first to handleKeyCode and then to
 * the base screen, and a top-right loading label is driven by a prioritised loading state and a
 * busy counter.
 */
package unnamed;

import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

public final class MapScreen extends Screen implements ChangeListener, Listener {

    /**
     * Set by the constructor, so getInstance returns null until a MapScreen is built, and after
     * that returns the most recently built one.
     */
    private static MapScreen instance;

    /**
     * Overlay shown by showMessage; messageTimer holds the one-shot task that removes it and is -1
     * until the first message.
     */
    private Screen messageBox;
    private int messageTimer = -1;

    /**
     * Overlay shown by showHint, with its own one-shot removal task kept apart from the message
     * timer so a hint and a message can be up together.
     */
    private Screen hintBox;
    private int hintTimer = -1;

    /**
     * onTimer compares incoming task ids against these ids only after the hint and message timers,
     * so a match on those two wins; all start at -1.
     */
    public static int mapCommandId = -1;
    public static int menuCommandId = -1;
    public static int backCommandId = -1;
    public static int exitCommandId = -1;
    public static int cacheCommandId = -1;

    /**
     * Recreated on every showMapMenu call; onCommand identifies the chosen entry by reference
     * against the latest instances, and each stays null until a menu containing it has been built.
     */
    private MenuItem zoomInCommand;
    private MenuItem zoomOutCommand;
    private MenuItem routeToCommand;
    private MenuItem routeFromCommand;
    private MenuItem hideRouteCommand;
    private MenuItem showRouteCommand;
    private MenuItem addMarkCommand;
    private MenuItem reportPointCommand;
    private MenuItem clearMapCommand;

    /**
     * Soft-key commands, created once with the screen and bound to the soft keys in isFocusable
     * and isScrollable.
     */
    private MenuItem menuCommand = new MenuItem(this);
    private MenuItem searchCommand = new MenuItem(this);
    private MenuItem onlineCommand = new MenuItem(this);

    /**
     * Id of the repeating flush task; pendingTitles and pendingMessages are parallel queues in
     * which index i of one pairs with index i of the other.
     */
    private int loadTimer;
    private Vector pendingTitles = new Vector();
    private Vector pendingMessages = new Vector();

    /**
     * Priority of the loading label now shown, 0 when none; loadingPopup is that label's
     * container, and busyCount counts pushBusy calls not yet matched by popBusy.
     */
    private byte loadingState;
    private Screen loadingPopup;
    private int busyCount;

    /**
     * Sizes itself to the whole form area before creating the MapControl, with no padding or
     * border so the map fills the screen; the zOrder of 0 is the base that showMessage and
     * showHint stack their overlays one above.
     */
    public MapScreen() {
        super(null);
        padding = 0;
        border = 0;
        instance = this;
        zOrder = 0;
        layoutScreen();
        MapControl map = new MapControl();
        setContent(map);
    }

    public static MapScreen getInstance() {
        return instance;
    }

    public final void layoutScreen() {
        setWidth(FormManager.instance.size.width);
        setHeight(FormManager.instance.size.height);
    }

    public final void onUpdate() {
        super.onUpdate();
        // The map loads its saved tiles and starts asking for tiles once its screen is up.
        Images.getInstance().onResume();
        // Queued messages are flushed every 200 ms while the screen is up, when this task fires in
        // onTimer (scheduleRepeating events stay scheduled until removeTask).
        loadTimer = MapCanvas.getInstance().scheduleRepeating(this, 200);
    }

    /**
     * Stops the flush task started in onUpdate; queued messages then wait in the vectors until the
     * screen's next onUpdate schedules it again.
     */
    public final void onLayout() {
        MapCanvas.getInstance().removeTask(loadTimer);
        super.onLayout();
    }

    public final void onTimer(int taskId, int dt) {
        if (taskId == hintTimer) {
            FormManager.instance.removeElement(hintBox);
            return;
        }
        if (taskId == messageTimer) {
            FormManager.instance.removeElement(messageBox);
            return;
        }
        if (taskId == mapCommandId) {
            Images.getInstance().onHide();
            return;
        }
        if (taskId == exitCommandId) {
            MapMarkers.lastType = -1;
            MapControl.instance.deselect(-1);
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        // Acts only when the marker layer exists and has a nearest item, then switches on lastType
        // as read after selectNearest: 1 enters route mode and recomputes the route position, 2
        // enters search mode and shows its hint, 3 and 4 show the search hint without changing
        // mode.
        if (taskId == menuCommandId) {
            if (MapMarkers.isCreated() && MapMarkers.getInstance().nearestItem != null) {
                MapMarkers items = MapMarkers.getInstance();
                items.selectNearest();
                switch (MapMarkers.lastType) {
                    case 1:
                        MapMarkers.mode = MapMarkers.lastType;
                        if (RouteNavigator.isCreated()) {
                            RouteNavigator routeNav = RouteNavigator.getInstance();
                            routeNav.findNearestSegment();
                            routeNav.updateStatusText();
                            routeNav.needsRedraw = true;
                        }
                        break;
                    case 2:
                        MapMarkers.mode = MapMarkers.lastType;
                        SearchManager mgr = SearchManager.getInstance();
                        mgr.showHint();
                        break;
                    case 3:
                    case 4:
                        SearchManager.getInstance().showHint();
                }
            }
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        // Removes the hint in modes 1 to 4; in mode 1 this happens only when a route navigator
        // exists, and it also stops route redraws.
        if (taskId == backCommandId) {
            if (MapMarkers.mode == 1) {
                if (RouteNavigator.isCreated()) {
                    RouteNavigator.getInstance().needsRedraw = false;
                    FormManager.instance.removeElement(hintBox);
                }
            } else if (MapMarkers.mode == 2 || MapMarkers.mode == 3 || MapMarkers.mode == 4) {
                FormManager.instance.removeElement(hintBox);
            }
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        // Polls the cache operation: each tick passes the value from getUsagePercent to
        // MessageScreen.selectItem, and only 100 ends polling, so at 40 the task stays scheduled
        // and only the repaint below runs.
        if (taskId == cacheCommandId) {
            int err = MapCache.getUsagePercent();
            MessageScreen.selectItem(err);
            if (err == 100) {
                MessageScreen.hide();
                MapCanvas.getInstance().removeTask(cacheCommandId);
                // State 0 is the finished case; state 5 and every other state show an error dialog
                // and then refresh all.
                switch (MapCache.getState()) {
                    case 0:
                        StartupConfig.currentMapVersion = StartupConfig.curMapVersion;
                        MapCache.switchVersion(StartupConfig.currentMapVersion, true);
                        // XOR flips bit 1 of pendingActions, so a bit that was set is cleared
                        // here; bit 4 below decides whether the news screen or refreshAll follows
                        // the dialog.
                        StartupConfig.pendingActions ^= 1;
                        StartupConfig.needsRefresh = false;
                        TileDownloader.instance.tileStore.saveRecords(false);
                        Images.getInstance().refresh();
                        ImageCache3.clearSlots();
                        AppConfig.freeMemory();
                        if ("ОK" == FormManager.instance.showChoice("Удаление кэша", "Процесс закончен", "ОK", null)) {
                            if ((StartupConfig.pendingActions & 4) != 0) {
                                StartupConfig.getInstance();
                                StartupConfig.showNews();
                            } else {
                                AppConfig alerts = AppConfig.getInstance();
                                alerts.refreshAll();
                            }
                        }
                        break;
                    case 5:
                        if ("ОK" == FormManager.instance.showChoice("Ошибка", "Кэш карт не сохраняется. Чтобы включить сохранение кэша карт, дайте доступ приложению ГородГид на запись и чтение данных в памяти телефона. Это можно сделать в меню своего телефона. Смотрите подробнее в пункте \"Помощь\".", "ОK", null)) {
                            AppConfig alerts = AppConfig.getInstance();
                            alerts.refreshAll();
                        }
                        break;
                    default:
                        if ("ОK" == FormManager.instance.showChoice("Ошибка", "Работа кеша прервана из-за ошибки при работе с файловой системой!", "ОK", null)) {
                            AppConfig alerts = AppConfig.getInstance();
                            alerts.refreshAll();
                        }
                }
            }
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        // Drains the queues under the same lock queueMessage uses, reusing taskId as the loop
        // index; each showMessage replaces the previous box, so after a flush with several entries
        // only the last one stays visible.
        if (taskId == loadTimer) {
            Vector pendingTitles = this.pendingTitles;
            synchronized (pendingTitles) {
                for (taskId = 0; taskId < this.pendingTitles.size(); taskId++) {
                    String str1 = (String) this.pendingTitles.elementAt(taskId);
                    String str2 = (String) this.pendingMessages.elementAt(taskId);
                    instance.showMessage(str1, str2);
                }
                this.pendingTitles.removeAllElements();
                this.pendingMessages.removeAllElements();
            }
            return;
        }
    }

    /**
     * title must be non-null: an empty title gives a plain message box and any other gives an
     * alert. The old box is removed first, so this screen keeps at most one message overlay on the
     * form.
     */
    public final void showMessage(String title, String message) {
        FormManager formMgr = FormManager.instance;
        formMgr.removeElement(messageBox);
        if (!title.equals("")) {
            messageBox = FormManager.createAlert(title, message, true);
        } else {
            messageBox = FormManager.createMessage(message);
        }
        // The zOrder is set one above the screen's own, which marks the box as an overlay of this
        // screen.
        messageBox.zOrder = (byte) (zOrder + 1);
        messageBox.focusable = false;
        formMgr.addElement(messageBox);
        MapCanvas canvas = MapCanvas.getInstance();
        // Cancelling the old timer first stops an earlier timer from closing the new box before
        // its own 5 s have passed.
        canvas.removeTask(messageTimer);
        // scheduleOnce events fire once and are then dropped, so the box goes after 5 s.
        messageTimer = canvas.scheduleOnce(this, 5000);
    }

    /**
     * Cancels the pending timer as well, so no later tick removes the box again.
     */
    public final void hideMessage() {
        FormManager.instance.removeElement(messageBox);
        MapCanvas.getInstance().removeTask(messageTimer);
    }

    /**
     * Follows the same replace-and-reschedule steps as showMessage, but uses a progress form as
     * the overlay and hintTimer for its removal.
     */
    public final void showHint(String text) {
        FormManager formMgr = FormManager.instance;
        formMgr.removeElement(hintBox);
        hintBox = Screen.createProgressForm(text);
        hintBox.focusable = false;
        hintBox.zOrder = (byte) (zOrder + 1);
        formMgr.addElement(hintBox);
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.removeTask(hintTimer);
        hintTimer = canvas.scheduleOnce(this, 5000);
    }

    public final void hideHint() {
        FormManager.instance.removeElement(hintBox);
        MapCanvas.getInstance().removeTask(hintTimer);
    }

    /**
     * Global map keys in handleKeyCode take precedence over the base screen's handling; key code 5
     * opens the map menu only when neither of them consumed the key.
     */
    public final boolean onClick(int keyCode, int action) {
        if (handleKeyCode(keyCode)) {
            return true;
        }
        if (super.onClick(keyCode, action)) {
            return true;
        }
        if (keyCode == 5) {
            showMapMenu();
            return true;
        }
        return false;
    }

    public final boolean isOpaque() {
        return true;
    }

    /**
     * Matches item by reference against the soft-key commands and the items from the latest
     * showMapMenu; entries that need a session do nothing while canUseSession is false.
     */
    public final void onCommand(MenuItem item) {
        if (item == menuCommand) {
            MainMenu menu = new MainMenu();
            menu.showPopup();
            return;
        }
        if (item == searchCommand) {
            if (YandexMapsMidlet.canUseSession()) {
                MapForm mapForm = new MapForm(SearchManager.getInstance().getHistory());
                FormManager.instance.addElement(mapForm);
                return;
            }
            return;
        }
        if (item == addMarkCommand) {
            MarkListScreen.addMark();
            return;
        }
        if (item == zoomInCommand) {
            Images.getInstance().zoomIn();
            return;
        }
        if (item == zoomOutCommand) {
            Images.getInstance().zoomOut();
            return;
        }
        if (item == routeToCommand) {
            if (YandexMapsMidlet.canUseSession()) {
                RouteEndpointPicker.requestStartPoint();
                return;
            }
            return;
        }
        if (item == routeFromCommand) {
            if (YandexMapsMidlet.canUseSession()) {
                RouteEndpointPicker.requestEndPoint();
                return;
            }
            return;
        }
        // Acts only when a route navigator exists; the visibility flag is set before routing
        // starts or stops, and the tiles are redrawn only while tracks are shown.
        if (item == showRouteCommand || item == hideRouteCommand) {
            if (RouteNavigator.isCreated()) {
                if (item == showRouteCommand) {
                    RouteNavigator.routeVisible = true;
                    RouteNavigator.getInstance().startRouting();
                } else {
                    RouteNavigator.routeVisible = false;
                    RouteNavigator.getInstance().stopRoute();
                }
                if (TrackLayer.showTracks) {
                    Images.getInstance().redrawAll();
                }
                MapCanvas.getInstance().requestRepaint();
            }
            return;
        }
        if (item == reportPointCommand) {
            if (YandexMapsMidlet.canUseSession()) {
                PointReporter.open(false);
                return;
            }
            return;
        }
        if (item == clearMapCommand) {
            AppConfig.pauseAll();
            return;
        }
        if (item == onlineCommand) {
            YandexMapsMidlet.suspendServices();
            FormManager.instance.refreshCommands();
            return;
        }
    }

    /**
     * Besides returning true, binds the Menu command to the left soft key each time it is called.
     */
    public final boolean isFocusable() {
        SoftKeyController.getInstance().setLeftCommand(menuCommand, "Меню", Theme.iconColor, false);
        return true;
    }

    /**
     * Binds the right soft key as a side effect: the online command once YandexMapsMidlet.started
     * is true, the search command before that.
     */
    public final boolean isScrollable() {
        if (YandexMapsMidlet.started) {
            SoftKeyController.getInstance().setRightCommand(onlineCommand, "Онлайн", Theme.iconColor);
        } else {
            SoftKeyController.getInstance().setRightCommand(searchCommand, "Поиск", Theme.iconColor);
        }
        return true;
    }

    /**
     * Logs every key when the action log exists. It returns true for each code listed below, even
     * when a session check stops the action, and false for any other code, which lets onClick pass
     * that code on.
     */
    public static boolean handleKeyCode(int keyCode) {
        if (UiActionLog.isCreated()) {
            UiActionLog.logKeyCode((byte) 5, keyCode);
        }
        switch (keyCode) {
            case 8:
            case 13:
                Images.getInstance().zoomIn();
                return true;
            case 9:
            case 15:
                Images.getInstance().zoomOut();
                return true;
            case 12:
                if (YandexMapsMidlet.canUseSession()) {
                    AppConfig.checkLocationAvailable();
                }
                return true;
            case 14:
                if (YandexMapsMidlet.canUseSession()) {
                    AppConfig alerts = AppConfig.getInstance();
                    alerts.resumeMap();
                }
                return true;
            // Opens the result list when either organizations or addresses are present, otherwise
            // the search form; a null array counts as empty. For example, no organizations and two
            // addresses shows the list.
            case 16:
                ResultPages resPages = SearchManager.getInstance().resultPages;
                if ((resPages.organizationArray() == null || resPages.organizationArray().length <= 0)
                        && (resPages.addressArray() == null || resPages.addressArray().length <= 0)) {
                    if (YandexMapsMidlet.canUseSession()) {
                        MapForm mapForm = new MapForm(SearchManager.getInstance().getHistory());
                        FormManager.instance.addElement(mapForm);
                    }
                } else {
                    SearchListScreen listScreen = new SearchListScreen();
                    listScreen.layoutContent();
                    FormManager.instance.addElement(listScreen);
                }
                return true;
            case 17:
                MarkListScreen markScreen = new MarkListScreen();
                FormManager.instance.addElement(markScreen);
                return true;
            case 18:
                if (YandexMapsMidlet.canUseSession()) {
                    RouteNavigator.checkReroute();
                }
                return true;
            // 19 steps back and 21 steps forward. In search mode 2, when the marker layer exists
            // and the selection is missing or not of kind 2, the nearest search result is shown
            // instead. In route mode 1 with a navigator, a press restarts navigation when it is
            // not running and otherwise moves between segments.
            case 19:
            case 21:
                if (MapMarkers.mode == 2) {
                    boolean noGpsMark = MapControl.instance.selected == null
                            || MapControl.instance.selected != null && MapControl.instance.selected.kind != 2;
                    if (MapMarkers.isCreated() && noGpsMark) {
                        MapMarkers.getInstance().showNearestSearchResult();
                        return true;
                    }
                    if (keyCode == 19) {
                        SearchManager.getInstance().prevHouse();
                    } else if (keyCode == 21) {
                        SearchManager.getInstance().nextHouse();
                    }
                } else if (MapMarkers.mode == 1 && RouteNavigator.isCreated()) {
                    RouteNavigator rn = RouteNavigator.getInstance();
                    if (!rn.isNavigating()) {
                        rn.restartNavigation();
                    } else if (keyCode == 19) {
                        rn.previousSegment();
                    } else if (keyCode == 21) {
                        rn.nextSegment();
                    }
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
                return true;
            case 20:
                if (YandexMapsMidlet.canUseSession()) {
                    PointReporter.open(false);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a fresh menu on each call and assigns new MenuItem instances to the fields that
     * onCommand compares; only one route entry is added, chosen by routeVisible, and only when a
     * navigator exists.
     */
    public final void showMapMenu() {
        Menu menu = new Menu();
        menu.addItem(new MenuItem2(zoomInCommand = new MenuItem(this), "Увеличить", 1));
        menu.addItem(new MenuItem2(zoomOutCommand = new MenuItem(this), "Уменьшить", 3));
        menu.addSeparator();
        menu.addItem(new MenuItem2(routeFromCommand = new MenuItem(this), "Маршрут сюда", -1));
        menu.addItem(new MenuItem2(routeToCommand = new MenuItem(this), "Маршрут отсюда", -1));
        if (RouteNavigator.isCreated()) {
            MenuItem2 routeItem = RouteNavigator.routeVisible
                    ? new MenuItem2(hideRouteCommand = new MenuItem(this), "Скрыть маршрут", -1)
                    : new MenuItem2(showRouteCommand = new MenuItem(this), "Показать маршрут", -1);
            menu.addItem(routeItem);
        }
        menu.addSeparator();
        menu.addItem(new MenuItem2(addMarkCommand = new MenuItem(this), "Поставить метку...", -1));
        MenuItem2 reportItem = new MenuItem2(reportPointCommand = new MenuItem(this), "Сообщить о точке...", 8);
        // The report entry stays disabled while PoiManager.categories is null.
        if (PoiManager.categories == null) {
            reportItem.setEnabled(false);
        }
        menu.addItem(reportItem);
        menu.addSeparator();
        menu.addItem(new MenuItem2(clearMapCommand = new MenuItem(this), "Очистить карту", -1));
        menu.onDestroy();
        // Places the menu 2 px above the soft-key bar and centres it horizontally; the subtraction
        // binds before >> 1, so a 240 px form and a 180 px menu give x = 30.
        menu.setY(FormManager.instance.size.height - SoftKeyController.barHeight - menu.getHeight() - 2);
        menu.setX(FormManager.instance.size.width - menu.getWidth() >> 1);
        FormManager.instance.addElement(menu);
    }

    /**
     * Adds to both queues under the pendingTitles lock, the same lock the flush in onTimer holds,
     * so a flush never sees a title without its message.
     */
    public final void queueMessage(String title, String text) {
        Vector vector = pendingTitles;
        synchronized (vector) {
            pendingTitles.addElement(title);
            pendingMessages.addElement(text);
        }
    }

    /**
     * Clears only when state is the one currently shown, so ending a lower state leaves a higher
     * one in place; for example, with the offline label (4) up, endLoading(1) does nothing.
     */
    public final void endLoading(byte state) {
        if (state != loadingState) {
            return;
        }
        loadingState = 0;
        removeChild(loadingPopup);
        loadingPopup = null;
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.requestRepaint();
    }

    public final void startLoading(byte state) {
        showLoading(state, "");
    }

    /**
     * Shows only a state higher than the current one; states 1 to 4 each pick a colour and a
     * default text used when text is empty. For example, with loadingState 1, showLoading(2, "")
     * switches to the version-check text, while another showLoading(1, ...) is ignored.
     */
    public final void showLoading(byte state, String text) {
        if (loadingState >= state) {
            return;
        }
        if (loadingPopup != null) {
            removeChild(loadingPopup);
        }
        loadingState = state;
        Theme theme = new Theme();
        switch (state) {
            case 1:
            case 3:
                theme.backColor = Theme.bgSecondary;
                if (text.length() == 0) {
                    text = "Загрузка";
                }
                break;
            case 2:
                theme.backColor = Theme.bgEdit;
                if (text.length() == 0) {
                    text = "Проверка версии";
                }
                break;
            case 4:
                theme.backColor = 16711680;
                theme.foreColor = 16777215;
                if (text.length() == 0) {
                    text = "Оффлайн";
                }
                break;
            default:
                return;
        }
        // The label's width is capped at the form width, so long text is limited to the screen's
        // width.
        Label label = new Label(text);
        label.setHeight(ImageCache.lineHeight());
        label.setWidth(Math.min(label.preferredWidth(), FormManager.instance.size.width));
        label.style = theme;
        label.onDestroy();
        loadingPopup = new Screen(null);
        loadingPopup.setContent(label);
        loadingPopup.backColor = theme.backColor;
        FormManager.layoutDialog(loadingPopup);
        // Pinned to the top edge and right-aligned; for vendor 2 it moves left by an eighth of
        // this screen's width, which is 30 px on a 240 px screen.
        loadingPopup.setY(0);
        int x = FormManager.instance.size.width - loadingPopup.getWidth();
        if (DeviceVendor.getVendor() == 2) {
            x -= bounds.width / 8;
        }
        loadingPopup.setX(x);
        // Added as a child of this screen rather than as a form element, which is why endLoading
        // removes it with removeChild.
        addChild(loadingPopup);
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.requestRepaint();
    }

    /**
     * Nested busy sections share one label, so each push needs a matching pop. After two pushes
     * and one pop busyCount is 1 and the label stays; the second pop brings it to 0 and ends state
     * 1.
     */
    public final void pushBusy() {
        busyCount++;
        updateLoading();
    }

    public final void popBusy() {
        busyCount--;
        updateLoading();
    }

    /**
     * Uses state 1, the lowest, so any higher loading state already shown keeps precedence and is
     * not cleared when the count falls to zero or below.
     */
    private void updateLoading() {
        if (busyCount > 0) {
            showLoading((byte) 1, "");
        } else {
            endLoading((byte) 1);
        }
    }

}
