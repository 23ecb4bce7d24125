package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search (query, result pages, cards, the map), the user points (categories, their points on
 * the map, the point card and its vote) and the report of a new point, as the user runs them;
 * then the rules they rest on: how a search answer is read, how pages are asked for and kept,
 * the query history, what opens after an answer, and the answers of the point service.
 */
public class SearchTest {
    /**
     * the point tests centre here again when they end, so the next test finds points around the
     * map centre
     */
    static final GeoPoint RED_SQUARE = new GeoPoint(55.7539, 37.6208);

    @BeforeClass
    public static void start() throws Exception {
        // the GPS notice comes once, some seconds after the start, over whatever is open: it is
        // answered first, so that it takes none of the keys below
        toMap();
    }

    // ---- the jobs

    @Test
    public void searchPagesOpensACardAndShowsItOnTheMap() throws Exception {
        centre(RED_SQUARE);
        MapForm form = form();
        // an empty query is not sent: the left key offers nothing
        key(SOFT_LEFT);
        Thread.sleep(300);
        assertSame(form, top());
        assertNull(SoftKeyController.getInstance().leftCommand);

        type("кафе");
        assertEquals("кафе", form.queryField.getText());
        // two presses of the left key send the query from the form
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        await("the result list", () -> top() instanceof SearchListScreen);
        SearchManager search = SearchManager.getInstance();
        ResultPages pages = search.resultPages;
        assertEquals("кафе", search.getHistory()[0]);
        // the first page of this answer holds ten organizations and no addresses
        assertEquals(10, pages.orgCount());
        assertEquals(0, pages.addressCount());
        assertTrue(rows().indexOf(pages.getOrganization(0).source) >= 0);
        String firstOfPage1 = pages.getOrganization(0).source;

        // "Следующие 10" is the row after the ten results
        for (int i = 0; i < 10; i++) {
            key(DOWN);
        }
        // fire on that row asks for the next page of organizations
        key(FIRE);
        // orgPage counts from 0, so 1 is the second page; a previous page exists from then on
        await("the second page", () -> pages.orgPage == 1 && pages.orgCount() == 10 && search.hasPrevOrgs());
        for (int i = 0; i < 10; i++) {
            key(DOWN);
        }
        key(FIRE);
        // the third page holds 3, so the answer has 10 + 10 + 3 = 23 organizations; a page shorter
        // than ten ends them
        await("the last page", () -> pages.orgPage == 2 && pages.orgCount() == 3);
        assertFalse(search.hasMoreOrgs());
        // a page replaces the one before: 3 organizations are held, not 23
        assertEquals(3, pages.organizations.size());
        assertFalse(firstOfPage1.equals(pages.getOrganization(0).source));

        // the card of the first organization of the page, then the map on it
        key(FIRE);
        pick("Информация");
        await("the organization card", () -> top() instanceof ObjectCardScreen2);
        final Placemark org = pages.getOrganization(0);
        String card = text(top());
        // the card shows the name, the hours and the first phone number
        assertTrue(card, card.indexOf(org.source) >= 0 && card.indexOf("Часы работы") >= 0 && card.indexOf(org.items[0].number) >= 0);
        // the left key of the card shows the organization on the map
        key(SOFT_LEFT);
        final Images map = Images.getInstance();
        final Point at = Mercator.toPoint(org.position);
        // 2 << zoomShift is two pixels of the current zoom in world units (zoomShift 3 gives 16);
        // viewState 0 is the organization view
        await("the map on the organization", () -> top() instanceof MapScreen && search.viewState == 0
                && Math.abs(map.getCenter().x - at.x) < 2 << map.getZoomShift() && Math.abs(map.getCenter().y - at.y) < 2 << map.getZoomShift());
    }

