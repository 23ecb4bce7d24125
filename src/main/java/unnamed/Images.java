/*
 * Keeps the map view's state as a singleton and renders it. The state is a camera offset in pixels
 * at the current zoom, where world coordinates are pixels at maxZoom, plus two grids of 128-pixel
 * tiles that paint draws. Camera changes through moveTo, zoomTo, reloadTiles and the zoom paths
 * run clampCamera, computeTileBounds and updateVisibleTiles. That last step drops queued downloads
 * that left the view and fills or requests newly visible tiles from TileDownloader's store.
 * refreshCachedTile and setTileImage accept incoming tiles only while their zoom and position lie
 * inside the last processed range. onTimer serves three MapCanvas timers: a one-shot that commits
 * a zoom selection, a 180 s idle refresh and a 100 ms animation tick. setViewSize must run before
 * tile work because it creates both grids.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Images implements ChangeListener
{
    /**
     * Scale bar renderer. updateRenderer passes it the zoom shift, vertical offset and view
     * height, and paint draws it with the current zoom level.
     */
    private ScaleBar renderer;
    private int moveTimerId;
    private int idleTimerId;
    /**
     * Top-left corner of the view in pixels at the current zoom, so (world >> getZoomShift()) -
     * offset gives a screen position; clampCamera only bounds the view center, so these can be
     * negative.
     */
    long offsetX;
    long offsetY;
    /**
     * World position that zoomIn, zoomOut and applyZoomDelta keep fixed on screen when GPS is
     * active and it is visible, and the last-resort animation target; may be null.
     */
    private Point focusPoint;
    volatile int zoomLevel;
    /**
     * World coordinates are pixels at this zoom; getZoomShift subtracts zoomLevel from it, and
     * isValidTile rejects zooms above it.
     */
    private static int maxZoom;
    /**
     * Upper bound that zoomIn checks zoomLevel plus a pending zoomDelta against.
     */
    private int zoomSteps;
    /**
     * Map mode copied into every tile request and cache lookup; mode 2 also draws white inner
     * outlines on the selection box and alternating colors on the crosshair, and setMode ignores
     * 0.
     */
    public int mode;
    public int viewWidth;
    public int viewHeight;
    private int centerX;
    private int centerY;
    /**
     * AppConfig instance; notifyZoomChanged cancels and redraws through its mapRenderer when one
     * is set.
     */
    public final AppConfig overlay;
    /**
     * Placeholder for a tile with no image yet; the code compares against it by identity, so it
     * must be this same object wherever it is stored.
     */
    public static Image emptyTile;
    /**
     * Drawn for tile positions outside the world grid, as judged by isValidTile.
     */
    public static Image fallbackTile;
    /**
     * Raw bytes of the same resource as fallbackTile; setTileImage compares incoming arrays
     * against it by reference and then stores the empty tile instead of decoding.
     */
    public static byte[] fallbackBytes;
    /**
     * Inclusive tile range covering the view, written by computeTileBounds from offset and view
     * size.
     */
    public int tileMinX;
    public int tileMaxX;
    public int tileMinY;
    public int tileMaxY;
    /**
     * Tile range at the end of the last updateVisibleTiles or redrawWithMode (mode other than 3);
     * reloadTiles sets all four to -1 so the whole new range counts as newly visible.
     */
    private int lastMinX;
    private int lastMaxX;
    private int lastMinY;
    private int lastMaxY;
    /**
     * Set by scheduleRedraw and cleared by cancelAnimation; the move timer only animates while it
     * is true.
     */
    public static boolean animating;
    /**
     * Zero means the next move tick must initialise the animation instead of stepping it.
     */
    private static long animStart;
    /**
     * World position of the view center when the current animation started; the interpolation runs
     * from here.
     */
    private static Point animOrigin;
    /**
     * Passed to requestTile as the flag that allows a network load, and also enables repaintTile
     * for interactive views.
     */
    public static boolean gridEnabled;
    private static Images instance;
    /**
     * Base tile grid drawn first by paint; setViewSize creates it one tile larger than the view on
     * each axis.
     */
    public TileStatusMap tileLayer;
    /**
     * Second grid with the same size, filled by setTileImage; paint overlays its image on a cell
     * only while that cell's present flag is set.
     */
    private TileStatusMap dirtyMask;
    public volatile boolean interactive;
    boolean selecting;
    /**
     * Zoom steps chosen in selection mode and not yet applied; applyZoomDelta commits and resets
     * it.
     */
    private int zoomDelta;
    /**
     * Selection rectangle size: view size shifted right by zoomDelta, so each extra step halves
     * it.
     */
    private int viewTileW;
    private int viewTileH;
    /**
     * Top-left of the selection rectangle in view pixels; reset to 0 when selection ends.
     */
    int cursorX;
    int cursorY;
    /**
     * World target set by centerOnZoom, -1 when unset; the animation prefers it over lastX/lastY
     * and focusPoint.
     */
    private long touchX;
    private long touchY;
    /**
     * World position of the last waypoint set by setWaypoint or setWaypointPath, -1 when unset;
     * second choice as animation target.
     */
    private long lastX;
    private long lastY;
    public ImageBuffer listener;
    /**
     * Set by onResume; until then requestTile ignores all requests.
     */
    private boolean active;
    /**
     * Zoom to apply when the animation reaches its target, or -1 to keep the current zoom.
     */
    private int pendingZoom;
    /**
     * Whether paint draws the center crosshair; onShow sets it and onHide clears it.
     */
    private boolean visible;
    /**
     * Set by onStart and cleared by onHide; while set the crosshair is drawn one pixel thicker.
     */
    private boolean busy;
    private int scrollTimerId;
    /**
     * True only while the idle timer reloads tiles, so updateVisibleTiles leaves dirtyMask present
     * flags alone during that refresh.
     */
    private boolean refreshing;
    /**
     * Set on the first animation tick so the next tick computes animDuration from the travel
     * distance once.
     */
    private boolean followTarget;
    /**
     * Animation length in milliseconds; starts at 1000 and is shortened for short moves.
     */
    private int animDuration;
    
    static {
        Images.maxZoom = 23;
        Images.emptyTile = null;
        Images.animOrigin = new Point();
        Images.instance = null;
        // Class loading also zeroes these two CellLocationTracker statics.
        CellLocationTracker.markerSize = 0;
        CellLocationTracker.accuracyRadius = 0;
    }
    
    public Images() {
        this.offsetX = 0L;
        this.offsetY = 0L;
        this.zoomLevel = 0;
        this.zoomSteps = 17;
        this.mode = 1;
        this.tileLayer = null;
        this.dirtyMask = null;
        this.interactive = true;
        this.selecting = false;
        this.touchX = -1L;
        this.touchY = -1L;
        this.lastX = -1L;
        this.lastY = -1L;
        this.active = false;
        this.pendingZoom = -1;
        this.visible = true;
        this.busy = false;
        this.refreshing = false;
        Images.gridEnabled = false;
        Images.animating = false;
        // Registers the instance here, so constructing directly also replaces what getInstance
        // returns.
        Images.instance = this;
        // An IOException here is swallowed and leaves later image fields unset; emptyTile stays
        // null if the first load fails.
        try {
            Images.emptyTile = Image.createImage("/empty.png");
            Image.createImage("/notilelong.png");
            // The bytes are read separately from the Image so setTileImage can recognise this
            // exact array by reference.
            Images.fallbackBytes = MiscUtil.readAll(this.getClass().getResourceAsStream("/notilelong.png"));
            Images.fallbackTile = Image.createImage("/notilelong.png");
        }
        catch (IOException ex2) {}
        TrackRecorder.loadState();
        // A downloader created by an earlier instance is kept; it is bound to whichever Images
        // created it.
        if (TileDownloader.instance == null) {
            TileDownloader.instance = new TileDownloader(this);
        }
        final TileDownloader instance = TileDownloader.instance;
        // The downloader's first run is scheduled 50 ms later. startTimerId keeps the task id so
        // shutdown can remove it.
        instance.startTimerId = MapCanvas.getInstance().scheduleRepeating(instance, 50);
        this.overlay = AppConfig.getInstance();
        this.renderer = new ScaleBar();
    }
    
    /**
     * Lazily creates the singleton; synchronized so two threads cannot both see null and construct
     * twice.
     */
    public static synchronized Images getInstance() {
        if (Images.instance == null) {
            Images.instance = new Images();
        }
        return Images.instance;
    }
    
    /**
     * Flushes the tile store's records and empties the base grid; does nothing before setViewSize
     * has created tileLayer.
     */
    public final void refresh() {
        if (this.tileLayer != null) {
            TileDownloader.instance.tileStore.flushRecords();
            this.tileLayer.clear();
        }
    }
    
    /**
     * Returns the scale bar renderer's height.
     */
    public final int getVisibleCount() {
        return this.renderer.getHeight();
    }
    
    /**
     * Stores the new view size, resizes the tile store and rebuilds both tile grids; when b is
     * set, the camera is reapplied at the current zoom and every tile is reloaded.
     */
    public final void setViewSize(final int viewWidth, final int viewHeight, final boolean b) {
        synchronized (this) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            TileDownloader.instance.tileStore.resize();
            this.centerX = this.viewWidth >>> 1;
            this.centerY = this.viewHeight >>> 1;
            // Grids get one column per full or partial 128-pixel tile plus one for a view
            // straddling tile edges; width 240 gives 1 + 1 + 1 = 3 columns.
            final int n = (this.viewWidth % 128 > 0) ? 1 : 0;
            final int n2 = (this.viewHeight % 128 > 0) ? 1 : 0;
            this.tileLayer = new TileStatusMap((this.viewWidth >>> 7) + n + 1, (this.viewHeight >>> 7) + n2 + 1);
            this.dirtyMask = new TileStatusMap((this.viewWidth >>> 7) + n + 1, (this.viewHeight >>> 7) + n2 + 1);
            if (b) {
                // The center is taken from the resized view with the old offset, and zoomAt
                // re-centers on that world point.
                final Point center = this.getCenter();
                this.zoomAt(this.zoomLevel, center.x, center.y);
                this.reloadTiles();
            }
            if (MapMarkers.isCreated()) {
                MapMarkers.getInstance().updateScreenSize();
            }
        }
        // Repainting is requested after releasing the lock.
        MapCanvas.getInstance().requestRepaint();
    }
    
    public final Point getFocus() {
        return this.focusPoint;
    }
    
    public final void setFocus(final Point focusPoint) {
        this.focusPoint = focusPoint;
    }
    
    public final void centerOn(final Point point) {
        this.centerOnZoom(point, -1);
    }
    
    /**
     * Sets the animation target to point (world coordinates) and starts the move timer; the zoom
     * in pendingZoom is applied when the animation ends, and -1 keeps the current zoom.
     */
    public final void centerOnZoom(final Point point, final int pendingZoom) {
        AppConfig.needsReload = true;
        this.pendingZoom = pendingZoom;
        this.touchX = point.x;
        this.touchY = point.y;
        this.scheduleRedraw();
    }
    
    /**
     * Bits to shift a world coordinate right to get a pixel at the current zoom; zoom 15 gives 8,
     * so 256 world units per pixel.
     */
    public final int getZoomShift() {
        return Images.maxZoom - this.zoomLevel;
    }
    
    public final int getZoom() {
        return this.zoomLevel;
    }
    
    public static int getMaxZoom() {
        return Images.maxZoom;
    }
    
    public final int getZoomSteps() {
        return this.zoomSteps;
    }
    
    public final boolean isInteractive() {
        return this.interactive;
    }
    
    /**
     * Leaving interactive mode empties dirtyMask so paint has no stale overlays; the mask exists
     * only after setViewSize.
     */
    public final void setInteractive(final boolean interactive) {
        this.interactive = interactive;
        if (!interactive) {
            this.dirtyMask.clear();
        }
    }
    
    public final void toggleInteractive() {
        this.interactive = !this.interactive;
        if (!this.interactive) {
            this.dirtyMask.clear();
        }
    }
    
    public final int getMode() {
        return this.mode;
    }
    
    /**
     * Switching to a different non-zero mode empties the download queue, saves store records,
     * clears the base grid and reloads all visible tiles for the new mode.
     */
    public final void setMode(final int mode) {
        synchronized (this) {
            if (this.mode == mode || mode == 0) {
                return;
            }
            this.mode = mode;
            TileDownloader.instance.clear();
            TileDownloader.instance.tileStore.saveRecords(false);
            this.tileLayer.clear();
            this.reloadTiles();
        }
        MapCanvas.getInstance().requestRepaint();
    }
    
    /**
     * When ImageCache3.memoryLow is 1, drops queued downloads and cached tiles. Otherwise it
     * starts the 180 s idle timer in interactive mode (only if none is running) or cancels it.
     * Tiles are reloaded in every case.
     */
    public final void refreshIdleTimer() {
        synchronized (this) {
            if (ImageCache3.memoryLow == 1) {
                TileDownloader.instance.clear();
                TileDownloader.instance.tileStore.saveRecords(false);
                this.tileLayer.clear();
            }
            else if (this.interactive) {
                if (this.idleTimerId == 0) {
                    this.idleTimerId = MapCanvas.getInstance().scheduleRepeating(this, 180000);
                }
            }
            else {
                MapCanvas.getInstance().removeTask(this.idleTimerId);
                this.idleTimerId = 0;
            }
            this.reloadTiles();
        }
        MapCanvas.getInstance().requestRepaint();
    }
    
    /**
     * Builds a request for tile (n, n2) at zoom n3 and hands it to the downloader, returning
     * whether addTile accepted it; b marks the request with kind 28.
     */
    private boolean queueTile(final int n, final int n2, final int n3, final boolean b) {
        final RankedItem tileRequest = this.newTileRequest(n, n2, n3);
        if (b) {
            tileRequest.kind = 28;
        }
        return TileDownloader.instance.addTile(tileRequest);
    }
    
    /**
     * When ImageCache3.memoryLow is 1, a tile is queued only if the store has no entry for it;
     * otherwise it is queued unconditionally.
     */
    private void repaintTile(final int n, final int n2) {
        if (ImageCache3.memoryLow == 1) {
            if (!TileDownloader.instance.tileStore.hasEntry(this.zoomLevel, n, n2, this.mode)) {
                this.queueTile(n, n2, this.zoomLevel, true);
            }
        }
        else {
            this.queueTile(n, n2, this.zoomLevel, true);
        }
    }
    
    /**
     * Records status 1, then loads from MapCache when offline mode is on. Otherwise it queues a
     * network load only if b is set and the tile lies inside the world grid. Failing both, it
     * records status 0. Ignored until onResume.
     */
    public final void requestTile(final int n, final int n2, final boolean b) {
        if (this.active) {
            TileLoader.recordStatus(n, n2, this.zoomLevel, this.mode, 1);
            if (AppConfig.offlineEnabled) {
                MapCache.loadTile(n, n2, this.zoomLevel, this.mode, b);
            }
            else if (b && isValidTile(n, n2, this.zoomLevel)) {
                this.requestLoad(n, n2, this.zoomLevel);
            }
            else {
                TileLoader.recordStatus(n, n2, this.zoomLevel, this.mode, 0);
            }
        }
    }
    
    /**
     * Stores x in tileX, y in tileY, the zoom in zoom and the mode in mapMode. updateVisibleTiles
     * matches on these fields when purging the queue.
     */
    public final RankedItem newTileRequest(final int tileX, final int tileY, final int zoom) {
        final RankedItem rankedItem = new RankedItem();
        rankedItem.tileX = tileX;
        rankedItem.tileY = tileY;
        rankedItem.zoom = zoom;
        // The mode is taken from the view at creation, not from the caller.
        rankedItem.mapMode = this.mode;
        rankedItem.timestamp = System.currentTimeMillis();
        return rankedItem;
    }
    
    /**
     * Status 2 is recorded only when the downloader accepted the request, so a rejected request
     * keeps whatever status requestTile set.
     */
    public final void requestLoad(final int n, final int n2, final int n3) {
        if (this.queueTile(n, n2, n3, false)) {
            TileLoader.recordStatus(n, n2, n3, this.mode, 2);
        }
    }
    
    /**
     * Brings the tile grid and download queue in line with the range from computeTileBounds. It
     * drops queue entries for tiles that left the view, fills or requests tiles that entered it,
     * then wakes the downloader and stores the new range as the last one.
     */
    final void updateVisibleTiles() {
        if (RouteNavigator.isCreated()) {
            RouteNavigator.getInstance().updateScreenPoints();
        }
        final TileDownloader instance = TileDownloader.instance;
        final int minX = this.tileMinX;
        final int minY = this.tileMinY;
        final int maxX = this.tileMaxX;
        final int maxY = this.tileMaxY;
        final int lastMinX = this.lastMinX;
        final int lastMinY = this.lastMinY;
        final int lastMaxX = this.lastMaxX;
        final int lastMaxY = this.lastMaxY;
        // drop queued requests for tiles that left the view or belong to another zoom level
        for (int i = lastMinX; i <= lastMaxX; ++i) {
            for (int j = lastMinY; j <= lastMaxY; ++j) {
                // Only tiles of the old range outside the new one trigger a purge; after
                // reloadTiles the old range is the single cell (-1, -1).
                if (!GeometryUtils.intersects(minX, minY, maxX, maxY, i, j, i, j)) {
                    final TileDownloader tileDownloader = instance;
                    final int zoomLevel = instance.source.zoomLevel;
                    synchronized (tileDownloader.queue) {
                        int k = tileDownloader.queue.size();
                        // Scanning backwards keeps removeElementAt from shifting entries not yet
                        // visited; any request whose zoom differs from the source's zoom is
                        // dropped too, whichever tile triggered the scan.
                        while (--k >= 0) {
                            final RankedItem rankedItem = (RankedItem)tileDownloader.queue.elementAt(k);
                            if ((rankedItem.tileX == i && rankedItem.tileY == j) || rankedItem.zoom != zoomLevel) {
                                tileDownloader.queue.removeElementAt(k);
                                tileDownloader.updateCounters(false);
                                TileLoader.recordStatus(rankedItem.tileX, rankedItem.tileY, rankedItem.zoom, rankedItem.mapMode, 0);
                            }
                        }
                    }
                }
            }
        }
        for (int l = this.tileMinX; l <= this.tileMaxX; ++l) {
            for (int n4 = this.tileMinY; n4 <= this.tileMaxY; ++n4) {
                // Tiles already inside the last range are skipped, so a small pan only touches the
                // newly exposed row or column.
                if (n4 < this.lastMinY || n4 > this.lastMaxY || l < this.lastMinX || l > this.lastMaxX) {
                    if (TrackLayer.showTracks) {
                        this.updateTileAt(l, n4, 1);
                    }
                    else if (ImageCache3.memoryLow == 1) {
                        final ImageCacheEntry entry = TileDownloader.instance.tileStore.findEntry(this.zoomLevel, l, n4, this.mode);
                        Image image = (entry == null) ? null : entry.image;
                        final int n5 = (entry == null) ? 0 : entry.usedSize;
                        final int n6 = this.interactive ? 3 : 1;
                        if (image == null) {
                            image = Images.emptyTile;
                        }
                        // Missing tiles outside the world grid get the fallback image instead of
                        // the empty one.
                        if (image == Images.emptyTile && !isValidTile(l, n4, this.zoomLevel)) {
                            image = Images.fallbackTile;
                        }
                        if (n6 != n5) {
                            if (this.interactive) {
                                if (Images.gridEnabled) {
                                    this.repaintTile(l, n4);
                                }
                            }
                            else {
                                this.requestTile(l, n4, Images.gridEnabled);
                            }
                        }
                        this.tileLayer.setTile(l, n4, this.zoomLevel, image, (byte)((entry == null) ? 0 : entry.usedSize), true);
                    }
                    else {
                        // Missing or empty cache entries are requested at once and shown as empty
                        // until refreshCachedTile or setTileImage delivers them.
                        final ImageCacheEntry entry2 = TileDownloader.instance.tileStore.findEntry(this.zoomLevel, l, n4, this.mode);
                        Image cachedImage = (entry2 == null) ? null : entry2.image;
                        if (cachedImage == null || cachedImage == Images.emptyTile) {
                            this.requestTile(l, n4, Images.gridEnabled);
                            cachedImage = Images.emptyTile;
                        }
                        if (cachedImage == Images.emptyTile && !isValidTile(l, n4, this.zoomLevel)) {
                            cachedImage = Images.fallbackTile;
                        }
                        this.tileLayer.setTile(l, n4, this.zoomLevel, cachedImage, (byte)((entry2 == null) ? 0 : entry2.usedSize), true);
                        if (this.interactive) {
                            if (Images.gridEnabled) {
                                this.repaintTile(l, n4);
                            }
                            // Clearing the present flag hides any stale dirtyMask overlay for this
                            // cell; the idle refresh skips it via refreshing, and negative tile
                            // indexes are skipped because the grid is indexed modulo its size.
                            if (!this.refreshing) {
                                final TileStatusMap mask = this.dirtyMask;
                                if (l >= 0 && n4 >= 0) {
                                    mask.present[l % mask.width][n4 % mask.height] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Wakes the downloader once after all requests are queued rather than per tile.
        if (TileDownloader.instance != null) {
            TileDownloader.instance.wakeUp();
        }
        this.lastMinX = this.tileMinX;
        this.lastMaxX = this.tileMaxX;
        this.lastMinY = this.tileMinY;
        this.lastMaxY = this.tileMaxY;
    }
    
    public final void shutdown() {
        // When ImageCache3.memoryLow is 1 the idle timer is cancelled.
        if (ImageCache3.memoryLow == 1) {
            MapCanvas.getInstance().removeTask(this.idleTimerId);
            this.idleTimerId = 0;
        }
        TileDownloader.instance.clear();
        // Store records are saved with false only for an interactive view with
        // ImageCache3.memoryLow at 1, otherwise with true.
        if (this.interactive && ImageCache3.memoryLow == 1) {
            TileDownloader.instance.tileStore.saveRecords(false);
        }
        else {
            TileDownloader.instance.tileStore.saveRecords(true);
        }
        final TileDownloader instance = TileDownloader.instance;
        // Removes the downloader's repeating task using the id saved in the constructor and marks
        // it as -1.
        MapCanvas.getInstance().removeTask(instance.startTimerId);
        instance.startTimerId = -1;
        GpsTracker.release();
        if (AppConfig.hasLocation) {
            // Exceptions and Errors from the location shutdown are swallowed so the remaining
            // steps still run.
            try {
                LocationTracker.shutdown();
            }
            catch (Exception ex) {}
            catch (Error error) {}
        }
        if (AppConfig.hasFileConnection && MapCache.enabled) {
            MapCache.stop();
        }
        TrackRecorder.wakeWorker();
    }
    
    /**
     * Reloads store records and enables requestTile.
     */
    public final void onResume() {
        TileDownloader.instance.tileStore.loadRecords();
        this.active = true;
    }
    
    /**
     * Returns {zoomShift, lat, lon, lat, lon} for a box extending one view size beyond each edge
     * of the visible area. Example with shift 8, offsetX 1000 and width 240: x runs from 256000 -
     * 61440 = 194560 to 256000 + 122880 = 378880 world units.
     */
    public final double[] getBoundsGeo() {
        final int zoomShift = this.getZoomShift();
        final long n = this.offsetX << zoomShift;
        final long n2 = this.offsetY << zoomShift;
        final long n3 = this.viewWidth << zoomShift;
        final long n4 = this.viewHeight << zoomShift;
        final Point point = new Point();
        point.x = n - n3;
        point.y = n2 - n4;
        final GeoPoint geo = Mercator.toGeo(point);
        final Point point2 = new Point();
        point2.x = n + (n3 << 1);
        point2.y = n2 + (n4 << 1);
        final GeoPoint geo2 = Mercator.toGeo(point2);
        return new double[] { zoomShift, geo.lat, geo.lon, geo2.lat, geo2.lon };
    }
    
    /**
     * Postpones the MapScreen task via cancelPending and notifies the POI and mood managers when
     * they exist; setOffset calls it on every offset change.
     */
    public static void shutdownSubsystems() {
        cancelPending();
        if (PoiManager.isInstantiated()) {
            PoiManager.getInstance().refreshIfMoved();
        }
        if (ClubMoodManager.isCreated()) {
            ClubMoodManager.getInstance().onLocationChanged();
        }
    }
    
    /**
     * Arithmetic shifts floor negative offsets; offsetX -50 with width 240 gives tiles -1 to 190
     * >> 7 = 1.
     */
    final void computeTileBounds() {
        this.tileMinX = (int)(this.offsetX >> 7);
        this.tileMaxX = (int)(this.offsetX + (long)this.viewWidth >> 7);
        this.tileMinY = (int)(this.offsetY >> 7);
        this.tileMaxY = (int)(this.offsetY + (long)this.viewHeight >> 7);
    }
    
    /**
     * A zoom z grid has 2 << z tiles per axis, matching clampCamera's world size; at zoom 2 valid
     * indexes are 0 to 7.
     */
    public static boolean isValidTile(final int n, final int n2, final int n3) {
        return n >= 0 && n2 >= 0 && n3 >= 0 && n3 <= Images.maxZoom && n < 2 << n3 && n2 < 2 << n3;
    }
    
    public final void redrawAll() {
        this.redrawWithMode(3);
    }
    
    /**
     * Only acts while tracks are shown. Every visible tile goes through updateTileAt with mode n;
     * for any mode except 3 the current range is also stored as the last range, so
     * updateVisibleTiles treats it as processed.
     */
    public final void redrawWithMode(final int n) {
        if (!TrackLayer.showTracks) {
            return;
        }
        for (int i = this.tileMinX; i <= this.tileMaxX; ++i) {
            for (int j = this.tileMinY; j <= this.tileMaxY; ++j) {
                this.updateTileAt(i, j, n);
            }
        }
        if (TileDownloader.instance != null) {
            TileDownloader.instance.wakeUp();
        }
        if (n != 3) {
            this.lastMinX = this.tileMinX;
            this.lastMaxX = this.tileMaxX;
            this.lastMinY = this.tileMinY;
            this.lastMaxY = this.tileMaxY;
        }
    }
    
    /**
     * Places tile (n, n2) in the base grid and forwards a request to TileLoader in mode n3.
     * Out-of-grid tiles get the fallback image and no request; mode 1 first fills the cell from
     * the store. Throwables are printed and swallowed.
     */
    private void updateTileAt(final int n, final int n2, final int n3) {
        try {
            if (!isValidTile(n, n2, this.zoomLevel)) {
                this.tileLayer.setTile(n, n2, this.zoomLevel, Images.fallbackTile, (byte)0);
                return;
            }
            if (n3 == 1) {
                final ImageCacheEntry entry = TileDownloader.instance.tileStore.findEntry(this.zoomLevel, n, n2, this.mode);
                Image image;
                if (entry == null || entry.image == null) {
                    image = Images.emptyTile;
                }
                else {
                    image = entry.image;
                }
                final byte n4 = (byte)((entry == null) ? 0 : entry.usedSize);
                if (!TrackLayer.showTracks) {
                    return;
                }
                // The cell is overwritten whenever it holds a different tile or zoom (key
                // mismatch). Otherwise the new image must not replace a real image with the empty
                // one; in interactive mode a usedSize of 1 or 16 cannot replace a cell with
                // nonzero flags; and its TileLoader priority must be at least the cell's.
                if (((image != Images.emptyTile || this.tileLayer.getTile(n, n2) == Images.emptyTile) && (!this.interactive || (n4 != 1 && n4 != 16) || this.tileLayer.getFlags(n, n2) == 0) && TileLoader.priorityOf(n4) >= TileLoader.priorityOf(this.tileLayer.getFlags(n, n2))) || this.tileLayer.getKey(n, n2) != TileStatusMap.packKey(n, n2, this.zoomLevel)) {
                    this.tileLayer.setTile(n, n2, this.zoomLevel, image, n4);
                    if (image != Images.emptyTile) {
                        ImageCache3.putImage(entry, image);
                    }
                }
            }
            final TileLoader instance = TileLoader.getInstance();
            if (instance != null) {
                instance.request(n, n2, this.zoomLevel, n3);
            }
        }
        catch (Throwable t) {
            System.out.println(new StringBuffer().append("\nupdateTile(): ").append(t).toString());
        }
    }
    
    /**
     * Shows the crosshair, postpones the MapScreen task by cancelPending and repaints.
     */
    public final void onShow() {
        this.visible = true;
        cancelPending();
        MapCanvas.getInstance().requestRepaint();
    }
    
    public final void onStart() {
        this.busy = true;
        this.onShow();
    }
    
    public final void onHide() {
        this.visible = false;
        this.busy = false;
        MapCanvas.getInstance().removeTask(MapScreen.mapCommandId);
        MapCanvas.getInstance().requestRepaint();
    }
    
    /**
     * Replaces any pending MapScreen task with one firing 5000 ms from now, so repeated calls keep
     * pushing it back.
     */
    private static void cancelPending() {
        final MapCanvas instance;
        (instance = MapCanvas.getInstance()).removeTask(MapScreen.mapCommandId);
        MapScreen.mapCommandId = instance.scheduleOnce(MapScreen.getInstance(), 5000);
    }
    
    /**
     * Draws the tile grid first, then in order circles, contacts, markers, route, track and
     * selection box under the lock, then the overlay widgets. Tiles start at the pixel where
     * tileMinX, tileMinY begins relative to the offset and step by 128.
     */
    public final void paint(final Graphics graphics) {
        synchronized (this) {
            synchronized (this) {
                int tileX = this.tileMinX;
                final int tileMaxX = this.tileMaxX;
                final int tileMinY = this.tileMinY;
                final int tileMaxY = this.tileMaxY;
                // Offset 300 with tileMinX 2 puts the first column at 256 - 300 = -44, partly off
                // screen.
                int n = (int)((tileX << 7) - this.offsetX);
                final int top = (int)((tileMinY << 7) - this.offsetY);
                for (; tileX <= tileMaxX; ++tileX) {
                    int n2 = top;
                    for (int i = tileMinY; i <= tileMaxY; ++i) {
                        graphics.drawImage(this.tileLayer.getTile(tileX, i), n, n2, 0);
                        final Image tile;
                        // The dirtyMask image is overlaid only with tracks hidden, an interactive
                        // view, ImageCache3.memoryLow at 0, a non-empty image and the cell's
                        // present flag set; negative indexes count as not present.
                        if (!TrackLayer.showTracks && this.interactive && ImageCache3.memoryLow == 0 && (tile = this.dirtyMask.getTile(tileX, i)) != null && tile != Images.emptyTile) {
                            final TileStatusMap mask = this.dirtyMask;
                            boolean shown;
                            if (tileX >= 0 && i >= 0) {
                                shown = mask.present[tileX % mask.width][i % mask.height];
                            }
                            else {
                                shown = false;
                            }
                            if (shown) {
                                graphics.drawImage(tile, n, n2, 0);
                            }
                        }
                        n2 += 128;
                    }
                    n += 128;
                }
                // The accuracy circle around focusPoint is drawn only for a ready cell fix while
                // GPS is inactive, and only if its bounding box meets the view.
                if (CellLocationTracker.locationEnabled && CellLocationTracker.cellReady && this.focusPoint != null && !GpsTracker.gpsActive) {
                    final int zoomShift = this.getZoomShift();
                    final int n4 = (int)(this.focusPoint.x >> zoomShift);
                    final int n5 = (int)(this.focusPoint.y >> zoomShift);
                    if (GeometryUtils.intersects(this.offsetX, this.offsetY, this.offsetX + this.viewWidth, this.offsetY + this.viewHeight, n4 - CellLocationTracker.accuracyRadius, n5 - CellLocationTracker.accuracyRadius, n4 + CellLocationTracker.accuracyRadius, n5 + CellLocationTracker.accuracyRadius)) {
                        graphics.setColor(13158655);
                        final int accuracyRadius = CellLocationTracker.accuracyRadius;
                        final int n6 = (int)(n4 - this.offsetX);
                        final int n7 = (int)(n5 - this.offsetY);
                        // Two arcs one pixel apart, diameters 2r - 1 and 2r + 1, form a ring about
                        // two pixels thick.
                        graphics.drawArc(n6 - accuracyRadius, n7 - accuracyRadius, (accuracyRadius << 1) - 1, (accuracyRadius << 1) - 1, 0, 360);
                        graphics.drawArc(n6 - accuracyRadius - 1, n7 - accuracyRadius - 1, (accuracyRadius << 1) + 1, (accuracyRadius << 1) + 1, 0, 360);
                    }
                }
                // operatorIndex selects the contact source: 0 reads ContactsManager's markers, 1
                // reads OperatorContacts, where the status value serves as the circle radius.
                if (AppConfig.operatorIndex == 0) {
                    final MapMarker[] contacts;
                    if ((contacts = ContactsManager.getInstance().contacts) != null) {
                        final int length = contacts.length;
                        for (int j = 0; j < length; ++j) {
                            if (contacts[j].enabled) {
                                final int zoomShift2 = this.getZoomShift();
                                final int n8 = (int)(contacts[j].worldX >> zoomShift2);
                                final int n9 = (int)(contacts[j].worldY >> zoomShift2);
                                final int radius = contacts[j].radius;
                                if (GeometryUtils.intersects(this.offsetX, this.offsetY, this.offsetX + this.viewWidth, this.offsetY + this.viewHeight, n8 - radius, n9 - radius, n8 + radius, n9 + radius)) {
                                    graphics.setColor(4485289);
                                    final int n10 = radius << 1;
                                    final int n11 = (int)(n8 - this.offsetX);
                                    final int n12 = (int)(n9 - this.offsetY);
                                    graphics.drawArc(n11 - radius, n12 - radius, n10 - 1, n10 - 1, 0, 360);
                                    graphics.drawArc(n11 - radius - 1, n12 - radius - 1, n10 + 1, n10 + 1, 0, 360);
                                }
                            }
                        }
                    }
                }
                else if (AppConfig.operatorIndex == 1 && OperatorContacts.getCurrent() != null) {
                    OperatorContacts.getInstance();
                    final int length = OperatorContacts.getContactCount();
                    for (int k = 0; k < length; ++k) {
                        if (OperatorContacts.isContactEnabled(k)) {
                            final int zoomShift3 = this.getZoomShift();
                            final int n13 = (int)(OperatorContacts.getContactPoint(k).x >> zoomShift3);
                            final int n14 = (int)(OperatorContacts.getContactPoint(k).y >> zoomShift3);
                            final int contactStatus = OperatorContacts.getContactStatus(k);
                            if (GeometryUtils.intersects(this.offsetX, this.offsetY, this.offsetX + this.viewWidth, this.offsetY + this.viewHeight, n13 - contactStatus, n14 - contactStatus, n13 + contactStatus, n14 + contactStatus)) {
                                graphics.setColor(4485289);
                                final int n15 = contactStatus << 1;
                                final int n16 = (int)(n13 - this.offsetX);
                                final int n17 = (int)(n14 - this.offsetY);
                                graphics.drawArc(n16 - contactStatus, n17 - contactStatus, n15 - 1, n15 - 1, 0, 360);
                                graphics.drawArc(n16 - contactStatus - 1, n17 - contactStatus - 1, n15 + 1, n15 + 1, 0, 360);
                            }
                        }
                    }
                }
                final boolean showTracks = TrackLayer.showTracks;
                if (MapMarkers.isCreated()) {
                    MapMarkers.getInstance().drawAll(graphics);
                }
                if (RouteNavigator.isCreated()) {
                    try {
                        if (!showTracks) {
                            // The route is drawn with the view offset only while tracks are
                            // hidden; endpoint icons are drawn either way, and drawing exceptions
                            // are swallowed.
                            final Point offset = this.getOffset();
                            RouteNavigator.getInstance().drawRoute(graphics, offset.x, offset.y, showTracks);
                        }
                        RouteNavigator.getInstance().drawEndpointIcons(graphics);
                    }
                    catch (Exception ex) {}
                }
                if (TrackRecorder.hasTrackData()) {
                    try {
                        final Point offset2 = this.getOffset();
                        TrackRecorder.paint(graphics, offset2.x, offset2.y);
                    }
                    catch (Exception ex2) {}
                }
                // In selection mode the rectangle shows the area the pending zoomDelta would fill.
                if (this.selecting) {
                    graphics.setColor(0);
                    graphics.drawRect(this.cursorX, this.cursorY, this.viewTileW, this.viewTileH);
                    if (this.mode == 2) {
                        graphics.setColor(16777215);
                        graphics.drawRect(this.cursorX + 1, this.cursorY + 1, this.viewTileW - 2, this.viewTileH - 2);
                    }
                }
            }
            if (ClubMoodManager.isCreated()) {
                ClubMoodManager.getInstance().draw(graphics);
            }
            CellLocationTracker.getInstance().paint(graphics);
            GpsTracker.getInstance();
            GpsTracker.drawArrow(graphics);
            if (MapMarkers.isCreated()) {
                MapMarkers.getInstance().drawSelected(graphics);
            }
            // crosshair in the middle of the view
            if (this.visible) {
                final boolean b = this.mode == 2;
                graphics.setColor(0);
                // Crosshair thickness starts at 1, gains one while busy and one on screen class 3,
                // and is at least 2 in mode 2 so both black and white passes show.
                int n18 = 1;
                if (this.busy) {
                    ++n18;
                }
                if (MapCanvas.screenClass == 3) {
                    ++n18;
                }
                if (b && n18 == 1) {
                    n18 = 2;
                }
                for (int l = 0; l < n18; ++l) {
                    final int n19 = n18 - 1;
                    if (b) {
                        graphics.setColor(((l & 0x1) == 0x1) ? 16777215 : 0);
                    }
                    // Each pass l shifts the four arms one pixel; with thickness 1 each arm runs
                    // from 5 to 2 pixels from the center, leaving a gap there.
                    graphics.drawLine(this.centerX + l, this.centerY - 5 - n19, this.centerX + l, this.centerY - 2);
                    graphics.drawLine(this.centerX + l, this.centerY + 2 + n19, this.centerX + l, this.centerY + 5 + (n19 << 1));
                    graphics.drawLine(this.centerX - 5 - n19, this.centerY + l, this.centerX - 2, this.centerY + l);
                    graphics.drawLine(this.centerX + 2 + n19, this.centerY + l, this.centerX + 5 + (n19 << 1), this.centerY + l);
                }
            }
            if (MapCanvas.firstTouchDone) {
                MapControls.getInstance().paint(graphics);
            }
            this.renderer.paint(graphics, this.zoomLevel);
            TrafficPanel.drawLeftPanel(graphics);
            if (TrafficPanel.hasInstance()) {
                TrafficPanel.getInstance().drawJams(graphics);
            }
            if (SpeedPanel.isCreated()) {
                SpeedPanel.getInstance().paint(graphics);
            }
        }
    }
    
    /**
     * Keeps the view center inside the world square of 128 * 2^(zoom+1) pixels. At zoom 0 that is
     * 256, so with centerX 120 an offsetX of -200 becomes -120.
     */
    final void clampCamera() {
        long n = this.offsetX;
        long n2 = this.offsetY;
        final long n3 = 128 * (1 << this.zoomLevel + 1);
        if (this.offsetX + this.centerX < 0L) {
            n = -this.centerX;
        }
        else if (this.offsetX + this.centerX > n3) {
            n = n3 - this.centerX;
        }
        if (this.offsetY + this.centerY < 0L) {
            n2 = -this.centerY;
        }
        else if (this.offsetY + this.centerY > n3) {
            n2 = n3 - this.centerY;
        }
        if (this.offsetX != n || this.offsetY != n2) {
            // setCamera is skipped when nothing changed, so MapMarkers is not disturbed
            // needlessly.
            this.setCamera(n, n2);
        }
    }
    
    /**
     * Keeps the selection rectangle inside the view with a one-pixel margin on the right and
     * bottom.
     */
    final void clampCursor() {
        if (this.cursorX < 0) {
            this.cursorX = 0;
        }
        else if (this.cursorX + this.viewTileW > this.viewWidth - 1) {
            this.cursorX = this.viewWidth - this.viewTileW - 1;
        }
        if (this.cursorY < 0) {
            this.cursorY = 0;
        }
        else if (this.cursorY + this.viewTileH > this.viewHeight - 1) {
            this.cursorY = this.viewHeight - this.viewTileH - 1;
        }
    }
    
    /**
     * Negative zooms are ignored, leaving the current level.
     */
    private void setZoom(final int zoomLevel) {
        if (zoomLevel >= 0) {
            this.zoomLevel = zoomLevel;
        }
    }
    
    /**
     * Forces a full reload: resetting the last range makes every visible tile new to
     * updateVisibleTiles.
     */
    public final void reloadTiles() {
        final Images instance = this;
        instance.lastMinX = -1;
        instance.lastMaxX = -1;
        instance.lastMinY = -1;
        instance.lastMaxY = -1;
        this.clampCamera();
        this.computeTileBounds();
        this.updateVisibleTiles();
    }
    
    /**
     * Centers the view on world point (n, n2); tiles are recomputed only when the resulting offset
     * differs from the current one.
     */
    private void moveTo(final long n, final long n2) {
        synchronized (this) {
            final long offsetX = this.offsetX;
            final long offsetY = this.offsetY;
            this.setOffset(n, n2);
            if (offsetX != this.offsetX || offsetY != this.offsetY) {
                this.clampCamera();
                this.computeTileBounds();
                this.updateVisibleTiles();
            }
        }
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().updateVisibility();
        }
        MapCanvas.getInstance().requestRepaint();
    }
    
    /**
     * Sets zoom, centers on world point (n, n2) and recomputes tiles under one lock; the zoom must
     * change first because setOffset shifts by the new zoom shift. Always returns true.
     */
    private boolean zoomTo(final int zoom, final long n, final long n2) {
        synchronized (this) {
            this.setZoom(zoom);
            this.setOffset(n, n2);
            this.updateRenderer();
            final Images images = this;
            images.clampCamera();
            images.computeTileBounds();
            images.updateVisibleTiles();
        }
        MapCanvas.getInstance().requestRepaint();
        return true;
    }
    
    public final void centerOnGeo(final int n, final GeoPoint geoPoint) {
        final Point point;
        this.zoomAt(n, (point = Mercator.toPoint(geoPoint)).x, point.y);
    }
    
    public final boolean zoomAt(final int n, final long n2, final long n3) {
        return this.zoomTo(n, n2, n3);
    }
    
    public final void panTo(final long n, final long n2) {
        this.zoomAt(this.zoomLevel, n, n2);
    }
    
    /**
     * Converts the world center to pixels at the current zoom, then subtracts half the view to get
     * the top-left offset.
     */
    private void setOffset(final long n, final long n2) {
        final int zoomShift;
        this.offsetX = n >> (zoomShift = this.getZoomShift());
        this.offsetY = n2 >> zoomShift;
        shutdownSubsystems();
        this.offsetX -= this.viewWidth >> 1;
        this.offsetY -= this.viewHeight >> 1;
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().updateVisibility();
        }
    }
    
    /**
     * Sets the pixel offset directly without clamping and clears the MapMarkers pending item.
     */
    private void setCamera(final long offsetX, final long offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().pendingItem = null;
            MapMarkers.getInstance().updateVisibility();
        }
    }
    
    /**
     * World to view pixels: world 1,000,000 at shift 8 is pixel 3906, minus offsetX.
     */
    public final Point worldToView(final long n, final long n2) {
        synchronized (this) {
            final Point point = new Point();
            final int zoomShift = this.getZoomShift();
            point.x = (n >> zoomShift) - this.offsetX;
            point.y = (n2 >> zoomShift) - this.offsetY;
            return point;
        }
    }
    
    public final Point getCenter() {
        return this.viewToWorld(this.viewWidth >> 1, this.viewHeight >> 1);
    }
    
    /**
     * Inverse of worldToView, losing the low zoomShift bits: (offset + n) shifted left by the zoom
     * shift.
     */
    private Point viewToWorld(final long n, final long n2) {
        synchronized (this) {
            final Point point = new Point();
            final int zoomShift = this.getZoomShift();
            point.x = this.offsetX + n << zoomShift;
            point.y = this.offsetY + n2 << zoomShift;
            return point;
        }
    }
    
    public final Point getOffset() {
        final Point point = new Point();
        point.x = this.offsetX;
        point.y = this.offsetY;
        return point;
    }
    
    public final GeoPoint getCenterGeo() {
        return Mercator.toGeo(this.getCenter());
    }
    
    /**
     * World coordinate of a tile's top-left corner; tile 3 at shift 8 is 3 * 128 * 256 = 98304.
     */
    public final Point tileToWorld(final int n, final int n2) {
        final Point point;
        (point = new Point()).x = n << 7 << this.getZoomShift();
        point.y = n2 << 7 << this.getZoomShift();
        return point;
    }
    
    /**
     * World coordinate where the next tile begins, i.e. the bottom-right edge of this one.
     */
    public final Point tileEndToWorld(final int n, final int n2) {
        final Point point;
        (point = new Point()).x = ((n << 7) + 128 << this.getZoomShift());
        point.y = ((n2 << 7) + 128 << this.getZoomShift());
        return point;
    }
    
    /**
     * Places contact marker i at (lat, lon) and records it as the animation target. If the second
     * coordinate has non-zero latitude and longitude, the circle radius is their world distance in
     * pixels at the current zoom; otherwise it is 1. When b is set the marker is enabled and an
     * animation to it starts. Exceptions are swallowed.
     */
    public final void setWaypoint(final int i, final double lat, final double lon, final double lat2, final double lon2, final boolean b) {
        try {
            final GeoPoint geoPoint;
            (geoPoint = new GeoPoint()).lat = lat;
            geoPoint.lon = lon;
            final Point point = Mercator.toPoint(geoPoint);
            Point point3 = null;
            if (lon2 != 0.0 && lat2 != 0.0) {
                geoPoint.lat = lat2;
                geoPoint.lon = lon2;
                point3 = Mercator.toPoint(geoPoint);
            }
            final MapMarker[] contacts = ContactsManager.getInstance().contacts;
            if (point != null) {
                this.lastX = point.x;
                this.lastY = point.y;
                contacts[i].worldX = this.lastX;
                contacts[i].worldY = this.lastY;
            }
            long n4 = 0L;
            long n5 = 0L;
            if (point != null && point3 != null) {
                n4 = point3.x;
                n5 = point3.y;
                final long n7 = point.x - n4;
                final long n8 = point.y - n5;
                final int zoomShift = this.getZoomShift();
                // Example: points 1000 world units apart at shift 3 give radius 125 pixels; the
                // radius is not rescaled on later zoom changes.
                contacts[i].radius = (int)((long)Math.sqrt(Math.abs(n7 * n7 + n8 * n8)) >> zoomShift);
            }
            else if (point != null) {
                n4 = point.x + 1L;
                n5 = point.y + 1L;
                contacts[i].radius = 1;
            }
            if (point != null) {
                contacts[i].targetX = n4;
                contacts[i].targetY = n5;
                if (b) {
                    contacts[i].enabled = true;
                    this.scheduleRedraw();
                }
            }
        }
        catch (NumberFormatException ex) {}
        catch (Exception ex2) {}
    }
    
    /**
     * Same as setWaypoint but stores point, radius and second point in OperatorContacts slot i.
     */
    public final void setWaypointPath(final int i, final double lat, final double lon, final double lat2, final double lon2, final boolean b) {
        try {
            OperatorContacts.getInstance();
            final GeoPoint geoPoint;
            (geoPoint = new GeoPoint()).lat = lat;
            geoPoint.lon = lon;
            final Point point = Mercator.toPoint(geoPoint);
            Point point3 = null;
            if (lon2 != 0.0 && lat2 != 0.0) {
                geoPoint.lat = lat2;
                geoPoint.lon = lon2;
                point3 = Mercator.toPoint(geoPoint);
            }
            if (point != null) {
                this.lastX = point.x;
                this.lastY = point.y;
                OperatorContacts.setContactPoint(i, this.lastX, this.lastY);
            }
            long n2 = 0L;
            long n3 = 0L;
            if (point != null && point3 != null) {
                n2 = point3.x;
                n3 = point3.y;
                final long n5 = point.x - n2;
                final long n6 = point.y - n3;
                final int zoomShift = this.getZoomShift();
                OperatorContacts.setContactStatus(i, (int)((long)Math.sqrt(Math.abs(n5 * n5 + n6 * n6)) >> zoomShift));
            }
            else if (point != null) {
                n2 = point.x + 1L;
                n3 = point.y + 1L;
                OperatorContacts.setContactStatus(i, 1);
            }
            if (point != null) {
                OperatorContacts.setContactRelPoint(i, n2, n3);
                if (b) {
                    OperatorContacts.enableContact(i);
                    this.scheduleRedraw();
                }
            }
        }
        catch (NumberFormatException ex) {}
        catch (Exception ex2) {}
    }
    
    /**
     * Starts or restarts the move animation; animStart 0 makes the next tick capture the current
     * center as origin. The 100 ms timer is created only if none is running.
     */
    public final void scheduleRedraw() {
        Images.animating = true;
        Images.animStart = 0L;
        if (this.moveTimerId == 0) {
            this.moveTimerId = MapCanvas.getInstance().scheduleRepeating(this, 100);
        }
    }
    
    /**
     * Ends any animation: clears both animation targets and GPS offsets, updates the scale bar and
     * removes the move timer.
     */
    public final void cancelAnimation() {
        GpsTracker.getInstance().resetOffsets();
        this.touchX = -1L;
        this.touchY = -1L;
        this.lastX = -1L;
        this.lastY = -1L;
        this.updateRenderer();
        Images.animating = false;
        Images.animStart = 0L;
        MapCanvas.getInstance().removeTask(this.moveTimerId);
        this.moveTimerId = 0;
    }
    
    /**
     * Refreshes everything that depends on the zoom: controls, GPS offsets, location, cell radius,
     * the map renderer (redrawing tracks in mode 1), POIs and mood users.
     */
    private void notifyZoomChanged() {
        if (MapCanvas.firstTouchDone) {
            MapControls.getInstance().showButtons();
        }
        GpsTracker.getInstance().resetOffsets();
        AppConfig.reloadLocation();
        CellLocationTracker.getInstance().updateRadius();
        if (this.overlay.mapRenderer != null) {
            this.overlay.mapRenderer.cancelRequest();
            this.redrawWithMode(1);
        }
        if (PoiManager.isInstantiated()) {
            PoiManager.getInstance();
            PoiManager.notifyUpdate();
            PoiManager.getInstance().requestPoints();
        }
        if (ClubMoodManager.isCreated()) {
            ClubMoodManager.getInstance().clearUsers();
            ClubMoodManager.getInstance().refreshUsers();
        }
    }
    
    /**
     * Empties dirtyMask and resets every base-grid cell whose flags have any of bits 1 to 3 set.
     * Flags 2 and 3 are cleared, while 1 and 16 are kept; nothing happens before setViewSize.
     */
    public final void clearTileCache() {
        if (this.dirtyMask != null) {
            this.dirtyMask.clear();
            final TileStatusMap tileLayer = this.tileLayer;
            for (int i = 0; i < tileLayer.width; ++i) {
                for (int j = 0; j < tileLayer.height; ++j) {
                    if ((tileLayer.flags[i][j] & 0xE) > 0) {
                        tileLayer.tiles[i][j] = null;
                        tileLayer.present[i][j] = false;
                        tileLayer.keys[i][j] = 0L;
                        tileLayer.flags[i][j] = 0;
                    }
                }
            }
        }
    }
    
    final void updateRenderer() {
        this.renderer.updateDistance(this.getZoomShift(), this.offsetY, this.viewHeight);
    }
    
    /**
     * True when tile (n2, n3) at zoom n lies inside the current visible range.
     */
    public final boolean isInView(final int n, final long n2, final long n3) {
        return n == this.zoomLevel && n2 >= this.tileMinX && n2 <= this.tileMaxX && n3 >= this.tileMinY && n3 <= this.tileMaxY;
    }
    
    /**
     * Commits zoomDelta steps. When GPS is active and focusPoint is on screen, the focus pixel
     * stays fixed; otherwise the selection rectangle's center becomes the view center. Example:
     * delta 1, offsetX 1000, cursorX 60, viewTileW 120, width 240 gives (1000 + 60 + 60 << 1) -
     * 120 = 2120.
     */
    private void applyZoomDelta() {
        synchronized (this) {
            if (this.zoomDelta != 0) {
                // The old shift is kept because focusPoint must be projected into the pixel space
                // of the offset before zooming.
                final int zoomShift = this.getZoomShift();
                this.setZoom(this.zoomLevel + this.zoomDelta);
                int cursorX = (int)this.offsetX;
                int cursorY = (int)this.offsetY;
                if (this.focusPoint != null) {
                    cursorX = (int)(this.focusPoint.x >> zoomShift) - cursorX;
                    cursorY = (int)(this.focusPoint.y >> zoomShift) - cursorY;
                }
                if (GpsTracker.gpsActive && cursorX >= 0 && cursorX < MapCanvas.width && cursorY >= 0 && cursorY < MapCanvas.height) {
                    this.setCamera((this.offsetX + cursorX << this.zoomDelta) - cursorX, (this.offsetY + cursorY << this.zoomDelta) - cursorY);
                }
                else {
                    this.setCamera((this.offsetX + this.cursorX + (this.viewTileW >>> 1) << this.zoomDelta) - (this.viewWidth >>> 1), (this.offsetY + this.cursorY + (this.viewTileH >>> 1) << this.zoomDelta) - (this.viewHeight >>> 1));
                }
                this.updateRenderer();
                this.reloadTiles();
            }
            // Selection state is reset even when zoomDelta is 0, so a cancelled selection also
            // ends here.
            this.selecting = false;
            this.zoomDelta = 0;
            this.cursorX = 0;
            this.cursorY = 0;
        }
        this.stopScrollTimer();
        this.notifyZoomChanged();
    }
    
    /**
     * Resizes the selection rectangle while keeping its center. Zooming in (b false): width 240 at
     * delta 1 gives 120 and cursorX 0 + 60 = 60; delta 2 gives 60 and cursorX 60 + 30 = 90. b true
     * runs the same steps in reverse.
     */
    private void adjustViewSize(final boolean b) {
        if (b) {
            this.cursorX -= this.viewTileW >>> 1;
            this.cursorY -= this.viewTileH >>> 1;
        }
        this.viewTileH = this.viewHeight >> this.zoomDelta;
        this.viewTileW = this.viewWidth >> this.zoomDelta;
        if (!b) {
            this.cursorX += this.viewTileW >>> 1;
            this.cursorY += this.viewTileH >>> 1;
        }
    }
    
    /**
     * Returns false at zoom 0 with no pending delta. During selection it undoes one pending step,
     * ending selection when none remain; otherwise it zooms out one level immediately.
     */
    public final boolean zoomOut() {
        if (this.zoomDelta + this.zoomLevel > 0) {
            if (this.selecting) {
                boolean startScrollTimer = false;
                synchronized (this) {
                    --this.zoomDelta;
                    if (this.zoomDelta > 0) {
                        this.selecting = true;
                        this.adjustViewSize(true);
                        startScrollTimer = true;
                    }
                    else {
                        this.zoomDelta = 0;
                        this.selecting = false;
                        this.cursorX = 0;
                        this.cursorY = 0;
                    }
                }
                if (startScrollTimer) {
                    this.startScrollTimer();
                }
                else {
                    this.stopScrollTimer();
                }
            }
            else {
                synchronized (this) {
                    this.zoomDelta = 0;
                    final int zoomShift = this.getZoomShift();
                    this.setZoom(this.zoomLevel - 1);
                    int cursorX = (int)this.offsetX;
                    int cursorY = (int)this.offsetY;
                    if (this.focusPoint != null) {
                        cursorX = (int)(this.focusPoint.x >> zoomShift) - cursorX;
                        cursorY = (int)(this.focusPoint.y >> zoomShift) - cursorY;
                    }
                    if (GpsTracker.gpsActive && cursorX >= 0 && cursorX < MapCanvas.width && cursorY >= 0 && cursorY < MapCanvas.height) {
                        this.setCamera((this.offsetX + cursorX >> 1) - cursorX, (this.offsetY + cursorY >> 1) - cursorY);
                    }
                    else {
                        // Halving keeps the view center fixed: offsetX 2120, width 240 gives (2120
                        // + 120 >> 1) - 120 = 1000, undoing the zoom-in example in applyZoomDelta.
                        this.setCamera((this.offsetX + (this.viewWidth >>> 1) >> 1) - (this.viewWidth >>> 1), (this.offsetY + (this.viewHeight >>> 1) >> 1) - (this.viewHeight >>> 1));
                    }
                    this.updateRenderer();
                    this.reloadTiles();
                }
            }
            if (!this.selecting) {
                MapCanvas.getInstance().removeTask(MapScreen.menuCommandId);
                this.notifyZoomChanged();
            }
            MapCanvas.getInstance().requestRepaint();
            return true;
        }
        return false;
    }
    
    /**
     * With GPS active and focusPoint on screen, zooms in one level at once. Otherwise it enters or
     * extends selection mode, one step smaller per press, and arms the commit timer. Nothing
     * happens once zoomSteps would be exceeded.
     */
    public final void zoomIn() {
        final int zoomLevel = this.zoomLevel;
        final int zoomShift = this.getZoomShift();
        long n = this.offsetX;
        long n2 = this.offsetY;
        // Without a focus point n and n2 are raw offsets, which only pass the on-screen test when
        // the offset itself falls in that range.
        if (this.focusPoint != null) {
            n = (this.focusPoint.x >> zoomShift) - n;
            n2 = (this.focusPoint.y >> zoomShift) - n2;
        }
        int n3 = 0;
        synchronized (this) {
            if (this.zoomDelta + zoomLevel < this.zoomSteps) {
                if (GpsTracker.gpsActive && n >= 0L && n < MapCanvas.width && n2 >= 0L && n2 < MapCanvas.height) {
                    this.zoomDelta = 1;
                    this.applyZoomDelta();
                    n3 = 1;
                }
                else {
                    this.selecting = true;
                    ++this.zoomDelta;
                    this.adjustViewSize(false);
                    n3 = 2;
                }
            }
        }
        MapCanvas.getInstance().removeTask(MapScreen.menuCommandId);
        if (n3 != 0) {
            if (n3 == 2) {
                this.startScrollTimer();
            }
            MapCanvas.getInstance().requestRepaint();
        }
    }
    
    /**
     * Refills one base-grid cell from the store when zoom n matches and the tile lies in the last
     * processed range; returns false otherwise. Interactive views with ImageCache3.memoryLow at 1
     * ask the cache for level 3, others for 1, and the empty tile never replaces the cell.
     */
    public final boolean refreshCachedTile(final int n, final int n2, final int n3) {
        synchronized (this) {
            if (n != this.zoomLevel || this.lastMinX > n2 || n2 > this.lastMaxX || n3 < this.lastMinY || n3 > this.lastMaxY) {
                return false;
            }
            if (this.lastMinX <= n2 && n2 <= this.lastMaxX && n3 >= this.lastMinY && n3 <= this.lastMaxY) {
                if (TrackLayer.showTracks) {
                    this.updateTileAt(n2, n3, 0);
                }
                else {
                    final ImageCacheEntry entry = TileDownloader.instance.tileStore.findEntry(n, n2, n3, this.mode);
                    if (ImageCache3.memoryLow == 1 && this.interactive) {
                        final Image image;
                        if ((image = ImageCache3.getImage(entry, 3)) != Images.emptyTile) {
                            this.tileLayer.setTile(n2, n3, n, image, (byte)3, true);
                            ImageCache3.putImage(entry, image);
                        }
                    }
                    else {
                        final Image image2;
                        if ((image2 = ImageCache3.getImage(entry, 1)) != Images.emptyTile) {
                            this.tileLayer.setTile(n2, n3, n, image2, (byte)1, true);
                            ImageCache3.putImage(entry, image2);
                        }
                    }
                }
            }
        }
        MapCanvas.getInstance().requestRepaint();
        return true;
    }
    
    /**
     * Decodes downloaded bytes into dirtyMask cell (n2, n3) with flag 2, or the empty tile with
     * flag 0 for null or fallbackBytes. Returns false for a stale tile or undecodable data.
     */
    public final boolean setTileImage(final int n, final int n2, final int n3, final byte[] array) {
        synchronized (this) {
            if (n != this.zoomLevel || this.lastMinX > n2 || n2 > this.lastMaxX || n3 < this.lastMinY || n3 > this.lastMaxY) {
                return false;
            }
        }
        // Decoding runs outside the lock, so the zoom and range are checked again before storing
        // in case the view moved meanwhile.
        Image image = null;
        if (array != null && array != Images.fallbackBytes && (image = ImageUtils.loadImage(array)) == null) {
            return false;
        }
        synchronized (this) {
            if (n == this.zoomLevel && this.lastMinX <= n2 && n2 <= this.lastMaxX && n3 >= this.lastMinY && n3 <= this.lastMaxY) {
                if (image != null) {
                    this.dirtyMask.setTile(n2, n3, n, image, (byte)2, false);
                }
                else {
                    this.dirtyMask.setTile(n2, n3, n, Images.emptyTile, (byte)0, false);
                }
            }
        }
        MapCanvas.getInstance().requestRepaint();
        return true;
    }
    
    /**
     * Draws a line n5 pixels thick as parallel copies shifted across the shorter axis, only if its
     * bounding box meets the screen. Thickness 3 gives offsets -1, 0 and 1; an even thickness such
     * as 2 also gives three copies.
     */
    public static void drawThickLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = n;
        int n7 = n2;
        int n8 = n3;
        int n9 = n4;
        if (n > n3) {
            n6 = n3;
            n8 = n;
        }
        if (n2 > n4) {
            n7 = n4;
            n9 = n2;
        }
        if (GeometryUtils.intersects(0, 0, MapCanvas.width, MapCanvas.height, n6, n7, n8, n9)) {
            final int n10 = n5 >> 1;
            if (Math.abs(n - n3) > Math.abs(n2 - n4)) {
                for (int i = -n10; i < n10 + 1; ++i) {
                    graphics.drawLine(n, n2 + i, n3, n4 + i);
                }
            }
            else {
                for (int j = -n10; j < n10 + 1; ++j) {
                    graphics.drawLine(n + j, n2, n3 + j, n4);
                }
            }
        }
    }
    
    /**
     * Draws the first n points of a world-coordinate path relative to view offset (n2, n3), so
     * array needs at least one element. A point becomes a segment end only when it lies more than
     * MapCanvas.width / 16 pixels (15 for width 240) from the previous end on either axis, or is
     * the last point.
     */
    public final void drawPath(final Graphics graphics, final Point[] array, final int n, final long n2, final long n3, final int n4, final int n5) {
        final int zoomShift = this.getZoomShift();
        final int n6 = MapCanvas.width >> 4;
        int n7 = (int)((array[0].x >> zoomShift) - n2);
        int n8 = (int)((array[0].y >> zoomShift) - n3);
        for (int i = 1; i < n; ++i) {
            final int n9 = (int)((array[i].x >> zoomShift) - n2);
            final int n10 = (int)((array[i].y >> zoomShift) - n3);
            final int abs = Math.abs(n9 - n7);
            final int abs2 = Math.abs(n10 - n8);
            if (abs > n6 || abs2 > n6 || i == n - 1) {
                final int minX = (n7 > n9) ? n9 : n7;
                final int minY = (n8 > n10) ? n10 : n8;
                // The segment start advances even when Rect.isClipped rejects the segment, so
                // skipped segments do not merge with the next one.
                if (Rect.isClipped(minX, minY, abs, abs2, n4, n5)) {
                    drawThickLine(graphics, n7, n8, n9, n10, 3);
                }
                n7 = n9;
                n8 = n10;
            }
        }
    }
    
    /**
     * Schedules the one-shot 750 ms commit only if none is pending, so further zoom presses do not
     * push the deadline back.
     */
    public final void startScrollTimer() {
        if (this.scrollTimerId == 0) {
            this.scrollTimerId = MapCanvas.getInstance().scheduleOnce(this, 750);
        }
    }
    
    public final void stopScrollTimer() {
        MapCanvas.getInstance().removeTask(this.scrollTimerId);
        this.scrollTimerId = 0;
    }
    
    /**
     * Dispatches by timer id. The scroll timer commits the zoom selection, the idle timer reloads
     * all tiles with refreshing set, and the move timer steps the animation.
     */
    public final void onTimer(final int n, final int n2) {
        if (n == this.scrollTimerId) {
            this.applyZoomDelta();
            this.scrollTimerId = 0;
            return;
        }
        if (n == this.idleTimerId) {
            synchronized (this) {
                this.refreshing = true;
                this.reloadTiles();
                this.refreshing = false;
            }
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        if (n == this.moveTimerId) {
            animate: {
                if (Images.animating) {
                    // The first tick only records origin and a 1000 ms default duration; movement
                    // starts on the next tick.
                    if (Images.animStart == 0L) {
                        this.followTarget = true;
                        this.animDuration = 1000;
                        Images.animStart = System.currentTimeMillis();
                        Images.animOrigin = this.viewToWorld(MapCanvas.width >> 1, MapCanvas.height >> 1);
                    }
                    else {
                        final GpsTracker gpsTracker = GpsTracker.getInstance();
                        long targetX;
                        long targetY;
                        // Target priority is touchX/touchY, then the last waypoint, then
                        // focusPoint plus GPS offsets when the position is real; with none of them
                        // the animation is cancelled.
                        if (this.touchX != -1L && this.touchY != -1L) {
                            targetX = this.touchX;
                            targetY = this.touchY;
                        }
                        else if (this.lastX != -1L && this.lastY != -1L) {
                            targetX = this.lastX;
                            targetY = this.lastY;
                        }
                        else {
                            if (this.focusPoint == null) {
                                this.cancelAnimation();
                                break animate;
                            }
                            targetX = this.focusPoint.x;
                            targetY = this.focusPoint.y;
                            if (gpsTracker.currentPositionIsReal) {
                                targetX += gpsTracker.offsetX;
                                targetY += gpsTracker.offsetY;
                            }
                        }
                        // shorter moves get a shorter animation
                        if (this.followTarget) {
                            this.followTarget = false;
                            final GeoPoint origin = Mercator.toGeo(Images.animOrigin);
                            final GeoPoint target = Mercator.toGeo(new Point(targetX, targetY));
                            final int distance;
                            // Mercator.distance is compared with the screen width: with width 240
                            // a distance of 120 gives 500 ms, and 0 gives 0 ms, ending the
                            // animation on this same tick.
                            if ((distance = (int)Mercator.distance(target.lat, target.lon, origin.lat, origin.lon)) < MapCanvas.width) {
                                this.animDuration = distance * 1000 / MapCanvas.width;
                            }
                        }
                        final long elapsed = System.currentTimeMillis() - Images.animStart;
                        long x;
                        long y;
                        // At the end the long-press menu opens if pending, then any pendingZoom is
                        // applied before moving, so moveTo converts the target with the new zoom
                        // shift.
                        if (elapsed >= this.animDuration) {
                            x = targetX;
                            y = targetY;
                            if (MapControls.longPressActive) {
                                MapControls.longPressActive = false;
                                MapScreen.getInstance().showMapMenu();
                            }
                            if (this.pendingZoom != -1) {
                                this.setZoom(this.pendingZoom);
                                this.updateRenderer();
                                this.reloadTiles();
                                MapCanvas.getInstance().removeTask(MapScreen.menuCommandId);
                                this.notifyZoomChanged();
                                this.pendingZoom = -1;
                            }
                            this.moveTo(x, y);
                            this.cancelAnimation();
                        }
                        else {
                            // Linear interpolation: origin 1000, target 3000, 100 of 500 ms gives
                            // 1000 + 2000 * 100 / 500 = 1400.
                            x = Images.animOrigin.x + (targetX - Images.animOrigin.x) * elapsed / this.animDuration;
                            y = Images.animOrigin.y + (targetY - Images.animOrigin.y) * elapsed / this.animDuration;
                        }
                        if (x != -1L && y != -1L) {
                            // moveTo recomputes tiles only when the resulting offset differs from
                            // the current one.
                            this.moveTo(x, y);
                        }
                    }
                }
            }
            if (MapMarkers.isCreated()) {
                MapMarkers.getInstance().updateVisibility();
            }
        }
    }
}
