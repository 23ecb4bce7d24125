/*
 * Keeps a set of user-contributed map points grouped into categories, and sends new points and
 * votes for existing ones. A category list is fetched first; applyCategories splits it into
 * persisted enabled and disabled type-id lists and a comma-joined id string. requestPoints then
 * asks for points inside the visible map bounds. onRequestComplete routes each response by
 * matching the loader id against the stored id for each request kind, then parses the XML. Points
 * are published to MapMarkers as kind 5, and timers are scheduled whose firing in onTimer requests
 * points again. Category choices are saved through RmsStorage; icon bytes go to a separate record
 * store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import yandexmaps.YandexMapsMidlet;

/**
 * Lazily created singleton. The XML helpers createParser, findFirstText, findTextUntil and
 * readTextAfter are called unqualified from here, including from a static method.
 */
public final class PoiManager extends XmlUtils implements Persistable, ChangeListener, CommandListener2
{
	private static PoiManager instance = null;
	/**
	 * Ids of the most recent loader of each kind. onRequestComplete compares the finished loader's
	 * id with these, so a reply to an older request of the same kind matches none and is ignored.
	 */
	private long pointsRequestId;
	private long categoryRequestId;
	private long addPointRequestId;
	private long voteRequestId;
	/**
	 * Shared, static state that outlives reset(). It stays null until a category reply parses, and
	 * hasPoints reports false while it is null.
	 */
	public static CategoryItem categories[];
	/**
	 * Recomputed by updateCategoryIdList as "at least one category is enabled". When false,
	 * requestPoints resets instead of loading.
	 */
	public static boolean autoLoadEnabled = true;
	/**
	 * Read by addPoint for the lat and lon of the point being added, so it must be set before
	 * addPoint is called.
	 */
	public static GeoPoint newPointLocation;
	private Poi points[];
	/**
	 * Holds a category type id, not an array position; it is -1 until selectCategory runs.
	 * addPoint sends it as catidx.
	 */
	private int selectedCategoryId;
	/**
	 * Category type ids boxed as Integer. They are saved by writeTo and restored by readFrom, and
	 * in parseCategories they override the server's default_show flag.
	 */
	private static Vector enabledCategoryIds;
	private static Vector disabledCategoryIds;
	/**
	 * When serverIconsVersion is greater than this cached value, applyCategories fetches the
	 * category list again with icons. A failed icon load resets it to 0.
	 */
	private int cachedIconsVersion;
	private int serverIconsVersion;
	/**
	 * Comma-separated types of the enabled categories in category order, for example "2,9". An
	 * empty string disables point loading in requestPoints and refreshIfMoved.
	 */
	private String categoryIdList;
	/**
	 * Map position of the screen center at the last points request, in the coordinate space
	 * compared against Images.getCenter in refreshIfMoved.
	 */
	private long originX;
	private long originY;
	/**
	 * Four one-shot MapCanvas tasks. onTimer treats a firing of any of them the same way, by
	 * requesting points again.
	 */
	private int expireTimerId;
	private int retryTimerId;
	private int updateTimerId;
	private int pollTimerId;
	private RmsStorage storage;

	/**
	 * Builds the storage with this object as its Persistable and loads the saved records right
	 * away.
	 */
	private PoiManager()
	{
		selectedCategoryId = -1;
		categoryIdList = "";
		originX = 0L;
		originY = 0L;
		// The "poi" key names this manager's records in RmsStorage.
		storage = new RmsStorage("poi", this);
		storage.loadRecords();
	}

	/**
	 * The first call constructs the manager, which also runs the storage load in the constructor.
	 */
	public static PoiManager getInstance()
	{
		if(instance == null)
			instance = new PoiManager();
		return instance;
	}

	public static boolean isInstantiated()
	{
		if(instance != null)
			return true;
		return false;
	}

	/**
	 * Drops the two vote images from the image cache and forgets the singleton. The static
	 * categories, id lists and newPointLocation are kept, and the next getInstance builds a fresh
	 * manager that reloads saved records.
	 */
	public static void reset()
	{
		ImageCache.instance.removeImage("vote_yes");
		ImageCache.instance.removeImage("vote_no");
		instance = null;
	}

	/**
	 * Applies a category reply. parseCategories returns true only when parsing threw, so the
	 * negation means the reply was usable. The method returns true only when a points request was
	 * issued.
	 */
	private boolean applyCategories(byte data[])
	{
		if(!parseCategories(data) && categories != null)
		{
			// Both lists are rebuilt from the merged enabled flags, so any type ids from earlier
			// categories are dropped.
			enabledCategoryIds = new Vector();
			disabledCategoryIds = new Vector();
			for(int i = 0; i < categories.length; i++)
			{
				Integer integer = new Integer(categories[i].type);
				if(categories[i].enabled)
					enabledCategoryIds.addElement(integer);
				else
					disabledCategoryIds.addElement(integer);
			}

			updateCategoryIdList();
			// For example, with server version 5 and cached version 3, categories are requested
			// again with icons and false is returned. That second reply stores version 5, so the
			// next pass here goes on to requestPoints.
			if(serverIconsVersion <= cachedIconsVersion)
			{
				requestPoints();
				return true;
			}
			// newer icons on the server: fetch the category list again with icons
			requestCategories(true);
		}
		return false;
	}

