/*
 * Runs a queue of tile requests that workerLoop drains one at a time, picking the queued tile with
 * the largest visible area after dropping tiles outside the view. For each tile it loads the
 * cached image, or a 2x upscaled quadrant of the parent tile when the tile is missing. It draws
 * location, track and route overlays into the shared buffer and stores the result in the tile
 * layer and image cache. A static table keyed by an FNV hash records each tile's status with a
 * timestamp and expires entries by status. getInstance returns null until init runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileLoader {
    /**
     * Set only by init; each init call replaces it with a fresh loader.
     */
    private static volatile TileLoader instance = null;
    private Images mapModel = null;
    /**
     * Pending Downloader requests. Every access locks on this Vector, which is also the object
     * that request and stop notify.
     */
    private final Vector queue = new Vector();
    /**
     * Cleared by stop. workerLoop and processRequest check it to end early.
     */
    private boolean running = false;
    /**
     * 64x64 ARGB scratch area for the parent quadrant, allocated on first use and then reused.
     */
    private int[] pixelBuffer;
    /**
     * Maps an Integer hashKey to a long[] of {status, timestamp}. It is static, so every loader
     * created by init shares it.
     */
    private static final Hashtable statusCache = new Hashtable();
    
    private TileLoader(Images mapModel) {
        this.mapModel = mapModel;
    }
    
    private Downloader pickBestRequest() {
        synchronized (queue) {
            if (queue.isEmpty()) {
                return null;
            }
            // Remove requests for tiles no longer in the current viewport
            for (int i = 0; i < queue.size(); i++) {
                Downloader req = (Downloader) queue.elementAt(i);
                boolean outOfView = true;
                for (int x = mapModel.tileMinX; x <= mapModel.tileMaxX; x++) {
                    for (int y = mapModel.tileMinY; y <= mapModel.tileMaxY; y++) {
                        if (req.x == x && req.y == y) {
                            outOfView = false;
                            x = mapModel.tileMaxX;
                            break;
                        }
                    }
                }
                if (outOfView) {
                    queue.removeElementAt(i);
                    i--;
                }
            }
            if (queue.isEmpty()) {
                return null;
            }

            // Pick the tile with the largest visible area
            int count = queue.size();
            Point center = mapModel.getOffset();
            int maxArea = 0;
            int bestIdx = 0;
            GpxFile.sort(queue);
            for (int i = 0; i < count; i++) {
                Downloader req = (Downloader) queue.elementAt(i);
                // Tile n covers pixels n*128 to n*128+127, so the overlap on each axis is min(view
                // end, tile end) minus max(view start, tile start). Example: a view at x 100 with
                // width 240 against tile x 1 gives min(340, 256) - max(100, 128) = 128 columns,
                // and against tile x 2 gives 340 - 256 = 84.
                int tl = req.x << 7;
                int tt = req.y << 7;
                int visW = Math.min((int) center.x + mapModel.viewWidth, tl + 128) 
                           - Math.max((int) center.x, tl);
                req.priority = visW * (Math.min((int) center.y + mapModel.viewHeight, tt + 128)
                                   - Math.max((int) center.y, tt));
                // With >= a tie goes to the later index, and if every product is below zero index
                // 0 is returned. The area is kept in req.priority.
                if (req.priority >= maxArea) {
                    maxArea = req.priority;
                    bestIdx = i;
                }
            }
            return (Downloader) queue.elementAt(bestIdx);
        }
    }
    
    /**
     * A queued request with the same x, y and zoom (zoom is kept in width) is merged. Its status,
     * kept in height, takes the new value unless that value is 3, and no second entry is queued.
     * Only a new entry notifies the queue.
     */
    public final void request(int tx, int ty, int zoom, int status) {
        Downloader req = new Downloader(tx, ty, zoom, status);
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                Downloader existing = (Downloader) queue.elementAt(i);
                if (existing.x == req.x && existing.y == req.y && existing.width == req.width) {
                    if (status != 3) {
                        existing.height = status;
                    }
                    return;
                }
            }
            queue.addElement(req);
            queue.notify();
        }
    }
    
    public static TileLoader getInstance() {
        return instance;
    }
    
    /**
     * Clears every recorded status, so the new loader starts with all tiles at status 0, then sets
     * running.
     */
    public static void init(Images mapModel) {
        instance = new TileLoader(mapModel);
        synchronized (statusCache) {
            statusCache.clear();
        }
        instance.activate();
    }
    
    // Attempt to fill a null tile using pixels from a parent (lower zoom) tile
    private boolean copyTile(int tileX, int tileY, int origZoom, int mapId, boolean isNull, int usedSize) {
        boolean fetchParent = false;
        if ((usedSize & 0x10) == 16) {
            try {
                if (isNull) {
                    // Look for parent tile at zoom-1
                    int parentZoom = origZoom - 1;
                    ImageCacheEntry parentEntry = TileDownloader.instance.tileStore.findOrCreate(parentZoom, tileX >> 1, tileY >> 1, mapId, false);
                    if (parentEntry != null) {
                        parentEntry.spare = 0;
                        Image img = ImageCache3.getImage(parentEntry, 1);
                        if (img != Images.emptyTile) {
                            if (img == Images.fallbackTile) {
                                mapModel.listener.loadFrom(Images.fallbackTile);
                            } else {
                                // Copy a 64x64 quadrant from the 128x128 parent, scaled up to 128x128
                                if (pixelBuffer == null) {
                                    pixelBuffer = new int[4096];
                                }
                                img.getRGB(pixelBuffer, 0, 64,
                                    (tileX & 1) << 6, (tileY & 1) << 6,
                                    64, 64);
                                ImageBuffer target = mapModel.listener;
                                int[] src = pixelBuffer;
                                int dstY, dstX, dIdx, sIdx;
                                int yAcc, xAcc;
                                
                                target.ensureBuffer();
                                dIdx = 0;
                                int[] dst = target.buffer.pixels;
                                sIdx = 0;
                                yAcc = 0;
                                
                                // Nearest-neighbour 2x upscale. xAcc reaches 128 on every second
                                // column, so each source pixel is written twice and sIdx ends a
                                // row 64 ahead. Subtracting 64 rewinds it to the start of the row,
                                // and yAcc reaches 128 on every second row, so output rows 0 and 1
                                // read source row 0 and rows 2 and 3 read source row 1.
                                for (dstY = 128; dstY > 0; dstY--) {
                                    xAcc = 0;
                                    for (dstX = 128; dstX > 0; dstX--) {
                                        dst[dIdx++] = src[sIdx];
                                        if ((xAcc += 64) >= 128) {
                                            xAcc -= 128;
                                            sIdx++;
                                        }
                                    }
                                    sIdx -= 64;
                                    if ((yAcc += 64) >= 128) {
                                        yAcc -= 128;
                                        sIdx += 64;
                                    }
                                }
                            }
                            fetchParent = true;
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                AppConfig.freeMemory();
            }
        }
        return fetchParent;
    }
    
    private synchronized void activate() {
        running = true;
    }
    
    /**
     * stop and processRequest synchronize on the same loader, so stop first waits for a tile in
     * progress to finish. It then clears running, wakes the queue and drops the listener buffer
     * after 300 ms.
     */
    public final synchronized void stop() {
        running = false;
        synchronized (queue) {
            queue.notify();
        }
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
        }
        mapModel.listener.buffer = null;
    }
    
    // Builds the image for a requested tile, draws the overlays on it and stores the result
    private synchronized void processRequest(Downloader req) {
        // Does nothing unless tracks are shown and a map renderer exists. flags collects the work
        // for this tile: 2 track, 4 location marker, 8 route, 16 parent copy. entry.usedSize later
        // adds 1 when the tile has its own image.
        if (TrackLayer.showTracks && mapModel.overlay.mapRenderer != null) {
            int zoom = req.width;
            int mapId = mapModel.getMode();
            int tx = req.x;
            int ty = req.y;
            int flags = 0;

            // Check if this tile has a track overlay
            if (mapModel.overlay.mapRenderer != null && mapModel.interactive 
                && mapModel.getZoom() >= TrackLayer.minZoom 
                && mapModel.overlay.mapRenderer.hasTrack(tx, ty)) {
                flags = 2;
            }
            // Check if navigation route passes through this tile
            if (RouteNavigator.isCreated() && RouteNavigator.getInstance().canUseRouting() && 
                RouteNavigator.getInstance().isPointNearRoute((long) (tx << 7), (long) (ty << 7))) {
                flags |= 8;
            }
            // Check if location marker should be drawn
            if (CellLocationTracker.locationEnabled) {
                CellLocationTracker.getInstance();
                if (CellLocationTracker.isCellVisible(tx, ty)) {
                    flags |= 4;
                }
            }
            
            // Load tile from store
            ImageCacheEntry entry = TileDownloader.instance.tileStore.findOrCreate(zoom, tx, ty, mapId, false);
            Image tileImage = ImageCache3.getImage(entry, 1);
            // A missing image becomes the shared empty tile, so isNull can compare by identity.
            if (tileImage == null) {
                tileImage = Images.emptyTile;
            }
            boolean isNull = (tileImage == Images.emptyTile);
            if (!running) {
                return;
            }
            // Statuses 2 to 5 let a missing tile borrow its parent's pixels; statuses 0 and 1 do
            // not.
            int status = getStatus(tx, ty, zoom, mapId);
            // Mark for parent tile copy if current tile not downloaded
            if (isNull && (status == 2 || status == 3 || status == 4 || status == 5)) {
                flags |= 16;
            }
            if (!isNull || flags != 0) {
                // If copyTile did not fill the buffer, bit 16 is cleared, and when other overlays
                // remain the tile's own image becomes the base. If it did fill it, bit 16 stays
                // and the upscaled parent is the base. A failed copy with only bit 16 leaves flags
                // at 0, so the plain image is used unchanged.
                if (!copyTile(tx, ty, zoom, mapId, isNull, flags) && (flags &= -17) != 0) {
                    mapModel.listener.loadFrom(tileImage);
                }
                if ((flags & 4) != 0) {
                    mapModel.listener.buffer.reset();
                    CellLocationTracker.getInstance();
                    CellLocationTracker.drawCellMarker(tx, ty);
                }
                if ((flags & 2) != 0) {
                    mapModel.listener.buffer.reset();
                    mapModel.overlay.mapRenderer.drawTrack(tx, ty);
                }
                if ((flags & 8) != 0 && RouteNavigator.isCreated()) {
                    mapModel.listener.buffer.reset();
                    RouteNavigator.getInstance().onMapTouch(tx, ty);
                }
                // Any drawing means the composed buffer replaces tileImage.
                if (flags != 0) {
                    tileImage = mapModel.listener.toImage();
                }
            }
            // Create cache entry
            if (entry == null) {
                entry = new ImageCacheEntry();
                entry.tileX = tx;
                entry.tileY = ty;
                entry.zoom = zoom;
                entry.layer = mapId;
            }
            entry.image = tileImage;
            // Example: an own image with a track gives 2 | 1 = 3, and a borrowed parent with a
            // track gives 18.
            entry.usedSize = isNull ? flags : flags | 1;
            entry.spare = 0;
            
            TileDownloader.instance.tileStore.evictOldest();
            
            int currentPriority = mapModel.tileLayer.getFlags(tx, ty);
            // The tile is shown only while running, with tracks on and at the current zoom. The
            // slot must also be empty, hold another tile's key, or have a priority no higher than
            // the new one. In interactive mode a bare own image (1) or a bare parent copy (16)
            // never replaces a slot whose flags are 2. Example: usedSize 3 has priority 2, so it
            // replaces a slot with usedSize 16, which has priority 1.
            if (running && TrackLayer.showTracks && zoom == mapModel.getZoom() && 
                (mapModel.tileLayer.getTile(tx, ty) == Images.emptyTile ||
                  mapModel.tileLayer.getKey(tx, ty) != TileStatusMap.packKey(tx, ty, zoom) ||
                  priorityOf(entry.usedSize) >= priorityOf(currentPriority) &&
                  (!mapModel.interactive || entry.usedSize != 1 && entry.usedSize != 16 ||
                    mapModel.tileLayer.getFlags(tx, ty) != 2
                  ))) {
                mapModel.tileLayer.setTile(tx, ty, zoom, tileImage, (byte) entry.usedSize);
                ImageCache3.putImage(entry, tileImage);
            }
            // For a missing tile the status picks the next step. Status 0 asks mapModel for a
            // download unless the request carries status 3. Statuses 4 and 5 clear the status and
            // ask the same way. Status 2 without a parent copy becomes 3, and on the beta server
            // the parent tile is invalidated in MapCache. A tile with its own image clears its
            // status.
            if (isNull) {
                switch (status) {
                    case 0:
                        if (req.height != 3) {
                            mapModel.requestTile(tx, ty, Images.gridEnabled);
                        }
                        break;
                    case 4:
                    case 5:
                        recordStatus(tx, ty, zoom, mapId, 0);
                        if (req.height != 3) {
                            mapModel.requestTile(tx, ty, Images.gridEnabled);
                        }
                        break;
                    case 2:
                        if ((flags & 16) != 16) {
                            int parentZoom = zoom - 1;
                            int parentTx = tx >> 1;
                            int parentTy = ty >> 1;
                            recordStatus(tx, ty, zoom, mapId, 3);
                            if (AppConfig.betaServer) {
                                MapCache.invalidateTile(parentTx, parentTy, parentZoom, mapId);
                            }
                        }
                        break;
                }
            } else {
                recordStatus(tx, ty, zoom, mapId, 0);
            }
            MapCanvas.getInstance().requestRepaint();
        }
    }
    
    /**
     * Ranks a usedSize from 0 to 3: an own image counts 2 and a parent copy 1. So 17 ranks 3,
     * while overlay-only values such as 2 or 8 rank 0.
     */
    public static int priorityOf(int usedSize) {
        int priority = 0;
        if ((usedSize & 16) != 0) {
            // Tile from parent scale
            priority++;
        }
        if ((usedSize & 1) != 0) {
            // Tile has its own image
            priority += 2;
        }
        return priority;
    }
    
    /**
     * Returns as soon as the queue is empty or running is false; nothing in it waits for new
     * requests. A null pick means every request was outside the view, so it wakes the
     * TileDownloader instead. The chosen request is removed under the queue lock but processed
     * outside it, so request() can keep adding meanwhile. Exceptions are swallowed and Errors free
     * memory, and the loop goes on after either.
     */
    public final void workerLoop() {
        while (true) {
            try {
                synchronized (queue) {
                    if (queue.isEmpty() || !running) {
                        return;
                    }
                }
                    
                Downloader req = pickBestRequest();
                if (req == null) {
                    TileDownloader dl = TileDownloader.instance;
                    if (dl != null) {
                        dl.wakeUp();
                    }
                } else {
                    synchronized (queue) {
                        queue.removeElement(req);
                    }
                    processRequest(req);
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            } catch (Error e) {
                AppConfig.freeMemory();
            }
        }
    }
    
    // Check if any tile requests are pending
    public final boolean hasPending() {
        // The answer is taken under the queue lock but can change as soon as the lock is released.
        boolean has;
        synchronized (queue) {
            has = !queue.isEmpty();
        }
        return has;
    }
    
    /**
     * Records a tile's status together with the current time.
     * Entries expire after a timeout that depends on their status.
     */
    public static void recordStatus(int x, int y, int zoom, int mapId, int status) {
        // Any old entry is removed first, and status 0 stores nothing, so it returns the tile to
        // the default. Status 5 arriving on a tile at status 4 keeps 4 with a fresh timestamp.
        Integer key = new Integer(hashKey(x, y, zoom, mapId));
        long timestamp = System.currentTimeMillis();
        int currentStatus = 0;
        
        synchronized (statusCache) {
            if (statusCache.containsKey(key)) {
                long[] entry = (long[]) statusCache.get(key);
                currentStatus = (int) entry[0];
                statusCache.remove(key);
            }
            
            if (currentStatus == 4 && status == 5) {
                statusCache.put(key, new long[] { currentStatus, timestamp });
            } else if (status != 0) {
                statusCache.put(key, new long[] { status, timestamp });
            }
        }
        
        TileLoader instance;
        // Status 2, or status 3 while tracks are shown, queues a redraw with status 3; request()
        // does not let status 3 overwrite a queued request's status.
        if (status == 2 || (status == 3 && TrackLayer.showTracks)) {
            instance = TileLoader.instance;
            if (instance != null) {
                instance.request(x, y, zoom, 3);
            }
        }
        
        // Expire old entries at different timeouts per status
        try {
            synchronized (statusCache) {
                // Status 1 entries expire after 5 seconds, and statuses 2, 3 and 4 after 125
                // seconds (5000 + 120000 ms). Status 5 is not expired here and stays until the
                // cache is cleared.
                long threshold = timestamp - 5000L;
                expire(1, threshold);
                threshold -= 120000L;
                expire(2, threshold);
                expire(3, threshold);
                expire(4, threshold);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Removes the entries with this status whose timestamp is older than threshold; the only
     * caller holds the statusCache lock.
     */
    private static void expire(int statusCode, long threshold) {
        Enumeration keys = statusCache.keys();
        while (keys.hasMoreElements()) {
            Integer hash = (Integer) keys.nextElement();
            long[] entry = (long[]) statusCache.get(hash);
            if (entry[0] == statusCode && entry[1] < threshold) {
                statusCache.remove(hash);
            }
        }
    }
    
    /**
     * Returns 0 for a tile with no entry, which is also how a cleared or expired tile reads.
     */
    private static int getStatus(int x, int y, int zoom, int mapId) {
        Integer key = new Integer(hashKey(x, y, zoom, mapId));
        try {
            if (!statusCache.containsKey(key)) {
                return 0;
            }
            long[] entry = (long[]) statusCache.get(key);
            return (int) entry[0];
        } catch (Exception e) {
            return 0;
        }
    }
    
    // FNV-1a hash for tile coordinates
    private static int hashKey(int x, int y, int zoom, int mapId) {
        // x and y are each mixed in as two 16-bit halves, the high half taken with a
        // sign-extending shift, followed by zoom and map id, with a multiply by the FNV prime
        // after each step. int multiplication wraps modulo 2^32, as the 32-bit scheme needs.
        int hash = 0x811c9dc5;
        hash = (hash ^ (x & 0xFFFF)) * 16777619;
        hash ^= x >> 16;
        hash *= 16777619;
        hash ^= y & 0xFFFF;
        hash *= 16777619;
        hash ^= y >> 16;
        hash *= 16777619;
        hash ^= zoom;
        hash *= 16777619;
        hash ^= mapId;
        hash *= 16777619;
        return hash;
    }
    
    /**
     * Drops every recorded status, so all tiles read as status 0 afterwards.
     */
    public static void clearCache() {
        statusCache.clear();
    }
}
