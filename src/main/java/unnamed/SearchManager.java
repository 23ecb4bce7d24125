/*
 * Runs place search for the map. It builds the search request URL, parses the XML reply into
 * address and organization lists, pages through those lists ten at a time, and decides whether to
 * open a result list screen or put markers on the map. A single shared instance from getInstance
 * holds the paging counters, the current view state and a recent-query history, which is persisted
 * through an RmsStorage record store using readFrom and writeTo. The usual flow is buildSearchUrl,
 * then handleSearchResponse with the downloaded bytes, then showResults; after that, selectIndex,
 * showAddress or showCurrentResult place markers and center the map. Paging calls such as nextPage
 * set a mode that the next buildSearchUrl and handleSearchResponse read, and showResults clears
 * that mode again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SearchManager extends XmlUtils implements Persistable {
    /**
     * Shared instance returned by getInstance. clearInstance drops it, so the next getInstance
     * call rebuilds all state and reloads the history.
     */
    private static SearchManager instance;

    private Images locationService;
    /**
     * Recent queries with the newest at index 0, capped at 20 entries by addToHistory.
     */
    private Vector history = new Vector();

    /**
     * Replaced with a fresh PlaceInfo by resetCurrent on each loadDetails and resetSearch.
     * setDetailsFrom narrows it to one house in place.
     */
    public PlaceInfo currentResult;
    private String[] resultNames;

    /**
     * Offset of the organization page to request from the server, sent as oskip. nextPage and
     * prevPage set it to a multiple of 10.
     */
    private int orgOffset = 0;
    /**
     * Offset of the address page to request, sent as skip. nextAddressPage and prevAddressPage set
     * it to a multiple of 10.
     */
    private int addrOffset = 0;
    public int selectedIndex = 0;
    public String query = "";
    /**
     * 0 when not paging organizations, 1 after nextPage, 2 after prevPage. buildSearchUrl,
     * handleSearchResponse and showResults read it, and showResults and the error paths reset it
     * to 0.
     */
    private int pagingMode = 0;
    private int addrPagingMode = 0;
    /**
     * Cleared when a next-page request returns no organizations, so hasMoreOrgs stops offering
     * another page unless cached pages remain.
     */
    private boolean orgsAvailable = true;
    private boolean addrsAvailable = true;
    /**
     * -1 means nothing is shown, 0 organization markers, 1 one address marker, 2 one house of the
     * current result. showHint and hasMultipleHouses branch on it.
     */
    public int viewState = -1;
    /**
     * Set from the meta defaultview element: 0 for addresses, 1 for organizations. It stays -1
     * until set, and then showResults chooses by distance.
     */
    private static int defaultView = -1;
    /**
     * Set from the meta showlist element. 1 sends results to the list screen, 0 puts the first
     * result on the map, and any other value lets the result counts decide.
     */
    private static int showList = -1;
    /**
     * Center sent with the first page of a search and reused for later pages, so server offsets
     * refer to the same result set.
     */
    private GeoPoint lastLocation;
    /**
     * Set once the numbered marker images are in ImageCache. A failed load leaves it false, so the
     * next call tries again.
     */
    private static boolean iconsLoaded;
    public ResultPages resultPages;
    private RmsStorage historyStore;
    /**
     * Persisted flag recording that the fixed default query was seeded into the history. Because
     * it survives clearHistory, clearing the history does not bring the entry back.
     */
    private boolean mtsSeeded;
    /**
     * Set from the mts attribute of a response's meta element. It selects the marker image names
     * that contain "_m".
     */
    public static boolean isMts;

    /**
     * Loads the stored history, seeds it with a fixed query when operatorIndex is 0, then builds
     * the marker icons from a 19 by 24 region at x 27 of the route image.
     */
    public SearchManager() {
        this.selectedIndex = 0;
        this.orgsAvailable = true;
        this.addrsAvailable = true;
        this.viewState = -1;
        this.lastLocation = new GeoPoint();
        this.resultPages = new ResultPages();
        this.query = "";
        this.orgOffset = 0;
        this.addrOffset = 0;
        this.pagingMode = 0;
        this.addrPagingMode = 0;
        this.locationService = Images.getInstance();
        this.history = new Vector();
        // Records are loaded before the seeding check below, so that check sees the stored history
        // and mtsSeeded.
        this.historyStore = new RmsStorage("_search3", this);
        this.historyStore.loadRecords();
        // seed the history once with a default query unless it is already there
        if (AppConfig.operatorIndex == 0 && !this.mtsSeeded) {
            // present stays true only when no history entry equals the fixed string. In that case
            // the entry is added once and mtsSeeded is set, so later constructions skip it.
            boolean present = true;
            String mtsEntry = "\u043e\u0444\u0438\u0441\u044b \u041f\u0440\u0438\u043c\u0435\u0440\u0421\u0432\u044f\u0437\u044c";
            String[] entries = this.getHistory();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].equals(mtsEntry)) {
                    present = false;
                    break;
                }
            }
            if (present) {
                this.mtsSeeded = true;
                this.addToHistory(mtsEntry);
            }
        }
        // Region given as x, y, width, height. handleSearchResponse uses x 46 for the alternate
        // icon set.
        int[] arr = new int[]{27, 0, 19, 24};
        SearchManager.loadSearchIcons(arr);
    }

    // builds the numbered result markers from the marker region and the digit strip
    private static void loadSearchIcons(int[] arr) {
        // The whole set is built once. Any exception while creating images abandons the set
        // without marking it loaded.
        if (!iconsLoaded) {
            try {
                int[] pixels = ImageUtils.getRegionPixels(Image.createImage("/search_route.png"), arr);
                Image img1 = Image.createImage("/num_search.png");
                // The digit strip is split into 11 equal cells. Indexes 0 to 8 take one cell each
                // for images 1 to 9, and index 9 takes two cells for image 10.
                int singleWidth = img1.getWidth() / 11;
                int singleHeight = img1.getHeight();
                for (int index = 0; index < 10; ++index) {
                    int charW = index != 9 ? singleWidth : singleWidth * 2;
                    // Shift binds looser than minus, so this is (width - charW) / 2, which centers
                    // the digit. With width 19 and a 5-pixel cell x is 7; with the 10-pixel double
                    // cell x is 4.
                    int x = arr[2] - charW >> 1;
                    int[] charPixels = ImageUtils.getRegionPixels(img1, new int[]{index * singleWidth, 0, charW, singleHeight});
                    // Each number gets its own copy of the base pixels, so digits from earlier
                    // iterations do not pile up on the same image.
                    int[] numberPixels = new int[pixels.length];
                    System.arraycopy(pixels, 0, numberPixels, 0, pixels.length);
                    // The digit is drawn 4 pixels from the top of the marker.
                    numberPixels = ImageUtils.overlayPixels(numberPixels, arr[2], charPixels, x, 4, charW, singleHeight);
                    Image numImage = Image.createRGBImage(numberPixels, arr[2], arr[3], true);
                    if (AppConfig.operatorIndex == 0) {
                        // Keys run from search1 to search10, with "_m" inserted when isMts is set.
                        // The operator icon is stored under the same key on every iteration.
                        ImageCache.instance.putImage(numImage, "search" + (SearchManager.isMts ? "_m" : "") + (index + 1));
                        ImageCache.instance.putImage(Image.createImage("/icon_mts.png"), "icon_mts");
                        continue;
                    }
                    ImageCache.instance.putImage(numImage, "search" + (index + 1));
                }
                // Reached only when all ten images were created.
                iconsLoaded = true;
            } catch (Exception exc) {

            }
        }
    }

    /**
     * Creates the shared instance on first use and returns the same one afterwards.
     */
    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    public static boolean hasInstance() {
        if (instance != null) {
            return true;
        }
        return false;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Restarts the delayed MapScreen task. Until the map canvas has had its first touch, it also
     * shows a hint with key images chosen by viewState: a longer text while browsing
     * organizations, a shorter one for states 1 and 2, and none otherwise.
     */
    public final void showHint() {
        MapCanvas C;
        (C = MapCanvas.getInstance()).removeTask(MapScreen.backCommandId);
        MapScreen.backCommandId = C.scheduleOnce(MapScreen.getInstance(), 3000);
        if (!C.firstTouchDone) {
            if (this.viewState == 0) {
                MapScreen.getInstance().showHint("<image=hot7>/<image=hot9> - \u043d\u0430\u0437\u0430\u0434/\u0432\u043f\u0435\u0440\u0435\u0434\n<image=hot4> - \u043a \u0441\u043f\u0438\u0441\u043a\u0443 \u043d\u0430\u0439\u0434\u0435\u043d\u043d\u043e\u0433\u043e");
                return;
            }

            if (this.viewState == 1 || this.viewState == 2) {
                MapScreen.getInstance().showHint("<image=hot4> - \u043a \u0441\u043f\u0438\u0441\u043a\u0443 \u043d\u0430\u0439\u0434\u0435\u043d\u043d\u043e\u0433\u043e");
            }
        }
    }

    /**
     * Returns a copy, so callers can keep it while the history changes.
     */
    public final String[] getHistory() {
        String[] historyItems = new String[this.history.size()];
        this.history.copyInto(historyItems);
        return historyItems;
    }

    /**
     * Returns the house tags of currentResult. It copies as many tags as there are points, so tags
     * must be at least as long as points.
     */
    public final String[] getResultNames() {
        int resultCount = this.currentResult.points.length;
        this.resultNames = new String[resultCount];
        System.arraycopy(this.currentResult.tags, 0, this.resultNames, 0, resultCount);
        return this.resultNames;
    }

    public final Placemark getSelectedOrg() {
        return resultPages.getOrganization(this.selectedIndex);
    }

    public final PlaceInfo getAddress(int i) {
        return this.resultPages.getAddress(i);
    }

    public final PlaceInfo getCurrentResult() {
        return this.currentResult;
    }

    /**
     * Returns both sections to first-page state before a new query.
     */
    public final void resetPaging() {
        this.orgsAvailable = true;
        this.addrsAvailable = true;
        this.addrPagingMode = 0;
        this.pagingMode = 0;
        this.orgOffset = 0;
        this.addrOffset = 0;
    }

    /**
     * Returns false when the next organization page is already cached and only orgPage moved.
     * Returns true when the page must be fetched; from page 1, orgOffset then becomes (1 + 1) * 10
     * = 20.
     */
    public final boolean nextPage() {
        this.pagingMode = 1;
        this.addrPagingMode = 0;
        if (this.resultPages.hasOrgPage(this.resultPages.orgPage + 1)) {
            ++this.resultPages.orgPage;
            return false;
        }
        this.orgOffset = (this.resultPages.orgPage + 1) * 10;
        return true;
    }

    /**
     * Mirrors nextPage going backwards: from page 2 a fetch uses offset 10. orgsAvailable is set
     * again because going back means a later page exists.
     */
    public final boolean prevPage() {
        this.pagingMode = 2;
        this.addrPagingMode = 0;
        if (this.resultPages.hasOrgPage(this.resultPages.orgPage - 1)) {
            --this.resultPages.orgPage;
            return false;
        }
        this.orgOffset = (this.resultPages.orgPage - 1) * 10;
        this.orgsAvailable = true;
        return true;
    }

    /**
     * Address counterpart of nextPage. It also clears the organization paging mode so the request
     * asks for addresses only.
     */
    public final boolean nextAddressPage() {
        this.addrPagingMode = 1;
        this.pagingMode = 0;
        if (this.resultPages.hasAddrPage(this.resultPages.addrPage + 1)) {
            ++this.resultPages.addrPage;
            return false;
        }
        this.addrOffset = (this.resultPages.addrPage + 1) * 10;
        return true;
    }

    /**
     * Address counterpart of prevPage. From address page 2 a fetch uses offset 10.
     */
    public final boolean prevAddressPage() {
        this.addrPagingMode = 2;
        this.pagingMode = 0;
        if (this.resultPages.hasAddrPage(this.resultPages.addrPage - 1)) {
            --this.resultPages.addrPage;
            return false;
        }
        this.addrOffset = (this.resultPages.addrPage - 1) * 10;
        this.addrsAvailable = true;
        return true;
    }

    /**
     * True only for an index inside the address list whose entry is non-null and has kind
     * "street". Out-of-range indexes give false.
     */
    public final boolean isStreetAt(int i) {
        if (i >= 0 && i < this.resultPages.addressCount() && this.resultPages.getAddress(i) != null && this.resultPages.getAddress(i).kind.equals("street")) {
            return true;
        }
        return false;
    }

    /**
     * Moves entry to the front, removing equal copies first. When 20 entries are already stored,
     * the oldest is dropped; for example, a 21st distinct query evicts the last one. The store is
     * saved on every call.
     */
    private void addToHistory(String entry) {
        Enumeration e;
        String item;
        for (e = this.history.elements(); e.hasMoreElements(); ) {
            if ((item = (String) e.nextElement()).equals(entry)) {
                this.history.removeElement(item);
            }
        }
        if (this.history.size() >= 20) {
            this.history.removeElement(this.history.lastElement());
        }
        this.history.insertElementAt(entry, 0);
        this.historyStore.saveRecords();
    }

    /**
     * Returns true when the response was parsed. It records pQuery, unpacks packed data, and
     * stores the parsed lists in resultPages.
     */
    public final boolean handleSearchResponse(byte[] data, String pQuery) {
        boolean parseError = true;
        try {
            Vector addressList;
            Vector organizationList;
            this.query = pQuery;
            data = MiscUtil.unpackIfPacked(data);
            addressList = new Vector();
            organizationList = new Vector();
            parseError = SearchManager.parseSearchXml(data, addressList, organizationList, false);
            // Rebuilds the marker icons from region x 46 when the image variant for the current
            // isMts value is missing from the cache.
            if (AppConfig.operatorIndex == 0 && (ImageCache.instance.getImage("search_m1") == null && isMts || ImageCache.instance.getImage("search1") == null && !isMts)) {
                int[] arr = new int[]{46, 0, 19, 24};
                iconsLoaded = false;
                SearchManager.loadSearchIcons(arr);
            }
            if (!parseError) {
                // A paging request that comes back empty marks that section as exhausted and keeps
                // the pages already held, so the list does not go blank.
                if (addrPagingMode == 1 && addressList.isEmpty()) {
                    addrsAvailable = false;
                } else if (pagingMode == 1 && organizationList.isEmpty()) {
                    orgsAvailable = false;
                } else {
                    if (!organizationList.isEmpty()) {
                        Placemark[] orgs = new Placemark[organizationList.size()];
                        organizationList.copyInto(orgs);
                        // On OutOfMemoryError, memory is freed and the store is retried once. A
                        // second failure shows a dialog and clears the paging modes, yet the
                        // method still returns true because the parse itself succeeded.
                        try {
                            resultPages.setOrganizations(orgs);
                        } catch (OutOfMemoryError e) {
                            AppConfig.freeMemory();
                            try {
                                resultPages.setOrganizations(orgs);
                            } catch (OutOfMemoryError e2) {
                                AppConfig.freeMemory();
                                FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
                                pagingMode = 0;
                                addrPagingMode = 0;
                            }
                        }
                    }
                    if (!addressList.isEmpty()) {
                        PlaceInfo[] addrs = new PlaceInfo[addressList.size()];
                        addressList.copyInto(addrs);
                        resultPages.setAddresses(addrs);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Out of memory anywhere else in the block clears all pages, shows a dialog and
            // returns false.
            resultPages.clear();
            AppConfig.freeMemory();
            FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
            pagingMode = 0;
            addrPagingMode = 0;
            return false;
        } catch (Throwable localThrowable) {
        }
        // parseError starts true, so it is still true when a Throwable was swallowed before
        // parsing finished. Both that case and a failed parse clear the pages and show an error
        // dialog.
        if (parseError) {
            resultPages.clear();
            FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
            pagingMode = 0;
            addrPagingMode = 0;
            return false;
        }
        return true;
    }

    /**
     * Chooses how to present what handleSearchResponse stored. While paging a section that has
     * results, the list screen is opened or refreshed for that section. Otherwise, results on one
     * side only go through showList, no results at all show a dialog, and results on both sides
     * follow defaultView.
     */
    public final void showResults(Screen form) {
        if (pagingMode == 0 || resultPages.orgCount() == 0) {
            if (addrPagingMode == 0 || resultPages.addressCount() == 0) {
                if (resultPages.orgCount() == 0 || resultPages.addressCount() == 0) {
                    if (resultPages.orgCount() != 0 && resultPages.addressCount() == 0) {
                        showOrganizations(form);
                    } else if (resultPages.addressCount() != 0 && resultPages.orgCount() == 0) {
                        if (showList == 1) {
                            openMap(form, true);
                        } else if (showList == 0 || resultPages.addressCount() == 1 && !resultPages.getAddress(0).kind.equals("street")) {
                            viewState = 1;
                            showAddress(0);
                            FormManager.instance.removeElement(form);
                        }
                    } else if (resultPages.addressCount() == 0 && resultPages.orgCount() == 0) {
                        FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", "\u041eK", null);
                    }
                } else if (defaultView == 0) {
                    showAddresses(form);
                } else if (defaultView == 1) {
                    showOrganizations(form);
                } else {
                    // Without a defaultView, the first organization decides. If it has a category,
                    // organizations are shown when it lies within 40000 of the map center and
                    // addresses when it lies farther. If it has no category, the first address is
                    // measured instead, and a far address switches to organizations.
                    Placemark organization = this.resultPages.getOrganization(0);
                    boolean orgFar = false;
                    boolean addrFar = false;
                    if (organization.hasCategory) {
                        GeoPoint location = locationService.getCenterGeo();
                        GeoPoint target = organization.position;
                        int distance = (int) Mercator.distance(location.lat, location.lon, target.lat, target.lon);
                        orgFar = distance > 40000;
                    } else {
                        GeoPoint location = locationService.getCenterGeo();
                        GeoPoint target = this.resultPages.getAddress(0).location;
                        int distance = (int) Mercator.distance(location.lat, location.lon, target.lat, target.lon);
                        addrFar = distance > 40000;
                    }
                    if (organization.hasCategory && !orgFar || addrFar) {
                        showOrganizations(form);
                    } else {
                        showAddresses(form);
                    }
                }
            } else {
                openMap(form, true);
            }
        } else {
            openMap(form, false);
        }
        // The paging modes are consumed here, so the next response counts as a new search unless a
        // paging call runs again.
        this.pagingMode = 0;
        this.addrPagingMode = 0;
    }

    /**
     * Uses the list screen when showList is 1. Otherwise it closes the form and puts the first
     * address on the map.
     */
    private void showAddresses(Screen form) {
        if (showList == 1) {
            openMap(form, true);
            return;
        }
        FormManager.instance.removeElement(form);
        this.viewState = 1;
        this.showAddress(0);
    }

    /**
     * Uses the list screen when showList is 1. With showList 0, or a single organization, it
     * closes the form and selects the first organization; otherwise nothing changes and the form
     * stays.
     */
    private void showOrganizations(Screen form) {
        if (showList == 1) {
            openMap(form, false);
            return;
        }
        if (showList == 0 || this.resultPages.orgCount() == 1) {
            FormManager.instance.removeElement(form);
            this.viewState = 0;
            this.selectIndex(0);
        }
    }

    /**
     * Replaces a MapForm with a new SearchListScreen that starts at the top and shows addresses or
     * organizations as asked. An already open list screen is only refreshed, and any other form is
     * left alone.
     */
    private static void openMap(Screen form, boolean showAddrs) {
        SearchListScreen list;
        if (form instanceof MapForm) {
            FormManager.instance.removeElement(form);
            SearchListScreen.savedFocusIndex = 0;
            SearchListScreen.showingAddresses = showAddrs;
            list = new SearchListScreen();
            list.layoutContent();
            FormManager.instance.addElement(list);
        } else if (form instanceof SearchListScreen) {
            ((SearchListScreen) form).refreshList();
        }
    }

    /**
     * Expects a response holding at least one address object; returns true and sets viewState 2 on
     * success. On a parse error it leaves an empty currentResult and returns false. Parsing with
     * skipMtsFlag false also updates isMts.
     */
    public final boolean loadDetails(byte[] data) {
        resetCurrent();
        Vector addresses = new Vector();
        if (SearchManager.parseSearchXml(data, addresses, new Vector(), false)) {
            this.currentResult = new PlaceInfo();
            return false;
        }
        this.currentResult = (PlaceInfo) addresses.elementAt(0);
        this.viewState = 2;
        return true;
    }

    /**
     * Does nothing when the current result has no houses. Otherwise it narrows the result to house
     * resultIndex and shows it.
     */
    public final void selectResult(int resultIndex) {
        if (this.currentResult.points.length != 0) {
            setDetailsFrom(this.currentResult, resultIndex);
            this.showCurrentResult();
        }
    }

    /**
     * Marker kinds follow showOnMap and selectIndex: 4 is the current-result marker, 3 an address
     * marker, 2 organization markers. Kind 2 is removed only after the mode update.
     */
    public final void resetSearch() {
        this.viewState = -1;
        this.resetCurrent();
        this.resultPages.clear();
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 4);
            MapMarkers.getInstance().removeType((byte) 3);
        }
        MapMarkers.updateMode(2);
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 2);
        }
    }

    /**
     * Shows the single current result as a kind 4 marker.
     */
    public final void showCurrentResult() {
        this.viewState = 2;
        this.showOnMap(new PlaceInfo[]{this.currentResult}, 0, true);
    }

    /**
     * Shows address index of the current page as a kind 3 marker.
     */
    public final void showAddress(int index) {
        this.viewState = 1;
        this.showOnMap(this.resultPages.addressArray(), index, false);
    }

    /**
     * Puts every organization of the current page on the map as kind 2 markers and centers on
     * index, zooming by its id when that id is not -1. An index of -1 centers nothing and keeps
     * selectedIndex.
     */
    public final void selectIndex(int index) {
        this.viewState = 0;
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 4);
            MapMarkers.getInstance().removeType((byte) 3);
        }
        int orgCount;
        Placemark[] orgs = new Placemark[orgCount = resultPages.orgCount()];
        System.arraycopy(resultPages.organizationArray(), 0, orgs, 0, orgCount);
        SortableRecord[] records = new SortableRecord[orgCount];
        for (int i = 0; i < orgCount; ++i) {
            Point point = Mercator.toPoint(orgs[i].position);
            if (i == index) {
                this.selectedIndex = index;
                locationService.centerOn(point);
                Placemark org = resultPages.getOrganization(i);
                if (org.id != -1) {
                    locationService.centerOnZoom(point, org.id);
                } else {
                    locationService.centerOn(point);
                }
            }
            records[i] = new SortableRecord();
            // The label is iconUrl, the formatted bold name built by parseSearchXml. The projected
            // x and y go into the timestamp and priority fields.
            records[i].label = orgs[i].iconUrl;
            records[i].timestamp = point.x;
            records[i].priority = point.y;
        }
        for (int i = 0; i < records.length; ++i) {
            records[i].code = i;
            records[i].label = records[i].label;
            records[i].kind = (byte) 2;
        }
        MapMarkers.getInstance().addItems((byte) 2, records);
        // showObject runs only for indexes above 0; index 0 is only centered.
        if (index > 0) {
            MapControl.instance.showObject(records[index]);
        }
        MapMarkers.mode = 2;
        MapCanvas C;
        (C = MapCanvas.getInstance()).removeTask(MapScreen.backCommandId);
        MapScreen.backCommandId = C.scheduleOnce(MapScreen.getInstance(), 3000);
        this.showHint();
        // Passes center false for index -1, so showHouse then only refreshes the hint.
        this.showHouse(this.selectedIndex, index != -1);
    }

    /**
     * Cycles within the first 10 organizations. With 12 organizations and selectedIndex 9, the
     * step gives 10, which wraps to 0.
     */
    public final void nextHouse() {
        ++this.selectedIndex;
        int orgCount = resultPages.orgCount();
        int maxResults = 10;
        if (orgCount > maxResults) {
            orgCount = maxResults;
        }

        if (this.selectedIndex >= orgCount) {
            this.selectedIndex = 0;
        }
        this.showHouse(this.selectedIndex, true);
    }

    /**
     * Stepping back from 0 wraps to min(orgCount, 10) - 1; for example, three organizations give
     * 2.
     */
    public final void prevHouse() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            int orgCount = this.resultPages.orgCount();
            int maxResults = 10;
            if (orgCount > maxResults) {
                orgCount = maxResults;
            }
            this.selectedIndex = orgCount - 1;
        }
        this.showHouse(this.selectedIndex, true);
    }

    /**
     * Sets the selection. When center is true, it also centers the map on that organization and
     * adds a kind 2 marker carrying its index.
     */
    public final void showHouse(int index, boolean center) {
        this.selectedIndex = index;
        if (center) {
            Placemark org;
            Point point = Mercator.toPoint((org = resultPages.getOrganization(this.selectedIndex)).position);
            locationService.centerOn(point);
            MapMarkers.getInstance().addCustomItem((byte) 2, point, org.iconUrl, this.selectedIndex);
        }
        this.showHint();
        MapMarkers.mode = 2;
    }

    /**
     * True only for a full page of 10 organizations when either the server may have more
     * (orgsAvailable) or orgPage is below the size of resultPages.organizations minus one.
     */
    public final boolean hasMoreOrgs() {
        if (resultPages.orgCount() == 10 && (orgsAvailable || resultPages.orgPage < (resultPages.organizations != null ? resultPages.organizations.size() : 0) - 1)) {
            return true;
        }
        return false;
    }

    /**
     * True on any organization page after the first.
     */
    public final boolean hasPrevOrgs() {
        if (resultPages.orgPage != 0) {
            return true;
        }
        return false;
    }

    /**
     * Address counterpart of hasMoreOrgs, using addrsAvailable and resultPages.addresses.
     */
    public final boolean hasMoreAddrs() {
        if (resultPages.addressCount() == 10 && (addrsAvailable || resultPages.addrPage < (resultPages.addresses != null ? resultPages.addresses.size() : 0) - 1)) {
            return true;
        }
        return false;
    }

    public final boolean hasPrevAddrs() {
        if (resultPages.addrPage != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mutates the object in place. id comes from sortOrder, which parseSearchXml fills from the
     * houses zoomid; location and street come from house index; summary is rebuilt from those
     * fields.
     */
    public static void setDetailsFrom(PlaceInfo currentResult, int index) {
        currentResult.kind = "house";
        currentResult.id = currentResult.sortOrder;
        currentResult.location = currentResult.points[index];
        currentResult.street = currentResult.tags[index];
        currentResult.summary = currentResult.describe(false, 0);
    }

    private void resetCurrent() {
        this.currentResult = new PlaceInfo();
    }

    public final void reselect() {
        this.selectIndex(this.selectedIndex);
    }

    /**
     * False only when both sections are empty.
     */
    public final boolean hasResults() {
        if (this.resultPages.orgCount() == 0 && this.resultPages.addressCount() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Saves an empty history. mtsSeeded is kept, so the constructor does not seed the entry again.
     */
    public final void clearHistory() {
        this.history.removeAllElements();
        this.historyStore.saveRecords();
    }

    /**
     * True only while organizations are shown and more than one exists. hasSeveralHouses below
     * checks the same condition.
     */
    public final boolean hasMultipleHouses() {
        if (this.viewState == 0 && this.resultPages.orgCount() > 1) {
            return true;
        }
        return false;
    }

    public final boolean hasSeveralHouses() {
        if (this.viewState == 0 && this.resultPages.orgCount() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds the loader for a searchnearby request around pPoint, or around the map center when
     * pPoint is null. cacheOnly asks for up to 1000 houses with loader type 8; otherwise it builds
     * a paged request of type 7.
     */
    public final HttpLoader buildSearchUrl(String query, GeoPoint pPoint, boolean cacheOnly) {
        if (pPoint == null) {
            pPoint = locationService.getCenterGeo();
        }
        GeoPoint queryPoint = pPoint;
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(StartupConfig.searchHost);
        urlBuffer.append("/searchnearby?ll=");

        GeoPoint location;
        // While another page exists, the stored center is sent even if the map has moved, so pages
        // stay consistent.
        if (hasMoreOrgs() || hasMoreAddrs()) {
            location = lastLocation;
        } else {
            lastLocation = queryPoint;
            location = queryPoint;
        }
        urlBuffer.append(MiscUtil.formatDouble(location.lat));
        urlBuffer.append(",");
        urlBuffer.append(MiscUtil.formatDouble(location.lon));
        urlBuffer.append("&what=").append(UrlEncoder.encode(query));

        if (cacheOnly) {
            urlBuffer.append("&gethouses");
            int resultsPerPage = 1000;
            urlBuffer.append("&results=").append(resultsPerPage);
            int skip = 0;
            urlBuffer.append("&skip=").append(skip);
        } else {
            // The section being paged gets 10 results and the other gets 0 with its offset reset.
            // For example, pagingMode 1 with orgOffset 20 sends
            // results=0&skip=0&oresults=10&oskip=20.
            int addrResults = 10;
            if (addrPagingMode != 0) {
                addrResults = 0;
                orgOffset = 0;
            }

            int orgResults = 10;
            if (pagingMode != 0) {
                orgResults = 0;
                addrOffset = 0;
            }

            urlBuffer.append("&results=").append(orgResults);
            urlBuffer.append("&skip=").append(addrOffset);
            urlBuffer.append("&oresults=").append(addrResults);
            urlBuffer.append("&oskip=").append(orgOffset);
            urlBuffer.append("&org");
            // Only a first-page request is recorded, so paging does not reorder the history.
            if (addrOffset == 0 && orgOffset == 0) {
                addToHistory(query);
            }
        }

        GeoPoint myLocation = null;
        // The device position comes from GPS when it is active, otherwise from cell data when it
        // is readable. With neither, no my parameter is sent.
        if (GpsTracker.gpsActive) {
            myLocation = new GeoPoint(GpsTracker.getInstance().currentLat, GpsTracker.getInstance().currentLon);
        } else if (CellLocationTracker.readCellInfo() != null) {
            myLocation = CellLocationTracker.getInstance().getLocation();
        }

        if (myLocation != null) {
            urlBuffer.append("&my=");
            urlBuffer.append(MiscUtil.formatDouble(myLocation.lat));
            urlBuffer.append(",");
            urlBuffer.append(MiscUtil.formatDouble(myLocation.lon));
        }

        urlBuffer.append("&ver=3");
        urlBuffer.append("&").append(StartupConfig.buildUuidParams());
        urlBuffer.append("&gzip");

        String url = urlBuffer.toString();
        byte dataType = cacheOnly ? (byte) 8 : (byte) 7;
        return new HttpLoader(url, null, dataType);
    }

    /**
     * Fills addresses and organizations from a search XML document; either vector may be null to
     * skip that section. Returns true on error, which is the reverse of the usual convention. A
     * null parser or a root other than "result" counts as an error and returns true. As
     * side effects it sets the static defaultView and showList and, unless skipMtsFlag is set, the
     * isMts flag.
     */
    public static boolean parseSearchXml(byte[] xmlData, Vector addresses, Vector organizations, boolean skipMtsFlag) {
        XmlParser parser = XmlUtils.createParser(xmlData);
        // isMts starts each parse as false, so a response without the attribute clears it.
        if (AppConfig.operatorIndex == 0 && !skipMtsFlag) {
            SearchManager.isMts = false;
        }
        try {
            if (parser == null) {
                return true;
            }
            String token = XmlUtils.findFirstText(parser);
            // The first text token must be result; anything else is reported as an error.
            if (token.compareTo("result") != 0) {
                return true;
            }
            // Each element loop below runs until findTextUntil returns null for its enclosing
            // element.
            String section = XmlUtils.findTextUntil(token, parser);
            while (section != null) {
                String value;
                if (section.compareTo("meta") == 0) {
                    String itemName;
                    int attrCount;
                    if (AppConfig.operatorIndex == 0) {
                        attrCount = parser.attributeCount;
                        int mtsField = 0;
                        while (mtsField < attrCount) {
                            // A value of 1 sets isMts. Any other number, or text that does not
                            // parse, clears it.
                            if ("mts".equals(parser.getAttributeName(mtsField))) {
                                String rawValue = parser.getAttributeValue(mtsField);
                                if (!skipMtsFlag) {
                                    try {
                                        SearchManager.isMts = Integer.parseInt(rawValue) == 1;
                                    } catch (Exception e) {
                                        SearchManager.isMts = false;
                                    }
                                }
                            }
                            ++mtsField;
                        }
                    }
                    itemName = XmlUtils.findTextUntil(section, parser);
                    while (itemName != null) {
                        if (itemName.compareTo("defaultview") == 0) {
                            // Matched case-insensitively. Other values leave defaultView
                            // unchanged.
                            value = XmlUtils.readTextAfter(parser).toLowerCase();
                            if (value.equals("addresses")) {
                                defaultView = 0;
                            } else if (value.equals("organizations")) {
                                defaultView = 1;
                            }
                        } else if (itemName.compareTo("showlist") == 0) {
                            // A non-numeric showlist throws and is reported as an error by the
                            // catch below.
                            showList = Integer.parseInt(XmlUtils.readTextAfter(parser));
                        }
                        itemName = XmlUtils.findTextUntil(section, parser);
                    }
                } else if (section.compareTo("addresses") == 0 && addresses != null) {
                    value = XmlUtils.findTextUntil(section, parser);
                    while (value != null) {
                        if (value.compareTo("object") == 0) {
                            PlaceInfo place = new PlaceInfo();
                            int attrCount = parser.attributeCount;
                            for (int attrIndex = 0; attrIndex < attrCount; ++attrIndex) {
                                String attrName = parser.getAttributeName(attrIndex);
                                String attrValue = parser.getAttributeValue(attrIndex);
                                // Empty attribute values are skipped, so the PlaceInfo defaults
                                // remain.
                                if (attrValue.length() != 0) {
                                    if (attrName.compareTo("kind") == 0) {
                                        place.kind = attrValue.toLowerCase();
                                    } else if (attrName.compareTo("ll") == 0) {
                                        // ll is split at the first comma: "55.7,37.6" gives lat
                                        // 55.7 and lon 37.6. A value without a comma throws and
                                        // fails the whole parse.
                                        int splitPos = attrValue.indexOf(",");
                                        String latText = attrValue.substring(0, splitPos);
                                        String lonText = attrValue.substring(splitPos + 1);
                                        place.location.lat = Double.parseDouble(latText);
                                        place.location.lon = Double.parseDouble(lonText);
                                    } else if (attrName.compareTo("zoomid") == 0) {
                                        place.id = Integer.parseInt(attrValue);
                                    } else if (attrName.compareTo("title") == 0) {
                                        place.title = attrValue;
                                    } else if (attrName.compareTo("subtitle") == 0) {
                                        place.details = attrValue;
                                    }
                                }
                            }
                            String placeField = XmlUtils.findTextUntil(value, parser);
                            while (placeField != null) {
                                if (placeField.compareTo("fullname") == 0) {
                                    // The fullname text is read and discarded only to move the
                                    // parser past it.
                                    XmlUtils.readTextAfter(parser);
                                } else if (placeField.compareTo("displayname") == 0) {
                                    place.summary = XmlUtils.readTextAfter(parser);
                                } else if (placeField.compareTo("houses") == 0) {
                                    // Defaults to sortOrder -1 and empty arrays when there is no
                                    // zoomid or no house.
                                    place.sortOrder = -1;
                                    place.points = new GeoPoint[0];
                                    place.tags = new String[0];
                                    int houseAttrCount = parser.attributeCount;
                                    for (int attrIndex = 0; attrIndex < houseAttrCount; ++attrIndex) {
                                        if (parser.getAttributeName(attrIndex).compareTo("zoomid") != 0) continue;
                                        place.sortOrder = Integer.parseInt(parser.getAttributeValue(attrIndex));
                                    }
                                    Vector tags = new Vector();
                                    Vector points = new Vector();
                                    for (String houseField = XmlUtils.findTextUntil(placeField, parser); houseField != null; houseField = XmlUtils.findTextUntil(placeField, parser)) {
                                        GeoPoint point;
                                        int splitPos;
                                        String latText;
                                        String lonText;
                                        if (houseField.compareTo("house") != 0) continue;
                                        // Each ll attribute adds a point and each house adds one
                                        // tag from its text, so points and tags line up only when
                                        // every house has exactly one ll.
                                        int llAttrCount = parser.attributeCount;
                                        for (int houseAttrIndex = 0; houseAttrIndex < llAttrCount; ++houseAttrIndex) {
                                            if (parser.getAttributeName(houseAttrIndex).compareTo("ll") != 0) continue;
                                            String llValue = parser.getAttributeValue(houseAttrIndex);
                                            splitPos = llValue.indexOf(",");
                                            latText = llValue.substring(0, splitPos);
                                            lonText = llValue.substring(splitPos + 1);
                                            point = new GeoPoint();
                                            point.lat = Double.parseDouble(latText);
                                            point.lon = Double.parseDouble(lonText);
                                            points.addElement(point);
                                        }
                                        String tagValue = XmlUtils.readTextAfter(parser);
                                        tags.addElement(tagValue);
                                    }
                                    place.points = new GeoPoint[points.size()];
                                    points.copyInto(place.points);
                                    place.tags = new String[tags.size()];
                                    tags.copyInto(place.tags);
                                }
                                placeField = XmlUtils.findTextUntil(value, parser);
                            }
                            addresses.addElement(place);
                        }
                        value = XmlUtils.findTextUntil(section, parser);
                    }
                } else if (section.compareTo("organizations") == 0 && organizations != null) {
                    value = XmlUtils.findTextUntil(section, parser);
                    // Reflects the last category text of the latest categories element. It applies
                    // only to organization objects that come after that element.
                    boolean hasCategories = false;
                    while (value != null) {
                        if (value.compareTo("categories") == 0) {
                            for (String categoryField = XmlUtils.findTextUntil(value, parser); categoryField != null; categoryField = XmlUtils.findTextUntil(value, parser)) {
                                if (categoryField.compareTo("category") != 0) continue;
                                String categoryValue = XmlUtils.readTextAfter(parser);
                                hasCategories = categoryValue.length() != 0;
                            }
                        } else if (value.compareTo("object") == 0) {
                            Placemark org = new Placemark();
                            org.hasCategory = hasCategories;
                            int orgAttrCount = parser.attributeCount;
                            for (int orgIndex = 0; orgIndex < orgAttrCount; ++orgIndex) {
                                String typeName = parser.getAttributeName(orgIndex);
                                String typeValue = parser.getAttributeValue(orgIndex);
                                if (typeValue.length() != 0) {
                                    if (typeName.compareTo("kind") == 0) {
                                        // Organization kind attributes are matched here, but
                                        // nothing is stored for them.
                                        typeValue.toLowerCase();
                                    } else if (typeName.compareTo("ll") == 0) {
                                        int splitPos = typeValue.indexOf(",");
                                        String latText = typeValue.substring(0, splitPos);
                                        String lonText = typeValue.substring(splitPos + 1);
                                        org.position.lat = Double.parseDouble(latText);
                                        org.position.lon = Double.parseDouble(lonText);
                                    } else if (typeName.compareTo("zoomid") == 0) {
                                        org.id = Integer.parseInt(typeValue);
                                    }
                                }
                            }
                            String orgField = XmlUtils.findTextUntil(value, parser);
                            while (orgField != null) {
                                if (orgField.compareTo("address") == 0) {
                                    // The address element's text becomes name, and its postalCode
                                    // attribute becomes description.
                                    int addressAttrCount = parser.attributeCount;
                                    for (int addressAttrIndex = 0; addressAttrIndex < addressAttrCount; ++addressAttrIndex) {
                                        String attrName = parser.getAttributeName(addressAttrIndex);
                                        String attrValue = parser.getAttributeValue(addressAttrIndex);
                                        if (attrName.compareTo("postalCode") != 0) continue;
                                        org.description = attrValue;
                                    }
                                    org.name = XmlUtils.readTextAfter(parser);
                                } else if (orgField.compareTo("name") == 0) {
                                    // The name element goes into source, which feeds the bold
                                    // title built below.
                                    org.source = XmlUtils.readTextAfter(parser);
                                } else if (orgField.compareTo("categories") == 0) {
                                    String CategoryField;
                                    Vector tags = new Vector();
                                    for (CategoryField = XmlUtils.findTextUntil(orgField, parser); CategoryField != null; CategoryField = XmlUtils.findTextUntil(orgField, parser)) {
                                        String categoryValue;
                                        if (CategoryField.compareTo("category") != 0) continue;
                                        categoryValue = XmlUtils.readTextAfter(parser);
                                        tags.addElement(categoryValue);
                                    }
                                    org.tags = new String[tags.size()];
                                    tags.copyInto(org.tags);
                                } else if (orgField.compareTo("phones") == 0) {
                                    String infoField;
                                    Vector phones = new Vector();
                                    for (infoField = XmlUtils.findTextUntil(orgField, parser); infoField != null; infoField = XmlUtils.findTextUntil(orgField, parser)) {
                                        String infoValue;
                                        int phoneAttrCount;
                                        if (infoField.compareTo("phone") != 0) continue;
                                        // A phone without an info attribute keeps an empty info
                                        // string.
                                        infoValue = "";
                                        phoneAttrCount = parser.attributeCount;
                                        for (int phoneAttrIndex = 0; phoneAttrIndex < phoneAttrCount; ++phoneAttrIndex) {
                                            String phoneAttrName = parser.getAttributeName(phoneAttrIndex);
                                            String phoneAttrValue = parser.getAttributeValue(phoneAttrIndex);
                                            if (phoneAttrName.compareTo("info") != 0) continue;
                                            infoValue = phoneAttrValue;
                                        }
                                        Phone phone = new Phone();
                                        phone.info = infoValue;
                                        phone.number = XmlUtils.readTextAfter(parser);
                                        phones.addElement(phone);
                                    }
                                    org.items = new Phone[phones.size()];
                                    phones.copyInto(org.items);
                                } else if (orgField.compareTo("url") == 0) {
                                    org.url = XmlUtils.readTextAfter(parser);
                                } else if (orgField.compareTo("hours") == 0) {
                                    org.hours = XmlUtils.readTextAfter(parser);
                                }
                                orgField = XmlUtils.findTextUntil(value, parser);
                            }
                            StringBuffer sb = new StringBuffer();
                            sb.append("<b>").append(org.source).append("</b>");
                            // The formatted bold title is kept in iconUrl and later used as the
                            // marker label.
                            org.iconUrl = MapControl.formatTitle(sb.toString());
                            organizations.addElement(org);
                        }
                        value = XmlUtils.findTextUntil(section, parser);
                    }
                }
                section = XmlUtils.findTextUntil(token, parser);
            }
            return false;
        } catch (Exception exc) {
            return true;
        }
    }

    /**
     * Reads a count and then that many UTF strings, skipping empty ones. It reads mtsSeeded only
     * when operatorIndex is 0, so the layout must match writeTo under the same operatorIndex.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        int i;
        int n = input.readInt();
        for (i = 0; i < n; ++i) {
            String s;
            if (!(s = input.readUTF()).equals("")) {
                this.history.addElement(s);
            }
        }
        if (AppConfig.operatorIndex == 0) {
            this.mtsSeeded = input.readBoolean();
        }
    }

    /**
     * Writes the count, each query in order with the newest first, and mtsSeeded only when
     * operatorIndex is 0.
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        output.writeInt(this.history.size());
        for (int i = 0; i < this.history.size(); ++i) {
            String s = (String) this.history.elementAt(i);
            output.writeUTF(s);
        }
        if (AppConfig.operatorIndex == 0) {
            output.writeBoolean(this.mtsSeeded);
        }
    }

    /**
     * Removes the organization markers, then centers on placesData[itemIndex], zooming by its id
     * when that id is not -1. It adds one marker of kind 4 when dynamic and kind 3 otherwise, and
     * sets the marker mode to match. An itemIndex of -1 only restarts the delayed task and the
     * hint.
     */
    private void showOnMap(PlaceInfo[] placesData, int itemIndex, boolean dynamic) {
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 2);
        }

        if (itemIndex != -1) {
            SortableRecord record;
            PlaceInfo info = placesData[itemIndex];
            Point point = Mercator.toPoint(info.location);
            if (info.id != -1) {
                locationService.centerOnZoom(point, info.id);
            } else {
                locationService.centerOn(point);
            }
            (record = new SortableRecord()).label = MapControl.formatTitle(info.describe(true, 0));
            record.timestamp = point.x;
            record.priority = point.y;
            record.code = itemIndex;
            record.kind = dynamic ? (byte) 4 : (byte) 3;
            MapMarkers.mode = record.kind;
            SortableRecord[] arr;
            (arr = new SortableRecord[1])[0] = record;
            MapMarkers.getInstance().addItems(arr[0].kind, arr);
        }

        MapCanvas C;
        (C = MapCanvas.getInstance()).removeTask(MapScreen.backCommandId);
        MapScreen.backCommandId = C.scheduleOnce(MapScreen.getInstance(), 3000);
        this.showHint();
    }
}