    @Test
    public void pointsOfTheChosenCategoriesShowAndTakeAVote() throws Exception {
        centre(RED_SQUARE);
        // the categories come with the first answer of the point service after the map is centred
        await("the categories", () -> PoiManager.categories != null);
        menu("Вид", "Точки...");
        await("the category list", () -> top() instanceof CategoriesScreen);
        // the camera off, the cafés on, the others as they are
        ListView list = (ListView) ((Screen) top()).content;
        for (int i = 0; i < PoiManager.categories.length; i++) {
            int id = PoiManager.categories[i].type;
            // a checkbox is toggled only when it differs from the wanted state: id 7 is toggled
            // when checked, id 12 when unchecked
            if ((id == 7 || id == 12) && ((CheckBoxItem) list.getItem(i)).checked == (id == 7)) {
                list.selectIndex(i);
                key(FIRE);
            }
        }
        // the left key confirms the list; the points are then asked for again
        key(SOFT_LEFT);
        await("the points of the chosen categories", () -> PoiManager.getInstance().hasPoints() && point(12) != null);
        PoiManager poi = PoiManager.getInstance();
        assertFalse(category(7).enabled);
        assertTrue(category(12).enabled);
        // only points of enabled categories are kept
        for (int i = 0; i < poi.getPoints().length; i++) {
            assertTrue(category(poi.getPoint(i).categoryIdx).enabled);
        }
        // the service's timings and texts came with the points
        assertEquals(15000, Poi.RETRY_DELAY);
        assertEquals(120000, Poi.SHORT_TIMEOUT);
        assertTrue(Poi.defaultText.length() > 0);

        // a point not voted on yet: the map on it selects it, fire opens its card
        Poi first = null;
        // walking from the end and keeping each match leaves the match with the lowest index
        for (int i = poi.getPoints().length - 1; i >= 0; i--) {
            first = poi.getPoint(i).vote == 0 && !poi.getPoint(i).noVoting ? poi.getPoint(i) : first;
        }
        final Poi works = first;
        // (no balloon of an earlier point is kept: a point of the same label would keep it)
        MapControl.instance.deselect(-1);
        MapMarkers.lastType = -1;
        final Images map = Images.getInstance();
        // the test waits for the animation to end before it reads the centre
        map.centerOn(works.tile);
        await("the map on the point", () -> !Images.animating && Math.abs(map.getCenter().x - works.tile.x) < 2 << map.getZoomShift());
        // a touch of the keys, as the user moves the map: it ends the search's own selection
        key(LEFT);
        key(RIGHT);
        // the selection's code is the point's index in getPoints, so the id is compared through it
        await("the point's balloon", () -> MapControl.instance.selected != null && MapControl.instance.selected.kind == 5
                && works.pointId.equals(PoiManager.getInstance().getPoint(MapControl.instance.selected.code).pointId));
        key(FIRE);
        await("the point card", () -> top() instanceof DetailScreen);
        assertTrue(text(top()).indexOf(works.content) >= 0);
        // the rows are found by their text only after the card is laid out
        assertTrue("the card's rows are laid out", ((Screen) top()).content.getHeight() > 0);
        rowAndFire("Подтвердить");
        // a confirm is vote 1 and stamps voteDate
        await("the vote taken", () -> byId(works.pointId).vote == 1 && byId(works.pointId).voteDate != null
                && text(top()).indexOf("Вы подтвердили точку") >= 0);
        // the service records a vote as "vote <id> <vote> <uuid>"
        assertTrue(served().indexOf("vote " + works.pointId + " 1 " + StartupConfig.uuid) >= 0);
    }

    @Test
    public void aReportedPointIsSentAndThenShown() throws Exception {
        await("the categories", () -> PoiManager.categories != null);
        centre(new GeoPoint(55.7512, 37.6105));
        // the category of the new point is off; sending the point turns it on
        PoiManager.getInstance().setCategoryEnabled(position(11), false);
        menu("Сообщить о точке...");
        // the left key takes the map centre as the place of the new point
        answer("Выберите точку на карте", SOFT_LEFT);
        await("the category choice", () -> text(top()).startsWith("Категория точки"));
        // only the categories that take points are offered; the traffic police post is one
        int row = 0;
        for (int i = 0; PoiManager.categories[i].type != 11; i++) {
            row += PoiManager.categories[i].editable ? 1 : 0;
        }
        ListView list = (ListView) ((Screen) top()).content;
        // exactly one category takes no points
        assertEquals(PoiManager.categories.length - 1, list.getItemCount());
        list.selectIndex(row);
        key(SOFT_LEFT);
        // the place is read before the comment is entered; the map does not move in between
        final GeoPoint place = Images.getInstance().getCenterGeo();
        enter("Комментарий к точке", "пост у моста");
        await("the new point shown", () -> own("пост у моста") != null);
        Poi added = own("пост у моста");
        assertEquals(11, added.categoryIdx);
        // 1e-5 degrees allows for the rounding of the sent coordinates
        assertEquals(place.lat, added.position.lat, 1e-5);
        assertEquals(place.lon, added.position.lon, 1e-5);
        assertTrue("its category is shown from now on", category(11).enabled);
        assertTrue("no vote on one's own point", added.noVoting);
        // the service records the category id, then the latitude as MiscUtil.formatDouble writes
        // it
        assertTrue(served().indexOf("11 " + MiscUtil.formatDouble(place.lat)) >= 0);
    }

