/*
 * Builds a list-based detail screen for one search result and turns row choices into actions. The
 * place is picked either as SearchManager's current result or by index from its address list. The
 * constructor fills a ListView with a grey description row and three underlined link rows, storing
 * each row's child index in the matching id field. handleEventWithCode compares a row index with
 * those ids to show the place, save it as a favorite or hand its point to RouteEndpointPicker.
 * isFocusable sets the left soft key for the selected row, and onCommand sends soft-key presses
 * back into handleEventWithCode.
 */
package unnamed;

/**
 * map object form
 */
public final class ObjectCardScreen extends Screen implements EventListener
{
    /**
     * Child index of the description row, starting at -1; the row and its openCardCommand are
     * created only when describe returns a non-empty string.
     */
    private int openCardId;
    private MenuItem openCardCommand;
    private int routeToId;
    private int routeFromId;
    private int saveLabelId;
    
    /**
     * objectIndex and fromMap pick the place again in each handler: fromMap true reads
     * SearchManager's current result, and false reads the address at objectIndex.
     */
    private int objectIndex;
    private boolean fromMap;
    
    private ListView menu;
    private MenuItem selectCommand;

    /**
     * placeIndex is read only when isCurrent is false. Before building the rows, the constructor
     * sets SearchManager.viewState to 2 for the current result or to 1 for an address entry.
     */
    public ObjectCardScreen(int placeIndex, boolean isCurrent)
    {
        super("\u041a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u043e\u0431\u044a\u0435\u043a\u0442\u0430");
               
        openCardId = -1;
        routeToId = -1;
        routeFromId = -1;
        saveLabelId = -1;
        
        objectIndex = placeIndex;
        fromMap = isCurrent;
        
        PlaceInfo place;
        SearchManager searchMgr = SearchManager.getInstance();
        
        if (isCurrent) {
            place = searchMgr.getCurrentResult();
            searchMgr.viewState = 2;
        }
        else {
            place = searchMgr.getAddress(placeIndex);
            searchMgr.viewState = 1;
        }
        
        menu = new ListView();
        selectCommand = new MenuItem(this);
        
        // Local final alias of the field; the rest of the constructor builds the rows through it.
        final ListView menu = this.menu;        
        
        
        // describe(true, 0) yields the title inside bold tags, then a newline, then the details;
        // it is shown as a selectable grey row.
        String info = place.describe(true, 0);
        if (info.length() != 0) {            
            TextItem textCtrl = new TextItem();
            
            String clrText = MiscUtil.wrapInColor(info, "666666");
            textCtrl.selectable = true;
            textCtrl.setText(clrText);            
            
            menu.addChild(textCtrl);
            // Each id comes from indexOfChild right after addChild, so it stays correct wherever
            // the separator or other rows land.
            openCardId = menu.indexOfChild(textCtrl);
            openCardCommand = new MenuItem(this);
        }
        
        menu.addSeparator();
        
        // The three link rows are built the same way: coloured, selectable, underlined text. Their
        // child indices go into routeToId, routeFromId and saveLabelId in that order.
        final String linkColor = "1a3dc1";
        TextItem linkCtrl;
        String linkText;
        
        linkCtrl = new TextItem();
        linkText = "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441\u044e\u0434\u0430";
        
        linkText = MiscUtil.wrapInColor(linkText, linkColor);
        linkCtrl.setText(linkText);
        linkCtrl.selectable = true;
        linkCtrl.underlined = true;
        
        menu.addChild(linkCtrl);
        routeToId = menu.indexOfChild(linkCtrl);
        
        linkCtrl = new TextItem();
        linkText = "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043e\u0442\u0441\u044e\u0434\u0430";
        
        linkText = MiscUtil.wrapInColor(linkText, linkColor);
        linkCtrl.setText(linkText);
        linkCtrl.selectable = true;
        linkCtrl.underlined = true;
        
        menu.addChild(linkCtrl);
        routeFromId = menu.indexOfChild(linkCtrl);
        
        linkCtrl = new TextItem();
        linkText = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432 \u043c\u0435\u0442\u043a\u0438...";
        
        linkText = MiscUtil.wrapInColor(linkText, linkColor);
        linkCtrl.setText(linkText);
        linkCtrl.selectable = true;
        linkCtrl.underlined = true;
        
        menu.addChild(linkCtrl);
        saveLabelId = menu.indexOfChild(linkCtrl);
        
        // Row choices come back to this screen through handleEvent and handleEventWithCode.
        menu.setListener(this);
        
        FormManager.positionFullWidth(this);
        setContent(menu);
        menu.onDestroy();
        layoutItem(menu);
        
        setBackCommandLabel("\u0417\u0430\u043a\u0440\u044b\u0442\u044c");
    }
    
