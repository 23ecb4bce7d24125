/*
 * Shows the current search results as a list and runs the actions a user picks for one of them.
 * The constructor fills the list from SearchManager's result names. When there are none, it shows
 * a single placeholder label instead. The soft keys are installed as side effects of isFocusable
 * and isScrollable. A list event opens a popup menu whose entries carry the command objects below,
 * and onCommand dispatches on those objects by identity. The list's selected index doubles as the
 * index into SearchManager.currentResult.points, so the two must stay in the same order.
 */
package unnamed;

public final class HomeScreen extends Screen implements EventListener
{
    /**
     * These command objects are compared by reference in onCommand, so each must stay a distinct
     * instance.
     */
    private MenuItem closeItem = new MenuItem(this);
    private MenuItem showOnMapItem = new MenuItem(this);
    private MenuItem routeToItem = new MenuItem(this);
    private MenuItem routeFromItem = new MenuItem(this);
    private MenuItem saveToMarksItem = new MenuItem(this);
    private MenuItem menuItem = new MenuItem(this);
    private ListView menu;

    public HomeScreen()
    {
        super("Дома");
        FormManager.positionFullWidth(this);
        menu = new ListView();
        menu.setListener(this);
        String[] names;
        // A null array and an empty array both lead to the placeholder label. If that label is
        // selected, index 0 is still checked against points.length by the route and save paths.
        if ((names = SearchManager.getInstance().getResultNames()) != null && names.length != 0) {
            Theme theme;
            (theme = new Theme()).mode = 1;
            theme.foreColor = 16777215;
            for (int i = 0, length = names.length; i < length; i++) {
                Label label;
                (label = new Label(names[i])).ownStyle = theme;
                label.marked = true;
                menu.addChild(label);
            }
        } else {
            menu.addChild(new Label("Ничего не найдено"));
        }
        setContent(menu);
        menu.onDestroy();
        layoutItem(menu);
    }

    public final boolean isFocusable()
    {
        // Besides answering, this installs the left menu key, and only while
        // MapCanvas.firstTouchDone is false. When it is true, the method returns false and leaves
        // the left key alone.
        if (!MapCanvas.firstTouchDone) {
            SoftKeyController.getInstance().setLeftCommand(menuItem, "Меню", Theme.iconColor, false);
            return true;
        }
        return false;
    }

    public final boolean isScrollable()
    {
        // Installs the right close key on every call and always reports the screen as scrollable.
        SoftKeyController.getInstance().setRightCommand(closeItem, "Закрыть", Theme.iconColor);
        return true;
    }

    public final void onCommand(MenuItem command)
    {
        if (command == closeItem) {
            // The fresh SearchListScreen is laid out before it is added, so it appears fully
            // built.
            FormManager.instance.removeElement(this);
            SearchListScreen searchList;
            (searchList = new SearchListScreen()).layoutContent();
            FormManager.instance.addElement(searchList);
            return;
        } else if (command == showOnMapItem) {
            // The screen is removed first, then the selected list index is handed to selectResult.
            FormManager.instance.removeElement(this);
            SearchManager.getInstance().selectResult(menu.getSelectedIndex());
            return;
        } else if (command == routeFromItem || command == routeToItem) {
            // The screen is removed before validation, so an invalid selection (for example index
            // -1) just closes it.
            FormManager.instance.removeElement(this);
            int n = menu.getSelectedIndex();
            PlaceInfo placeInfo = SearchManager.getInstance().currentResult;
            if (placeInfo == null || placeInfo.points == null || n < 0 || n >= placeInfo.points.length) {
                return;
            }
            Point point;
            // The pending point must be set before requestStartPoint or requestEndPoint runs. The
            // map is then centred with placeInfo.sortOrder as the second argument.
            RouteEndpointPicker.setPendingPoint(point = Mercator.toPoint(placeInfo.points[n]));
            if (command == routeFromItem) {
                RouteEndpointPicker.requestStartPoint();
            } else if (command == routeToItem) {
                RouteEndpointPicker.requestEndPoint();
            }
            Images.getInstance().centerOnZoom(point, placeInfo.sortOrder);
            FormManager.instance.removeElement(this);
            return;
        } else if (command == saveToMarksItem) {
            // Unlike the other actions, saving keeps this screen open.
            int selectedIndex = menu.getSelectedIndex();
            PlaceInfo placeInfo = SearchManager.getInstance().currentResult;
            if (placeInfo == null || placeInfo.points == null || selectedIndex < 0 || selectedIndex >= placeInfo.points.length) {
                return;
            }
            SearchManager searchManager;
            SearchManager.setDetailsFrom((searchManager = SearchManager.getInstance()).currentResult, selectedIndex);
            String askText;
            GeoPoint geoPoint;
            Point point;
            // Nothing is saved when the prompt returns null or the projection fails. The mark
            // keeps the geo point, its projected point, the current zoom and the typed name.
            if ((askText = MarkListScreen.promptText(searchManager.getCurrentResult().describe(false, 0), "Введите имя метки")) != null
                    && (point = Mercator.toPoint(geoPoint = searchManager.currentResult.points[selectedIndex])) != null) {
                TrackInfo trackInfo;
                (trackInfo = new TrackInfo()).shape = geoPoint;
                trackInfo.point = point;
                trackInfo.index = Images.getInstance().getZoom();
                trackInfo.title = askText;
                Favorites.getInstance().addFavorite(trackInfo);
            }
            return;
        } else if (command == menuItem) {
            showMenu();
            return;
        }
        // Unknown commands fall through to Screen's handling.
        super.onCommand(command);
    }

    public final void handleEvent(ListView listView)
    {
    }

    /**
     * Any coded list event opens the action menu, while the uncoded handleEvent does nothing.
     */
    public final void handleEventWithCode(ListView listView, int n)
    {
        showMenu();
    }

    private void showMenu()
    {
        Menu menu;
        (menu = new Menu()).addItem(new MenuItem2(this.showOnMapItem, "Показать на карте", -1));
        menu.addItem(new MenuItem2(this.routeToItem, "Маршрут сюда", -1));
        menu.addItem(new MenuItem2(this.routeFromItem, "Маршрут отсюда", -1));
        menu.addItem(new MenuItem2(this.saveToMarksItem, "Сохранить в метки...", -1));
        menu.onDestroy();
        // After the first touch, the menu is anchored next to the list; before it, the menu opens
        // as a popup.
        if (MapCanvas.firstTouchDone) {
            menu.positionNear(this.menu);
            return;
        }
        menu.showPopup();
    }
}
