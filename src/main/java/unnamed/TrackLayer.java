/*
 * Fetches traffic-jam style definitions and vector traffic tracks over HTTP, keeps the parsed
 * tracks in a per-tile cache, and draws them into the host's image buffer one 128-pixel tile at a
 * time. loadTracks first requests the styles; onRequestComplete routes each reply by request id to
 * parseStyles or parseTracks, and a successful parseStyles calls loadTracks again, which leads to
 * requestTileImage. updateViewport works out which visible tiles still lack fresh data, stores
 * that rectangle in the view fields and requests it, while parseTracks builds one entry per
 * requested tile, prunes the cache when it exceeds 100 entries or the memory budget, and schedules
 * the update, expiry and informer timers that onTimer dispatches by id. pendingRequestId allows
 * one tracks request in flight at a time: -1 means the slot is free, requestTileImage fills it,
 * and onRequestComplete, onRequestError and cancelRequest free it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

/**
 * XmlUtils supplies the parser helpers used by parseStyles and parseTracks (createParser,
 * findFirstText, findTextUntil, readTextAfter); the listener methods near the end receive HTTP
 * loader callbacks and timer ticks.
 */
public final class TrackLayer extends XmlUtils implements ChangeListener, CommandListener2 {
    /**
     * Below this zoom no styles or tracks are requested, and loadTracks clears the traffic panel's
     * segments instead. Because it is public and static, any change affects every instance.
     */
    public static int minZoom = 4;
    /**
     * Ids returned by MapCanvas when these timers are scheduled. onTimer compares the incoming id
     * against each one, and every id is passed to removeTask before it is scheduled again, so at
     * most one task per id is pending.
     */
    private int idEvent;
    private int idRetry;
    private int idUpdate;
    private int idInformer;
    /**
     * Id of the styles request. onRequestComplete sends a reply to parseStyles only when its
     * loader id equals this value.
     */
    private long requestId;
    /**
     * Id of the tracks request in flight, or -1 when none is. requestTileImage and updateViewport
     * return at once while this is not -1, so a request that is never completed, failed or
     * cancelled blocks all further track requests.
     */
    private long pendingRequestId = -1L;
    private Images host;
    /**
     * Tile rectangle, inclusive on both ends, that the next tracks request will cover.
     * updateViewport writes it and requestTileImage reads it.
     */
    private int viewMinX;
    private int viewMaxX;
    private int viewMinY;
    private int viewMaxY;
    /**
     * Tile rectangle of the reply being parsed. onRequestComplete copies it from the loader's
     * headers, and parseTracks creates one entry per tile inside it.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    /**
     * Zoom shift that was current when the request was sent. parseTracks shifts world coordinates
     * right by this amount to get pixels at that zoom.
     */
    private int zoomForCoord;
    /**
     * Upper bound for estimateMemory() plus trackBytes. The constructor replaces the 51200
     * starting value with one thirtieth of MiscUtil.estimateMemory().
     */
    private int memoryBudget = 51200;
    /**
     * Estimated size and tile count of the batch just parsed. pruneTracks adds both to the cache
     * totals in its loop condition, so room is made for the batch before it is inserted.
     */
    private int trackBytes = 0;
    private int trackCount = 0;
    private ImageBuffer renderer;
    /**
     * Cache of RouteResult entries, one per tile key (tileX, tileY). Lookups scan from the end, so
     * the most recently added entry for a tile wins. Most code that changes the cache locks on
     * this Vector.
     */
    private Vector tracks = new Vector();
    /**
     * Styles used for drawing and for padding bounding boxes. A TrackPath's styleIndex indexes
     * into this array, so it must not be replaced by an array of different order while cached
     * tracks still refer to it.
     */
    private TrackStyle[] styles;
    /**
     * Written under stylesLock. parseStyles assigns styles only when this is null at that moment,
     * and setActive(false) sets it back to null so the next parsed styles are put into use.
     */
    private TrackStyle[] pendingStyles;
    private final Object stylesLock = new Object();
    /**
     * Busy-loop iterations counted in 100 ms by calibrateSpeed. 0 means nothing has been measured
     * yet, and calibrateSpeed only measures while it is 0.
     */
    private static int benchmarkScore = 0;
    /**
     * When false, every tracks request carries the notracks flag, and setActive(false) also
     * empties the cache.
     */
    public static boolean showTracks = true;
    /**
     * Zoom of the request being parsed. It is stored on each new entry so pruneTracks can keep the
     * entries whose zoom is close to the current one.
     */
    private int zoomLevel;

    /**
     * Drawing goes through the host's listener buffer. The budget scales with available memory;
     * for example, an estimate of 3,000,000 gives a budget of 100,000.
     */
    public TrackLayer(Images images) {
        this.host = images;
        this.renderer = images.listener;
        this.memoryBudget = MiscUtil.estimateMemory() / 30;
    }