    // ---- the rules

    @Test
    public void aSearchAnswerIsReadAndBadOnesFail() throws Exception {
        Vector addresses = new Vector(), orgs = new Vector();
        // parseSearchXml returns false for a good answer and true for a bad one
        assertFalse(SearchManager.parseSearchXml(xml("<result><meta><defaultview>Addresses</defaultview><showlist>1</showlist></meta>"
                + "<addresses><object kind=\"Street\" ll=\"55.75,37.61\" zoomid=\"14\" title=\"улица Ильинка\" subtitle=\"Москва\">"
                + "<fullname>Москва, улица Ильинка</fullname><displayname>Ильинка</displayname>"
                + "<houses zoomid=\"16\"><house ll=\"55.751,37.612\">1</house><house>2</house><house ll=\"55.752,37.613\">3</house></houses>"
                + "</object></addresses><organizations><categories><category>Кафе</category></categories>"
                + "<object ll=\"55.7,37.6\" zoomid=\"15\"><address postalCode=\"109012\">улица Ильинка, 4</address><name>Кафе</name>"
                + "<categories><category>Кафе</category><category>Бар</category></categories>"
                + "<phones><phone info=\"факс\">+7 1</phone><phone>+7 2</phone></phones><url>http://a.example</url><hours>24</hours></object>"
                + "<categories><category></category></categories><object ll=\"55.8,37.7\"><name>Бар</name></object>"
                + "</organizations></result>"), addresses, orgs, false));
        PlaceInfo street = (PlaceInfo) addresses.elementAt(0);
        // kind is taken in lower case
        assertEquals("street", street.kind);
        assertEquals(55.75, street.location.lat, 1e-9);
        // the object's zoomid goes to id, the houses' zoomid to sortOrder
        assertEquals(14, street.id);
        assertEquals("Ильинка", street.summary);
        assertEquals(16, street.sortOrder);
        // a house without a place adds a name but no point; the names shown follow the points
        assertEquals(2, street.points.length);
        assertEquals(3, street.tags.length);
        SearchManager search = SearchManager.getInstance();
        search.currentResult = street;
        assertEquals("2", search.getResultNames()[1]);
        // choosing a house gives the title with the house name, and the houses' zoom (16) replaces
        // the street's (14)
        SearchManager.setDetailsFrom(street, 1);
        assertEquals("улица Ильинка, 2", street.describe(false, 1));
        assertEquals(16, street.id);

        Placemark cafe = (Placemark) orgs.elementAt(0), bar = (Placemark) orgs.elementAt(1);
        assertEquals("Кафе", cafe.source);
        // for an organization, source holds the name, name the address, description the postal
        // code
        assertEquals("улица Ильинка, 4", cafe.name);
        assertEquals("109012", cafe.description);
        assertEquals("факс", cafe.items[0].info);
        assertEquals("+7 2", cafe.items[1].number);
        // a phone without info gets "" rather than null
        assertEquals("", cafe.items[1].info);
        assertEquals("24", cafe.hours);
        assertEquals("http://a.example", cafe.url);
        assertEquals(2, cafe.tags.length);
        assertTrue("a rubric of the answer marks what follows", cafe.hasCategory);
        assertFalse("an empty rubric clears the mark", bar.hasCategory);
        // an object without zoomid gets id -1
        assertEquals(-1, bar.id);

        // an ll that is not "lat,lon" fails the whole answer, as a showlist that is not a number
        // does
        assertTrue("ll without the comma", SearchManager.parseSearchXml(xml("<result><addresses><object ll=\"55.75 37.61\"/></addresses></result>"), new Vector(), new Vector(), false));
        assertTrue("showlist not a number", SearchManager.parseSearchXml(xml("<result><meta><showlist>yes</showlist></meta></result>"), new Vector(), new Vector(), false));
        Vector none = new Vector();
        // an answer with another root fails before anything is added to the vectors
        assertTrue("another root is an error", SearchManager.parseSearchXml(xml("<error><addresses><object ll=\"1,2\"/></addresses></error>"), none, none, false));
        assertEquals(0, none.size());
    }

