/*
 * Lists the saved marks from Favorites and acts on the selected one: show it on the map, route to
 * or from it, rename it or delete it. Each action is a MenuItem whose listener is this screen, and
 * onCommand tells them apart by identity. The static lastSelected keeps the selection across list
 * rebuilds and new screen instances. Every change is written back with Favorites.upload. addMark
 * and confirmDelete are static helpers, so they can be used without opening the screen.
 */
package unnamed;

/**
 * Saved marks list screen. Shows favorites with
 * show-on-map, route, rename, and delete actions.
 */
public final class MarkListScreen extends Screen
        implements EventListener {

    private ListView list;

    /**
     * menuItem and closeItem are the soft-key commands. The other five appear only in the popup
     * menu built by showItemMenu.
     */
    private MenuItem menuItem;
    private MenuItem closeItem;
    private MenuItem showOnMapItem;
    private MenuItem routeFromItem;
    private MenuItem routeToItem;
    private MenuItem renameItem;
    private MenuItem deleteItem;

    /** Remembered selection index across screen rebuilds. */
    private static int lastSelected;

    public static Screen currentScreen;

    public MarkListScreen() {
        super("Метки");
        FormManager.positionFullWidth(this);
        this.setBackCommandLabel("Закрыть");
        this.menuItem = new MenuItem(this);
        this.closeItem = new MenuItem(this);
        this.showOnMapItem = new MenuItem(this);
        this.routeFromItem = new MenuItem(this);
        this.routeToItem = new MenuItem(this);
        this.renameItem = new MenuItem(this);
        this.deleteItem = new MenuItem(this);
        this.rebuildList();
    }

    /**
     * Rebuilds scrollable list from current favorites.
     */
    private void rebuildList() {
        // The same ListView is cleared and refilled on rebuilds, so the listener and size are set
        // again each time.
        if (list == null) {
            list = new ListView();
        } else {
            list.clear();
        }
        list.setListener(this);
        list.setWidth(this.getInnerWidth());
        Favorites favorites = Favorites.getInstance();
        Theme theme = new Theme();
        // 16777215 is 0xFFFFFF, the label text colour.
        theme.foreColor = 16777215;
        int count = favorites.size();
        // List row i is favorite i, and onCommand relies on this to look a mark up by the selected
        // index.
        for (int i = 0; i < count; i++) {
            Label label = new Label(
                    favorites.getFavorite(i).title);
            label.marked = true;
            label.ownStyle = theme;
            list.addChild(label);
        }
        // With marks present and nothing selected, the first row is selected. For an empty list
        // lastSelected may stay negative and nothing is selected.
        if (count > 0 && lastSelected < 0) {
            lastSelected = 0;
        }
        if (lastSelected >= 0) {
            list.selectIndex(lastSelected);
        }
        list.onDestroy();
        list.setHeight(this.getInnerHeight());
        this.setContent(list);
    }

    /**
     * Besides returning true, it puts the Menu command on the left soft key when the content is
     * not focusable, marks exist and there has been no touch yet.
     */
    public final boolean isFocusable() {
        if ((content == null ||
                !content.isFocusable()) &&
                Favorites.getInstance().size() != 0 &&
                !MapCanvas.firstTouchDone) {
            SoftKeyController.getInstance().setLeftCommand(
                    this.menuItem, "Меню",
                    Theme.iconColor, true);
        }
        return true;
    }

    public final boolean isScrollable() {
        // Puts the close command on the right soft key whenever the content is not scrollable.
        if (content == null ||
                !content.isScrollable()) {
            SoftKeyController.getInstance()
                    .setRightCommand(
                            this.closeItem, "Закрыть",
                            Theme.iconColor);
        }
        return true;
    }

    public final void onCommand(MenuItem source) {
        // Selection and mark are read before dispatch, for every source including close.
        lastSelected = this.list.getSelectedIndex();

        Favorites favorites =
                Favorites.getInstance();
        TrackInfo trackInfo = favorites
                .getFavorite(lastSelected);
        FormManager formManager =
                FormManager.instance;

        if (source == this.closeItem) {
            formManager.removeElement(this);
            return;
        }
        if (source == this.menuItem) {
            this.showItemMenu();
            return;
        }
        if (source == this.showOnMapItem) {
            // The stored point and zoom (index) restore the view at which the mark was saved.
            FormManager.instance.removeElement(this);
            Point point =
                    new Point(trackInfo.point);
            Images.getInstance().centerOnZoom(
                    point, trackInfo.index);
            favorites.upload();
            return;
        }
        if (source == this.routeFromItem ||
                source == this.routeToItem) {
            // The picker prompt is also removed, so it does not remain on the stack under the map.
            formManager.removeElement(this);
            formManager.removeElement(
                    RouteEndpointPicker.prompt);
            Point point =
                    new Point(trackInfo.point);
            if (source == this.routeFromItem) {
                // The pending point is set before the request, which works from it.
                RouteEndpointPicker
                        .setPendingPoint(point);
                RouteEndpointPicker
                        .requestStartPoint();
            } else if (source == this.routeToItem) {
                RouteEndpointPicker
                        .setPendingPoint(point);
                RouteEndpointPicker
                        .requestEndPoint();
            }
            Images.getInstance().centerOnZoom(
                    point, trackInfo.index);
            return;
        }
        if (source == this.renameItem) {
            String newName = promptText(
                    trackInfo.title, "Имя метки");
            // A null name means the prompt was cancelled, and nothing changes.
            if (newName != null) {
                favorites.setName(
                        trackInfo.serialId, newName);
                favorites.upload();
                MapCanvas.getInstance()
                        .requestRepaint();
                this.rebuildList();
            }
            return;
        }
        if (source == this.deleteItem) {
            if (confirmDelete(trackInfo.title)) {
                favorites.removeFavorite(
                        trackInfo.serialId);
                favorites.upload();
                // The selection moves up one row. Example: deleting row 2 selects 1; deleting row
                // 0 with marks left gives -1, which is reset to 0.
                lastSelected--;
                if (favorites.size() > 0 &&
                        lastSelected < 0) {
                    lastSelected = 0;
                } else {
                    // Reached when no marks remain, and also when the selection is still 0 or
                    // above, for example after deleting row 2.
                    SoftKeyController
                            .getInstance()
                            .setLeftCommand(
                                    null, "", 0, false);
                }
                this.rebuildList();
            }
            return;
        }
        // Sources not handled here go to the Screen implementation.
        super.onCommand(source);
    }

    public final void handleEvent(ListView listView) {
        FormManager.instance.refreshCommands();
    }

    public final void handleEventWithCode(
            ListView listView, int eventCode) {
        // Only touch input opens the item menu on a list event. Without touch it is opened through
        // the Menu soft key instead.
        if (MapCanvas.firstTouchDone) {
            this.showItemMenu();
        }
    }

    private void showItemMenu() {
        Menu menu = new Menu();
        menu.addItem(new MenuItem2(
                this.showOnMapItem,
                "Показать на карте", -1));
        menu.addItem(new MenuItem2(
                this.routeToItem,
                "Маршрут сюда", -1));
        menu.addItem(new MenuItem2(
                this.routeFromItem,
                "Маршрут отсюда", -1));
        menu.addItem(new MenuItem2(
                this.renameItem,
                "Переименовать", -1));
        menu.addItem(new MenuItem2(
                this.deleteItem,
                "Удалить", -1));
        menu.onDestroy();

        // With touch the menu is placed next to the list; otherwise it is shown as a popup and
        // pushed onto FormManager.
        if (MapCanvas.firstTouchDone) {
            menu.positionNear(this.list);
        } else {
            menu.showPopup();
            FormManager.instance.addElement(menu);
        }
    }

    /**
     * Shows dialog to create a new mark at current position.
     */
    public static void addMark() {
        // Cancelling the prompt returns before anything is created. Otherwise the mark takes the
        // map's current centre point, geographic centre and zoom.
        String name = promptText(
                "метка", "Введите имя метки");
        if (name == null) return;

        Images locator = Images.getInstance();
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.point = locator.getCenter();
        trackInfo.shape = locator.getCenterGeo();
        trackInfo.title = name;
        trackInfo.index = locator.getZoom();

        Favorites favorites = Favorites.getInstance();
        favorites.addFavorite(trackInfo);
        favorites.upload();
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * Shows a confirmation dialog before deleting
     * a mark.
     *
     * @param favoriteName name of the mark to delete
     * @return true if user confirmed deletion
     */
    public static boolean confirmDelete(
            String favoriteName) {
        // The third argument to createAlert is true. The answer is then compared with the same Да
        // literal given as the first choice.
        Screen alert = FormManager.createAlert(
                "Внимание",
                "Метка \"" + favoriteName
                        + "\" будет удалена.\n"
                        + "Продолжить?", true);
        String answer =
                FormManager.instance
                        .showAlertWithChoice(
                                alert, "Да", "Нет");
        return "Да" == answer;
    }
}
