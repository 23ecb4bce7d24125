/*
 * Keeps one driving route between a start and an end point: it asks a route server for the route
 * in binary form, decodes the reply into segments of world-coordinate points with turn codes, and
 * then lets the user step through those turns. setStartPoint or setEndPoint converts the point to
 * latitude and longitude and, once both ends exist, calls requestRoute, which also arms a
 * 20-second watchdog timer; onRequestComplete accepts only the reply whose id matches, cancels the
 * watchdog and passes the bytes to parseRoute. routeSegments, currentSegment and the route's
 * bounding box are shared by the stepping methods (nextSegment, previousSegment,
 * findNearestSegment), the marker list and the drawing code. Drawing has two modes: straight onto
 * the screen Graphics, or into a 128-pixel tile buffer held by the map's ImageBuffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

/**
 * Used as a single shared instance through getInstance; it receives route replies as a loader
 * listener and the watchdog timeout through onTimer.
 */
public final class RouteNavigator implements ChangeListener, CommandListener2 {
    private static RouteNavigator instance = null;
    /**
     * Id of the pending one-shot watchdog task, or -1 before the first request; onTimer compares
     * the fired id with it.
     */
    private int watchdogTimerId = -1;
    private Images mapController;
    /**
     * Route pieces in travel order; each holds its points in world coordinates, a turn code in
     * flags and an optional street name. The array is only replaced after a successful parse.
     */
    private Category[] routeSegments;
    private boolean routeActive;
    public boolean needsRedraw;
    private boolean recalculating;
    private SearchState startPoint;
    private SearchState endPoint;
    /**
     * Endpoints of the last route that parsed well; restoreRoute puts them back when a later
     * request fails.
     */
    private SearchState pendingStartPoint;
    private SearchState pendingEndPoint;
    private Image startIcon;
    private Image endIcon;
    public Image waypointIcon;
    private int iconWidth;
    private int iconHeight;
    /**
     * Index of the selected turn, from -1 (route start) to segmentCount - 1 (route end).
     */
    private int currentSegment;
    private int segmentCount;
    private String routeLengthText;
    private String routeLengthUnit;
    public static boolean trafficJams;
    /**
     * Time of the last request, shown in the route summary when traffic is taken into account.
     */
    private static String lastRouteTime = "";
    public static boolean routeVisible = true;
    /**
     * Tile-mode drawing target; the constructor sets it only when tracks are shown, and drawRoute
     * fills it in on the first tile draw.
     */
    private ImageBuffer renderer;
    /**
     * Bounding box of every route point at full resolution; drawRoute and isPointNearRoute shift
     * it by the zoom to reject views that cannot touch the route.
     */
    private long minX;
    private long minY;
    private long spanX;
    private long spanY;
    /**
     * Set while a route is rebuilt from the current position, so the reply does not move the map
     * or rebuild the markers; cleared when that reply parses.
     */
    private boolean reroutePending = false;
    /**
     * Id of the newest route request; replies with another id are ignored, so an older request's
     * reply cannot replace a newer route.
     */
    private long routeRequestId;
    /**
     * Size of the area the current drawRoute call paints into (128 by 128 in tile mode, else the
     * screen); drawSegments and drawMarker clip against it.
     */
    private int drawWidth;
    private int drawHeight;

    /**
     * Loads the marker icons and takes start and end icon sizes from the start icon; iconWidth and
     * iconHeight set where toScreenCoords places the endpoint icons.
     */
    public RouteNavigator() {
        Images images = Images.getInstance();
        if (TrackLayer.showTracks) {
            this.renderer = images.listener;
        }
        this.routeLengthText = "";
        this.currentSegment = -1;
        this.segmentCount = 0;
        this.routeActive = false;
        this.recalculating = false;
        this.mapController = images;
        try {
            this.waypointIcon = Image.createImage("/point_route.png");
            Image image = Image.createImage("/search_route.png");
            // Both endpoint icons are built from regions of one sprite image; any load failure is
            // swallowed and leaves the icons null, which drawEndpointIcons checks before drawing.
            this.startIcon = ImageUtils.composeImage(image, new int[]{46, 0, 19, 24}, new int[]{65, 8, 7, 8});
            this.endIcon = ImageUtils.composeImage(image, new int[]{27, 0, 19, 24}, new int[]{65, 0, 5, 8});
            this.iconWidth = this.startIcon.getWidth();
            this.iconHeight = this.startIcon.getHeight();
        }
        catch (Exception e) {
        }
    }

    /**
     * Creates the instance on first use; isCreated lets callers test for it without creating it.
     */
    public static RouteNavigator getInstance() {
        if (instance == null) {
            instance = new RouteNavigator();
        }
        return instance;
    }

    public static boolean isCreated() {
        if (instance != null) {
            return true;
        }
        return false;
    }

    /**
     * Draws the route into the tile buffer for the tile whose index is x, y; shifting by 7
     * multiplies by 128, giving the pixel origin of a 128-pixel tile, so tile (3, 2) starts at
     * (384, 256). Any exception during drawing is swallowed.
     */
    public final void onMapTouch(int x, int y) {
        if (RouteNavigator.isCreated()) {
            try {
                this.renderer.setPixel(255, 1);
                this.drawRoute(null, x << 7, y << 7, true);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Hides the hint and selection, marks the route inactive and removes the route markers (type
     * 1) if the marker list exists; the endpoints and segments are kept.
     */
    public final void stopRoute() {
        this.hideNavigation();
        this.routeActive = false;
        MapMarkers.updateMode(1);
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte)1);
        }
    }

    /**
     * Needs a parsed, non-empty routeSegments, because findNearestSegment and publishRouteSegments
     * both read element 0.
     */
    public final void startRouting() {
        this.routeActive = true;
        MapCanvas.getInstance().requestRepaint();
        MapMarkers.mode = (byte)1;
        this.findNearestSegment();
        this.updateStatusText();
        this.needsRedraw = true;
        this.publishRouteSegments();
    }