    /**
     * True only when the speed score exceeds 250, the memory estimate passes hasEnoughMemory, and
     * ImageCache3.memoryLow is not 1. A score of 250 or lower gets one more chance after a garbage
     * collection and a 100 ms pause.
     */
    public static boolean hasMemoryForTracks() {
        calibrateSpeed();
        if (benchmarkScore <= 250) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
            // Resetting the score to 0 is required, because calibrateSpeed returns at once while
            // the score is non-zero and would otherwise keep the low result.
            benchmarkScore = 0;
            TrackLayer.calibrateSpeed();
        }
        return benchmarkScore > 250 && TrackLayer.hasEnoughMemory() && ImageCache3.memoryLow != 1;
    }

    /**
     * Compares the same estimate the constructor uses against a fixed threshold of 1494016.
     */
    public static boolean hasEnoughMemory() {
        return MiscUtil.estimateMemory() >= 1494016;
    }

    /**
     * Runs under the tracks lock so that drawing and pruning never see the cache halfway through
     * being cleared. Enabling starts the tile loader, refreshes the host and reloads tiles.
     * Disabling stops the loader, forgets pending styles, and empties the track cache, the image
     * slots and the tile cache before reloading tiles and flushing the tile store's records.
     */
    public final void setActive(boolean bl) {
        Vector vector = this.tracks;
        synchronized (vector) {
            if (bl) {
                showTracks = true;
                TileLoader.init(this.host);
                this.host.refresh();
                TileDownloader.instance.tileStore.resize();
                this.host.reloadTiles();
            } else {
                showTracks = false;
                TileLoader tileLoader;
                if ((tileLoader = TileLoader.getInstance()) != null) {
                    tileLoader.stop();
                }
                synchronized (this.stylesLock) {
                    // With pendingStyles null, the next successful parseStyles takes the branch
                    // that also replaces styles.
                    this.pendingStyles = null;
                }
                this.tracks.removeAllElements();
                ImageCache3.clearSlots();
                this.host.clearTileCache();
                this.host.reloadTiles();
                TileDownloader.instance.tileStore.flushRecords();
            }
        }
    }

    /**
     * Estimates 20 units per cached track item plus 52 per tile entry. For example, 3 entries
     * holding 10 items in total give 10*20 + 3*52 = 356. parseTracks computes trackBytes with the
     * same formula, so the two can be added together.
     */
    private int estimateMemory() {
        int n;
        int n2 = this.tracks.size();
        int n3 = 0;
        for (n = 0; n < n2; ++n) {
            n3 += ((RouteResult)this.tracks.elementAt(n)).items.size();
        }
        return n3 * 20 + n2 * 52;
    }

    /**
     * Empties the cache without taking the tracks lock, unlike setActive and pruneTracks.
     */
    public final void clearTracks() {
        this.tracks.removeAllElements();
    }

    /**
     * Filters the cache in passes of growing strictness until the cached count plus trackCount is
     * below 100 and the estimated size plus trackBytes is below the budget. Pass 0 keeps entries
     * that have not expired, pass 1 keeps zooms within one of the current zoom, pass 2 keeps the
     * current zoom only, pass 3 keeps tiles within 3 of the visible range, pass 4 keeps visible
     * tiles, and reaching pass 5 empties the cache. Because this is a do-while, pass 0 always
     * runs.
     */
    private void pruneTracks() {
        Vector vector = this.tracks;
        synchronized (vector) {
            int n;
            int n2;
            int n3 = this.host.getZoom();
            long l = System.currentTimeMillis();
            n = 0;
            int n4 = 0;
            do {
                // Reaching pass 5 means that even keeping only the visible tiles was not enough,
                // so everything is dropped.
                if (n == 5) {
                    this.tracks.removeAllElements();
                    return;
                }
                Vector vector2 = new Vector();
                int n5 = this.tracks.size();
                n2 = 0;
                // Margin in tiles for the position passes: 3 on pass 3 and 0 on pass 4. On the
                // other passes it is not used.
                if (n == 3) {
                    n2 = 3;
                }
                if (n == 4) {
                    n2 = 0;
                }
                for (n4 = 0; n4 < n5; ++n4) {
                    RouteResult routeResult;
                    int n6;
                    routeResult = (RouteResult)this.tracks.elementAt(n4);
                    n6 = routeResult.zoom;
                    // Example for the zoom passes: at current zoom 12 with entries at zooms 11,
                    // 12, 13 and 14, pass 1 keeps 11, 12 and 13, and pass 2 keeps only 12.
                    if (n == 0 && l - routeResult.timestamp < routeResult.jamsExpireMs) {
                        vector2.addElement(routeResult);
                        continue;
                    }
                    if (n == 1 && n6 <= n3 + 1 && n6 >= n3 - 1) {
                        vector2.addElement(routeResult);
                        continue;
                    }
                    if (n == 2 && n6 == n3) {
                        vector2.addElement(routeResult);
                        continue;
                    }
                    // On passes 0 to 2, entries that failed that pass's test reach this line and
                    // are skipped, because n is neither 3 nor 4.
                    if (n != 3 && n != 4 || routeResult.tileX < this.host.tileMinX - n2 || routeResult.tileX > this.host.tileMaxX + n2 || routeResult.tileY < this.host.tileMinY - n2 || routeResult.tileY > this.host.tileMaxY + n2) continue;
                    vector2.addElement(routeResult);
                }
                // Each pass filters the survivors of the previous pass, since the field now points
                // to the smaller Vector.
                this.tracks = vector2;
                ++n;
            } while (100 <= this.tracks.size() + this.trackCount || this.estimateMemory() + this.trackBytes >= this.memoryBudget);
            return;
        }
    }

    /**
     * Removes at most one entry, the first one found for the tile. It takes no lock itself;
     * parseTracks calls it while building a new batch.
     */
    private void removeTrack(int n, int n2) {
        int n3 = this.tracks.size();
        for (int i = 0; i < n3; ++i) {
            RouteResult routeResult;
            routeResult = (RouteResult)this.tracks.elementAt(i);
            if (routeResult.tileX != n || routeResult.tileY != n2) continue;
            this.tracks.removeElementAt(i);
            return;
        }
    }

    // Counts busy-loop iterations within 100 ms as a rough measure of CPU speed.
    private static void calibrateSpeed() {
        // The measurement runs once and is then reused until the score is set back to 0.
        if (benchmarkScore == 0) {
            int n = 0;
            long l = System.currentTimeMillis();
            // Waits for the clock to change so the 100 ms window starts on a tick boundary and
            // every measurement covers a full window.
            while (l == System.currentTimeMillis()) {
            }
            l = System.currentTimeMillis();
            do {
                long l2;
                if ((l2 = System.currentTimeMillis()) - l >= 100L) break;
                // Floating-point work derived from the timestamp bits gives each iteration a fixed
                // amount of work; only the iteration count n becomes the score.
                float f = (l2 & 255L) * 1.75f;
                float f2 = (l2 >> 8 & 255L) * 1.75f;
                float f3 = (l2 >> 16 & 255L) * 1.75f;
                float f4 = (l2 >> 24 & 255L) * 1.75f;
                float f5 = (float)Math.sqrt((double)(f * f2 + f3 * f4 + f3 / 45.0f));
                ++n;
            } while (true);
            benchmarkScore = n;
        }
    }

    /**
     * Chooses the tile rectangle for the next tracks request and sends it. With bl true, the whole
     * visible range is requested. Otherwise only the visible tiles that lack an unexpired entry
     * are considered, and nothing is sent when every tile has one.
     */
    private void updateViewport(boolean bl) {
        Vector vector = this.tracks;
        synchronized (vector) {
            int n2;
            // Nothing is computed while a request is in flight, so the view fields stay as they
            // were sent until the reply is handled.
            if (this.pendingRequestId != -1L) {
                return;
            }
            // Visible size in tiles, inclusive; for example, tileMinX 10 and tileMaxX 13 give a
            // width of 4.
            int n3 = this.host.tileMaxX - this.host.tileMinX + 1;
            int n4 = this.host.tileMaxY - this.host.tileMinY + 1;
            int n5 = n3 * n4;
            n2 = this.tracks.size();
            if (n2 != 0 && !bl) {
                Vector vector2 = new Vector();
                for (int i = n2 - 1; i >= 0; --i) {
                    RouteResult routeResult;
                    routeResult = (RouteResult)this.tracks.elementAt(i);
                    // An entry counts as coverage only if it lies inside the visible range and is
                    // younger than its jamsExpireMs.
                    if (routeResult.tileX < this.host.tileMinX || routeResult.tileX > this.host.tileMaxX || routeResult.tileY < this.host.tileMinY || routeResult.tileY > this.host.tileMaxY || System.currentTimeMillis() - routeResult.timestamp >= routeResult.jamsExpireMs) continue;
                    vector2.addElement(routeResult);
                }
                // The partial case applies only when some but not all visible tiles have fresh
                // entries. With none, n2 is 0 and the whole view is used; with n2 at least n5, no
                // request is sent.
                if ((n2 = vector2.size()) < n5 && n2 > 0) {
                    int n = -1;
                    int n6 = -1;
                    int n7 = -1;
                    int n8 = -1;
                    // Grid of the visible tiles, where 1 marks a covered tile. Scanning x in the
                    // outer loop and y in the inner loop records the first uncovered tile as (n,
                    // n6), relative to the view's top-left tile.
                    byte[][] arrby = new byte[n3][n4];
                    for (int i = this.host.tileMinX; i <= this.host.tileMaxX; ++i) {
                        for (int j = this.host.tileMinY; j <= this.host.tileMaxY; ++j) {
                            int n10 = i - this.host.tileMinX;
                            int n11 = j - this.host.tileMinY;
                            arrby[n10][n11] = 0;
                            for (int k = 0; k < n2; ++k) {
                                RouteResult routeResult;
                                routeResult = (RouteResult)vector2.elementAt(k);
                                if (routeResult.tileX != i || routeResult.tileY != j) continue;
                                arrby[n10][n11] = 1;
                                break;
                            }
                            if (n != -1 || arrby[n10][n11] != 0) continue;
                            n = n10;
                            n6 = n11;
                        }
                    }
                    // Grow a rectangle of uncovered tiles starting at the first uncovered one.
                    for (int n10 = n; n10 < n3 && arrby[n10][n6] == 0; ++n10) {
                        int n11;
                        for (n11 = n6; n11 < n4 && arrby[n10][n11] == 0; ++n11) {
                        }
                        // The first column fixes the bottom row n7 as the end of its run of
                        // uncovered tiles. A later column extends the right edge n8 only if its
                        // run, which also starts at row n6, reaches at least that row.
                        if (n7 == -1) {
                            n7 = n11 - 1;
                        }
                        // Example in a 3x3 view where only relative tile (1,2) is covered: the
                        // start is (0,0), column 0 runs through y 0..2 so n7 = 2 and n8 = 0, and
                        // column 1 stops at y 1, which is below 2, so the loop breaks and the
                        // rectangle is x 0..0, y 0..2.
                        if (n11 - 1 < n7) break;
                        n8 = n10;
                    }
                    // Converts the rectangle from grid-relative positions back to absolute tile
                    // indices.
                    this.viewMinX = this.host.tileMinX + n;
                    this.viewMaxX = this.host.tileMinX + n8;
                    this.viewMinY = this.host.tileMinY + n6;
                    this.viewMaxY = this.host.tileMinY + n7;
                }
            }
            // With no fresh entries, or when forced, the request covers the whole visible range.
            if (n2 == 0 || bl) {
                this.viewMinX = this.host.tileMinX;
                this.viewMaxX = this.host.tileMaxX;
                this.viewMinY = this.host.tileMinY;
                this.viewMaxY = this.host.tileMaxY;
            }
            // n2 now holds the fresh-entry count when the partial branch ran, so a fully covered
            // view sends no request unless it is forced.
            if (n2 < n5 || bl) {
                this.requestTileImage();
            }
        }
    }

    /**
     * Entry point for loading traffic. Below minZoom it clears the panel's segments; when the host
     * is not interactive it does nothing. Without styles it only requests the compressed style
     * file, and that request is sent only when a traffic host is configured; the tracks request
     * follows once parseStyles succeeds.
     */
    public final void loadTracks() {
        if (this.host.getZoom() < minZoom) {
            if (this.host.getZoom() < minZoom) {
                TrafficPanel.getInstance().clearSegments();
            }
            return;
        }
        if (!this.host.isInteractive()) {
            return;
        }
        if (this.styles == null) {
            StringBuffer stringBuffer = new StringBuffer();
            if (!StartupConfig.trafficGetHost.equals("")) {
                stringBuffer.append(StartupConfig.trafficGetHost);
                stringBuffer.append("/tjamstyles.gz");
                HttpLoader httpLoader = new HttpLoader(stringBuffer.toString(), this, (byte)3);
                // The id is stored so onRequestComplete can tell the styles reply from a tracks
                // reply.
                this.requestId = httpLoader.id;
                YandexMapsMidlet.mainController.enqueue(httpLoader);
            }
            return;
        }
        this.requestTileImage();
    }

    /**
     * Reads the nesting tjam_styles, then style (with an id attribute), then zoom (with from and
     * to attributes), then line_color, line_width and an arrows block with color, dash, space,
     * thickness, arrow_height and arrow_length. Each style's lines array keeps the document order
     * of its zoom elements. On a null parser or any exception, a retry is scheduled and pending
     * styles are dropped; on success loadTracks runs. The return value is always true.
     */
    private boolean parseStyles(byte[] arrby) {
        int n = 0;
        XmlParser xmlParser;
        if ((xmlParser = this.createParser(arrby)) != null) {
            try {
                String string = this.findFirstText(xmlParser);
                Vector vector = new Vector();
                while (string != null) {
                    String string2;
                    if (string.compareTo("tjam_styles") == 0) {
                        string2 = this.findTextUntil(string, xmlParser);
                        while (string2 != null) {
                            Vector vector2;
                            TrackStyle trackStyle;
                            int n3;
                            if (string2.compareTo("style") == 0) {
                                trackStyle = new TrackStyle();
                                n3 = xmlParser.attributeCount;
                                for (int i = 0; i < n3; ++i) {
                                    if (!xmlParser.getAttributeName(i).equals("id")) continue;
                                    trackStyle.id = xmlParser.getAttributeValue(i);
                                }
                                vector2 = new Vector();
                                for (String string3 = this.findTextUntil(string2, xmlParser); string3 != null; string3 = this.findTextUntil(string2, xmlParser)) {
                                    if (string3.compareTo("zoom") == 0) {
                                        int n4;
                                        StyleLine styleLine = new StyleLine();
                                        // A zoom element with no attributes gets Integer.MAX_VALUE
                                        // as its upper bound. An element with only from keeps
                                        // whatever default StyleLine gives to.
                                        if ((n4 = xmlParser.attributeCount) == 0) {
                                            styleLine.to = Integer.MAX_VALUE;
                                        }
                                        for (int i = 0; i < n4; ++i) {
                                            String string4;
                                            string4 = xmlParser.getAttributeName(i);
                                            if (string4.equals("from")) {
                                                styleLine.from = Integer.parseInt(xmlParser.getAttributeValue(i));
                                                continue;
                                            }
                                            if (!string4.equals("to")) continue;
                                            styleLine.to = Integer.parseInt(xmlParser.getAttributeValue(i));
                                        }
                                        String string5 = this.findTextUntil(string3, xmlParser);
                                        while (string5 != null) {
                                            if (string5.compareTo("line_color") == 0) {
                                                styleLine.lineColor = GeometryUtils.parseColor(this.readTextAfter(xmlParser));
                                            } else if (string5.compareTo("line_width") == 0) {
                                                styleLine.lineWidth = Float.parseFloat(this.readTextAfter(xmlParser));
                                            } else if (string5.compareTo("arrows") == 0) {
                                                String string6;
                                                string6 = this.findTextUntil(string5, xmlParser);
                                                // The presence of an arrows element turns arrows on,
                                                // even when it has no child elements.
                                                styleLine.arrows = true;
                                                while (string6 != null) {
                                                    if (string6.compareTo("color") == 0) {
                                                        styleLine.arrowColor = GeometryUtils.parseColor(this.readTextAfter(xmlParser));
                                                    } else if (string6.compareTo("dash") == 0) {
                                                        // Pixel sizes are parsed as floats and then
                                                        // truncated; for example, "4.7" becomes 4.
                                                        styleLine.dash = (int)Float.parseFloat(this.readTextAfter(xmlParser));
                                                    } else if (string6.compareTo("space") == 0) {
                                                        styleLine.space = (int)Float.parseFloat(this.readTextAfter(xmlParser));
                                                    } else if (string6.compareTo("thickness") == 0) {
                                                        styleLine.thickness = Float.parseFloat(this.readTextAfter(xmlParser));
                                                    } else if (string6.compareTo("arrow_height") == 0) {
                                                        styleLine.arrowHeight = (int)Float.parseFloat(this.readTextAfter(xmlParser));
                                                    } else if (string6.compareTo("arrow_length") == 0) {
                                                        styleLine.arrowLength = (int)Float.parseFloat(this.readTextAfter(xmlParser));
                                                    }
                                                    string6 = this.findTextUntil(string5, xmlParser);
                                                }
                                            }
                                            string5 = this.findTextUntil(string3, xmlParser);
                                        }
                                        vector2.addElement(styleLine);
                                    }
                                }
                                n3 = vector2.size();
                                trackStyle.lines = new StyleLine[n3];
                                int n4 = 0;
                                while (n4 < n3) {
                                    trackStyle.lines[n4] = (StyleLine)vector2.elementAt(n4);
                                    ++n4;
                                }
                                vector.addElement(trackStyle);
                            }
                            string2 = this.findTextUntil(string, xmlParser);
                        }
                    }
                    string = this.findFirstText(xmlParser);
                }
                int n6 = vector.size();
                TrackStyle[] arrtrackStyle = new TrackStyle[n6];
                int n5 = 0;
                while (n5 < n6) {
                    arrtrackStyle[n5] = (TrackStyle)vector.elementAt(n5);
                    ++n5;
                }
                // Styles are published under stylesLock. When nothing is pending, the new array
                // becomes both pending and active; otherwise only the pending array is replaced
                // and drawing keeps the earlier styles.
                synchronized (this.stylesLock) {
                    if (this.pendingStyles == null) {
                        this.pendingStyles = arrtrackStyle;
                        this.styles = this.pendingStyles;
                    } else {
                        this.pendingStyles = arrtrackStyle;
                    }
                    n = 1;
                }
            }
            catch (Exception exception) {
                n = 0;
            }
        }
        // n is still 0 here when the parser could not be created or parsing threw an exception.
        if (n == 0) {
            // The retry task is cancelled and scheduled again.
            MapCanvas.getInstance().removeTask(this.idRetry);
            this.idRetry = MapCanvas.getInstance().scheduleOnce(this, RouteResult.defaultTimeoutMs);
            synchronized (this.stylesLock) {
                this.pendingStyles = null;
            }
        } else {
            // On success this goes on to the tracks request, which needs styles to be set.
            this.loadTracks();
        }
        return true;
    }

    /**
     * Builds the jamsvec request for the current view rectangle. It is skipped when a request is
     * in flight, no uuid or styles exist, traffic is off or the map is below minZoom, or the app is
     * suspended.
     */
    private void requestTileImage() {
        HttpLoader httpLoader;
        if (this.pendingRequestId != -1L) {
            return;
        }
        if (StartupConfig.uuid.equals("") || this.styles == null) {
            return;
        }
        int n = this.host.getZoom();
        if (!this.host.interactive || n < minZoom) {
            return;
        }
        if (YandexMapsMidlet.started) {
            return;
        }
        // The request box runs from the top-left corner of the first view tile to the far corner
        // of the last one, each converted from world to geographic coordinates.
        GeoPoint geoPoint = Mercator.toGeo(this.host.tileToWorld(this.viewMinX, this.viewMinY));
        GeoPoint geoPoint2 = Mercator.toGeo(this.host.tileEndToWorld(this.viewMaxX, this.viewMaxY));
        double d = geoPoint.lat;
        double d2 = geoPoint.lon;
        double d3 = geoPoint2.lat;
        double d4 = geoPoint2.lon;
        String string2 = MiscUtil.formatDouble(d);
        String string3 = MiscUtil.formatDouble(d2);
        String string4 = MiscUtil.formatDouble(d3);
        String string5 = MiscUtil.formatDouble(d4);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StartupConfig.trafficGetHost);
        stringBuffer.append("/jamsvec");
        stringBuffer.append("?").append(StartupConfig.buildUuidParams());
        stringBuffer.append("&zoom=");
        stringBuffer.append(n);
        stringBuffer.append("&tl_lat=");
        stringBuffer.append(string2);
        stringBuffer.append("&tl_lon=");
        stringBuffer.append(string3);
        stringBuffer.append("&br_lat=");
        stringBuffer.append(string4);
        stringBuffer.append("&br_lon=");
        stringBuffer.append(string5);
        // The packetid checksum covers the same four formatted coordinate strings and the zoom
        // that appear in the query, combined with the uuid bytes through MiscUtil.xorWithKey, so
        // each part must be formatted exactly as it is sent.
        StringBuffer stringBuffer2 = new StringBuffer();
        stringBuffer2.append(string2);
        stringBuffer2.append(string3);
        stringBuffer2.append(string4);
        stringBuffer2.append(string5);
        stringBuffer2.append(n);
        stringBuffer.append("&packetid=");
        stringBuffer.append(MiscUtil.crc32(MiscUtil.xorWithKey(stringBuffer2.toString().getBytes(), StartupConfig.uuid.getBytes())));
        if (AppConfig.blindJamsEnabled) {
            stringBuffer.append("&betajams");
        }
        stringBuffer.append("&gzip");
        if (!showTracks) {
            stringBuffer.append("&notracks");
        }
        // The request's tile rectangle and zooms travel in the loader's headers map so onRequestComplete
        // applies the response to the tiles it was asked for, not to the current view.
        httpLoader = new HttpLoader(stringBuffer.toString(), this, (byte)6);
        httpLoader.headers.put("zoom", new Integer(n));
        httpLoader.headers.put("_I1", new Integer(this.viewMinX));
        httpLoader.headers.put("_I2", new Integer(this.viewMaxX));
        httpLoader.headers.put("_J1", new Integer(this.viewMinY));
        httpLoader.headers.put("_J2", new Integer(this.viewMaxY));
        httpLoader.headers.put("currZoomForCoord", new Integer(this.host.getZoomShift()));
        // The slot is marked busy before the loader is enqueued, so repeated viewport updates do
        // not send duplicate requests.
        this.pendingRequestId = httpLoader.id;
        YandexMapsMidlet.mainController.enqueue(httpLoader);
    }

    /**
     * Non-forced update: requests only the tiles that lack fresh data.
     */
    public final void refresh() {
        this.updateViewport(false);
    }

    /**
     * Parses a tjam_tracks response for the tile rectangle from onRequestComplete. meta sets timers and
     * informers; tracks builds one new RouteResult per tile (replacing any old entry) and attaches
     * each track to every tile its padded bounding box touches. On failure a retry is scheduled.
     */
    private boolean parseTracks(byte[] arrby) {
        boolean bl = false;
        XmlParser xmlParser = this.createParser(arrby);
        // Holds the values from the meta element. They are copied into every tile entry when the
        // tracks element is reached, so meta must come before tracks in the reply for its timers
        // to apply.
        RouteResult routeResult = new RouteResult();
        // Number of tiles in the requested rectangle; for example, x 5..6 and y 8..10 give 2*3 = 6
        // entries.
        int n = (this.maxTileX - this.minTileX + 1) * (this.maxTileY - this.minTileY + 1);
        RouteResult[] arrrouteResult = new RouteResult[n];
        int n2 = 0;
        if (xmlParser != null) {
            Vector vector = new Vector();
            Vector vector2 = new Vector();
            try {
                String string = this.findFirstText(xmlParser);
                while (string != null) {
                    String string2;
                    if (string.compareTo("tjam_tracks") == 0) {
                        string2 = this.findTextUntil(string, xmlParser);
                        while (string2 != null) {
                            if (string2.compareTo("meta") == 0) {
                                String string3 = this.findTextUntil(string2, xmlParser);
                                while (string3 != null) {
                                    if (string3.compareTo("time") == 0) {
                                        // The server's time value is read but not stored. The
                                        // timestamp is the local parse time, so expiry is counted
                                        // from when the reply was handled.
                                        this.readTextAfter(xmlParser);
                                        routeResult.timestamp = System.currentTimeMillis();
                                    } else if (string3.compareTo("next_update") == 0) {
                                        // The meta values arrive in seconds and are stored in
                                        // milliseconds; for example, next_update 30 becomes 30000.
                                        routeResult.nextUpdateMs = 1000 * Integer.parseInt(this.readTextAfter(xmlParser));
                                    } else if (string3.compareTo("informer_expire_in") == 0) {
                                        routeResult.informerExpireMs = 1000 * Integer.parseInt(this.readTextAfter(xmlParser));
                                    } else if (string3.compareTo("jams_expire_in") == 0) {
                                        routeResult.jamsExpireMs = 1000 * Integer.parseInt(this.readTextAfter(xmlParser));
                                    } else if (string3.compareTo("retry_timout") == 0) {
                                        // Sets the static retry delay used by every retry schedule
                                        // in this class, not just this entry's.
                                        RouteResult.defaultTimeoutMs = 1000 * Integer.parseInt(this.readTextAfter(xmlParser));
                                    } else if (string3.compareTo("jam_informers") == 0) {
                                        String string4 = this.findTextUntil(string3, xmlParser);
                                        Vector vector3 = new Vector();
                                        while (string4 != null) {
                                            String string5;
                                            if (string4.compareTo("informer") == 0) {
                                                RouteSegment routeSegment = new RouteSegment();
                                                int n4 = xmlParser.attributeCount;
                                                GeoPoint geoPoint = new GeoPoint();
                                                for (int i = 0; i < n4; ++i) {
                                                    string5 = xmlParser.getAttributeName(i);
                                                    if (string5.equals("lat")) {
                                                        geoPoint.lat = Float.parseFloat(xmlParser.getAttributeValue(i));
                                                        continue;
                                                    }
                                                    if (string5.equals("lon")) {
                                                        geoPoint.lon = Float.parseFloat(xmlParser.getAttributeValue(i));
                                                        continue;
                                                    }
                                                    if (string5.equals("value")) {
                                                        routeSegment.index = Integer.parseInt(xmlParser.getAttributeValue(i));
                                                        continue;
                                                    }
                                                    if (!string5.equals("color")) continue;
                                                    // The color is matched ignoring case: green maps to
                                                    // 1, yellow to 2, red to 3, and any other value to
                                                    // 0.
                                                    if ((string5 = xmlParser.getAttributeValue(i).toLowerCase()).equals("green")) {
                                                        routeSegment.kind = 1;
                                                        continue;
                                                    }
                                                    if (string5.equals("yellow")) {
                                                        routeSegment.kind = 2;
                                                        continue;
                                                    }
                                                    if (string5.equals("red")) {
                                                        routeSegment.kind = 3;
                                                        continue;
                                                    }
                                                    routeSegment.kind = 0;
                                                }
                                                routeSegment.owner = Mercator.toPoint(geoPoint);
                                                vector3.addElement(routeSegment);
                                            }
                                            string4 = this.findTextUntil(string3, xmlParser);
                                        }
                                        // The informers go to the traffic panel at once and are
                                        // also kept so each tile entry can restore them in
                                        // drawTrack.
                                        TrafficPanel.getInstance();
                                        routeResult.segments = TrafficPanel.toArray(vector3);
                                        TrafficPanel.getInstance().setSegments(routeResult.segments);
                                    }
                                    string3 = this.findTextUntil(string2, xmlParser);
                                }
                            } else if (string2.compareTo("tracks") == 0) {
                                int n5 = 0;
                                for (int i = this.minTileX; i <= this.maxTileX; ++i) {
                                    for (int j = this.minTileY; j <= this.maxTileY; ++j) {
                                        // Any older entry for the tile is removed as soon as
                                        // parsing reaches the tracks element, so if parsing fails
                                        // later those tiles stay empty until a retry. Entries are
                                        // filled column by column, x outer and y inner.
                                        this.removeTrack(i, j);
                                        arrrouteResult[n5] = new RouteResult();
                                        arrrouteResult[n5].tileX = i;
                                        arrrouteResult[n5].tileY = j;
                                        arrrouteResult[n5].timestamp = routeResult.timestamp;
                                        arrrouteResult[n5].nextUpdateMs = routeResult.nextUpdateMs;
                                        arrrouteResult[n5].informerExpireMs = routeResult.informerExpireMs;
                                        arrrouteResult[n5].jamsExpireMs = routeResult.jamsExpireMs;
                                        arrrouteResult[n5].segments = routeResult.segments;
                                        arrrouteResult[n5].zoom = this.zoomLevel;
                                        // The update interval has a floor of 20 seconds; for
                                        // example, 5000 ms becomes 20000 ms.
                                        arrrouteResult[n5].nextUpdateMs = routeResult.nextUpdateMs < 20000 ? 20000 : routeResult.nextUpdateMs;
                                        ++n5;
                                    }
                                }
                                String string4;
                                while ((string4 = this.findTextUntil(string2, xmlParser)) != null) {
                                    if (string4.compareTo("track") == 0) {
                                        // Counts the tracks in the reply; the count feeds
                                        // trackBytes.
                                        ++n2;
                                        TrackPath trackPath2 = new TrackPath();
                                        int n6 = xmlParser.attributeCount;
                                        for (int n3 = 0; n3 < n6; ++n3) {
                                            // The style_id is matched against the loaded styles by
                                            // id. When nothing matches, styleIndex keeps the value
                                            // TrackPath gives it.
                                            if (!xmlParser.getAttributeName(n3).equals("style_id")) continue;
                                            String string6 = xmlParser.getAttributeValue(n3);
                                            int n7 = this.styles.length;
                                            for (int i = 0; i < n7; ++i) {
                                                if (!string6.equals(this.styles[i].id)) continue;
                                                trackPath2.styleIndex = i;
                                                break;
                                            }
                                        }
                                        // The coordinate text is split on single spaces, and a
                                        // value is taken only when a space follows it.
                                        String string7 = this.readTextAfter(xmlParser);
                                        int n8 = 0;
                                        int n9 = 0;
                                        while (n9 < string7.length()) {
                                            if ((n9 = string7.indexOf(" ", n8)) == -1) break;
                                            float f = Float.valueOf(string7.substring(n8, n9));
                                            vector2.addElement(new Float(f));
                                            ++n9;
                                            n8 = n9;
                                        }
                                        int n10 = vector2.size();
                                        trackPath2.coords = new long[n10];
                                        long l = -1L;
                                        long l2 = -1L;
                                        long l3 = -1L;
                                        long l4 = -1L;
                                        // Consecutive values form a GeoPoint in the order they
                                        // appear, and its world x and y go to the same two slots
                                        // of coords. The loop also tracks the minimum and maximum
                                        // world x and y for the bounding box.
                                        for (int i = 0; i < n10; i += 2) {
                                            Point point = Mercator.toPoint(new GeoPoint(((Float)vector2.elementAt(i)).doubleValue(), ((Float)vector2.elementAt(i + 1)).doubleValue()));
                                            trackPath2.coords[i] = point.x;
                                            trackPath2.coords[i + 1] = point.y;
                                            if (trackPath2.coords[i] < l || l == -1L) {
                                                l = trackPath2.coords[i];
                                            }
                                            if (trackPath2.coords[i + 1] < l2 || l2 == -1L) {
                                                l2 = trackPath2.coords[i + 1];
                                            }
                                            if (trackPath2.coords[i] > l3 || l == -1L) {
                                                l3 = trackPath2.coords[i];
                                            }
                                            if (trackPath2.coords[i + 1] > l4 || l4 == -1L) {
                                                l4 = trackPath2.coords[i + 1];
                                            }
                                        }
                                        // Width and height of the track's bounding box in world
                                        // units.
                                        long l5 = l3 - l;
                                        long l6 = l4 - l2;
                                        Rect rect = new Rect();
                                        // Attach the track to every 128x128 tile its bounding box touches.
                                        for (int j = 0; j < n; ++j) {
                                            int n11 = arrrouteResult[j].tileX << 7;
                                            int n12 = arrrouteResult[j].tileY << 7;
                                            // The box is padded by half the line width of the
                                            // style line for the request's zoom, then converted to
                                            // pixels local to the tile. For example, for tile x 3
                                            // (origin 384), a minimum pixel x of 400 and a half
                                            // width of 2, rect.x is 14.
                                            int n13 = this.styles[trackPath2.styleIndex].indexForZoom(this.zoomForCoord);
                                            int n14 = GeometryUtils.widthToPixels(this.styles[trackPath2.styleIndex].lines[n13].lineWidth) >> 1;
                                            int n15 = n14 << 1;
                                            rect.setBounds((int)((l >> this.zoomForCoord) - (long)n11 - (long)n14), (int)((l2 >> this.zoomForCoord) - (long)n12 - (long)n14), (int)((l5 >> this.zoomForCoord) + (long)n15), (int)((l6 >> this.zoomForCoord) + (long)n15));
                                            // A track is attached to a tile only when its padded
                                            // box overlaps the tile's 0..128 pixel square, so one
                                            // track can be stored under several tiles.
                                            boolean bl2 = rect.x < 128 && rect.x + rect.width > 0 && rect.y < 128 && rect.y + rect.height > 0;
                                            if (!bl2) continue;
                                            arrrouteResult[j].items.addElement(trackPath2);
                                        }
                                    }
                                    // The number buffer is reused for every track and must be
                                    // cleared here, or the next track would start with this
                                    // track's coordinates.
                                    vector2.removeAllElements();
                                }
                            }
                            string2 = this.findTextUntil(string, xmlParser);
                        }
                    }
                    string = this.findFirstText(xmlParser);
                }
                bl = true;
                // Uses the same formula as estimateMemory; for example, 40 tracks over 6 tiles
                // give 40*20 + 6*52 = 1112.
                this.trackBytes = n2 * 20 + n * 52;
                this.trackCount = n;
                // Pruning runs before the new batch is inserted, so the new entries themselves are
                // never pruned here.
                if (100 < this.tracks.size() + this.trackCount || this.estimateMemory() + this.trackBytes > this.memoryBudget) {
                    this.pruneTracks();
                }
                for (int i = 0; i < n; ++i) {
                    RouteResult routeResult2 = arrrouteResult[i];
                    if (routeResult2 == null) continue;
                    try {
                        // A hard cap: once the cache holds more than 100 entries, it is emptied
                        // before the next entry is added.
                        if (this.tracks.size() > 100) {
                            this.tracks.removeAllElements();
                        }
                        this.tracks.addElement(routeResult2);
                    }
                    catch (OutOfMemoryError outOfMemoryError) {
                        AppConfig.freeMemory();
                        try {
                            this.tracks.removeAllElements();
                            this.tracks.addElement(routeResult2);
                        }
                        catch (OutOfMemoryError outOfMemoryError2) {
                            AppConfig.freeMemory();
                            FormManager.instance.showChoice("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", "\u041eK", null);
                        }
                    }
                }
                if (routeResult.nextUpdateMs < 20000) {
                    routeResult.nextUpdateMs = 20000;
                }
                // Each timer is cancelled before it is rescheduled. The update timer repeats at
                // the update interval, the expiry timer fires once at jamsExpireMs to prune the
                // cache, and the informer timer fires once to hide the traffic panel, which is
                // re-enabled here.
                MapCanvas.getInstance().removeTask(this.idUpdate);
                this.idUpdate = MapCanvas.getInstance().scheduleRepeating(this, routeResult.nextUpdateMs);
                MapCanvas.getInstance().removeTask(this.idEvent);
                this.idEvent = MapCanvas.getInstance().scheduleOnce(this, routeResult.jamsExpireMs);
                TrafficPanel.disabled = false;
                MapCanvas.getInstance().removeTask(this.idInformer);
                this.idInformer = MapCanvas.getInstance().scheduleOnce(this, routeResult.informerExpireMs);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (!bl) {
            MapCanvas.getInstance().removeTask(this.idRetry);
            this.idRetry = MapCanvas.getInstance().scheduleOnce(this, RouteResult.defaultTimeoutMs);
        }
        return bl;
    }

    /**
     * Reports whether the tile has a cached entry, of any age, and returns false while no styles
     * are loaded. An expired entry still returns true but triggers pruning and a viewport update;
     * a missing entry triggers a viewport update and returns false. The cache is read here without
     * the tracks lock.
     */
    public final boolean hasTrack(int n, int n2) {
        int n3 = this.tracks.size();
        if (this.styles == null) {
            return false;
        }
        RouteResult routeResult = null;
        for (int i = n3 - 1; i >= 0; --i) {
            RouteResult routeResult2;
            routeResult2 = (RouteResult)this.tracks.elementAt(i);
            if (routeResult2.tileX != n || routeResult2.tileY != n2) continue;
            routeResult = routeResult2;
            break;
        }
        if (routeResult != null) {
            if (System.currentTimeMillis() - routeResult.timestamp > routeResult.jamsExpireMs) {
                System.out.println("start tempTrack.jamsExpireIn");
                this.pruneTracks();
                this.updateViewport(false);
            }
            return true;
        }
        this.updateViewport(false);
        return false;
    }

    /**
     * Draws the newest cached entry for the tile into the renderer. The entry is found under the
     * lock, and drawing then uses that entry's own item list. Each track is drawn first as its
     * line and then, if its style line has arrows, as a dashed pass. Coordinates become tile-local
     * pixels through the current zoom shift minus the tile origin (tile index << 7).
     */
    public final void drawTrack(int n, int n2) {
        if (YandexMapsMidlet.started) {
            return;
        }
        RouteResult routeResult = null;
        Vector vector = this.tracks;
        synchronized (vector) {
            for (int i = this.tracks.size() - 1; i >= 0; --i) {
                RouteResult routeResult2;
                routeResult2 = (RouteResult)this.tracks.elementAt(i);
                if (routeResult2.tileX != n || routeResult2.tileY != n2) continue;
                routeResult = routeResult2;
                break;
            }
        }
        System.currentTimeMillis();
        if (routeResult != null && this.styles != null) {
            int n3 = n << 7;
            int n4 = n2 << 7;
            int n5 = this.host.getZoomShift();
            int n6 = routeResult.items.size();
            for (int i = 0; i < n6; ++i) {
                TrackPath trackPath = (TrackPath)routeResult.items.elementAt(i);
                TrackStyle trackStyle;
                int n7 = this.styles[trackPath.styleIndex].indexForZoom(n5);
                // The renderer's buffer is reset before each track, so no state from the previous
                // track carries over.
                this.renderer.buffer.reset();
                long[] arrl = trackPath.coords;
                int n8 = this.host.getZoomShift();
                int n9 = (trackStyle = this.styles[trackPath.styleIndex]).indexForZoom(n8);
                int n10 = arrl.length;
                this.renderer.setPixel(trackStyle.lines[n9].lineColor, 0);
                float f = trackStyle.lines[n9].lineWidth;
                int n11 = GeometryUtils.widthToPixels(f);
                // Example: world x 100000 at shift 4 gives pixel 6250, and tile 48 has its origin
                // at 6144, so the local x is 106.
                int n12 = (int)((arrl[0] >> n8) - (long)n3);
                int n13 = (int)((arrl[1] >> n8) - (long)n4);
                int n14 = GeometryUtils.widthToPixels(f) >> 1;
                int n15 = n14 << 1;
                for (int j = 2; j < n10; j += 2) {
                    int n16 = (int)((arrl[j] >> n8) - (long)n3);
                    int n17 = (int)((arrl[j + 1] >> n8) - (long)n4);
                    // Consecutive points that land on the same pixel are skipped; the previous
                    // point is kept as the segment start.
                    if (n12 == n16 && n13 == n17) continue;
                    int n18 = Math.abs(n16 - n12);
                    int n19 = Math.abs(n17 - n13);
                    int n20 = n16 > n12 ? n12 : n16;
                    int n21 = n17 > n13 ? n13 : n17;
                    // Segments whose bounding box, padded by half the line width, falls outside
                    // the visible area are not drawn, but the current point still advances.
                    boolean bl = Rect.isWithinScreen(n20 - n14, n21 - n14, n18 + n15, n19 + n15);
                    if (bl) {
                        // The squares of line width at both ends of the segment fill the joints
                        // between consecutive segments.
                        this.renderer.fillRect(n12, n13, n11, n11);
                        this.renderer.fillRectAlpha(n12, n13, n16, n17, f);
                        this.renderer.fillRect(n16, n17, n11, n11);
                    }
                    n12 = n16;
                    n13 = n17;
                }
                if (!trackStyle.lines[n7].arrows) continue;
                this.renderer.buffer.reset();
                arrl = trackPath.coords;
                n8 = this.host.getZoomShift();
                n11 = trackStyle.indexForZoom(n8);
                n10 = arrl.length;
                StyleLine styleLine = trackStyle.lines[n11];
                this.renderer.setPixel(styleLine.arrowColor, 0);
                float f2 = styleLine.thickness;
                n12 = (int)((arrl[0] >> n8) - (long)n3);
                n13 = (int)((arrl[1] >> n8) - (long)n4);
                int n16 = GeometryUtils.widthToPixels(f2) >> 1;
                int n17 = n16 << 1;
                // dash phase carried over between segments
                float f3 = 0.0f;
                for (int j = 2; j < n10; j += 2) {
                    int n22 = (int)((arrl[j] >> n8) - (long)n3);
                    int n23 = (int)((arrl[j + 1] >> n8) - (long)n4);
                    if (n12 == n22 && n13 == n23) continue;
                    int n24 = Math.abs(n22 - n12);
                    int n25 = Math.abs(n23 - n13);
                    int n26 = n22 > n12 ? n12 : n22;
                    int n27 = n23 > n13 ? n13 : n23;
                    boolean bl = Rect.isWithinScreen(n26 - n16, n27 - n16, n24 + n17, n25 + n17);
                    if (bl) {
                        f3 = this.renderer.buffer.drawDashed(n12, n13, n22, n23, styleLine, f3);
                    }
                    n12 = n22;
                    n13 = n23;
                }
            }
            Point point;
            // The map center's tile is its world position shifted by 7 and then by the zoom shift.
            // When it equals this tile, the panel shows this entry's informers.
            int n28 = (int)((point = this.host.getCenter()).x >> 7 >> this.host.getZoomShift());
            int n29 = (int)(point.y >> 7 >> this.host.getZoomShift());
            if (n28 == n && n29 == n2) {
                TrafficPanel.getInstance().setSegments(routeResult.segments);
            }
        }
    }

    /**
     * These callbacks do nothing. Results arrive through onRequestComplete and onRequestError.
     */
    public final void onProgress(HttpLoader httpLoader) {
    }

    public final void onComplete(HttpLoader httpLoader) {
    }

    public final boolean handleStream(HttpLoader httpLoader, int n, InputStream inputStream) {
        return false;
    }

    public final boolean canHandle(HttpLoader httpLoader) {
        return false;
    }

    /**
     * A non-200 reply only frees the tracks slot. A tracks reply restores its request rectangle
     * and zooms from the headers, decompresses with one retry after freeing memory, is parsed,
     * frees the slot and triggers a redraw. A styles reply is unpacked if packed and parsed.
     * Replies with any other id are ignored.
     */
    public final void onRequestComplete(HttpLoader httpLoader) {
        if (httpLoader.getResponseCode() != 200) {
            if (httpLoader.id == this.pendingRequestId) {
                this.pendingRequestId = -1L;
            }
            return;
        }
        byte[] arrby = httpLoader.getData();
        if (httpLoader.id == this.pendingRequestId) {
            this.zoomLevel = (Integer)httpLoader.headers.get("zoom");
            this.minTileX = (Integer)httpLoader.headers.get("_I1");
            this.maxTileX = (Integer)httpLoader.headers.get("_I2");
            this.minTileY = (Integer)httpLoader.headers.get("_J1");
            this.maxTileY = (Integer)httpLoader.headers.get("_J2");
            this.zoomForCoord = (Integer)httpLoader.headers.get("currZoomForCoord");
            try {
                arrby = MiscUtil.readAll(MiscUtil.openStream(arrby));
            }
            catch (Throwable throwable) {
                AppConfig.freeMemory();
                try {
                    arrby = MiscUtil.readAll(MiscUtil.openStream(arrby));
                }
                catch (Throwable throwable2) {
                    // If unpacking fails twice, the in-flight slot is freed so a later track
                    // request can go out.
                    this.pendingRequestId = -1L;
                    return;
                }
            }
            // The slot is freed only after parsing, so no second tracks request can start while
            // this batch is being inserted.
            this.parseTracks(arrby);
            this.pendingRequestId = -1L;
            Images.getInstance().redrawWithMode(1);
            return;
        }
        if (httpLoader.id == this.requestId) {
            try {
                // If unpacking throws, the raw bytes are passed to parseStyles, which schedules a
                // retry when they do not parse.
                arrby = MiscUtil.unpackIfPacked(arrby);
            }
            catch (Throwable throwable) {
            }
            this.parseStyles(arrby);
            return;
        }
    }

    /**
     * Only the tracks slot is freed here; a failed styles request schedules no retry from this
     * method.
     */
    public final void onRequestError(int n, HttpLoader httpLoader) {
        if (httpLoader.id == this.pendingRequestId) {
            this.pendingRequestId = -1L;
        }
    }

    /**
     * Cancels the tracks request by its id and frees the slot, so the next viewport update can
     * send a new request.
     */
    public final void cancelRequest() {
        YandexMapsMidlet.mainController.cancelTask(this.pendingRequestId);
        this.pendingRequestId = -1L;
    }

    /**
     * Dispatches by timer id. Expiry prunes the cache and redraws, a retry repeats loadTracks
     * (styles or tracks, whichever is missing), the repeating update forces a whole-view request,
     * and informer expiry disables the traffic panel when one exists.
     */
    public final void onTimer(int n, int n2) {
        if (n == this.idEvent) {
            this.pruneTracks();
            Images.getInstance().redrawAll();
            MapCanvas.getInstance().requestRepaint();
        } else if (n == this.idRetry) {
            this.loadTracks();
        } else if (n == this.idUpdate) {
            this.updateViewport(true);
        } else if (n == this.idInformer && TrafficPanel.hasInstance()) {
            TrafficPanel.disabled = true;
            MapCanvas.getInstance().requestRepaint();
        }
    }
}
