/*
 * Shows search results in a centered panel with up to two tabs, addresses and organizations, and
 * builds each tab header only when the search manager holds results of that kind. layoutContent
 * places the headers side by side above one shared list, picks the active tab from the static
 * showingAddresses flag and fills the list. Taps, key codes 3 and 4, and the trailing paging rows
 * switch or reload that list. Commands from the soft keys and the per-item popup act on the
 * selected row of the active tab: show it on the map, route to or from it, save it as a mark, or
 * open its details. Downloads started here report back through onRequestComplete, where the
 * awaitingDetails flag decides whether the reply is a new results page or details for the chosen
 * address.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SearchListScreen
extends Screen
implements EventListener, CommandListener2 {
    /**
     * Row to reselect whenever a list is rebuilt. It is static, so it outlives this screen. A
     * value of -1, or any value out of range for the new list, falls back to the first row.
     */
    public static int savedFocusIndex;
    /**
     * Tab shown last. It is static and read by layoutContent, so a newly built screen reopens the
     * same tab.
     */
    public static boolean showingAddresses;
    private Label organizationsHeader;
    private Label addressesHeader;
    /**
     * Holds one of the two header references, or null when neither exists. It is compared by
     * identity to decide which result kind the list rows and commands refer to.
     */
    private Label selectedHeader;
    private ListView resultList;
    private MenuItem newSearchCommand;
    private MenuItem closeCommand;
    private MenuItem showOnMapCommand;
    private MenuItem infoCommand;
    private MenuItem showHomeCommand;
    private MenuItem menuCommand;
    private MenuItem routeToCommand;
    private MenuItem routeFromCommand;
    private MenuItem saveCommand;
    /**
     * True while a results-page download runs and false after a show-homes download.
     * onRequestComplete branches on it.
     */
    private boolean awaitingDetails;

    /**
     * Builds the DownloadTask caption: a fixed word, "...", a newline, then a fixed prefix
     * followed by the query.
     */
    public static String searchCaption(String query) {
        return new StringBuffer().append("\u041f\u043e\u0438\u0441\u043a").append("...\n").append("\u0417\u0430\u043f\u0440\u043e\u0441: ").append(query).toString();
    }

    public SearchListScreen() {
        super(null);
        SearchManager search = SearchManager.getInstance();
        // The local named orgs holds the address array and decides whether the addresses header
        // exists; placemarks does the same for organizations.
        PlaceInfo[] orgs = search.resultPages.addressArray();
        Placemark[] placemarks = search.resultPages.organizationArray();
        if (orgs != null && orgs.length > 0) {
            this.addressesHeader = new Label("\u0410\u0434\u0440\u0435\u0441\u0430");
            this.addressesHeader.centered = true;
        }
        if (placemarks != null && placemarks.length > 0) {
            this.organizationsHeader = new Label("\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438");
            this.organizationsHeader.centered = true;
        }
        FormManager mgr = FormManager.instance;
        // The panel takes 9/10 of the screen width and the height above the soft-key bar minus 10,
        // then is centered in that area, because shift binds looser than minus. Example: a 240x320
        // screen with a 30-pixel bar gives width 216, x = (240-216)>>1 = 12, height 280, y =
        // (320-30-280)>>1 = 5.
        this.setWidth(mgr.size.width * 9 / 10);
        this.setHeight(mgr.size.height - SoftKeyController.barHeight - 10);
        this.setX(mgr.size.width - this.bounds.width >> 1);
        this.setY(mgr.size.height - SoftKeyController.barHeight - this.bounds.height >> 1);
        this.resultList = new ListView();
        this.addChild(this.resultList);
        // The list is both a child and the screen's content.
        this.content = this.resultList;
        // These items carry no text of their own; onCommand tells them apart by reference, and
        // their labels are set when they are placed on soft keys or in the popup.
        this.newSearchCommand = new MenuItem(this);
        this.closeCommand = new MenuItem(this);
        this.showOnMapCommand = new MenuItem(this);
        this.infoCommand = new MenuItem(this);
        this.showHomeCommand = new MenuItem(this);
        this.menuCommand = new MenuItem(this);
        this.routeToCommand = new MenuItem(this);
        this.routeFromCommand = new MenuItem(this);
        this.saveCommand = new MenuItem(this);
    }

    /**
     * Puts the close command on the right soft key each time it is queried, then reports the
     * screen as scrollable.
     */
    public final boolean isScrollable() {
        SoftKeyController.getInstance().setRightCommand(this.closeCommand, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", Theme.iconColor);
        return true;
    }

    /**
     * In touch mode the left soft key starts a new search directly; otherwise it opens
     * showItemMenu, whose popup then carries the new-search entry.
     */
    public final boolean isFocusable() {
        SoftKeyController softKeys = SoftKeyController.getInstance();
        if (MapCanvas.firstTouchDone) {
            softKeys.setLeftCommand(this.newSearchCommand, "\u041d\u043e\u0432\u044b\u0439 \u043f\u043e\u0438\u0441\u043a", Theme.iconColor, false);
        } else {
            softKeys.setLeftCommand(this.menuCommand, "\u041c\u0435\u043d\u044e", Theme.iconColor, false);
        }
        return true;
    }

    public final void onCommand(MenuItem command) {
        PlaceInfo address;
        SearchManager search = SearchManager.getInstance();
        // The index is read before any branch removes this screen from the form manager.
        int selIndex = this.resultList.getSelectedIndex();
        if (command == this.closeCommand) {
            FormManager.instance.removeElement(this);
            return;
        }
        if (command == this.showOnMapCommand) {
            FormManager.instance.removeElement(this);
            // Organizations are shown by selecting the index in the search manager, and addresses
            // through showAddress. With neither header selected the screen is only closed.
            if (this.selectedHeader == this.organizationsHeader) {
                search.selectedIndex = selIndex;
                search.selectIndex(selIndex);
                return;
            }
            if (this.selectedHeader == this.addressesHeader) {
                search.showAddress(selIndex);
                return;
            }
            return;
        } else if (command == this.infoCommand) {
            // Only organizations get an info card; for addresses this command does nothing.
            if (this.selectedHeader == this.organizationsHeader) {
                search.selectedIndex = selIndex;
                FormManager.instance.removeElement(this);
                ObjectCardScreen2 objectCard = new ObjectCardScreen2(this);
                FormManager.instance.addElement(objectCard);
                return;
            }
            return;
        } else if (command == this.showHomeCommand) {
            if (this.selectedHeader == this.addressesHeader) {
                // Clearing the flag sends the reply to the details branch of onRequestComplete
                // instead of the paging branch. The screen stays open as the download's listener.
                this.awaitingDetails = false;
                address = SearchManager.getInstance().resultPages.getAddress(selIndex);
                HttpLoader loader = search.buildSearchUrl(address.title, address.location, true);
                DownloadTask task = new DownloadTask(this, loader, SearchListScreen.searchCaption(address.title));
                FormManager.instance.addElement(task);
            }
            return;
        } else {
            int objectId;
            if (command == this.routeFromCommand || command == this.routeToCommand) {
                FormManager.instance.removeElement(this);
                // If neither header matches, mapPoint stays null and objectId stays -1, and both
                // are passed on unchanged.
                Point mapPoint = null;
                objectId = -1;
                if (this.selectedHeader == this.organizationsHeader) {
                    Placemark placemark;
                    search.selectedIndex = selIndex;
                    mapPoint = Mercator.toPoint((placemark = search.getSelectedOrg()).position);
                    objectId = placemark.id;
                } else if (this.selectedHeader == this.addressesHeader) {
                    PlaceInfo address2 = search.getAddress(selIndex);
                    mapPoint = Mercator.toPoint(address2.location);
                    objectId = address2.id;
                }
                RouteEndpointPicker.setPendingPoint(mapPoint);
                // The same pending point becomes the route end for routeToCommand or the route
                // start for routeFromCommand. The map is then centered on it.
                if (command == this.routeToCommand) {
                    RouteEndpointPicker.requestEndPoint();
                } else if (command == this.routeFromCommand) {
                    RouteEndpointPicker.requestStartPoint();
                }
                Images.getInstance().centerOnZoom(mapPoint, objectId);
                return;
            }
            if (command == this.newSearchCommand) {
                FormManager.instance.removeElement(this);
                FormManager.instance.addElement(new MapForm(SearchManager.getInstance().getHistory()));
                return;
            }
            if (command == this.saveCommand) {
                Point mapPoint = null;
                // The description becomes the prompt's default text: the placemark's source for
                // organizations, or a one-line address description.
                String description = "";
                GeoPoint geoPoint = null;
                if (this.selectedHeader == this.organizationsHeader) {
                    Placemark placemark;
                    search.selectedIndex = selIndex;
                    geoPoint = (placemark = search.getSelectedOrg()).position;
                    mapPoint = Mercator.toPoint(geoPoint);
                    description = placemark.source;
                } else if (this.selectedHeader == this.addressesHeader) {
                    PlaceInfo address3 = search.getAddress(selIndex);
                    geoPoint = address3.location;
                    mapPoint = Mercator.toPoint(geoPoint);
                    description = address3.describe(false, 0);
                }
                String title = MarkListScreen.promptText(description, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f \u043c\u0435\u0442\u043a\u0438");
                // A null title, or no selected header leaving mapPoint null, saves nothing.
                if (title != null && mapPoint != null) {
                    TrackInfo favorite = new TrackInfo();
                    favorite.shape = geoPoint;
                    favorite.point = mapPoint;
                    // The mark stores the current map zoom next to its geographic and projected
                    // positions.
                    favorite.index = Images.getInstance().getZoom();
                    favorite.title = title;
                    Favorites.getInstance().addFavorite(favorite);
                }
                return;
            }
            if (command == this.menuCommand) {
                this.showItemMenu();
                return;
            }
            // Commands not created here are passed to Screen.
            super.onCommand(command);
            return;
        }
    }

    public final void layoutContent() {
        // The local named width is really the left inset and equals padding.
        int width = this.padding;
        int headerY = 0;
        Theme headerTheme = new Theme();
        headerTheme.mode = 1;
        headerTheme.backColor = Theme.bgSecondary;
        // Each header takes half of the inner width. Example: bounds width 200 and padding 5 give
        // (200-10)/2 = 95 per header.
        int colWidth = (this.bounds.width - (width << 1)) / 2;
        if (this.addressesHeader != null) {
            this.addressesHeader.setWidth(colWidth);
            int headerHeight = ImageCache.lineHeight();
            // In touch mode a header is at least FormManager.getUnit() tall, so it stays large
            // enough to tap.
            if (MapCanvas.firstTouchDone && headerHeight < FormManager.getUnit()) {
                headerHeight = FormManager.getUnit();
            }
            this.addressesHeader.setHeight(headerHeight);
            this.addressesHeader.onDestroy();
            this.addressesHeader.setX(width);
            this.addressesHeader.ownStyle = headerTheme;
            this.addChild(this.addressesHeader);
            // headerY ends as the height of the last header laid out. Both headers share one
            // height rule, so either gives the list's top offset.
            headerY = this.addressesHeader.getHeight();
        }
        if (this.organizationsHeader != null) {
            this.organizationsHeader.setWidth(colWidth);
            int headerHeight = ImageCache.lineHeight();
            if (MapCanvas.firstTouchDone && headerHeight < FormManager.getUnit()) {
                headerHeight = FormManager.getUnit();
            }
            this.organizationsHeader.setHeight(headerHeight);
            // The organizations header sits right of the addresses header when both exist. In the
            // example above it starts at 5 + 95 = 100; alone, it starts at the left inset.
            this.organizationsHeader.setX(this.addressesHeader == null ? width : this.addressesHeader.getX() + this.addressesHeader.getWidth());
            this.organizationsHeader.onDestroy();
            this.organizationsHeader.ownStyle = headerTheme;
            this.addChild(this.organizationsHeader);
            headerY = this.organizationsHeader.getHeight();
        }
        // The list is inset by border plus padding on every side and starts below the headers.
        // With no headers, headerY is 0 and the list fills the inner area.
        int listInset = this.border + this.padding;
        this.resultList.setWidth(this.bounds.width - (listInset << 1));
        this.resultList.setHeight(this.bounds.height - headerY - (listInset << 1));
        this.resultList.setY(headerY + listInset);
        this.resultList.setListener(this);
        this.resultList.setX(listInset);
        // Restores the last tab, or falls back to the other one if that kind has no results.
        if (SearchListScreen.showingAddresses) {
            Label activeHeader = this.addressesHeader;
            this.selectedHeader = activeHeader != null ? activeHeader : this.organizationsHeader;
        } else {
            Label activeHeader = this.organizationsHeader;
            this.selectedHeader = activeHeader != null ? activeHeader : this.addressesHeader;
        }
        if (this.selectedHeader != null) {
            if (this.selectedHeader == this.addressesHeader) {
                this.showAddressList();
            } else if (this.organizationsHeader == this.selectedHeader) {
                this.showOrganizationList();
            }
        }
    }

    public final boolean onPress(int x, int y) {
        Rect hitRect = new Rect();
        // Header taps switch tabs only when both tabs exist. The saved focus is reset so the new
        // list starts at its first row.
        if (this.addressesHeader != null && this.organizationsHeader != null) {
            SearchListScreen.savedFocusIndex = -1;
            if (this.addressesHeader != null) {
                this.addressesHeader.fillBounds(hitRect);
                if (Rect.containsPoint(x, y, hitRect)) {
                    this.selectedHeader = this.addressesHeader;
                    this.showAddressList();
                    return true;
                }
            }
            if (this.organizationsHeader != null) {
                this.organizationsHeader.fillBounds(hitRect);
                if (Rect.containsPoint(x, y, hitRect)) {
                    this.selectedHeader = this.organizationsHeader;
                    this.showOrganizationList();
                    return true;
                }
            }
        }
        return super.onPress(x, y);
    }

    public final boolean onMove(int keyCode, int flags) {
        // Key codes 3 and 4 both toggle between the two tabs. They are consumed even when only one
        // tab exists, so Screen never sees them.
        if (keyCode == 3 || keyCode == 4) {
            if (this.addressesHeader != null && this.organizationsHeader != null) {
                SearchListScreen.savedFocusIndex = -1;
                if (this.addressesHeader == this.selectedHeader) {
                    this.selectedHeader = this.organizationsHeader;
                    this.showOrganizationList();
                } else if (this.organizationsHeader == this.selectedHeader) {
                    this.selectedHeader = this.addressesHeader;
                    this.showAddressList();
                }
            }
            return true;
        }
        return super.onMove(keyCode, flags);
    }

    public final void paint(Graphics g, boolean focused, int originX, int originY, Rect clipRect) {
        Rect childBounds;
        // The background is filled first, then each child is painted clipped to the overlap of its
        // bounds and clipRect.
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        g.setColor(this.backColor);
        g.fillRect(originX, originY, this.bounds.width, this.bounds.height);
        Rect tempRect = new Rect();
        if (this.children != null) {
            childBounds = new Rect();
            for (int i = 0; i < this.children.size(); i++) {
                Component child = (Component)this.children.elementAt(i);
                child.fillBounds(tempRect);
                Rect.intersection(tempRect, clipRect, childBounds);
                // Only the selected header is painted with the focused flag, which marks the
                // active tab.
                child.paint(g, child == this.selectedHeader, originX + child.getX(), originY + child.getY(), childBounds);
            }
        }
        // The clip is reset because the children may have narrowed it.
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        g.setColor(0);
        g.drawRect(originX, originY, this.bounds.width - 1, this.bounds.height - 1);
        // The separator under the headers is drawn at the bottom of the last existing header,
        // organizations if present.
        int headerBottom = 0;
        if (this.addressesHeader != null) {
            SearchListScreen.drawHeaderFrame(g, this.addressesHeader);
            headerBottom = this.addressesHeader.getAbsoluteY() + this.addressesHeader.getHeight();
        }
        if (this.organizationsHeader != null) {
            SearchListScreen.drawHeaderFrame(g, this.organizationsHeader);
            headerBottom = this.organizationsHeader.getAbsoluteY() + this.organizationsHeader.getHeight();
        }
        g.drawLine(originX, headerBottom, originX + this.bounds.width, headerBottom);
    }

    /**
     * Draws only the right and bottom edges of a header in absolute coordinates; the outer border
     * from paint supplies the top and left.
     */
    private static void drawHeaderFrame(Graphics g, Label header) {
        int headerX = header.getAbsoluteX();
        int headerY = header.getAbsoluteY();
        int headerRight = headerX + header.getWidth();
        int headerBottom = headerY + header.getHeight();
        g.drawLine(headerRight, headerY, headerRight, headerY + header.getHeight());
        g.drawLine(headerX, headerBottom, headerRight, headerBottom);
    }

    private void showAddressList() {
        Theme pinkText;
        SearchManager search;
        // Recording the tab here makes the next layoutContent reopen it.
        SearchListScreen.showingAddresses = true;
        this.resultList.clear();
        PlaceInfo[] addresses = (search = SearchManager.getInstance()).resultPages.addressArray();
        // An empty result set gets one placeholder row, so the list is never empty.
        if (addresses == null || addresses.length == 0) {
            this.resultList.addChild(new Label("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e"));
        } else {
            // Shifting left and then right by one leaves any length below 2^30 unchanged, so every
            // address gets one row.
            int loopEnd = addresses.length << 1 >> 1;
            for (int i = 0; i < loopEnd; ++i) {
                // Address rows have no icon and show two describe lines, with modes 1 and 2.
                ImageTextItem textItem = new ImageTextItem(null, addresses[i].describe(true, 1), addresses[i].describe(true, 2));
                this.resultList.addChild(textItem);
            }
            Theme normalText = new Theme();
            normalText.mode = 1;
            pinkText = new Theme();
            pinkText.mode = 1;
            pinkText.foreColor = 16777215;
            // The next-page row is added before the previous-page row; handleEventWithCode depends
            // on this order to tell them apart.
            if (search.hasMoreAddrs()) {
                Label nextMore = new Label("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 10");
                nextMore.marked = true;
                nextMore.style = normalText;
                nextMore.ownStyle = pinkText;
                nextMore.centered = true;
                this.resultList.addChild(nextMore);
            }
            if (search.hasPrevAddrs()) {
                Label prevMore = new Label("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 10");
                prevMore.marked = true;
                prevMore.style = normalText;
                prevMore.ownStyle = pinkText;
                prevMore.centered = true;
                this.resultList.addChild(prevMore);
            }
        }
        this.resultList.onDestroy();
        {
            int count = this.resultList.getItems().size();
            // The saved row is reselected when it still fits the new list; otherwise the first row
            // is used.
            if (SearchListScreen.savedFocusIndex >= 0 && SearchListScreen.savedFocusIndex < count) {
                this.resultList.selectIndex(SearchListScreen.savedFocusIndex);
            } else if (count > 0) {
                this.resultList.selectIndex(0);
            }
        }
        MapCanvas.getInstance().requestRepaint();
    }

    private void showOrganizationList() {
        SearchListScreen.showingAddresses = false;
        this.resultList.clear();
        SearchManager search = SearchManager.getInstance();
        Placemark[] orgs = search.resultPages.organizationArray();
        if (orgs == null || orgs.length == 0) {
            this.resultList.addChild(new Label("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e"));
        } else {
            int count = orgs.length;
            for (int i = 0; i < count; ++i) {
                String iconKey;
                if (AppConfig.operatorIndex == 0) {
                    // Icon keys are numbered from 1. Example: the third organization gives
                    // "search_m3" when operatorIndex is 0 and isMts is set, and "search3"
                    // otherwise.
                    iconKey = new StringBuffer().append("search").append(SearchManager.isMts ? "_m" : "").append(i + 1).toString();
                } else {
                    iconKey = new StringBuffer().append("search").append(i + 1).toString();
                }
                ImageTextItem textItem = new ImageTextItem(ImageCache.instance.getImage(iconKey), orgs[i].source, orgs[i].name);
                this.resultList.addChild(textItem);
            }
            Theme normalText = new Theme();
            normalText.mode = 1;
            Theme pinkText = new Theme();
            pinkText.mode = 1;
            pinkText.foreColor = 16777215;
            if (search.hasMoreOrgs()) {
                Label nextMore = new Label("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 10");
                nextMore.marked = true;
                nextMore.style = normalText;
                nextMore.ownStyle = pinkText;
                nextMore.centered = true;
                this.resultList.addChild(nextMore);
            }
            if (search.hasPrevOrgs()) {
                Label prevMore = new Label("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 10");
                prevMore.marked = true;
                prevMore.style = normalText;
                prevMore.ownStyle = pinkText;
                prevMore.centered = true;
                this.resultList.addChild(prevMore);
            }
        }
        this.resultList.onDestroy();
        {
            int count = this.resultList.getItems().size();
            if (SearchListScreen.savedFocusIndex >= 0 && SearchListScreen.savedFocusIndex < count) {
                this.resultList.selectIndex(SearchListScreen.savedFocusIndex);
            } else if (count > 0) {
                this.resultList.selectIndex(0);
            }
        }
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * eventCode is the index of the activated row. Paging rows trigger a page change; any other
     * row opens the item menu.
     */
    public final void handleEventWithCode(ListView source, int eventCode) {
        if (this.selectedHeader == null) {
            return;
        }
        // the trailing "next"/"previous" items page through the results
        if (this.selectedHeader == this.organizationsHeader) {
            SearchManager search = SearchManager.getInstance();
            boolean hasMore = search.hasMoreOrgs();
            boolean hasPrev = search.hasPrevOrgs();
            Vector items = this.resultList.getItems();
            // Rows past the last real result are paging rows. Example: 10 results with both paging
            // rows make size 12, so the limit is 12-1-1-1 = 9: index 10 goes to the next page and
            // 11 to the previous one. With a single paging row, any index past the limit picks it.
            if (eventCode > items.size() - 1 - (hasMore ? 1 : 0) - (hasPrev ? 1 : 0)) {
                boolean handled = true;
                if (hasMore && hasPrev) {
                    if (eventCode == items.size() - 2) {
                        handled = search.nextPage();
                    } else if (eventCode == items.size() - 1) {
                        handled = search.prevPage();
                    }
                } else if (hasMore && !hasPrev) {
                    handled = search.nextPage();
                } else if (!hasMore && hasPrev) {
                    handled = search.prevPage();
                }
                // When the page call returns true, the query is downloaded again for the new page;
                // when it returns false, the list is rebuilt from the data already held.
                if (handled) {
                    this.requestDetails();
                } else {
                    this.refreshList();
                }
                return;
            }
            this.showItemMenu();
        } else if (this.selectedHeader == this.addressesHeader) {
            SearchManager search = SearchManager.getInstance();
            boolean hasMore = search.hasMoreAddrs();
            boolean hasPrev = search.hasPrevAddrs();
            Vector items = this.resultList.getItems();
            if (eventCode > items.size() - 1 - (hasMore ? 1 : 0) - (hasPrev ? 1 : 0)) {
                boolean handled = true;
                if (hasMore && hasPrev) {
                    if (eventCode == items.size() - 2) {
                        handled = search.nextAddressPage();
                    } else if (eventCode == items.size() - 1) {
                        handled = search.prevAddressPage();
                    }
                } else if (hasMore && !hasPrev) {
                    handled = search.nextAddressPage();
                } else if (!hasMore && hasPrev) {
                    handled = search.prevAddressPage();
                }
                if (handled) {
                    this.requestDetails();
                } else {
                    this.refreshList();
                }
                return;
            }
            this.showItemMenu();
        }
    }

    /**
     * Rebuilds whichever tab is active; with no header selected it does nothing.
     */
    public final void refreshList() {
        if (this.selectedHeader == this.addressesHeader) {
            this.showAddressList();
        } else if (this.selectedHeader == this.organizationsHeader) {
            this.showOrganizationList();
        }
    }

    private void showItemMenu() {
        int selectedIndex = this.resultList.getSelectedIndex();
        // Without a selected row there is nothing to act on, so no popup opens.
        if (selectedIndex == -1) {
            return;
        }
        Menu popup = new Menu();
        popup.addItem(new MenuItem2(this.showOnMapCommand, "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0430 \u043a\u0430\u0440\u0442\u0435", -1));
        if (this.selectedHeader == this.organizationsHeader) {
            popup.addItem(new MenuItem2(this.infoCommand, "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", -1));
        } else if (this.selectedHeader == this.addressesHeader) {
            SearchManager search = SearchManager.getInstance();
            // Show-homes is offered only for address rows that the search manager reports as
            // streets.
            if (search.isStreetAt(selectedIndex)) {
                popup.addItem(new MenuItem2(this.showHomeCommand, "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0434\u043e\u043c\u0430", -1));
            }
        }
        popup.addItem(new MenuItem2(this.routeToCommand, "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441\u044e\u0434\u0430", -1));
        popup.addItem(new MenuItem2(this.routeFromCommand, "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043e\u0442\u0441\u044e\u0434\u0430", -1));
        popup.addItem(new MenuItem2(this.saveCommand, "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432 \u043c\u0435\u0442\u043a\u0438...", -1));
        // In touch mode the popup is placed near the list and new search stays on the left soft
        // key. Otherwise the popup gains a new-search entry and opens as a standard popup.
        if (MapCanvas.firstTouchDone) {
            popup.onDestroy();
            popup.positionNear(this.resultList);
        } else {
            popup.addItem(new MenuItem2(this.newSearchCommand, "\u041d\u043e\u0432\u044b\u0439 \u043f\u043e\u0438\u0441\u043a", -1));
            popup.onDestroy();
            popup.showPopup();
        }
    }

    @Override
    public final void handleEvent(ListView source) {
        // Each selection change is saved, so rebuilt lists and later instances restore it.
        SearchListScreen.savedFocusIndex = this.resultList.getSelectedIndex();
    }

    private void requestDetails() {
        SearchManager search = SearchManager.getInstance();
        // The current query is searched again with no location; the page change has already been
        // recorded in the search manager.
        HttpLoader loader = SearchManager.getInstance().buildSearchUrl(search.query, null, false);
        DownloadTask task = new DownloadTask(this, loader, SearchListScreen.searchCaption(search.query));
        // Setting the flag before the task is added makes onRequestComplete treat the reply as a
        // results page.
        this.awaitingDetails = true;
        FormManager.instance.addElement(task);
    }

    @Override
    public final void onProgress(HttpLoader loader) {
    }

    @Override
    public final void onRequestComplete(HttpLoader loader) {
        if (this.awaitingDetails) {
            SearchManager search = SearchManager.getInstance();
            // The list is rebuilt only when the search manager accepts the reply; otherwise the
            // old rows stay.
            if (SearchManager.getInstance().handleSearchResponse(loader.getData(), search.query)) {
                this.refreshList();
            }
            return;
        }
        try {
            // The reply may arrive packed; unpackIfPacked returns data ready for loadDetails.
            byte[] data = MiscUtil.unpackIfPacked(loader.getData());
            if (SearchManager.getInstance().loadDetails(data)) {
                FormManager.instance.removeElement(this);
                PlaceInfo placeInfo = SearchManager.getInstance().currentResult;
                // A result with one point that is not a street is shown on the map at once. Any
                // other result opens HomeScreen to choose among its points.
                if (placeInfo.points.length == 1 && !placeInfo.kind.equals("street")) {
                    SearchManager.getInstance().setDetailsFrom(placeInfo, 0);
                    SearchManager.getInstance().showCurrentResult();
                } else {
                    FormManager.instance.removeElement(this);
                    SearchManager.getInstance().resultPages.getAddress(this.resultList.getSelectedIndex());
                    FormManager.instance.addElement(new HomeScreen());
                }
            } else {
                // Parse failures and other errors both free memory and show a processing-error
                // message; OutOfMemoryError is caught first so it gets its own message.
                AppConfig.freeMemory();
                FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
            }
        } catch (OutOfMemoryError e) {
            AppConfig.freeMemory();
            FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
        } catch (Throwable e) {
            AppConfig.freeMemory();
            FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
        }
    }

    @Override
    public final void onRequestError(int phase, HttpLoader loader) {
    }

    @Override
    public final boolean handleStream(HttpLoader loader, int totalBytes, InputStream stream) {
        // Both stream hooks report false, so replies are handled only in onRequestComplete.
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