    @Test
    public void pagesAreAskedForByKindAndKept() throws Exception {
        SearchManager search = fresh();
        ResultPages pages = search.resultPages;
        GeoPoint here = new GeoPoint(55.75, 37.62);
        // ll goes lat first with six decimals, the query percent-encoded; results/skip page the
        // addresses and oresults/oskip the organizations, ten each
        assertTrue(url(search.buildSearchUrl("кафе", here, false)).indexOf("?ll=55.750000,37.620000&what=%EA%E0%F4%E5&results=10&skip=0&oresults=10&oskip=0&org") >= 0);
        // handleSearchResponse returns true for an answer it takes, an empty one included
        assertTrue(search.handleSearchResponse(page(10, 10, 0), "кафе"));
        // a full page of ten means more may follow
        assertTrue(search.hasMoreOrgs() && search.hasMoreAddrs());
        assertFalse(search.hasPrevOrgs());

        // the next organizations: no addresses asked, and the centre of the query is kept
        assertTrue(search.nextPage());
        // the centre passed for a later page is ignored: the first query's centre is kept
        String next = url(search.buildSearchUrl("кафе", new GeoPoint(50, 30), false));
        // oskip is the page number times ten: page 1 skips 10, and results=0 asks for no addresses
        assertTrue(next, next.indexOf("?ll=55.750000,37.620000&what=%EA%E0%F4%E5&results=0&skip=0&oresults=10&oskip=10&org") >= 0);
        assertTrue(search.handleSearchResponse(page(0, 10, 10), "кафе"));
        assertEquals(1, pages.orgPage);
        assertEquals(0, pages.addrPage);
        assertEquals("org 10", pages.getOrganization(0).source);
        assertEquals("the addresses stay", 10, pages.addressCount());
        search.showResults(new Screen("x"));

        // an empty page ends the organizations and keeps what is there
        assertTrue(search.nextPage());
        // an empty page moves no page counter and keeps the ten held
        assertTrue(search.handleSearchResponse(page(0, 0, 0), "кафе"));
        assertFalse(search.hasMoreOrgs());
        assertEquals(1, pages.orgPage);
        assertEquals(10, pages.orgCount());
        search.showResults(new Screen("x"));
        // a page held is shown again without asking
        assertFalse(search.prevPage());
        assertEquals(0, pages.orgPage);
        assertEquals("org 0", pages.getOrganization(0).source);
        assertFalse(search.nextPage());
        assertEquals(1, pages.orgPage);

        // the next addresses: no organizations asked
        assertTrue(search.nextAddressPage());
        String addr = url(search.buildSearchUrl("кафе", here, false));
        // skip=10 for the second address page, oresults=0 for no organizations
        assertTrue(addr, addr.indexOf("&results=10&skip=10&oresults=0&oskip=0&org") >= 0);
        assertEquals("a later page is no new query", "кафе", search.getHistory()[0]);
        // a street's houses are asked for in one answer of up to 1000, from the start
        assertTrue(url(search.buildSearchUrl("улица Ильинка", here, true)).indexOf("&gethouses&results=1000&skip=0&") >= 0);
    }

