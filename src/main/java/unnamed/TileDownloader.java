/*
 * Downloads map tiles in batches over HTTP and stores the results for the map view. Callers queue
 * RankedItem tasks with addTile, which drops duplicates and caps the queue. On each tick, onTimer
 * picks the queued tile with the largest visible overlap and gathers picks into a batch. sendBatch
 * posts the batch as XML and parks its tiles in currentTiles. The HTTP callbacks then feed each
 * tile's bytes through storeTile into onTileLoaded. A tile stays queued until it is delivered,
 * found blocked, or retried four times. The queue's monitor guards queue changes, and a non-null
 * request stops new batches from starting.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

public final class TileDownloader implements ChangeListener, CommandListener2
{
    public static TileDownloader instance;
    /**
     * Holds the downloaded tile bytes; its hasEntry check lets already stored tiles be skipped.
     */
    public final ImageCache3 tileStore;
    /**
     * Also used as the lock for every queue change; tiles stay in it while their request is in
     * flight.
     */
    public final Vector queue = new Vector(); // pending tiles
    public Images source = null;
    /**
     * Set permanently to 1 once a final-pass request is sent.
     */
    private int batchSize = 4; // tiles per http request
    /**
     * firstPass and finalPass step through the error escalation in onRequestError. Plain requests
     * lead to proxied requests, then to a single-tile query URL, and finally to storing the
     * fallback bytes.
     */
    private boolean finalPass = false;
    private boolean firstPass = false;
    public int startTimerId = -1;
    private int retryDelay;
    private int retryCount;
    private Vector batch = new Vector(batchSize);
    /**
     * Set by one empty tick with a partly filled batch, so the next empty tick sends that batch.
     */
    private boolean batchPending = false;
    /**
     * Together with tileCount and resumeIndex, these describe the request in flight; resumeIndex
     * counts tiles already handed on.
     */
    private RankedItem[] currentTiles; // current http request tiles
    /**
     * Non-null while a request is in flight; onTimer starts nothing until a callback clears it.
     */
    private HttpLoader request;
    private int tileCount;
    private int resumeIndex = 0;

    public TileDownloader(Images source)
    {
        this.source = source;
        tileStore = new ImageCache3();
    }

    public final boolean addTile(RankedItem tile)
    {
        // Once the midlet's started flag is set, the whole queue is cleared and nothing is
        // accepted.
        if (YandexMapsMidlet.started) {
            clear();
            return false;
        }
        synchronized (queue) {
            boolean alreadyQueued = false;
            // A duplicate has the same tile coordinates, kind and zoom; mapMode is not compared.
            for (int i = queue.size() - 1; i >= 0; i--) {
                RankedItem existing;
                if ((existing = (RankedItem)queue.elementAt(i)) != null &&
                    existing.tileX == tile.tileX && existing.tileY == tile.tileY &&
                    existing.kind == tile.kind && existing.zoom == tile.zoom) {
                    alreadyQueued = true;
                    break;
                }
            }
            // The queue is capped at 127 tiles. A tile rejected for space gets status 0 recorded,
            // while a duplicate returns false with no status.
            if (queue.size() < 127 && !alreadyQueued) {
                queue.addElement(tile);
                updateCounters(true);
                return true;
            }
            // couldn't queue tile
            if (!alreadyQueued) {
                TileLoader.recordStatus(tile.tileX, tile.tileY, tile.zoom, tile.mapMode, 0);
            }
            return false;
        }
    }

    public final void wakeUp()
    {
        synchronized (queue) {
            queue.notify();
        }
    }

    // find largest (on screen) tile not on ignore list.
    private RankedItem pickTile(Vector exclude)
    {
        synchronized (queue) {
            while (true) {
                if (queue.isEmpty()) {
                    return null;
                }
                int qsize = queue.size();
                Point viewPos = source.getOffset();
                int biggestArea = 0;
                int biggestIdx = -1;
                // Sorting comes before the scan, and an equal area replaces the current best, so
                // ties go to the later position in the sorted order.
                GpxFile.sort(queue);
                for (int i = 0; i < qsize; i++) {
                    RankedItem task;
                    // Only kinds 27 and 28 are candidates; other kinds are left in the queue.
                    if ((task = (RankedItem)queue.elementAt(i)).kind != 27 && task.kind != 28) {
                        continue;
                    }
                    // Tiles are 128 pixels wide, and the score is the overlap area with the view.
                    // Example: a view spanning x 0..240 and tileX 1 (pixels 128..256) give w =
                    // 240-128 = 112.
                    int tileX = task.tileX << 7;
                    int tileY = task.tileY << 7;
                    int w = Math.min((int)viewPos.x + source.viewWidth, tileX + 128) - Math.max((int)viewPos.x, tileX);
                    task.score = (Math.min((int)viewPos.y + source.viewHeight, tileY + 128) - Math.max((int)viewPos.y, tileY)) * w;
                    if (task.score < biggestArea) {
                        continue;
                    }
                    RankedItem candidate = (RankedItem)queue.elementAt(i);
                    boolean excluded = false;
                    // Tiles already in the batch are skipped by identity, so a batch never holds
                    // the same task twice.
                    for (int j = 0; j < exclude.size(); j++) {
                        if (exclude.elementAt(j) == candidate) {
                            excluded = true;
                            break;
                        }
                    }
                    if (excluded) {
                        continue;
                    }
                    biggestArea = candidate.score;
                    biggestIdx = i;
                }
                if (biggestIdx < 0) {
                    return null;
                }
                RankedItem result;
                // Every removal below restarts the scan with a fresh sort. The loop ends only when
                // a tile qualifies or none remain.
                if ((result = (RankedItem)queue.elementAt(biggestIdx)).pendingIndex >= 4) {
                    // remove failed tile
                    removeTile(result);
                    continue;
                }
                switch (result.kind) {
                    case 27: {
                        if (!isTileBlocked(result.tileX, result.tileY, result.zoom, result.mapMode)) {
                            break;
                        }
                        removeTile(result);
                        continue;
                    }
                    case 28: {
                        // A traffic-kind tile is also dropped when the source is not interactive
                        // or when TrackLayer.showTracks is set.
                        boolean skip = false | !source.isInteractive() | (TrackLayer.showTracks);
                        if (!source.isInView(result.zoom, result.tileX, result.tileY)) {
                            skip = true;
                        } else if (result.mapMode == 2 && !ImageCache3.allowRgbDecode) {
                            skip = true;
                        } else if (ImageCache3.memoryLow == 1 && tileStore.hasEntry(result.zoom, result.tileX, result.tileY, result.mapMode)) {
                            skip = true;
                        }
                        if (skip) {
                            removeTile(result);
                            continue;
                        }
                        break;
                    }
                }
                if (result != null) {
                    result.flagged = false;
                }
                return result;
            }
        }
    }

    // clear queue
    public final synchronized void clear()
    {
        synchronized (queue) {
            queue.removeAllElements();
            updateCounters(false);
        }
        TileLoader.clearCache();
    }

    // handle the downloaded data of a tile
    public final synchronized void onTileLoaded(RankedItem tile, byte[] data, boolean store)
    {
        // Null data for a tile out of view records status 0. For a tile still in view, it
        // re-queues the tile (addTile ignores it if it is still queued) and wakes any waiter.
        if (data == null) {
            if (!source.isInView(tile.zoom, tile.tileX, tile.tileY)) {
                // not available: record the failure
                TileLoader.recordStatus(tile.tileX, tile.tileY, tile.zoom, tile.mapMode, 0);
                return;
            }
            // retry later
            addTile(tile);
            wakeUp();
            return;
        }

        switch (tile.kind) {
            case 28:
                if (data != Images.fallbackBytes) {
                    // Unless memory is low, a traffic-kind result goes straight to the source as
                    // an image. Under low memory, it is stored only while the source is
                    // interactive, and the view is refreshed only if the tile is visible.
                    if (ImageCache3.memoryLow != 1) {
                        source.setTileImage(tile.zoom, tile.tileX, tile.tileY, data);
                        return;
                    }
                    if (!source.isInView(tile.zoom, tile.tileX, tile.tileY)) {
                        if (source.isInteractive()) {
                            tileStore.storeEntry(tile.zoom, tile.tileX, tile.tileY, tile.mapMode, data, tile.timestamp, 3, false);
                        }
                    } else if (source.isInteractive()) {
                        tileStore.storeEntry(tile.zoom, tile.tileX, tile.tileY, tile.mapMode, data, tile.timestamp, 3, false);
                        source.refreshCachedTile(tile.zoom, tile.tileX, tile.tileY);
                    }
                    return;
                }
                // traffic layer: empty tiles are not stored
                break;
            default:
                // Under low memory with an interactive source, nothing is stored for other kinds.
                if (ImageCache3.memoryLow == 1 && source.isInteractive()) {
                    break;
                }
                tileStore.storeEntry(tile.zoom, tile.tileX, tile.tileY, tile.mapMode, data, tile.timestamp, data != null ? 1 : 0, true);
                TileLoader.recordStatus(tile.tileX, tile.tileY, tile.zoom, tile.mapMode, 4);
                if (TrackLayer.showTracks) {
                    source.redrawAll();
                } else {
                    source.refreshCachedTile(tile.zoom, tile.tileX, tile.tileY);
                }
                // Real kind 27 data is also written to MapCache when file access is available. The
                // task is flagged if tileStore did not keep the entry.
                if (store && data != null && data != Images.fallbackBytes && tile.kind == 27) {
                    if (AppConfig.hasFileConnection && MapCache.enabled) {
                        MapCache.store(tile.tileX, tile.tileY, tile.zoom, tile.mapMode, data);
                    }
                    tile.flagged |= !tileStore.hasEntry(tile.zoom, tile.tileX, tile.tileY, tile.mapMode);
                }
                break;
        }
    }

    // remove the task from the queue.
    private void removeTile(RankedItem tile)
    {
        synchronized (queue) {
            // Status 5 is recorded only when the task was really queued, and its retry count is
            // reset.
            if (queue.removeElement(tile)) {
                updateCounters(false);
                tile.pendingIndex = 0;
                TileLoader.recordStatus(tile.tileX, tile.tileY, tile.zoom, tile.mapMode, 5);
            }
        }
    }

    // tile is obsolete/blocked and should be skipped
    public final boolean isTileBlocked(int x, int y, int zoom, int layer)
    {
        if (!source.isInView(zoom, x, y)) {
            return true;
        }
        // already stored
        if (tileStore.hasEntry(zoom, x, y, layer)) {
            return true;
        }
        return layer == 2 && !ImageCache3.allowRgbDecode;
    }

    // set result for tile. tileData may be reused by the caller,
    // so a copy of the used part is handed on.
    private boolean storeTile(RankedItem[] tasks, int index, byte[] tileData, int tileLength)
    {
        Thread.yield();
        RankedItem task;
        // A flagged task counts a failed attempt and stays queued. pickTile drops it once
        // pendingIndex reaches 4.
        if ((task = tasks[index]).flagged) {
            task.flagged = false;
            task.pendingIndex++;
        } else {
            // copy the data out of the shared buffer
            byte[] blob = new byte[Math.max(0, tileLength)];
            // The shared read buffer is always copied, since the next tile body overwrites it. A
            // null buffer and the noData marker are passed on as they are, so the marker keeps
            // its identity.
            if (tileData != null && tileData != Images.fallbackBytes) {
                System.arraycopy(tileData, 0, blob, 0, tileLength);
            } else {
                blob = tileData;
            }
            onTileLoaded(task, blob, true);
            removeTile(task);
        }
        return false;
    }

    // tile added/removed, update the counters.
    public final void updateCounters(boolean added)
    {
        // Both counters reset to 0 whenever the queue empties. Otherwise an addition increments
        // retryCount and a removal adds 100 to retryDelay.
        if (queue.isEmpty()) {
            retryCount = 0;
            retryDelay = 0;
            return;
        }
        if (added) {
            retryCount++;
        } else {
            retryDelay += 100;
        }
    }

    public final void onProgress(HttpLoader request)
    {
    }

    public final void onRequestComplete(HttpLoader request)
    {
        // Clearing request lets the next onTimer start a new batch.
        this.request = null;
    }

    // request ended: retry or fail the current tiles
    public final void onRequestError(int status, HttpLoader loader)
    {
        // On statuses 5, 1 and 4, the first failure sets firstPass and the second sets finalPass;
        // both times the tiles are flagged for retry. The third failure delivers
        // Images.fallbackBytes to every current tile.
        if (status == 5 || status == 1 || status == 4) {
            byte[] tileData = null;
            boolean tileBlocked = true;
            if (!firstPass && !finalPass) {
                firstPass = true;
            } else if (!firstPass || finalPass) {
                tileBlocked = false;
            } else {
                firstPass = false;
                finalPass = true;
            }
            if (!tileBlocked) {
                tileData = Images.fallbackBytes;
            }
            int dataLength = tileBlocked ? 0 : tileData.length;
            for (int i = 0; i < tileCount; i++) {
                currentTiles[i].flagged = tileBlocked;
                storeTile(currentTiles, i, tileData, dataLength);
            }
            request = null;
            return;
        }
        // For any other status, only the tiles not yet read are flagged for retry.
        for (int i = resumeIndex; i < tileCount; i++) {
            currentTiles[i].flagged = true;
            storeTile(currentTiles, i, null, 0);
        }
        request = null;
    }

    // read http response
    public final boolean handleStream(HttpLoader request, int contentLength, InputStream in) throws IOException
    {
        if (request.getResponseCode() != 200) {
            return false;
        }
        int[] tileSizes = new int[tileCount];
        short[] tileStatus = new short[tileCount];
        // The buffer holds at most 16384 bytes, or fewer when a smaller positive content length is
        // known.
        byte[] buf = new byte[contentLength <= 0 ? 16384 : Math.min(16384, contentLength)];
        // The header is 4 bytes plus a 24-byte record per tile, for example 100 bytes for 4 tiles.
        // Each record starts with a status short followed by a size short.
        if (!MiscUtil.readFully(in, buf, 4 + 24 * tileCount)) {
            return false;
        }
        int maxTileSize = 0;
        for (int i = 0; i < tileCount; i++) {
            tileStatus[i] = (short)MiscUtil.readShort(buf, 4 + i * 24);
            tileSizes[i] = MiscUtil.readShort(buf, 4 + i * 24 + 2);
            if (tileSizes[i] > maxTileSize) {
                maxTileSize = tileSizes[i];
            }
        }
        // Grows the buffer to fit the largest tile body.
        if (maxTileSize > buf.length) {
            buf = new byte[maxTileSize];
        }
        for (int i = 0; i < tileCount; i++) {
            if (!MiscUtil.readFully(in, buf, tileSizes[i])) {
                // A short read is treated as status 500.
                tileStatus[i] = 500;
            }
            boolean blocked = false;
            if (tileStatus[i] != 200) {
                // Status 408 flags the tile for retry. Any other non-200 status delivers the
                // fallback bytes in place of the body.
                currentTiles[i].flagged = tileStatus[i] == 408;
                blocked = !currentTiles[i].flagged;
            }
            byte[] tileData = blocked ? Images.fallbackBytes : buf;
            int dataLen = blocked ? Images.fallbackBytes.length : tileSizes[i];
            storeTile(currentTiles, i, tileData, dataLen);
            // Counts delivered tiles so onComplete and onRequestError retry only the rest.
            resumeIndex += 1;
        }
        return true;
    }

    public final boolean canHandle(HttpLoader loader)
    {
        return false;
    }

    // response ok: retry the tiles not read yet
    public final void onComplete(HttpLoader request)
    {
        if (request.getResponseCode() != 200) {
            return;
        }
        // Tiles that handleStream did not get to are flagged for retry. Nothing is retried when
        // resumeIndex already equals tileCount.
        for (int i = resumeIndex; i < tileCount; i++) {
            currentTiles[i].flagged = true;
            storeTile(currentTiles, i, null, 0);
        }
    }

    // main driver, retrieve tiles from queue.
    public final void onTimer(int timeDelta, int x)
    {
        if (request != null) {
            return;
        }
        synchronized (queue) {
            // This empties the queue without updating the counters.
            if (YandexMapsMidlet.started && queue.size() > 0) {
                queue.removeAllElements();
            }
        }
        RankedItem tile;
        // One tile is picked per tick. Example with batchSize 4: after three picks, one empty tick
        // sets batchPending and the next empty tick sends the three.
        if ((tile = pickTile(batch)) == null) {
            if (batchPending) {
                sendBatch();
                return;
            }
            if (batch.size() > 0) {
                batchPending = true;
                return;
            }
            return;
        }
        batchPending = false;
        batch.addElement(tile);
        if (batch.size() >= batchSize) {
            sendBatch();
        }
    }

    // send tile list xml to the server
    private void sendBatch()
    {
        RankedItem[] tiles;
        batch.copyInto(tiles = new RankedItem[batch.size()]);
        tileCount = tiles.length;
        batch.removeAllElements();
        batchPending = false;
        currentTiles = tiles;
        resumeIndex = 0;
        RankedItem[] tilesToUpload = tiles;
        // In the final pass, only tiles[0] is sent; the rest of the batch stays queued and can be
        // picked again later.
        if (finalPass) {
            // final pass: send only the first tile
            tilesToUpload = new RankedItem[]{tiles[0]};
        }
        StringBuffer xml;
        (xml = new StringBuffer()).append("<?xml version=\"1.0\"?><tiles>");
        Point pt = new Point();
        int shift;
        for (RankedItem tt : tilesToUpload) {
            // Requests the tile centre in zoom-23 pixel space: (tileX*128+64) << (23-zoom).
            // Example: zoom 10 and tileX 3 give 448 << 13 = 3670016.
            int zoomShift = 23 - tt.zoom;
            pt.x = (long)(tt.tileX << 7);
            pt.x = pt.x + 64L << zoomShift;
            pt.y = (long)(tt.tileY << 7);
            pt.y = pt.y + 64L << zoomShift;
            GeoPoint gp = Mercator.toGeo(pt);
            xml.append("<tile lat=\"");
            xml.append(MiscUtil.formatDouble(gp.lat));
            xml.append("\" lon=\"");
            xml.append(MiscUtil.formatDouble(gp.lon));
            xml.append("\" zoom=\"");
            xml.append(tt.zoom);
            xml.append("\" size=\"128\" layers=\"");
            // The base layer (chosen by mapMode) is included when memory is low or the tile is not
            // kind 28. Kind 28 always adds trf, so with normal memory it requests trf alone.
            shift = ImageCache3.memoryLow != 1 && tt.kind == 28 ? 0 : 1;
            String layer = "";
            if (shift != 0) {
                switch (tt.mapMode) {
                    case 2:
                        layer = "sat,skl";
                        break;
                    case 3:
                        layer = "pmap";
                        break;
                    default:
                        layer = "map";
                        break;
                }
            }
            if (tt.kind == 28) {
                layer = new StringBuffer().append(layer).append(layer.length() == 0 ? "trf" : ",trf").toString();
            }
            xml.append(layer);
            xml.append("\"/>");
        }
        xml.append("</tiles>");
        String data = xml.toString();
        // The packet id is the CRC32, in decimal, of the XML bytes XORed with the uuid bytes.
        String uid = Long.toString(MiscUtil.crc32(MiscUtil.xorWithKey(data.getBytes(), StartupConfig.uuid.getBytes())));
        StringBuffer sb;
        (sb = new StringBuffer()).append(StartupConfig.tilesHost);
        sb.append("/printer");
        sb.append("?").append(StartupConfig.buildUuidParams());
        if (!finalPass) {
            request = new HttpLoader(sb.toString(), this, (byte)27);
            request.addField("uuid", "text/plain", StartupConfig.uuid.getBytes());
            request.addField("ver", "text/plain", String.valueOf(StartupConfig.currentMapVersion).getBytes());
            request.addField("packetid", null, uid.getBytes());
            request.addField("tiles", "application/gzip", data.getBytes());
            // Proxied delivery is used only after the first error of the escalation.
            request.useProxy = firstPass;
        } else {
            sb.append("&ver=").append(StartupConfig.currentMapVersion);
            sb.append("&packetid=").append(uid);
            sb.append("&tiles=").append(UrlEncoder.encode(data));
            // The final pass sends the XML URL-encoded in the query and reports only one tile.
            tileCount = batchSize = 1;
            request = new HttpLoader(sb.toString(), this, (byte)27);
        }
        // The request is marked finished before it is handed to the main controller's queue.
        request.finished = true;
        YandexMapsMidlet.mainController.enqueue(request);
    }
}