	/**
	 * True only when categories are loaded and the last points reply held at least one point.
	 */
	public final boolean hasPoints()
	{
		if(points != null && categories != null && points.length > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns null when nothing is loaded or i is not below the point count.
	 */
	public final Poi getPoint(int i)
	{
		if(hasPoints() && i < points.length)
			return points[i];
		else
			return null;
	}

	public final Poi[] getPoints()
	{
		if(hasPoints())
			return points;
		else
			return null;
	}

	/**
	 * Clears the markers of kind 5, the kind used for point markers in onRequestComplete. It does
	 * nothing if MapMarkers has not been created yet.
	 */
	public static void notifyUpdate()
	{
		if(MapMarkers.isCreated())
			MapMarkers.getInstance().removeType((byte)5);
	}

	/**
	 * i is a position in categories, not a type id. The type id is appended to one list and its
	 * first occurrence is removed from the other. The id string is then rebuilt, which also saves
	 * the records. Nothing happens while categories is null.
	 */
	public final void setCategoryEnabled(int i, boolean flag)
	{
		if(categories != null)
		{
			int j = categories[i].type;
			if(flag)
			{
				enabledCategoryIds.addElement(new Integer(j));
				int j1 = disabledCategoryIds.size();
				for(int l1 = 0; l1 < j1; l1++)
				{
					Integer integer1 = (Integer)disabledCategoryIds.elementAt(l1);
					if(integer1.intValue() != j)
						continue;
					disabledCategoryIds.removeElementAt(l1);
					break;
				}

			} else
			{
				disabledCategoryIds.addElement(new Integer(j));
				int k = enabledCategoryIds.size();
				for(int i2 = 0; i2 < k; i2++)
				{
					Integer integer2 = (Integer)enabledCategoryIds.elementAt(i2);
					if(integer2.intValue() != j)
						continue;
					enabledCategoryIds.removeElementAt(i2);
					break;
				}

			}
			categories[i].enabled = flag;
			updateCategoryIdList();
		}
	}

	/**
	 * Stores the type of the category at position i. addPoint sends it, and a successful add
	 * enables that type.
	 */
	public final void selectCategory(int i)
	{
		selectedCategoryId = categories[i].type;
	}

	/**
	 * Builds the points query from the current view and enqueues it as loader type 19. It runs
	 * only after StartupConfig has started.
	 */
	public final void requestPoints()
	{
		if(!StartupConfig.isStarted() || YandexMapsMidlet.started)
			return;
		// Without categories, only the category list is fetched; applyCategories calls back here
		// once it parses.
		if(categories == null)
		{
			requestCategories(false);
			return;
		}
		// With loading off, no enabled categories or an empty uuid, the singleton is reset instead
		// of issuing a request.
		if(!autoLoadEnabled || categoryIdList.length() == 0 || StartupConfig.uuid.equals(""))
		{
			reset();
			return;
		}
		Images images = Images.getInstance();
		double bounds[] = images.getBoundsGeo();
		Point point = images.getOffset();
		// bounds[0] carries the zoom, used both as the query's zoom value and as the shift that
		// scales screen coordinates.
		int i = (int)bounds[0];
		// The addition binds tighter than the shift, so this is (offset + half width) << zoom. For
		// example, offset x 100, width 240 and zoom 2 give (100 + 120) << 2 = 880.
		originX = point.x + (unnamed.MapCanvas.width >> 1) << i;
		originY = point.y + (unnamed.MapCanvas.height >> 1) << i;
		double topLat = bounds[1];
		double topLon = bounds[2];
		double bottomLat = bounds[3];
		double bottomLon = bounds[4];
		StringBuffer name = new StringBuffer();
		name.append(StartupConfig.userPoiGetHost);
		name.append("/userpoi/getpoints?zoom=" + i);
		name.append("&tl_lat=" + MiscUtil.formatDouble(topLat));
		name.append("&tl_lon=" + MiscUtil.formatDouble(topLon));
		name.append("&br_lat=" + MiscUtil.formatDouble(bottomLat));
		name.append("&br_lon=" + MiscUtil.formatDouble(bottomLon));
		name.append("&catlist=" + categoryIdList);
		name.append("&" + StartupConfig.buildUuidParams());
		name.append("&ver=1");
		name.append("&utf");
		name.append("&gzip");
		HttpLoader httploader = new HttpLoader(name.toString(), this, (byte)19);
		YandexMapsMidlet.mainController.enqueue(httploader);
		// The id is stored after enqueueing; onRequestComplete matches replies against it.
		pointsRequestId = httploader.id;
	}

	/**
	 * Reloads points only when the view center has moved at least one screen size, scaled by the
	 * zoom shift, from the origin of the last request. For example, width 240 and shift 3 require
	 * a horizontal move of 1920.
	 */
	public final void refreshIfMoved()
	{
		if(autoLoadEnabled && categoryIdList.length() != 0)
		{
			Images images = Images.getInstance();
			Point point = images.getCenter();
			long l = point.x;
			long l1 = point.y;
			int i = images.getZoomShift();
			if(Math.abs(l - originX) >= unnamed.MapCanvas.width << i || Math.abs(l1 - originY) >= unnamed.MapCanvas.height << i)
			{
				// An origin of zero is taken to mean that no request has set it yet, so the
				// current center is used.
				if(originX == 0L)
					originX = l;
				if(originY == 0L)
					originY = l1;
				requestPoints();
			}
		}
	}

	/**
	 * For example, categories of types 2 (enabled), 4 (disabled) and 9 (enabled) give "2,9". An
	 * all-disabled set gives "" and turns auto loading off. The records are saved on every
	 * rebuild.
	 */
	private void updateCategoryIdList()
	{
		if(categories != null)
		{
			StringBuffer stringbuffer = new StringBuffer();
			for(int i = 0; i < categories.length; i++)
				if(categories[i].enabled)
				{
					if(stringbuffer.length() != 0)
						stringbuffer.append(",");
					stringbuffer.append(categories[i].type);
				}

			categoryIdList = stringbuffer.toString();
			autoLoadEnabled =  categoryIdList.length()>0;
			storage.saveRecords();
		}
	}

	public final void onProgress(HttpLoader httploader)
	{
	}

	/**
	 * Handles finished loaders. The points reply is checked first, then the category, vote and
	 * add-point replies, each matched by id.
	 */
	public final void onRequestComplete(HttpLoader httploader)
	{
		byte data[] = httploader.getData();
		if(httploader.id == pointsRequestId) {
            try {
                // Unpacking can throw, for example on low memory. Memory is freed and the unpack
                // is tried once more. If it fails a second time the reply is dropped with no retry
                // timer scheduled.
                data = MiscUtil.unpackIfPacked(data);
            } catch (Throwable th) {
                unnamed.AppConfig.freeMemory();
                try {
                    data = MiscUtil.unpackIfPacked(data);
                } catch (Throwable th2) {
                    return;
                }
            }
            // Old point markers are cleared before parsing, so they are gone even if this reply
            // fails to parse.
            notifyUpdate();
            if (data != null) {
                byte[] response = data;
                Poi[] anIntent = (Poi[]) null;
                XmlParser xmlparser;
                if ((xmlparser = createParser(response)) != null) {
                    try {
                        // Walks the top-level elements. An error element clears the points, and
                        // gpx carries the point count and the point elements.
                        for (String s = findFirstText(xmlparser); s != null; s = findFirstText(xmlparser)) {
                            if (s.compareTo("error") == 0) {
                                this.points = null;
                                break;
                            }
                            if (s.compareTo("gpx") == 0) {
                                int count = xmlparser.attributeCount;
                                // Scans the gpx attributes for count. A positive count allocates
                                // the array and moves on to the next attribute; a zero count
                                // leaves no array and stops the scan.
                                for (int index = 0; ; index++) {
                                    if (index < count) {
                                        String name = xmlparser.getAttributeName(index);
                                        String value = xmlparser.getAttributeValue(index);
                                        if (name.equals("count")) {
                                            int x = Integer.parseInt(value);
                                            // A negative count, or one larger than the reply's
                                            // byte size, throws before allocation. The catch below
                                            // turns that into a discarded reply.
                                            if (x < 0 || x > response.length)
                                                throw new IllegalArgumentException();
                                            if (x != 0) {
                                                anIntent = new Poi[x];
                                                continue;
                                            } else {
                                                anIntent = null;
                                                break;
                                            }
                                        }
                                        continue;
                                    }
                                    break;
                                }
                                if (anIntent != null) {
                                    int i = 0;
                                    // Each child of gpx gets a fresh Poi in slot i, but i advances
                                    // only on wpt. A Poi made for an extensions element is
                                    // therefore replaced by the next waypoint's.
                                    for (String s1 = findTextUntil(s, xmlparser); s1 != null; s1 = findTextUntil(s, xmlparser)) {
                                        anIntent[i] = new Poi();
                                        Poi poi = anIntent[i];
                                        if (s1.compareTo("extensions") == 0) {
                                            String s2;
                                            for (s2 = findTextUntil(s1, xmlparser); s2 != null; s2 = findTextUntil(s1, xmlparser)) {
                                                if (s2.compareTo("userpoi") != 0)
                                                    continue;
                                                String s3;
                                                // Timeouts arrive in seconds and are kept in
                                                // milliseconds on static Poi fields, so next_update
                                                // 300 becomes 300000.
                                                for (s3 = findTextUntil(s2, xmlparser); s3 != null; s3 = findTextUntil(s2, xmlparser))
                                                    if (s3.compareTo("next_update") == 0)
                                                        Poi.SHORT_TIMEOUT = 1000 * Integer.parseInt(readTextAfter(xmlparser));
                                                    else
                                                    if (s3.compareTo("expire_timeout") == 0)
                                                        Poi.LONG_TIMEOUT = 1000 * Integer.parseInt(readTextAfter(xmlparser));
                                                    else
                                                    if (s3.compareTo("retry_timeout") == 0)
                                                        Poi.RETRY_DELAY = 1000 * Integer.parseInt(readTextAfter(xmlparser));
                                                    else
                                                    if (s3.compareTo("no_voting_text") == 0)
                                                        Poi.defaultText = readTextAfter(xmlparser);

                                            }

                                            continue;
                                        }
                                        if (s1.compareTo("wpt") == 0) {
                                            i++;
                                            String s4;
                                            String s5;
                                            int attrCount = xmlparser.attributeCount;
                                            for (int k = 0; k < attrCount; k++) {
                                                s4 = xmlparser.getAttributeName(k);
                                                s5 = xmlparser.getAttributeValue(k);
                                                if (s4.equals("lat")) {
                                                    poi.position.lat = Double.parseDouble(s5);
                                                    continue;
                                                }
                                                if (s4.equals("lon")) {
                                                    poi.position.lon = Double.parseDouble(s5);
                                                    continue;
                                                }
                                                if (s4.equals("catidx")) {
                                                    poi.categoryIdx = Integer.parseInt(s5);
                                                    continue;
                                                }
                                                if (s4.equals("point_id")) {
                                                    poi.pointId = s5;
                                                    continue;
                                                }
                                                if (s4.equals("vote")) {
                                                    poi.vote = Integer.parseInt(s5);
                                                    continue;
                                                }
                                                if (s4.equals("vote_dt"))
                                                    poi.voteDate = s5;
                                            }

                                            String s2;

                                            for (s2 = findTextUntil(s1, xmlparser); s2 != null; s2 = findTextUntil(s1, xmlparser)) {
                                                if (s2.compareTo("name") == 0) {
                                                    poi.title = readTextAfter(xmlparser);
                                                    continue;
                                                }
                                                if (s2.compareTo("comment") == 0) {
                                                    poi.content = readTextAfter(xmlparser);
                                                    continue;
                                                }
                                                if (s2.compareTo("time") == 0) {
                                                    readTextAfter(xmlparser);
                                                    continue;
                                                }
                                                if (s2.compareTo("no_voting") == 0)
                                                    poi.noVoting = true;
                                            }

                                            // Stops once count waypoints are filled, so extra wpt
                                            // elements cannot run past the array.
                                            if (i == anIntent.length)
                                                break;
                                        }
                                    }

                                } else
                                    break;
                            }
                        }

                        // After a parse with no exception, the update and expire timers are
                        // replaced with new ones using the durations just read.
                        MapCanvas canvas;
                        (canvas = unnamed.MapCanvas.getInstance()).removeTask(this.updateTimerId);
                        this.updateTimerId = canvas.scheduleOnce(this, Poi.SHORT_TIMEOUT);
                        canvas.removeTask(this.expireTimerId);
                        this.expireTimerId = canvas.scheduleOnce(this, Poi.LONG_TIMEOUT);
                    } catch (Exception exception) {
                        anIntent = null;
                    }
                }
                // No points, for whatever reason, schedules a retry after Poi.RETRY_DELAY and
                // replaces any pending retry.
                if (anIntent == null) {
                    MapCanvas canvas = MapCanvas.getInstance();
                    canvas.removeTask(this.retryTimerId);
                    this.retryTimerId = canvas
                            .scheduleOnce(this, Poi.RETRY_DELAY);
                }
                this.points = anIntent;
                if (this.points != null)
                {
                    int j = this.points.length;
                    // Each point's map tile position is derived once here; the marker records
                    // below read it.
                    for (int i = 0; i < j; i++)
                        this.points[i].tile = Mercator.toPoint(this.points[i].position);

                }
                // Markers are built only for points whose category type is currently enabled. The
                // scan runs from the last point to the first, and code keeps the point's index
                // into points.
                if (this.hasPoints() && unnamed.PoiManager.autoLoadEnabled)
                {
                    SortableRecord arecord[] = new SortableRecord[this.points.length];
                  
                    int k = 0;
                    for (int l = this.points.length - 1; l >= 0; l--)
                    {
                        Poi poi1;
                        int catIdx = (poi1 = this.points[l]).categoryIdx;
                        boolean flag = false;
                        for (int j1 = 0; j1 < unnamed.PoiManager.categories.length; j1++) {
                            if (unnamed.PoiManager.categories[j1].type != catIdx)
                                continue;
                            flag = unnamed.PoiManager.categories[j1].enabled;
                            break;
                        }

                        if (flag)
                        {
                            arecord[k] = new SortableRecord();
                            // The record's timestamp and priority fields carry the tile x and y
                            // for the marker.
                            arecord[k].timestamp = poi1.tile.x;
                            arecord[k].priority = poi1.tile.y;
                            arecord[k].code = l;
                            SortableRecord sortablerecord = arecord[k];
                            String name = poi1.title;
                            StringBuffer stringbuffer = new StringBuffer();
                            stringbuffer.append(MapControl.formatBody(name));
                            stringbuffer.append("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f...");
                            stringbuffer.append("</color>");
                            sortablerecord.label = stringbuffer.toString();
                            arecord[k].kind = 5;
                            if ((arecord[k].label == null || arecord[k].label.equals(""))
                                    && poi1.categoryIdx >= 0 && poi1.categoryIdx < unnamed.PoiManager.categories.length)
                                arecord[k].label = unnamed.PoiManager.categories[poi1.categoryIdx].displayName;
                            k++;
                        }
                    }

                    // Trims the array to the k enabled points before handing them to MapMarkers.
                    SortableRecord[] records = new SortableRecord[k];
                    System.arraycopy(arecord, 0, records, 0, records.length);
                    if (k > 0)
                        MapMarkers.getInstance().addItems((byte) 5, records);
                    MapCanvas.getInstance().requestRepaint();
                }
                // The records are saved after every points reply that unpacked to non-null data.
                this.storage.saveRecords();
            }
        } else
        {
			if(httploader.id == categoryRequestId)
			{
				// A category reply is unpacked and applied here, which may in turn request points
				// or request categories again with icons.
				applyCategories(MiscUtil.unpackIfPacked(data));
				return;
			}
			if(httploader.id == voteRequestId)
			{
				// The point id comes from the header that vote() set on the loader. A null or
				// empty result means the vote was taken, so a fixed message is shown and any open
				// detail screen is refreshed.
				String s = parseVoteResult(data, (String)httploader.headers.get("pointId"));
				if(s != null && s.length() > 0)
					unnamed.MapScreen.getInstance().showMessage("", s);
				else
				{
					unnamed.MapScreen.getInstance().showMessage("", "\u0421\u043f\u0430\u0441\u0438\u0431\u043e!");
					if(unnamed.DetailScreen.instance != null)
						unnamed.DetailScreen.instance.refreshLayout();
				}
				return;
			}
			if(httploader.id == addPointRequestId)
			{
				// A null result gets a fixed error text, and "true" means the point was added. Any
				// other string is the server's error text, shown under the error title.
				String s1 = parseAddPointResult(data);
				String s2 = "\u041e\u0448\u0438\u0431\u043a\u0430";
				if(s1 == null)
					s1 = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.";
				else
				if(s1.equals("true"))
				{
					s1 = "\u0421\u043f\u0430\u0441\u0438\u0431\u043e!";
					s2 = "";
					// A successful add enables the chosen category, so the new point is shown.
					// setCategoryEnabled takes a position, so the position of the chosen id is looked up.
					for(int k = 0; k < categories.length; k++)
						if(categories[k].type == selectedCategoryId)
							setCategoryEnabled(k, true);
				}
				// Points are requested again three seconds later in every case, so a new point can
				// appear on the map.
				MapCanvas mapcanvas = MapCanvas.getInstance();
				mapcanvas.removeTask(pollTimerId);
				pollTimerId = mapcanvas.scheduleOnce(this, 3000);
				MapScreen.getInstance().showMessage(s2, s1);
			}
		}
	}

	/**
	 * The stream, error and completion callbacks do nothing here. canHandle returns false, so
	 * replies are read only through onRequestComplete.
	 */
	public final void onRequestError(int i, HttpLoader httploader)
	{
	}

	public final boolean handleStream(HttpLoader httploader, int i, InputStream inputstream)
	{
		return false;
	}

	public final boolean canHandle(HttpLoader httploader)
	{
		return false;
	}

	public final void onComplete(HttpLoader httploader)
	{
	}

	/**
	 * With flag set, icons are requested at a size picked by screen class: 1, 2 and 3 give 18, 25
	 * and 32. Any other class sends an empty sizes value. The request is enqueued as loader type
	 * 4.
	 */
	private void requestCategories(boolean flag)
	{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(StartupConfig.userPoiCatsHost);
		stringbuffer.append("/userpoi/getcatlist");
		stringbuffer.append("?" + StartupConfig.buildUuidParams());
		if(flag)
		{
			stringbuffer.append("&sizes=");
			switch(unnamed.MapCanvas.screenClass)
			{
			case 1: // '\001'
				stringbuffer.append(18);
				break;

			case 2: // '\002'
				stringbuffer.append(25);
				break;

			case 3: // '\003'
				stringbuffer.append(32);
				break;
			}
			stringbuffer.append("&types=normal,disabled");
			stringbuffer.append("&gzip");
		}
		stringbuffer.append("&utf");
		stringbuffer.append("&ver=1");
		HttpLoader httploader = new HttpLoader(stringbuffer.toString(), this, (byte)4);
		YandexMapsMidlet.mainController.enqueue(httploader);
		categoryRequestId = httploader.id;
	}

	/**
	 * Returns true only if parsing threw. In that case categories becomes null. An error element
	 * returns false at once and leaves categories as it was.
	 */
	private boolean parseCategories(byte data[])
	{
		boolean iconsLoaded = false;
		boolean flag = false;
		CategoryItem items[] = null;
		XmlParser xmlparser;
		if((xmlparser = createParser(data)) != null)
		{
			try
			{
				String s;
				for(s = findFirstText(xmlparser); s != null; s = findFirstText(xmlparser))
				{
					if(s.compareTo("error") == 0)
						return false;
					if(s.compareTo("catlist") == 0)
					{
						int i = xmlparser.attributeCount;
						for(int j = 0; j < i; j++)
						{
							String s1;
							if((s1 = xmlparser.getAttributeName(j)).equals("iconsversion"))
								serverIconsVersion = Integer.parseInt(xmlparser.getAttributeValue(j));
							else
							if(s1.equals("count"))
							{
								int n = Integer.parseInt(xmlparser.getAttributeValue(j));
								// A negative count, or one larger than the reply's byte size,
								// throws and is handled like any other parse failure.
								if(n < 0 || n > data.length)
									throw new IllegalArgumentException();
								items = new CategoryItem[n];
							}
						}

						byte normalIcons[][] = new byte[items.length][];
						byte disabledIcons[][] = new byte[items.length][];
						int i1 = -1;
						// Each child of catlist takes the next slot of items, counting up from 0.
						for(String s2 = findTextUntil(s, xmlparser); s2 != null; s2 = findTextUntil(s, xmlparser))
						{
							i1++;
							items[i1] = new CategoryItem();
							if(s2.compareTo("cat") == 0)
							{
								int j1 = xmlparser.attributeCount;
								for(int k2 = 0; k2 < j1; k2++)
								{
									String s3;
									if((s3 = xmlparser.getAttributeName(k2)).equals("idx"))
										items[i1].type = Integer.parseInt(xmlparser.getAttributeValue(k2));
									else
									if(s3.equals("name"))
										items[i1].displayName = xmlparser.getAttributeValue(k2);
									else
									if(s3.equals("default_show"))
										items[i1].enabled = Integer.parseInt(xmlparser.getAttributeValue(k2)) == 1;
									else
									if(s3.equals("editable"))
										items[i1].editable = Integer.parseInt(xmlparser.getAttributeValue(k2)) == 1;
								}

								// Icon cache keys are derived from the type, so type 7 gets
								// "poi7n" and "poi7d".
								String s4 = "poi" + items[i1].type;
								items[i1].normalIconKey = s4 + "n";
								items[i1].disabledIconKey = s4 + "d";
							}
							String s5;
							String s6;
							// Icons are base64-decoded, loaded into the image cache, and kept as
							// raw bytes for saving to the store.
							for(s5 = findTextUntil(s2, xmlparser); s5 != null; s5 = findTextUntil(s2, xmlparser))
								if(s5.compareTo("icons") == 0)
								{
									for(s6 = findTextUntil(s5, xmlparser); s6 != null; s6 = findTextUntil(s5, xmlparser))
										if(s6.compareTo("icon") == 0)
										{
											for(String s7 = findTextUntil(s6, xmlparser); s7 != null; s7 = findTextUntil(s6, xmlparser))
												if(s7.compareTo("normal") == 0)
												{
													String s8 = readTextAfter(xmlparser);
													byte iconBytes[] = RmsStorage.base64Decode(s8).toByteArray();
													Image image = ImageUtils.loadImage(iconBytes);
													ImageCache.instance.putImage(image, items[i1].normalIconKey);
													normalIcons[i1] = iconBytes;
												} else
												if(s7.compareTo("disabled") == 0)
												{
													String s9 = readTextAfter(xmlparser);
													byte iconBytes[] = RmsStorage.base64Decode(s9).toByteArray();
													Image image = ImageUtils.loadImage(iconBytes);
													ImageCache.instance.putImage(image, items[i1].disabledIconKey);
													disabledIcons[i1] = iconBytes;
												}
										}

									iconsLoaded = true;
								}

							// Once any icons have been seen, the server version becomes the cached
							// one and the icon store is rewritten with the arrays filled so far.
							if(iconsLoaded)
							{
								cachedIconsVersion = serverIconsVersion;
								saveIconsToStore(normalIcons, disabledIcons);
							}
							// Saved user choices override default_show. The disabled list is
							// checked second, so a type listed in both ends up disabled.
							if(enabledCategoryIds != null)
							{
								int i2 = enabledCategoryIds.size();
								for(int k1 = 0; k1 < i2; k1++)
								{
									Integer integer = (Integer)enabledCategoryIds.elementAt(k1);
									if(integer.intValue() != items[i1].type)
										continue;
									items[i1].enabled = true;
									break;
								}

							}
							if(disabledCategoryIds != null)
							{
								int j2 = disabledCategoryIds.size();
								for(int l1 = 0; l1 < j2; l1++)
								{
									Integer integer1 = (Integer)disabledCategoryIds.elementAt(l1);
									if(integer1.intValue() != items[i1].type)
										continue;
									items[i1].enabled = false;
									break;
								}

							}
						}
					}
				}

			}
			catch(Exception exception)
			{
				flag = true;
				items = null;
			}
		}
		// Categories are set even to null on failure. If no icons arrived, the icons saved earlier
		// are loaded onto the new categories.
		categories = items;
		// no icons in the response: use the ones saved earlier
		if(!iconsLoaded)
			loadIconsFromStore();
		return flag;
	}

	/**
	 * Sends a new point at newPointLocation in the selected category. The comment is URL-encoded
	 * in the query but goes raw into the packetid input.
	 */
	public final void addPoint(String s)
	{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(StartupConfig.userPoiSendHost);
		stringbuffer.append("/userpoi/addpoint?catidx=");
		stringbuffer.append(selectedCategoryId);
		stringbuffer.append("&" + StartupConfig.buildUuidParams());
		if(s.length() > 0)
		{
			stringbuffer.append("&comment=");
			stringbuffer.append(UrlEncoder.encode(s));
		}
		String s1 = MiscUtil.formatDouble(newPointLocation.lat);
		String s2 = MiscUtil.formatDouble(newPointLocation.lon);
		stringbuffer.append("&lat=");
		stringbuffer.append(s1);
		stringbuffer.append("&lon=");
		stringbuffer.append(s2);
		// packetid is the crc32 of lat + lon + category + comment, XORed with the uuid bytes. For
		// example, "55.75", "37.61", 3 and "hi" give the input "55.7537.613hi".
		StringBuffer stringbuffer1 = new StringBuffer();
		stringbuffer1.append(s1);
		stringbuffer1.append(s2);
		stringbuffer1.append(selectedCategoryId);
		if(s.length() > 0)
			stringbuffer1.append(s);
		stringbuffer.append("&packetid=");
		stringbuffer.append(MiscUtil.crc32(MiscUtil.xorWithKey(stringbuffer1.toString().getBytes(), StartupConfig.uuid.getBytes())));
		HttpLoader httploader = new HttpLoader(stringbuffer.toString(), this, (byte)24);
		YandexMapsMidlet.mainController.enqueue(httploader);
		addPointRequestId = httploader.id;
	}

	/**
	 * Returns the error element's text, "true" for point_added, or null when there is no parser,
	 * no known element, or an exception. A later matching element overwrites an earlier one.
	 */
	private static String parseAddPointResult(byte data[])
	{
		String s = null;
		XmlParser xmlparser;
		if((xmlparser = createParser(data)) != null)
		{
			try
			{
				for(String s1 = findFirstText(xmlparser); s1 != null; s1 = findFirstText(xmlparser))
					if(s1.compareTo("error") == 0)
						s = readTextAfter(xmlparser);
					else
					if(s1.compareTo("point_added") == 0)
						s = "true";

			}
			catch(Exception exception)
			{
				s = null;
			}
		}
		return s;
	}

	/**
	 * i is a point index, or -1 for no point. j is a category type, and -1 means the first
	 * category's type. If j is not already a position holding that type, the position with that
	 * type is searched for; for types [0, 5, 9] and j = 5, position 1 is found. A point whose vote
	 * is not -1 gets the normal icon; otherwise the disabled one is used.
	 */
	public final Image getCategoryIcon(int i, int j)
	{
		if(j == -1)
			j = categories[0].type;
		if(j < 0 || j >= categories.length || categories[j].type != j)
		{
			for(int k = 0; k < categories.length; k++)
			{
				if(categories[k].type != j)
					continue;
				j = k;
				break;
			}

		}
		String s;
		if(i != -1 && points[i].vote != -1)
			s = categories[j].normalIconKey;
		else
			s = categories[j].disabledIconKey;
		return ImageCache.instance.getImage(s);
	}

	/**
	 * i is the vote value, s the point id, and s1 extra text for the checksum. The packetid is the
	 * crc32 of s1 + i + s, XORed with the uuid bytes. The point id also goes into a header so the
	 * reply can be tied back to the point. The request is enqueued as loader type 52.
	 */
	public final void vote(int i, String s, String s1)
	{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(StartupConfig.userPoiVoteHost);
		stringbuffer.append("/userpoi/vote");
		stringbuffer.append("?" + StartupConfig.buildUuidParams());
		stringbuffer.append("&point_id=" + s);
		stringbuffer. append("&vote=" + i);
		stringbuffer.append("&packetid=");
		StringBuffer stringbuffer1 = new StringBuffer();
		stringbuffer1.append(s1);
		stringbuffer1.append(i);
		stringbuffer1.append(s);
		stringbuffer.append(MiscUtil.crc32(MiscUtil.xorWithKey(stringbuffer1.toString().getBytes(), StartupConfig.uuid.getBytes())));
		HttpLoader httploader;
		(httploader = new HttpLoader(stringbuffer.toString(), this, (byte)52)).headers.put("pointId", s);
		YandexMapsMidlet.mainController.enqueue(httploader);
		voteRequestId = httploader.id;
	}

	/**
	 * On an error element, the matching point's vote is reset to 0 with no date and the error text
	 * is returned. On vote_accepted, the vote value and its dt attribute are stored on the point
	 * and null is returned. A parse exception returns a fixed error text.
	 */
	private String parseVoteResult(byte data[], String s)
	{
		String s1;
		XmlParser xmlparser;
		if((xmlparser = createParser(data)) == null)
			return null;
		s1 = null;
		int voteValue = 0;
		try
		{
			boolean flag = false;
			for(String s2 = findFirstText(xmlparser); s2 != null; s2 = findFirstText(xmlparser))
				if(s2.compareTo("error") == 0)
				{
					if(hasPoints())
					{
						int j = points.length;
						for(int k1 = 0; k1 < j; k1++)
						{
							if(!s.equals(points[k1].pointId))
								continue;
							points[k1].vote = 0;
							points[k1].voteDate = null;
							break;
						}

					}
					s2 = readTextAfter(xmlparser);
					return s2;
				}
				else
				if(s2.compareTo("vote_accepted") == 0)
				{
					String s3;
					for(s3 = findTextUntil(s2, xmlparser); s3 != null; s3 = findTextUntil(s2, xmlparser))
						if(s3.compareTo("vote") == 0)
						{
							int i = xmlparser.attributeCount;
							for(int l1 = 0; l1 < i; l1++)
								if(xmlparser.getAttributeName(l1).equals("dt"))
									s1 = xmlparser.getAttributeValue(l1);

							voteValue = Integer.parseInt(readTextAfter(xmlparser));
							// An accepted value of -1 schedules a points reload three seconds
							// later.
							flag = voteValue == -1;
						}

				}
			if(hasPoints())
			{
				int l = points.length;
				for(int j2 = 0; j2 < l; j2++)
				{
					if(!s.equals(points[j2].pointId))
						continue;
					points[j2].vote = voteValue;
					points[j2].voteDate = s1;
					break;
				}

			}
			if(flag)
			{
				MapCanvas mapcanvas = MapCanvas.getInstance();
				mapcanvas.removeTask(pollTimerId);
				pollTimerId = mapcanvas.scheduleOnce(this, 3000);
			}
			return null;
		}
		catch(Exception exception)
		{
			return "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.";
		}
	}

	/**
	 * Reads record 1 in the saveIconsToStore layout: version, then count and length-prefixed bytes
	 * for normal icons, then the same for disabled icons. Icons are assigned to categories by
	 * position, so the category order must match the order at save time. Any failure sets the
	 * cached version to 0, which makes applyCategories fetch icons whenever the server version is
	 * positive.
	 */
	private void loadIconsFromStore()
	{
		String s = "YaMap300" + "_iconpoi2";
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, true);
			if(0 != recordstore.getNumRecords())
			{
				byte record[] = recordstore.getRecord(1);
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
				cachedIconsVersion = datainputstream.readInt();
				int i = datainputstream.readInt();
				for(int j = 0; j < i; j++)
				{
					byte iconBytes[] = new byte[datainputstream.readInt()];
					datainputstream.read(iconBytes);
					Image image = ImageUtils.loadImage(iconBytes);
					ImageCache.instance.putImage(image, categories[j].normalIconKey);
				}

				int k = datainputstream.readInt();
				for(int l = 0; l < k; l++)
				{
					byte iconBytes[] = new byte[datainputstream.readInt()];
					datainputstream.read(iconBytes);
					Image image = ImageUtils.loadImage(iconBytes);
					ImageCache.instance.putImage(image, categories[l].disabledIconKey);
				}

				datainputstream.close();
			} else
			{
				cachedIconsVersion = 0;
			}
		}
		catch(Exception exception)
		{
			cachedIconsVersion = 0;
		}
		finally
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception) { }
		}
	}

	/**
	 * Deletes the store and writes a single record with the version and both icon arrays as
	 * length-prefixed byte blocks. All errors are ignored.
	 */
	private void saveIconsToStore(byte normalIcons[][], byte disabledIcons[][])
	{
		String s = "YaMap300" + "_iconpoi2";
		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch(Exception exception) { }
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(cachedIconsVersion);
			int i = normalIcons.length;
			dataoutputstream.writeInt(i);
			for(int j = 0; j < i; j++)
			{
				dataoutputstream.writeInt(normalIcons[j].length);
				dataoutputstream.write(normalIcons[j]);
			}

			int k = disabledIcons.length;
			dataoutputstream.writeInt(k);
			for(int l = 0; l < k; l++)
			{
				dataoutputstream.writeInt(disabledIcons[l].length);
				dataoutputstream.write(disabledIcons[l]);
			}

			dataoutputstream.close();
			byte record[] = bytearrayoutputstream.toByteArray();
			// After a successful delete the store is empty and the record is added. The set branch
			// covers a store that survived the delete.
			if(recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, record, 0, record.length);
			else
				recordstore.addRecord(record, 0, record.length);
		}
		catch(Exception exception) { }
		finally
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception) { }
		}
	}

	/**
	 * Mirrors writeTo: a leading boolean that is read and ignored, then the enabled ids and the
	 * disabled ids, each preceded by its count.
	 */
	public final void readFrom(DataInputStream datainputstream)
		throws IOException
	{
		datainputstream.readBoolean();
		int i = datainputstream.readInt();
		enabledCategoryIds = new Vector();
		for(int j = 0; j < i; j++)
		{
			Integer id = new Integer(datainputstream.readInt());
			enabledCategoryIds.addElement(id);
		}

		int k = datainputstream.readInt();
		disabledCategoryIds = new Vector();
		for(int l = 0; l < k; l++)
		{
			Integer id = new Integer(datainputstream.readInt());
			disabledCategoryIds.addElement(id);
		}

	}

	/**
	 * Writes true, then the enabled ids with their count. The disabled ids and their count follow
	 * only when that list exists.
	 */
	public final void writeTo(DataOutputStream dataoutputstream)
		throws IOException
	{
		boolean flag = true;
		dataoutputstream.writeBoolean(flag);
		dataoutputstream.writeInt(enabledCategoryIds.size());
		for(int i = 0; i < enabledCategoryIds.size(); i++)
		{
			Integer integer = (Integer)enabledCategoryIds.elementAt(i);
			dataoutputstream.writeInt(integer.intValue());
		}

		if(disabledCategoryIds != null)
		{
			dataoutputstream.writeInt(disabledCategoryIds.size());
			for(int j = 0; j < disabledCategoryIds.size(); j++)
			{
				Integer integer1 = (Integer)disabledCategoryIds.elementAt(j);
				dataoutputstream.writeInt(integer1.intValue());
			}

		}
	}

	/**
	 * Only the four timers kept by this manager trigger a reload; other task ids are ignored.
	 */
	public final void onTimer(int i, int j)
	{
		if(i == retryTimerId || i == updateTimerId || i == expireTimerId || i == pollTimerId)
			requestPoints();
	}
}