    @Test
    public void theHistoryKeepsTwentyNewestOnceEachAndIsCleared() throws Exception {
        SearchManager search = fresh();
        search.clearHistory();
        GeoPoint here = new GeoPoint(55.75, 37.62);
        // 22 queries keep the 20 newest, q21 down to q2; q5 asked again moves to the front and is
        // not kept twice, so q5, q21, q20 … q6, q4, q3, q2
        for (int i = 0; i < 22; i++) {
            search.buildSearchUrl("q" + i, here, false);
        }
        search.buildSearchUrl("q5", here, false);
        String[] history = search.getHistory();
        assertEquals(20, history.length);
        assertEquals("q5", history[0]);
        assertEquals("q21", history[1]);
        assertEquals("q2", history[19]);
        // a new instance reads the history back from the phone's store
        SearchManager.clearInstance();
        assertEquals("kept in the phone", 20, SearchManager.getInstance().getHistory().length);
        assertEquals("q5", SearchManager.getInstance().getHistory()[0]);

        menu("Настройки", "Очистить историю");
        answer("История поиска будет удалена", SOFT_LEFT);
        // the history is emptied only after the question is answered
        await("the history emptied", () -> SearchManager.getInstance().getHistory().length == 0);
        SearchManager.clearInstance();
        assertEquals(0, SearchManager.getInstance().getHistory().length);
    }

    @Test
    public void theAnswerDecidesWhatOpens() throws Exception {
        // each case starts from the map with nothing over it
        home();
        SearchManager search = fresh();
        // showlist 1: the list, on the tab that defaultview names
        MapForm form = form();
        // defaultview names the tab of the list; showlist 1 opens the list
        search.handleSearchResponse(page(2, 3, 0, "<defaultview>addresses</defaultview><showlist>1</showlist>"), "q");
        search.showResults(form);
        assertTrue(top() instanceof SearchListScreen);
        assertTrue(SearchListScreen.showingAddresses);
        assertTrue(rows().indexOf("street 1") >= 0);
        home();

        // no showlist: several organizations leave the form, a single one goes to the map
        search = fresh();
        form = form();
        // showlist -1 with several organizations leaves the form on top
        search.handleSearchResponse(page(0, 3, 0, "<showlist>-1</showlist>"), "q");
        search.showResults(form);
        assertSame(form, top());
        search = fresh();
        search.handleSearchResponse(page(0, 1, 0, "<showlist>-1</showlist>"), "q");
        search.showResults(form);
        assertTrue(top() instanceof MapScreen);
        // viewState 0 is the organization view, 1 the address view
        assertEquals(0, search.viewState);
        // a single street is no answer to show; a single house is shown on the map
        search = fresh();
        form = form();
        search.handleSearchResponse(page(1, 0, 0, "<showlist>-1</showlist>"), "q");
        search.showResults(form);
        assertSame(form, top());
        search = fresh();
        // kind "house" of a single address opens the map in the address view
        search.handleSearchResponse(xml("<result><meta><showlist>-1</showlist></meta><addresses><object kind=\"house\" ll=\"55.7,37.6\" title=\"дом\"/></addresses></result>"), "q");
        search.showResults(form);
        assertTrue(top() instanceof MapScreen);
        assertEquals(1, search.viewState);
    }

    @Test
    public void categoriesKeepTheUsersChoiceAndIconsFollowIdsAndVotes() throws Exception {
        centre(RED_SQUARE);
        await("the categories", () -> PoiManager.categories != null && PoiManager.getInstance().hasPoints());
        PoiManager poi = PoiManager.getInstance();
        // positions and ids differ: id 2 at position 0 is turned off, id 11 at position 3 on
        poi.setCategoryEnabled(position(2), false);
        poi.setCategoryEnabled(position(11), true);
        assertFalse(category(2).enabled);
        // the categories asked for again: the user's choice wins over default_show
        PoiManager.categories = null;
        poi.requestPoints();
        await("the categories again, and points without id 2", () -> PoiManager.categories != null
                && PoiManager.getInstance().hasPoints() && point(2) == null && point(5) != null);
        assertFalse(category(2).enabled);
        assertTrue(category(11).enabled);
        // a category the user did not touch keeps the service's default
        assertTrue(category(5).enabled);
        // the icon is looked up by the id: a point not voted against has its category's icon
        poi = PoiManager.getInstance();
        Poi p = null;
        // p ends as the last point not voted against
        for (int i = 0; i < poi.getPoints().length; i++) {
            p = poi.getPoint(i).vote != -1 ? poi.getPoint(i) : p;
        }
        assertNotNull(ImageCache.instance.getImage(category(p.categoryIdx).normalIconKey));
        assertSame(ImageCache.instance.getImage(category(p.categoryIdx).normalIconKey), poi.getCategoryIcon(index(poi, p), p.categoryIdx));
        // with index -1 no point's vote is read, and the category's grey icon is given
        assertSame("no point: the grey icon", ImageCache.instance.getImage("poi12d"), poi.getCategoryIcon(-1, 12));
        // the tests share the categories: id 2 is turned on again for the later ones
        poi.setCategoryEnabled(position(2), true);
    }