    /**
     * The given Point is stored as is, not copied. A route is requested only when an end point
     * already exists; the return value says whether a request was sent.
     */
    public final boolean setStartPoint(Point point) {
        this.routeActive = false;
        this.startPoint = new SearchState();
        this.startPoint.primaryLink = point;
        this.startPoint.connection = new GeoPoint();
        try {
            // If the conversion throws, the method returns false without requesting and without
            // updating the icons' screen positions.
            this.startPoint.connection = Mercator.toGeo(this.startPoint.primaryLink);
        }
        catch (Exception e) {
			return false;
        }
        boolean ok = false;
        if (this.endPoint != null) {
            this.recalculating = true;
            this.requestRoute();
            ok = true;
        }
        this.updateScreenPoints();
        return ok;
    }

    /**
     * The coordinates are copied into a new Point, so the stored end point stays put if the caller
     * later changes its own Point.
     */
    public final boolean setEndPoint(Point point) {
        long x = point.x;
        long y = point.y;
        this.routeActive = false;
        this.endPoint = new SearchState();
        this.endPoint.primaryLink = new Point();
        this.endPoint.primaryLink.x = x;
        this.endPoint.primaryLink.y = y;
        this.endPoint.connection = new GeoPoint();
        try {
            this.endPoint.connection = Mercator.toGeo(this.endPoint.primaryLink);
        }
        catch (Exception e) {
			return false;
        }
        // With GPS on and no start yet, the map focus becomes the start; that call already
        // requests a route, and the request below then replaces it, so only the second reply is
        // parsed.
        if (GpsTracker.gpsActive && this.startPoint == null) {
            this.setStartPoint(this.mapController.getFocus());
        }
        boolean ok = false;
        if (this.startPoint != null) {
            this.recalculating = true;
            this.requestRoute();
            ok = true;
        }
        this.updateScreenPoints();
        return ok;
    }

    /**
     * Sends a new request for the same endpoints, for example after the traffic setting changed.
     */
    public final void refreshRoute() {
        this.recalculating = true;
        this.requestRoute();
    }

    /**
     * Runs only while a route is active and the midlet's started flag is clear. If the map has a
     * focus point, the route is rebuilt from there; otherwise it is refetched only when traffic is
     * on. In both cases reroutePending keeps the reply from moving the map.
     */
    public static void checkReroute() {
        if (RouteNavigator.isCreated() && RouteNavigator.getInstance().routeActive && !YandexMapsMidlet.started) {
            Point userPoint;

            RouteNavigator routeNavigator = RouteNavigator.getInstance();
            if ((userPoint = Images.getInstance().getFocus()) != null) {
                routeNavigator.reroutePending = true;
                routeNavigator.setStartPoint(userPoint);
            } else if (RouteNavigator.trafficJams) {
                routeNavigator.reroutePending = true;
                routeNavigator.refreshRoute();
            }
        }
    }

    /**
     * Forgets both endpoints, so a new request needs both to be set again; routeSegments itself is
     * left as it is.
     */
    public final void clearRoute() {
        this.hideNavigation();
        this.endPoint = null;
        this.startPoint = null;
    }

    /**
     * Reads a 32-bit little-endian int by reversing the bytes of a big-endian read, e.g. a raw
     * 0x01020304 becomes 0x04030201.
     */
    private static int readSwappedInt(DataInputStream stream) throws IOException {
        int value;
        return ((value = stream.readInt()) & 0xFF) << 24 | (value >> 8 & 0xFF) << 16 | (value >> 16 & 0xFF) << 8 | value >>> 24;
    }

    /**
     * Same byte reversal for 16 bits: a raw 0x0102 becomes 0x0201; the result keeps the sign of
     * its high byte.
     */
    private static short readSwappedShort(DataInputStream stream) throws IOException {
        short value;
        return (short)(((value = stream.readShort()) & 0xFF) << 8 | value >> 8 & 0xFF);
    }