    /**
     * Dispatches a row index to its action. The list argument is not read, so onCommand passes
     * null, and an index that matches no id does nothing.
     */
    public final void handleEventWithCode(ListView list, int id)
    {
        // The card removes itself first, then SearchManager shows the same place the card was
        // built from.
        if (id == openCardId) {
            FormManager formMgr = FormManager.instance;
            formMgr.removeElement(this);
            
            SearchManager searchMgr = SearchManager.getInstance();
            
            if (fromMap) {
                searchMgr.showCurrentResult();
            }
            else { 
                searchMgr.showAddress(objectIndex);
            }
        }
        
        else if (id == saveLabelId) {
            SearchManager searchMgr = SearchManager.getInstance();
            PlaceInfo place;
            
            if (fromMap) {
                place = searchMgr.getCurrentResult();
            }
            else {
                place = searchMgr.getAddress(objectIndex);
            }
            
            String def = place.describe(false, 0);
            String title = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f \u043c\u0435\u0442\u043a\u0438";
            
            title = MarkListScreen.promptText(def, title);
            if (title != null) {
                GeoPoint location = place.location;
                Point point = Mercator.toPoint(location);
                
                if (point != null) {
                    TrackInfo track = new TrackInfo();
                    
                    track.shape = location;
                    track.point = point;
                    // The favorite records the map's current zoom in its index field.
                    track.index = Images.getInstance().getZoom();
                    track.title = title;
                    
                    Favorites favs = Favorites.getInstance();
                    favs.addFavorite(track);
                }
            }
        }
        
        else if ((id == routeFromId) || (id == routeToId)) {
            FormManager formMgr = FormManager.instance;
            formMgr.removeElement(this);
            
            SearchManager searchMgr = SearchManager.getInstance();
            PlaceInfo place;
            
            if (fromMap) {
                place = searchMgr.getCurrentResult();
            }
            else {
                place = searchMgr.getAddress(objectIndex);
            }
            
            GeoPoint location = place.location;
            Point point = Mercator.toPoint(location);
            
            RouteEndpointPicker.setPendingPoint(point);
            
            if (id == routeToId) {
                RouteEndpointPicker.requestEndPoint();
            }
            else if (id == routeFromId) {
                RouteEndpointPicker.requestStartPoint();
            }
            
            Images images = Images.getInstance();
            images.centerOnZoom(point, place.id);
        }
    }
    
    /**
     * Any list notification just makes FormManager refresh its commands.
     */
    public final void handleEvent(ListView ctrl)
    {
        FormManager formMgr = FormManager.instance;
        formMgr.refreshCommands();
    }
    
    /**
     * Reports and also configures the left soft key for the selected row. The description row gets
     * openCardCommand with its own label, and the three link rows share selectCommand with another
     * label. Any other index leaves the key unchanged and returns false.
     */
    public final boolean isFocusable()
    {
        int id = menu.getSelectedIndex();
        boolean found = false;
        
        SoftKeyController softKeys = SoftKeyController.getInstance();
        String label;
        
        if (id == openCardId) {
            label = "\u041d\u0430 \u043a\u0430\u0440\u0442\u0443";
            softKeys.setLeftCommand(
                    openCardCommand, 
                    label, 
                    Theme.iconColor,
                    true);
            
            found = true;
        }
        else if ((id == saveLabelId) ||
                (id == routeFromId) ||
                (id == routeToId))
        {
            label = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c";
            softKeys.setLeftCommand(
                    selectCommand, 
                    label, 
                    Theme.iconColor,
                    true);
            
            found = true;
        }
        
        return found;
    }
    
    /**
     * openCardCommand always acts on the description row. selectCommand acts on whichever row is
     * selected now, so one command serves all three links. Every other command goes to Screen.
     */
    public final void onCommand(MenuItem cmd)
    {
        int id = menu.getSelectedIndex();
        
        if (cmd == openCardCommand) {
            handleEventWithCode(null, openCardId);
        }
        else if (cmd == selectCommand) {
            handleEventWithCode(null, id);
        }
        else {
            super.onCommand(cmd);
        }
    }
    
}