    @Test
    public void thePointServiceErrorsAreShownAndChangeNothing() throws Exception {
        centre(RED_SQUARE);
        await("the points", () -> PoiManager.categories != null && PoiManager.getInstance().hasPoints());
        final PoiManager poi = PoiManager.getInstance();
        // a point of a category that takes none is refused: nothing is stored or turned on
        poi.setCategoryEnabled(position(7), false);
        poi.selectCategory(position(7));
        PoiManager.newPointLocation = new GeoPoint(55.752, 37.61);
        String before = served();
        poi.addPoint("x");
        await("the refusal", () -> message().indexOf("добавить нельзя") >= 0);
        assertFalse(category(7).enabled);
        // a refused point adds nothing to what the service recorded
        assertEquals(before, served());

        // a vote against: the points are asked for again and the point's icon greys
        Poi last = null;
        for (int i = 0; i < poi.getPoints().length; i++) {
            // last ends as the last point open to a vote
            last = poi.getPoint(i).noVoting ? last : poi.getPoint(i);
        }
        final String id = last.pointId;
        // a vote against is -1
        poi.vote(-1, id, "seed");
        await("the points again with the vote", () -> byId(id) != null && byId(id).vote == -1);
        Poi p = byId(id);
        PoiManager now = PoiManager.getInstance();
        assertSame(ImageCache.instance.getImage(category(p.categoryIdx).disabledIconKey), now.getCategoryIcon(index(now, p), p.categoryIdx));
        // a vote the service refuses: its text is shown and the point's own vote is dropped
        now.vote(0, id, "seed");
        await("the refusal of the vote", () -> message().indexOf("Неверный голос") >= 0);
        assertEquals(0, p.vote);
        assertNull(p.voteDate);

        // a view without points: none are kept (and a retry is due)
        centre(new GeoPoint(56.6, 38.9));
        PoiManager.getInstance().requestPoints();
        await("no points", () -> !PoiManager.getInstance().hasPoints());
        // the later tests expect the points around this centre
        centre(RED_SQUARE);
    }

    // ---- helpers

    /** Puts the map centre on the place, with nothing over the map. */
    static void centre(GeoPoint place) throws Exception {
        // home() first, so that no screen over the map takes the centring
        home();
        final Images map = Images.getInstance();
        final Point at = Mercator.toPoint(place);
        map.centerOn(at);
        // two pixels of the current zoom in world units either way
        await("the map centre", () -> Math.abs(map.getCenter().x - at.x) < 2 << map.getZoomShift()
                && Math.abs(map.getCenter().y - at.y) < 2 << map.getZoomShift());
    }