    /**
     * Returns -1 on success, 0 when the data cannot be read or memory runs out, and 1 when the
     * reply holds no route pieces. On success it replaces routeSegments, segmentCount and the
     * bounding box, and it formats the length text when the header gives one.
     */
    private int parseRoute(byte[] bs) {
        DataInputStream stream = null;
        int result = -1;
        Vector categories = new Vector();
        try {
            stream = new DataInputStream(new ByteArrayInputStream(bs));
            RouteNavigator.readSwappedInt(stream);
            // Of the five header ints only the second (header size in bytes) and the fourth (route
            // length in meters, -1 if absent) are used.
            int totalSize = RouteNavigator.readSwappedInt(stream);
            RouteNavigator.readSwappedInt(stream);
            int distanceMeters = RouteNavigator.readSwappedInt(stream);
            RouteNavigator.readSwappedInt(stream);

			// skip the rest of the header
            for (int i = 0; i < totalSize - 20; ++i) {
                stream.readByte();
            }

            Vector groupXs = new Vector();
            Vector groupYs = new Vector();
            Category tempCategory = null;
            boolean lastGroup = false;
            boolean firstGroup = true;
            // Bounding box of all decoded points, started at the extremes so the first point sets
            // every bound.
            long minXLocal = Long.MAX_VALUE;
            long minYLocal = Long.MAX_VALUE;
            long maxXLocal = Long.MIN_VALUE;
            long maxYLocal = Long.MIN_VALUE;
			
            // Each pass reads one group record. The point list read in a pass is stored with the
            // next turn record, so every Category ends up with the points leading up to its turn.
            do {
                Vector xs = new Vector();
                Vector ys = new Vector();
                Category category = new Category();
                // A leading short of zero marks the end of the groups; that pass gets turn code 1
                // and reads no further fields.
                boolean hasMarker = RouteNavigator.readSwappedShort(stream) == 0;
                if (hasMarker) {
                    lastGroup = true;
                    category.flags = 1;
                } else {
                    category.flags = RouteNavigator.readSwappedShort(stream);

                    int nameLength;
                    if ((nameLength = RouteNavigator.readSwappedInt(stream)) > 0) {
                        byte[] nameBytes = new byte[nameLength];
                        stream.readFully(nameBytes);
                        category.name = RmsStorage.decodeBytes(nameBytes);
                    }
                    // Names are padded to a multiple of 4 bytes: length 5 gives 3 - (8 % 4) = 3
                    // pad bytes (8 in all), and lengths 0 or 4 give none.
                    int padding = 3 - (nameLength + 3) % 4;
                    for (int p = 0; p < padding; ++p) {
                        stream.readByte();
                    }
                    boolean hasMore = true;
                    // A group has one or more point parts; the first short of each part says
                    // whether another part follows it.
                    while (hasMore) {
                        hasMore = RouteNavigator.readSwappedShort(stream) != 0;
                        short kind = RouteNavigator.readSwappedShort(stream);
                        short count = RouteNavigator.readSwappedShort(stream);
                        // The reserved short and the two ints after it are read only to keep the
                        // stream in step.
                        RouteNavigator.readSwappedShort(stream);
                        RouteNavigator.readSwappedInt(stream);
                        RouteNavigator.readSwappedInt(stream);
                        float baseX = Float.intBitsToFloat(RouteNavigator.readSwappedInt(stream));
                        float baseY = Float.intBitsToFloat(RouteNavigator.readSwappedInt(stream));
						
                        if ((nameLength = RouteNavigator.readSwappedInt(stream)) > 0) {
							stream.readFully(new byte[nameLength]);
                        }
                        padding = 3 - (nameLength + 3) % 4;
						
                        for (int k = 0; k < padding; ++k) {
                            stream.readByte();
                        }
                        // Kind 1 stores each point as two full floats.
                        if (kind == 1) {
                            for (int k = 0; k < count; ++k) {
                                xs.addElement(new Float(Float.intBitsToFloat(RouteNavigator.readSwappedInt(stream))));
                                ys.addElement(new Float(Float.intBitsToFloat(RouteNavigator.readSwappedInt(stream))));
                            }
                        } else if (kind == 3) { // offsets from the base point
                            for (int k = 0; k < count; ++k) {
                                xs.addElement(new Float(baseX + (float)RouteNavigator.readSwappedShort(stream) / 100000.0f));
                                ys.addElement(new Float(baseY + (float)RouteNavigator.readSwappedShort(stream) / 100000.0f));
                            }
                        }
                    }
                }
                // Once the first group is buffered, a group with a code other than 8 closes the
                // segment: its Category receives every buffered point list. Groups with code 8
                // only append their points to the open segment.
                if (!firstGroup && (category.flags != 8 || lastGroup && tempCategory != null)) {
                    if (lastGroup && tempCategory != null) {
                        // At the end marker a Category kept from an earlier buffered group takes
                        // the remaining points instead of the end record.
                        category = tempCategory;
                    }
                    int resultSize = 0;
					
                    // Counts the buffered points first so items can be sized once; when the buffer
                    // is empty the segment gets an empty items array.
                    for (int p = 0; p < groupXs.size(); ++p) {
                        resultSize += ((Vector)groupXs.elementAt(p)).size();
                    }
                    category.items = new Point[resultSize];
					
                    int offset = 0;
                    for (int p = 0; p < groupXs.size(); ++p) {
                        Vector xsPart = (Vector)groupXs.elementAt(p);
                        Vector ysPart = (Vector)groupYs.elementAt(p);
						
                        for (int k = 0; k < xsPart.size(); ++k) {
                            GeoPoint geoPoint;
                            (geoPoint = new GeoPoint()).lat = ((Float)xsPart.elementAt(k)).floatValue();
                            geoPoint.lon = ((Float)ysPart.elementAt(k)).floatValue();
                            int offsetK = offset + k;
                            category.items[offsetK] = Mercator.toPoint(geoPoint);
							
                            if (category.items[offsetK].x < minXLocal) {
                                minXLocal = category.items[offsetK].x;
                            }
                            if (category.items[offsetK].x > maxXLocal) {
                                maxXLocal = category.items[offsetK].x;
                            }
                            if (category.items[offsetK].y < minYLocal) {
                                minYLocal = category.items[offsetK].y;
                            }
                            if (category.items[offsetK].y > maxYLocal) {
                                maxYLocal = category.items[offsetK].y;
                            }
                        }
                        offset += xsPart.size();
                    }
                    categories.addElement(category);
                    // The group that closed the segment opens the next one with its own points; at
                    // the end marker the loop goes on to the summary below instead.
                    if (!lastGroup) {
                        groupXs = new Vector();
                        groupYs = new Vector();
                        tempCategory = null;
                        groupXs.addElement(xs);
                        groupYs.addElement(ys);
                        firstGroup = false;
                        continue;
                    }
                } else if (!lastGroup) {
                    tempCategory = category;
                    groupXs.addElement(xs);
                    groupYs.addElement(ys);
                    firstGroup = false;
                    continue;
                }
                // Length text: under 1 km it is rounded down to tens of meters (537 gives 530, 7
                // stays 7); under 10 km it keeps two decimals (1234 gives 1.23); under 100 km one
                // decimal (56789 gives 56.7); beyond that whole km (234567 gives 234).
                if (distanceMeters != -1) {
                    if (distanceMeters < 1000) {
                        if (distanceMeters > 10) {
                            this.routeLengthText = String.valueOf(distanceMeters / 10 * 10);
                        } else {
                            this.routeLengthText = String.valueOf(distanceMeters);
                        }
                        this.routeLengthUnit = " \u043c";
                    } else {
                        if (distanceMeters < 10000) {
                            this.routeLengthText = String.valueOf((float)(distanceMeters / 10) / 100.0f);
                        } else if (distanceMeters < 100000) {
                            this.routeLengthText = String.valueOf((float)(distanceMeters / 100) / 10.0f);
                        } else {
                            this.routeLengthText = String.valueOf(distanceMeters / 1000);
                        }
                        this.routeLengthUnit = " \u043a\u043c";
                    }
                }
                // An end marker with no closed segment means no route, and the old segments stay
                // in place.
                if (categories.size() == 0) {
                    result = 1;
                    break;
                }
                this.routeSegments = new Category[categories.size()];
                categories.copyInto(this.routeSegments);
                this.segmentCount = this.routeSegments.length;
                this.minX = minXLocal;
                this.minY = minYLocal;
                this.spanX = maxXLocal - minXLocal;
                this.spanY = maxYLocal - minYLocal;
                break;
            } while (true);
        }
        catch (OutOfMemoryError om) {
			AppConfig.freeMemory();
			result = 0;
		}
        catch (Exception e) {
			result = 0;
        } finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ee) { }
		}

        // On success the map centers on the route start and the markers are rebuilt, unless this
        // is a reroute; the selection goes back to the route start.
        if (result == -1 && this.routeSegments != null && this.routeSegments.length != 0) {
            if (!this.reroutePending) {
                this.mapController.centerOn(this.routeSegments[0].items[0]);
                MapMarkers.mode = (byte)1;
                this.needsRedraw = true;
                this.publishRouteSegments();
            }
            this.currentSegment = -1;
            RouteNavigator.routeVisible = true;
        } else if (this.routeSegments != null && this.routeSegments.length != 0) {
            this.restoreRoute();
        } else {
            this.clearRoute();
        }
        this.recalculating = false;
        // The route counts as active whenever both endpoints still exist, even after a failed
        // request that left the old segments in place.
        this.routeActive = this.startPoint != null && this.endPoint != null;
        if (result == -1) {
            this.updateStatusText();
            this.mapController.redrawAll();
        }
        // Cancels the task that updateStatusText scheduled when it ran just above.
        MapCanvas.getInstance().removeTask(MapScreen.backCommandId);
        return result;
    }

    /**
     * Shows the stored segments again and puts back the endpoints saved by the last successful
     * reply, so the icons match the route on the map.
     */
    public final void restoreRoute() {
        RouteNavigator.routeVisible = true;
        this.startRouting();
        if (TrackLayer.showTracks) {
            Images.getInstance().reloadTiles();
        }
        if (this.pendingStartPoint != null) {
            this.startPoint = this.pendingStartPoint;
        }
        if (this.pendingEndPoint != null) {
            this.endPoint = this.pendingEndPoint;
        }
        this.updateScreenPoints();
    }

    public final boolean isActive() {
        return this.routeActive;
    }

    /**
     * Rebuilds the type-1 marker list: entry 0 is the route start with the summary text, and entry
     * i + 1 is the last point of segment i with its turn text. The point's x and y go into the
     * record's timestamp and priority fields.
     */
    private void publishRouteSegments() {
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte)1);
        }
        SortableRecord[] items = new SortableRecord[this.routeSegments.length + 1];
        for (int i = this.routeSegments.length - 1; i >= 0; --i) {
            SortableRecord item = new SortableRecord();
            int last = this.routeSegments[i].items.length - 1;
            item.timestamp = this.routeSegments[i].items[last].x;
            item.priority = this.routeSegments[i].items[last].y;
            item.label = this.getManeuverText(i);
            item.kind = (byte)1;
            items[i + 1] = item;
        }
        SortableRecord first;
        (first = new SortableRecord()).timestamp = this.routeSegments[0].items[0].x;
        first.priority = this.routeSegments[0].items[0].y;
        first.label = this.getManeuverText(-1);
        first.kind = (byte)1;
        items[0] = first;
        if (items.length > 0) {
            MapMarkers.getInstance().addItems((byte)1, items);
        }
    }

    /**
     * Going back is possible until the selection reaches -1, the route start.
     */
    public final boolean hasPrevious() {
		boolean result = (this.routeActive && this.currentSegment != -1);
        return result;
    }

    /**
     * Going forward is possible until the selection reaches the last segment.
     */
    public final boolean hasNext() {
		boolean result = (this.routeActive && this.currentSegment != this.segmentCount - 1);
        return result;
    }

    /**
     * Replaces the one-shot MapScreen task with a new one due in 3000 ms, then shows a key hint
     * only while the map has not yet been touched.
     */
    public final void updateStatusText() {
        MapCanvas canvas;
        (canvas = MapCanvas.getInstance()).removeTask(MapScreen.backCommandId);
        MapScreen.backCommandId = canvas.scheduleOnce(MapScreen.getInstance(), 3000);
        if (MapCanvas.firstTouchDone) {
            return;
        }
        String s = "<image=hot7>/<image=hot9> - \u043d\u0430\u0437\u0430\u0434/\u0432\u043f\u0435\u0440\u0435\u0434";
        // At the route start only the hot9 hint is shown, at the last segment only the hot7 hint,
        // and both between them.
        if (this.currentSegment == -1) {
            s = "<image=hot9> - \u0432\u043f\u0435\u0440\u0435\u0434";
        } else if (this.currentSegment == this.segmentCount - 1) {
            s = "<image=hot7> - \u043d\u0430\u0437\u0430\u0434";
        }
        MapScreen.getInstance().showHint(s);
    }

    /**
     * screenPoint is cached; call this whenever an endpoint or the map offset or zoom changes,
     * because drawEndpointIcons only reads the cached value.
     */
    public final void updateScreenPoints() {
        if (this.startPoint != null) {
            this.startPoint.screenPoint = this.toScreenPoint(this.startPoint.primaryLink);
        }
        if (this.endPoint != null) {
            this.endPoint.screenPoint = this.toScreenPoint(this.endPoint.primaryLink);
        }
    }

    /**
     * Index -1 and the last index give the route summary (start or end heading, length and traffic
     * mode); any other index gives the turn phrase for that segment's code.
     */
    private String getManeuverText(int index) {
        StringBuffer buffer = new StringBuffer();
        if (index != -1 && index != this.segmentCount - 1) {
            int code = this.routeSegments[index].flags;
            String text = null;
            // Codes 0 and 8 never show a street name.
            if (code != 0 && code != 8 && this.routeSegments[index].name != null) {
                text = this.routeSegments[index].name.trim();
            }
            switch (code) {
                case 1:
                case 101: {
                    buffer.append("\u043f\u0440\u044f\u043c\u043e, ");
                    if (this.routeSegments[index].name != null) {
                        buffer.append(text);
                    }
                    break;
                }
                case 2:
                case 102: {
                    buffer.append("\u043d\u0430\u043f\u0440\u0430\u0432\u043e, ");
                    break;
                }
                case 3:
                case 103: {
                    buffer.append("\u043d\u0430\u043b\u0435\u0432\u043e, ");
                    break;
                }
                case 4:
                case 104: {
                    buffer.append("\u043a\u0440\u0443\u0442\u043e \u043d\u0430\u043f\u0440\u0430\u0432\u043e, ");
                    break;
                }
                case 5:
                case 105: {
                    buffer.append("\u043a\u0440\u0443\u0442\u043e \u043d\u0430\u043b\u0435\u0432\u043e, ");
                    break;
                }
                case 6:
                case 106: {
                    buffer.append("\u043f\u0440\u0430\u0432\u0435\u0435, ");
                    break;
                }
                case 7:
                case 107: {
                    buffer.append("\u043b\u0435\u0432\u0435\u0435, ");
                    break;
                }
                case 9:
                case 109: {
                    buffer.append("\u0440\u0430\u0437\u0432\u043e\u0440\u043e\u0442, ");
                    if (this.routeSegments[index].name != null) {
                        buffer.append(text);
                    }
                    break;
                }
                // Any other code adds no turn phrase and clears map selection 1.
                default: {
                    MapControl.instance.deselect(1);
                }
            }
            // Codes above 100 share the phrase of code - 100 and add one more phrase: for 102 with
            // a name, the turn phrase comes first, then the extra phrase, then the name through
            // the check below.
            if (code > 100) {
                code -= 100;
                buffer.append("\u0441\u044a\u0435\u0437\u0434, ");
            }
            // Codes 2 to 7 add the name here, after any extra phrase; codes 1 and 9 added it
            // inside the switch.
            if (code >= 2 && code <= 7 && text != null) {
                buffer.append(text);
            }
        } else {
            if (index == -1) {
                buffer.append("\u041d\u0430\u0447\u0430\u043b\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430:");
            } else {
                buffer.append("\u041a\u043e\u043d\u0435\u0446 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430:");
            }
            // The length line is left out while no distance has been parsed.
            if (!this.routeLengthText.equals("")) {
                buffer.append("\n\u0434\u043b\u0438\u043d\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 ").append(this.routeLengthText);
                buffer.append(this.routeLengthUnit);
            }
			
			String allStr;
			// With traffic on, the text includes lastRouteTime, the time of the request this route
			// came from.
			allStr = (RouteNavigator.trafficJams) ? new StringBuffer().append("с учетом пробок").append(" на ").append(RouteNavigator.lastRouteTime).toString() : "без учета пробок";
			buffer.append('\n').append(allStr);
        }
        return buffer.toString();
    }

    /**
     * Screen position for an endpoint icon's top-left corner, relative to the map's current
     * offset.
     */
    private Point toScreenPoint(Point point) {
        Point origin = this.mapController.getOffset();
        int[] coords = this.toScreenCoords(point, origin.x, origin.y);
        Point result;
        (result = new Point()).x = coords[0];
        result.y = coords[1];
        return result;
    }

    /**
     * Scales the world point to the current zoom, makes it relative to the origin and shifts it by
     * the icon size; with an icon 19 pixels wide, a scaled x of 500 and an origin of 300 give 500
     * - 300 - 11 + 2 = 191.
     */
    private int[] toScreenCoords(Point point, long originX, long originY) {
        int shift = this.mapController.getZoomShift();
        int[] coords;
        (coords = new int[2])[0] = (int)((point.x >> shift) - originX - (long)(this.iconWidth - 8)) + 2;
        coords[1] = (int)((point.y >> shift) - originY - (long)this.iconHeight) + 3;
        return coords;
    }

    /**
     * Lets an icon count as visible while any part of it is on screen, hence the negative lower
     * limits.
     */
    private boolean isOnScreen(Point point) {
        if (point.x > -this.iconWidth && point.x < MapCanvas.width && point.y > -this.iconHeight && point.y < MapCanvas.height) {
            return true;
        }
        return false;
    }

    public final boolean isRecalculating() {
        return this.recalculating;
    }

    /**
     * Moves to the next turn, centers the map on the end of that segment and shows its turn text
     * as a marker.
     */
    public final void nextSegment() {
        if (this.routeActive && this.currentSegment < this.segmentCount - 1) {
            ++this.currentSegment;
            int last_index = this.routeSegments[this.currentSegment].items.length - 1;
            Point point = this.routeSegments[this.currentSegment].items[last_index];
            this.mapController.centerOn(point);
            MapCanvas.getInstance().removeTask(MapScreen.backCommandId);
            MapMarkers.getInstance().addCustomItem((byte)1, point, this.getManeuverText(this.currentSegment), this.currentSegment);
            this.updateStatusText();
        }
    }

    public final void previousSegment() {
        if (this.routeActive && this.currentSegment >= 0) {
            --this.currentSegment;
            Point point;
            // Stepping back past segment 0 selects the route start and centers on the route's
            // first point.
            if (this.currentSegment >= 0) {
                int length = this.routeSegments[this.currentSegment].items.length;
                point = this.routeSegments[this.currentSegment].items[length - 1];
            } else {
                point = this.routeSegments[0].items[0];
            }
            this.mapController.centerOn(point);
            MapCanvas.getInstance().removeTask(MapScreen.backCommandId);
            MapMarkers.getInstance().addCustomItem((byte)1, point, this.getManeuverText(this.currentSegment), this.currentSegment);
            this.updateStatusText();
        }
    }

    /**
     * Picks the turn nearest the map center and shows it, unless a reroute is pending; in both
     * cases the route is marked for redraw.
     */
    public final void restartNavigation() {
        if (this.routeActive) {
            if (!this.reroutePending) {
                this.findNearestSegment();
                Point point;
                if (this.currentSegment >= 0) {
                    int length = this.routeSegments[this.currentSegment].items.length;
                    point = this.routeSegments[this.currentSegment].items[length - 1];
                } else {
                    point = this.routeSegments[0].items[0];
                }
                this.mapController.centerOn(point);
                MapMarkers.getInstance().addCustomItem((byte)1, point, this.getManeuverText(this.currentSegment), this.currentSegment);
                this.updateStatusText();
            }
            this.needsRedraw = true;
            MapCanvas.getInstance().removeTask(MapScreen.backCommandId);
        }
    }

    /**
     * Compares zoomed pixel distances from the map center to the route start (selection -1) and to
     * each segment's end, keeping the closest; on a tie the earlier index wins. A distance of -1
     * from GeometryUtils counts as the largest value.
     */
    public final void findNearestSegment() {
        Point origin;
        long originX = (origin = this.mapController.getCenter()).x;
        long originY = origin.y;
        int shift = this.mapController.getZoomShift();
        int bestDistance;
        if ((bestDistance = GeometryUtils.distance((int)(this.routeSegments[0].items[0].x - originX >> shift), (int)(this.routeSegments[0].items[0].y - originY >> shift))) == -1) {
            bestDistance = Integer.MAX_VALUE;
        }
        this.currentSegment = -1;
        for (int i = 0; i < this.routeSegments.length; ++i) {
            int last = this.routeSegments[i].items.length - 1;
            int distance;
            if ((distance = GeometryUtils.distance((int)(this.routeSegments[i].items[last].x - originX >> shift), (int)(this.routeSegments[i].items[last].y - originY >> shift))) == -1) {
                distance = Integer.MAX_VALUE;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                this.currentSegment = i;
            }
        }
    }

    /**
     * Clears map selection 1 and the hint and stops redraws; the route itself stays active.
     */
    public final void hideNavigation() {
        MapControl.instance.deselect(1);
        this.needsRedraw = false;
        MapScreen.getInstance().hideHint();
    }

    public final boolean isNavigating() {
		boolean result = (this.routeActive && this.needsRedraw);
        return result;
    }

    /**
     * Needs both endpoints with geographic coordinates. Any earlier watchdog is cancelled before
     * the new 20-second one is armed, so only the newest request can time out.
     */
    private void requestRoute() {
        MapScreen.getInstance().hideHint();
        double startX = this.startPoint.connection.lat;
        double startY = this.startPoint.connection.lon;
        double endX = this.endPoint.connection.lat;
        double endY = this.endPoint.connection.lon;
        MapCanvas.getInstance().removeTask(this.watchdogTimerId);
        this.watchdogTimerId = MapCanvas.getInstance().scheduleOnce(this, 20000);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(ServerUrls.serverUrl);
        buffer.append("/route_builder/?binary=1");
        buffer.append("&point1=");
        buffer.append(MiscUtil.formatDouble(startX)).append(",").append(MiscUtil.formatDouble(startY));
        buffer.append("&point2=");
        buffer.append(MiscUtil.formatDouble(endX)).append(",").append(MiscUtil.formatDouble(endY));
        // The traffic flag is sent as 1 or 0 and decides which summary text getManeuverText shows
        // later.
        buffer.append("&jams=").append(RouteNavigator.trafficJams ? 1 : 0);
        buffer.append("&buildmode=0");
        buffer.append("&preversion=").append(StartupConfig.olderAppVersion);
        buffer.append("&").append(StartupConfig.buildUuidParams());
        // Stored for the summary text of the route this reply will bring.
        lastRouteTime = MiscUtil.formatTime(System.currentTimeMillis());
        HttpLoader request = new HttpLoader(buffer.toString(), this, (byte)11);
        YandexMapsMidlet.mainController.enqueue(request);
        // Only the reply carrying this id is parsed in onRequestComplete.
        this.routeRequestId = request.id;
    }

    /**
     * With z set, draws into the 128-pixel tile buffer whose pixel origin is originX, originY;
     * otherwise draws to graphics, and a null graphics then draws nothing.
     */
    public final void drawRoute(Graphics graphics, long originX, long originY, boolean z) {
        int shift = this.mapController.getZoomShift();
        if (!this.routeActive) {
            return;
        }
		
        // Tile mode falls back to the map's ImageBuffer when none was set in the constructor.
        if (z && this.renderer == null) {
            this.renderer = this.mapController.listener;
        }
        if (z) {
            this.drawWidth = 128;
            this.drawHeight = 128;
        } else {
            this.drawWidth = MapCanvas.width;
            this.drawHeight = MapCanvas.height;
        }
        // The view is widened by a margin of width / 32 (7 pixels on a 240-wide screen) before
        // testing it against the zoomed route box, so lines near the edge are still drawn.
        int margin = MapCanvas.width >> 5;
        if (!GeometryUtils.intersects(this.minX >> shift, this.minY >> shift, this.minX + this.spanX >> shift, this.minY + this.spanY >> shift, originX - (long)margin, originY - (long)margin, originX + (long)this.drawWidth + (long)(margin << 1), originY + (long)this.drawHeight + (long)(margin << 1))) {
            return;
        }
        if (z || graphics != null) {
            if (!z && graphics != null) {
                graphics.setColor(255);
            }
            // Points closer than width / 16 on both axes (15 on a 240-wide screen) are merged into
            // one line piece.
            int gap = MapCanvas.width >> 4;
            int count = this.routeSegments.length;
            int width = this.waypointIcon.getWidth();
            int height = this.waypointIcon.getHeight();
            // Offsets that center the waypoint icon on a route point and make it relative to the
            // origin.
            long halfWidth = (long)(width >> 1) + originX;
            long halfHeight = (long)(height >> 1) + originY;
            // Pass 1 only rounds the joints in the tile buffer, so it runs only when z is set.
            this.drawSegments(graphics, count, shift, gap, originX, originY, 0, z);
            if (z) {
                this.drawSegments(graphics, count, shift, gap, originX, originY, 1, z);
            }
            // Draws a waypoint at the first point of each segment; the loop starts at 1 so entry i
            // uses segment i - 1.
            int i = 0;
            while (i <= count) {
                if (i > 0) {
                    this.drawMarker(graphics, (int)((this.routeSegments[i - 1].items[0].x >> shift) - halfWidth), (int)((this.routeSegments[i - 1].items[0].y >> shift) - halfHeight), width, height, z);
                }
                ++i;
            }
            // One more waypoint goes at the last point of the last segment, the route end.
            count -= 1;
            int last = this.routeSegments[count].items.length - 1;
            this.drawMarker(graphics, (int)((this.routeSegments[count].items[last].x >> shift) - halfWidth), (int)((this.routeSegments[count].items[last].y >> shift) - halfHeight), width, height, z);
        }
    }

    /**
     * Draws the waypoint only when Rect.isClipped accepts the icon box for the current draw area.
     */
    private void drawMarker(Graphics graphics, int x, int y, int w, int h, boolean z) {
        if (Rect.isClipped(x, y, w, h, this.drawWidth, this.drawHeight)) {
            if (z) {
                int[] pixels;
                pixels = ImageUtils.getPixels(this.waypointIcon);
                // Tile mode copies the icon's pixels straight into the tile buffer.
                this.renderer.buffer.drawPixels(pixels, x, y, w, h);
            } else {
				Image icon = this.waypointIcon, image = icon;
				int drawX = x, drawY = y;
				Graphics graphics1 = graphics, render = graphics1;
				RouteNavigator renderer = this, thisRouteNavigator = renderer;
				if (z) {
					ImageBuffer imageBuffer;
					(imageBuffer = thisRouteNavigator.renderer).buffer.drawImage(image, drawX - (image.getWidth() >> 1), drawY - (image.getHeight() >> 1));
				} else {
					// Screen mode draws with anchor 0, which places the icon's top-left corner at
					// x, y.
					render.drawImage(image, drawX, drawY, 0 | 0);
				}
				
            }
        }
    }

    /**
     * Pass 0 draws 7-pixel-wide line pieces, pass 1 draws 7-pixel squares at each kept point; the
     * squares are painted only into the tile buffer.
     */
    private void drawSegments(Graphics graphics, int count, int shift, int gap, long originX, long originY, int pass, boolean z) {
        if (pass != 0 && !z) {
            return;
        }
        for (int seg = 0; seg < count; ++seg) {
            int length = this.routeSegments[seg].items.length;
            int prevX = (int)((this.routeSegments[seg].items[0].x >> shift) - originX);
            int prevY = (int)((this.routeSegments[seg].items[0].y >> shift) - originY);
			
            for (int k = 1; k < length; ++k) {
                int curX = (int)((this.routeSegments[seg].items[k].x >> shift) - originX);
                int curY = (int)((this.routeSegments[seg].items[k].y >> shift) - originY);
                int absX = Math.abs(curX - prevX);
                int absY = Math.abs(curY - prevY);
				
                // A piece is emitted once the point has moved more than gap on either axis, or at
                // a segment's last point; with gap 15, points 5 pixels apart are skipped until the
                // distance passes 15.
                if (absX > gap || absY > gap || k == length - 1) {
					int minLeft;
					int minTop;
					int half;
                    if (pass == 0) {
                        minLeft = prevX > curX ? curX : prevX;
                        minTop = prevY > curY ? curY : prevY;
                        half = gap >> 1;
                        // The clip box is the piece's bounds grown by half the gap on each side,
                        // so thick lines that only reach in from outside are still drawn.
                        if (Rect.isClipped(minLeft - half, minTop - half, absX + gap, absY + gap, this.drawWidth, this.drawHeight)) {
                            if (z) {
                                this.renderer.fillRectAlpha(prevX, prevY, curX, curY, 7.0f);
                            } else {
                                Images.drawThickLine(graphics, prevX, prevY, curX, curY, 7);
                            }
                        }
                    } else if (Rect.isWithinScreen(curX - 3, curY - 3, 7, 7)) {
                        this.renderer.fillRect(curX, curY, 7, 7);
                    }
                    // The next piece starts where this one ended, so skipped points leave no
                    // holes.
                    prevX = curX;
                    prevY = curY;
                }
            }
        }
    }

    /**
     * Draws the start and end icons at their cached screen points with the top-left anchor, and
     * only while routeVisible is set.
     */
    public final void drawEndpointIcons(Graphics graphics) {
        if (RouteNavigator.routeVisible) {
            if (this.startPoint != null && this.startPoint.screenPoint != null && this.startIcon != null && this.isOnScreen(this.startPoint.screenPoint)) {
                graphics.drawImage(this.startIcon, (int)this.startPoint.screenPoint.x, (int)this.startPoint.screenPoint.y, 0 | 0);
            }
            if (this.endPoint != null && this.endPoint.screenPoint != null && this.endIcon != null && this.isOnScreen(this.endPoint.screenPoint)) {
                graphics.drawImage(this.endIcon, (int)this.endPoint.screenPoint.x, (int)this.endPoint.screenPoint.y, 0 | 0);
            }
        }
    }

    /**
     * True only when a route is active and tracks are shown, the same setting that gives the
     * constructor a tile renderer.
     */
    public final boolean canUseRouting() {
		boolean result = (this.routeActive && TrackLayer.showTracks);
        return result;
    }

    /**
     * Tests whether a route line crosses the 128-pixel tile at pixel origin x, y: first the
     * bounding box, then the links from each endpoint icon to the route, then every route piece.
     * It returns at the first box that Rect.isWithinScreen accepts.
     */
    public final boolean isPointNearRoute(long x, long y) {
        int[] coords;
        int segY;
        int dx;
        int left;
        int top;
        int zoomShift = Images.getInstance().getZoomShift();
        if (this.routeActive && GeometryUtils.intersects(this.minX >> zoomShift, this.minY >> zoomShift, this.minX + this.spanX >> zoomShift, this.minY + this.spanY >> zoomShift, x, y, x + 128L, y + 128L)) {
            int segCount = this.routeSegments.length;
            // Half the waypoint width rounded down, doubled and less 1: a width of 15 gives 13.
            int viewH = (this.waypointIcon.getWidth() >> 1 << 1) - 1;
            int bh = this.iconHeight - (this.waypointIcon.getHeight() >> 1);
			
            // Link from the start icon's tip to the first route point, as a bounding box.
            if (this.startPoint != null && this.startPoint.screenPoint != null) {
                coords = this.toScreenCoords(this.startPoint.primaryLink, x, y);
                left = coords[0] + viewH;
                top = coords[1] + bh;
                int segX = (int)((this.routeSegments[0].items[0].x >> zoomShift) - x);
                segY = (int)((this.routeSegments[0].items[0].y >> zoomShift) - y);
                dx = Math.abs(left - segX);
                int dy = Math.abs(top - segY);
				int minLeft;
				int minTop;
                minLeft = left > segX ? segX : left;
                minTop = top > segY ? segY : top;
				
                if (Rect.isWithinScreen(minLeft, minTop, dx, dy)) {
                    return true;
                }
            }
            // Link from the end icon's tip to the last point of the last segment.
            if (this.endPoint != null && this.endPoint.screenPoint != null) {
                coords = this.toScreenCoords(this.endPoint.primaryLink, x, y);
                int idx = segCount - 1;
                int segX = (int)((this.routeSegments[idx].items[this.routeSegments[idx].items.length - 1].x >> zoomShift) - x);
                segY = (int)((this.routeSegments[idx].items[this.routeSegments[idx].items.length - 1].y >> zoomShift) - y);
				
                left = coords[0] + viewH;
                top = coords[1] + bh;
                dx = Math.abs(segX - left);
				int dy = Math.abs(segY - top);
				int minLeft;
				int minTop;
				minLeft = segX > left ? left : segX;
				minTop = segY > top ? top : segY;
				
                if (Rect.isWithinScreen(minLeft, minTop, dx, dy)) {
                    return true;
                }
            }
			
            // Unlike drawSegments, every consecutive pair is tested without gap merging, so short
            // pieces count too.
            for (int seg = 0; seg < segCount; ++seg) {
                int length = this.routeSegments[seg].items.length;
                int prevX = (int)((this.routeSegments[seg].items[0].x >> zoomShift) - x);
                int prevY = (int)((this.routeSegments[seg].items[0].y >> zoomShift) - y);
				
                for (int k = 1; k < length; ++k) {
                    int curX = (int)((this.routeSegments[seg].items[k].x >> zoomShift) - x);
                    int curY = (int)((this.routeSegments[seg].items[k].y >> zoomShift) - y);
					
					int x0 = Math.abs(curX - prevX);
					int x1 = Math.abs(curY - prevY);
                    int minLeft = curX > prevX ? prevX : curX;
                    int minTop = curY > prevY ? prevY : curY;
					
					if (Rect.isWithinScreen(minLeft, minTop, x0, x1)) {
						return true;
					} else {
						prevX = curX;
						prevY = curY;
					}
                }
            }
        }
        return false;
    }

    /**
     * Code 0 shows the request-failed message and code 1 the not-available message; afterwards any
     * earlier route is shown again.
     */
    private void showError(int code) {
        FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", code == 0 ? "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443." : "\u0414\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 \u0441\u0435\u0440\u0432\u0438\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.", "\u041eK", null);
        if (this.routeSegments != null && this.routeSegments.length != 0) {
            this.restoreRoute();
        }
    }

    public final void onProgress(HttpLoader request) {
    }

    /**
     * Replies for older requests fall through without effect. The watchdog is cancelled before
     * parsing, so a slow parse cannot also trigger the timeout error.
     */
    public final void onRequestComplete(HttpLoader request) {
        if (request.id == this.routeRequestId) {
            byte[] data = request.getData();
            MapCanvas.getInstance().removeTask(this.watchdogTimerId);
            switch (this.parseRoute(data)) {
                case -1: {
                    MapScreen.getInstance().hideHint();
                    if (this.reroutePending) {
                        this.reroutePending = false;
                    } else {
                        MapCanvas.getInstance().requestRepaint();
                    }
                    // Saves the endpoints of this successful route for restoreRoute to bring back
                    // after a later failure.
                    this.pendingStartPoint = this.startPoint;
                    this.pendingEndPoint = this.endPoint;
                    return;
                }
                case 0: {
                    this.showError(0);
                    return;
                }
                case 1: {
                    this.showError(1);
                    break;
                }
            }
        }
    }

    public final void onRequestError(int id, HttpLoader request) {
    }

    /**
     * Returns false, so this listener never reads the response stream itself.
     */
    public final boolean handleStream(HttpLoader request, int length, InputStream stream) {
		boolean result = false;
        return result;
    }

    /**
     * Returns false for every request.
     */
    public final boolean canHandle(HttpLoader request) {
		boolean result = false;
        return result;
    }

    public final void onComplete(HttpLoader request) {
    }

    /**
     * x is the id of the timer that fired; only the current watchdog shows the request error, and
     * y is not used.
     */
    public final void onTimer(int x, int y) {
        if (x == this.watchdogTimerId) {
            this.showError(0);
        }
    }
}