    /** Types lower-case letters with the keypad, as a phone user does (several presses per letter). */
    static void type(String text) throws Exception {
        // the letters of each digit key, 0 to 9; the n-th letter takes n + 1 presses, so in "кафе"
        // к is three presses of 4, е two presses of 3
        String[] keys = {" ", ".,?", "абвг", "деёжз", "ийкл", "мноп", "рсту", "фхцч", "шщъы", "ьэюя"};
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int n = keys[k].indexOf(c);
                if (n >= 0) {
                    // the same key twice in a row needs a pause, or the presses run on into one
                    // letter
                    if (k == last) {
                        Thread.sleep(700);
                    }
                    for (int i = 0; i <= n; i++) {
                        key('0' + k);
                    }
                    last = k;
                }
            }
        }
        // the last letter is taken only after the pause
        Thread.sleep(700);
    }

    /** The rows of the list on top (a result row holds a caption and a text). */
    static String rows() throws Exception {
        ListView list = (ListView) ((Screen) top()).content;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) {
            Component row = list.getItem(i);
            // a result row keeps its caption and text in fields of its own, read by reflection
            if (row instanceof ImageTextItem) {
                for (String name : new String[]{"caption", "text"}) {
                    b.append(((TextItem) field(row, name)).getText()).append(' ');
                }
            }
            b.append(text(row)).append('\n');
        }
        return b.toString();
    }

    /** Selects the row of the list on top that shows the text and fires it. */
    static void rowAndFire(String label) throws Exception {
        ListView list = (ListView) ((Screen) top()).content;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (text(list.getItem(i)).indexOf(label) >= 0) {
                list.selectIndex(i);
                key(FIRE);
                return;
            }
        }
        // a missing row fails the test instead of firing another row
        throw new AssertionError("no row " + label);
    }

    /** A search manager without results, as a new query starts. */
    static SearchManager fresh() {
        SearchManager search = SearchManager.getInstance();
        // both the results and the page counters are cleared
        search.resetSearch();
        search.resetPaging();
        return search;
    }

    /** The search form, opened from the map as the user opens it. */
    static MapForm form() throws Exception {
        home();
        // the right key opens the search form from the map
        key(SOFT_RIGHT);
        await("the search form", () -> top() instanceof MapForm);
        return (MapForm) top();
    }

    static byte[] page(int addresses, int orgs, int from) {
        // showlist 1 unless the test names other meta
        return page(addresses, orgs, from, "<showlist>1</showlist>");
    }

    /** An answer with that many streets and organizations, numbered from "from". */
    static byte[] page(int addresses, int orgs, int from, String meta) {
        StringBuffer b = new StringBuffer("<result><meta>" + meta + "</meta><addresses>");
        for (int i = from; i < from + addresses; i++) {
            // each object gets its own longitude from its number: i = 3 gives "55.75,37.63"
            b.append("<object kind=\"street\" ll=\"55.75,37.6").append(i).append("\" title=\"street ").append(i).append("\"/>");
        }
        b.append("</addresses><organizations>");
        for (int i = from; i < from + orgs; i++) {
            b.append("<object ll=\"55.75,37.6").append(i).append("\"><name>org ").append(i).append("</name></object>");
        }
        return xml(b.append("</organizations></result>").toString());
    }

    static String url(HttpLoader loader) throws Exception {
        // the url is kept in a private field of the loader
        return (String) field(loader, "url");
    }

    /** The text of the message box over the map ("" when none). */
    static String message() throws Exception {
        // messageBox is null when no box is shown
        Screen box = (Screen) field(MapScreen.getInstance(), "messageBox");
        return box == null ? "" : text(box);
    }

    /** What the stand-in recorded of added points and votes. */
    static String served() throws Exception {
        File log = new File(dir, "server/userpoi.txt");
        // nothing recorded yet reads as ""
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    static CategoryItem category(int id) {
        return PoiManager.categories[position(id)];
    }

    static int position(int id) {
        for (int i = 0; i < PoiManager.categories.length; i++) {
            if (PoiManager.categories[i].type == id) {
                return i;
            }
        }
        // an id that is not among the categories fails the test
        throw new AssertionError("no category " + id);
    }

    /** The first point of the category, or null. */
    static Poi point(int category) {
        Poi[] points = PoiManager.getInstance().getPoints();
        // getPoints may be null before the first answer
        for (int i = 0; points != null && i < points.length; i++) {
            if (points[i].categoryIdx == category) {
                return points[i];
            }
        }
        return null;
    }

    static Poi byId(String id) {
        Poi[] points = PoiManager.getInstance().getPoints();
        for (int i = 0; points != null && i < points.length; i++) {
            if (id.equals(points[i].pointId)) {
                return points[i];
            }
        }
        return null;
    }

    static Poi own(String comment) {
        Poi[] points = PoiManager.getInstance().getPoints();
        for (int i = 0; points != null && i < points.length; i++) {
            if (comment.equals(points[i].content)) {
                return points[i];
            }
        }
        return null;
    }

    static int index(PoiManager poi, Poi p) {
        for (int i = 0; i < poi.getPoints().length; i++) {
            if (poi.getPoint(i) == p) {
                return i;
            }
        }
        return -1;
    }
}
