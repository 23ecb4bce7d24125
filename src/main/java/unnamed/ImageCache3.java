/*
 * Caches map tiles in memory and saves raw tile bytes to the RecordStore "YaMapCash" so they can
 * be reloaded later. resize sizes the cache and its eviction limits from the screen grid and the
 * static budget, and evictOldest uses those limits to trim entries. A lookup tries three places in
 * order: the lock-guarded ObjectCache, then a matching TileRequest, then a static table of
 * weak-reference copies filled by putImage. storeEntry adds or updates cache entries and registers
 * each one with TileRequest. saveRecords and loadRecords share one record layout, and createImage
 * decodes bytes into images with retries for out-of-memory and unsupported formats.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Кэш тайлов в памяти с сохранением исходных данных тайлов в RecordStore «YaMapCash». */
public final class ImageCache3 {
    /**
     * Cap on the total bytes of records that saveRecords writes and loadRecords reads back.
     */
    private static int maxBytes = 131072;
    /**
     * Number of valid entries at which evictOldest starts removing entries; shrink lowers it.
     */
    private static int maxSlots;
    /**
     * Number of entries evictOldest tries to remove in one call; resize and shrink keep it at
     * least 1.
     */
    private static int cleanupPerRun;
    private ObjectCache entries;
    public static long budget;
    /**
     * Base byte reserve taken off budget. On vendor 5 each resize call adds twice the screen area
     * to it.
     */
    private static int budgetBytes = 700000;
    /**
     * 1 when resize found too little budget or the vendor is 5, otherwise 0.
     */
    public static int memoryLow;
    /**
     * Cleared for good once the custom decoder runs out of memory twice in a row, which turns off
     * that decoding path.
     */
    public static boolean allowRgbDecode = true;
    /**
     * Weak-reference copies of tile images, cellCount + 1 long. resize allocates it, so putImage
     * and clearSlots need an instance to have been built first.
     */
    private static ImageCacheEntry[] slots;
    private int cellCount;
    private final Object lock = new Object();
    private int minSlots;
    /**
     * Makes the first shrink call differ from later ones.
     */
    private boolean flushed = false;
    /**
     * Switched off after the first IllegalArgumentException on the vendor 1 JPEG path, and from
     * then on such bytes always go to the custom decoder.
     */
    private boolean useImageCreateFirst = true;

    public ImageCache3() {
        this.resize();
    }

    public final void resize() {
        synchronized (this.lock) {
            short screenWidth = MapCanvas.width;
            short screenHeight = MapCanvas.height;
            // The columns and rows cover the screen plus a margin. For example, at 240x320:
            // 240>>>7 = 1 and 240%7 = 2, so columns = 3; 320>>>7 = 2 and 320%7 = 5, so rows = 4.
            // That gives screenBytes = 12 * 33000 = 396000.
            int extraColumn = screenWidth % 7 > 0 ? 1 : 0;
            int extraRow = screenHeight % 7 > 0 ? 1 : 0;
            int columns = (screenWidth >>> 7) + 1 + extraColumn;
            int rows = (screenHeight >>> 7) + 1 + extraRow;
            long screenBytes = columns * rows * 33000;
            if (DeviceVendor.getVendor() == 5) {
                budgetBytes += screenWidth * screenHeight << 1;
            }

            long reserved = screenBytes;
            memoryLow = 0;
            // When the base reserve plus twice the screen estimate exceeds budget, the screen
            // reserve is dropped and low-memory mode is set.
            if (budgetBytes + reserved + screenBytes > budget) {
                reserved = 0L;
                memoryLow = 1;
            }

            if (DeviceVendor.getVendor() == 5) {
                reserved = 0L;
                memoryLow = 1;
            }

            long available = 0L;
            if (memoryLow == 1) {
                available = budget - budgetBytes;
            } else if (memoryLow == 0) {
                available = budget - (budgetBytes + reserved);
            }

            if (available < 0L) {
                available = 0L;
            }

            this.cellCount = columns * rows;
            this.minSlots = 2;
            // maxSlots is at least one more than the screen cells. For example, with available
            // 2,000,000 and 12 cells it is max(13, 25) = 25, and cleanupPerRun is (25-12)/8 = 1.
            maxSlots = (int) Math.max(this.cellCount + 1, available / 2L / 39000L);
            // When maxSlots is only cellCount + 1, the division gives 0, so one more slot is
            // allowed and one eviction per run is forced.
            if ((cleanupPerRun = Math.max(0, (maxSlots - this.cellCount) / 8)) == 0) {
                ++maxSlots;
                cleanupPerRun = 1;
            }

            // Leftover budget after the tile slots, counted in 6000-byte units and halved. With
            // the numbers above: (2,000,000 - 825,000) / 6000 = 195, then / 2 = 97.
            TileRequest.setLimit((int) ((available - (long) (maxSlots * 33000)) / 6000L) / 2);
            // A new table drops every weak copy made under the old screen size.
            slots = new ImageCacheEntry[this.cellCount + 1];
            // On a resize, the first min(size, maxSlots) entries by index are carried into a cache
            // sized twice maxSlots plus 10.
            if (this.entries != null) {
                ObjectCache previous = this.entries;
                this.entries = new ObjectCache((maxSlots << 1) + 10);
                int keep = Math.min(previous.size, maxSlots);

                for (int i = 0; i < keep; ++i) {
                    this.entries.put(previous.getEntry(i));
                }
            } else {
                this.entries = new ObjectCache((maxSlots << 1) + 10);
            }
        }

        // Runs outside the lock. In low-memory mode the track renderer is deactivated if tracks
        // are shown, the limits are shrunk, and tracks are turned off.
        if (memoryLow == 1) {
            if (TrackLayer.showTracks && AppConfig.getInstance().mapRenderer != null) {
                AppConfig.getInstance().mapRenderer.setActive(false);
            }

            this.shrink();
            TrackLayer.showTracks = false;
        }

    }

    /**
     * Returns the entry's image only when usedSize equals the requested size. If it does not, but
     * slotIndex equals that size, getImage is called first to try to load it. Any other case, and
     * a null entry or size 0, gives Images.emptyTile.
     */
    public static Image getImage(ImageCacheEntry entry, int size) {
        if (entry != null && size != 0) {
            if (entry.usedSize != size && entry.slotIndex == size) {
                entry.getImage();
            }

            Image image;
            if (entry.usedSize == size) {
                image = entry.image;
            } else {
                image = Images.emptyTile;
            }

            return image;
        } else {
            return Images.emptyTile;
        }
    }

    /**
     * Stores a weak-reference copy of the entry, so the image can be recovered after the entry
     * leaves the cache. Entries with usedSize 0 or below are ignored.
     */
    public static void putImage(ImageCacheEntry entry, Image image) {
        if (entry != null && image != null && entry.usedSize > 0) {
            ImageCacheEntry copy;
            (copy = new ImageCacheEntry()).tileX = entry.tileX;
            copy.tileY = entry.tileY;
            copy.zoom = entry.zoom;
            copy.usedSize = entry.usedSize;
            copy.layer = entry.layer;
            copy.reference = new WeakReference(image);

            int i;
            ImageCacheEntry slot;
            // Clears slots whose image was collected and any slot holding the same tile, so at
            // most one copy per tile remains.
            for (i = 0; i < slots.length; ++i) {
                if ((slot = slots[i]) != null && (slot.reference.get() == null || slot.zoom == entry.zoom && slot.tileX == entry.tileX && slot.tileY == entry.tileY && slot.layer == entry.layer)) {
                    slots[i] = null;
                }
            }

            // The copy goes into the first free slot. If every slot still holds a live image,
            // nothing is stored.
            for (i = 0; i < slots.length; ++i) {
                if (slots[i] == null || slots[i].reference.get() == null) {
                    slots[i] = copy;
                    return;
                }
            }

        }
    }


    /**
     * Empties the cache, lowers the limits, and clears tracks and MapCache. Every exception and
     * error is swallowed.
     */
    public final void clearAll() {
        try {
            synchronized (this.lock) {
                this.entries.reset(false);
                this.shrink();
            }

            if (TrackLayer.showTracks && AppConfig.getInstance().mapRenderer != null) {
                AppConfig.getInstance().mapRenderer.clearTracks();
            }

            MapCache.clear();
            MapCache.flush();
        } catch (Exception e) {
        } catch (Error e) {
        }

    }

    public static boolean isMemoryLow() {
        return memoryLow == 1;
    }

    /**
     * If flushed is still false and maxSlots is not already cellCount + 1, it drops to cellCount +
     * 1. Otherwise it drops to minSlots (2), so repeated calls step down to 2.
     */
    public final void shrink() {
        if (!this.flushed && maxSlots != this.cellCount + 1) {
            maxSlots = this.cellCount + 1;
        } else {
            maxSlots = this.minSlots;
        }

        cleanupPerRun = 1;
        this.flushed = true;
        TileRequest.setLimit(this.cellCount << 1);
    }

    /**
     * With save true, the old store is deleted and rebuilt from the current entries. Either way
     * the cache is reset with true at the end.
     */
    public final void saveRecords(boolean save) {
        if (save) {
            try {
                RecordStore.deleteRecordStore("YaMapCash");
            } catch (Exception e) {
            }

            synchronized (this.lock) {
                this.entries.sort();
                RecordStore store = null;

                try {
                    store = RecordStore.openRecordStore("YaMapCash", true);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(buffer);
                    int totalBytes = 0;
                    // An empty cache reports 100 percent progress at once.
                    if (this.entries.size == 0) {
                        MessageScreen.selectItem(100);
                    }

                    // Walks the sorted entries from the last index down. Only entries with data
                    // and slotIndex 1 are written.
                    for (int i = this.entries.size - 1; i >= 0; --i) {
                        ImageCacheEntry entry;
                        if ((entry = this.entries.getEntry(i)) != null && entry.data != null && entry.slotIndex == 1) {
                            // The entry whose bytes make the running total reach maxBytes is not
                            // written; the loop stops there.
                            if ((totalBytes += entry.data.length) >= maxBytes) {
                                MessageScreen.selectItem(100);
                            } else if (maxBytes / 6000 > this.entries.size) {
                                MessageScreen.selectItem(100 - i * 100 / this.entries.size);
                            } else {
                                MessageScreen.selectItem(totalBytes * 100 / maxBytes);
                            }

                            if (totalBytes >= maxBytes) {
                                break;
                            }

                            // Record layout is byte zoom, int tileX, int tileY, int layer,
                            // then raw data. loadRecords reads the same order.
                            output.writeByte(entry.zoom);
                            output.writeInt(entry.tileX);
                            output.writeInt(entry.tileY);
                            output.writeInt(entry.layer);
                            output.write(entry.data, 0, entry.data.length);
                            // One record per tile. The buffer is reset after each add so records
                            // do not pile up bytes from earlier tiles.
                            store.addRecord(buffer.toByteArray(), 0, buffer.size());
                            buffer.reset();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException e) {
                    }

                }
            }
        }

        synchronized (this.lock) {
            this.entries.reset(true);
        }
    }

    public final void flushRecords() {
        synchronized (this.lock) {
            this.entries.reset(false);
        }

        TileRequest.clear();
    }

    public static void clearSlots() {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
        }

    }


    /**
     * Reads records in store order until the running byte total reaches maxBytes or the cache
     * holds maxSlots entries. Read errors end loading without notice.
     */
    public final void loadRecords() {
        RecordStore store = null;

        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("YaMapCash", true)).enumerateRecords(null, null, false);
            int totalBytes = 0;
            long now = System.currentTimeMillis();

            while (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                if ((totalBytes += record.length) >= maxBytes || this.entries.size >= maxSlots) {
                    return;
                }

                DataInputStream input;
                byte zoom = (input = new DataInputStream(new ByteArrayInputStream(record))).readByte();
                int tileX = input.readInt();
                int tileY = input.readInt();
                int layer = input.readInt();
                byte[] data = new byte[input.available() + 1];
                input.read(data);
                ImageCacheEntry entry;
                (entry = new ImageCacheEntry()).lastUsed = now + 10000L - (long) this.entries.size;
                entry.tileX = tileX;
                entry.tileY = tileY;
                entry.layer = layer;
                entry.zoom = zoom;
                entry.data = data;
                entry.slotIndex = 1;
                synchronized (this.lock) {
                    this.entries.put(entry);
                }

                // Redraws after each record so tiles appear while loading goes on.
                Images.getInstance().refresh();
                MapCanvas.getInstance().requestRepaint();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

    public final boolean hasEntry(int zoom, int tileX, int tileY, int layer) {
        synchronized (this.lock) {
            int count = this.entries.size;

            ImageCacheEntry entry;
            for (int i = 0; i < count; ++i) {
                if ((entry = this.entries.getEntry(i)) != null && entry.zoom == zoom && entry.tileX == tileX && entry.tileY == tileY && entry.layer == layer) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Only acts once the valid count reaches maxSlots. It first removes up to cleanupPerRun
     * entries with evictOne, and if fewer went, it sorts and evicts the remainder in one go.
     */
    public final void evictOldest() {
        if (this.entries.getValidCount() >= maxSlots) {
            synchronized (this.lock) {
                int remaining = cleanupPerRun;

                while (remaining > 0 && this.entries.evictOne()) {
                    --remaining;
                }

                if (remaining > 0) {
                    this.entries.sort();
                    this.entries.evictEntries(remaining);
                }
            }

        }
    }

    /**
     * Decodes with ImageDecoder into a pixel array and builds an RGB image without alpha.
     */
    private static Image decodeImage(byte[] bytes) throws IOException {
        ImageDecoder decoder = new ImageDecoder();
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        decoder.decode(stream);
        stream.close();
        return Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
    }

    /**
     * On out-of-memory it frees memory and retries once. A second out-of-memory disables
     * allowRgbDecode and shows a dialog. Any exception gives null.
     */
    private static Image decodeWithFallback(byte[] bytes) {
        Image image;
        try {
            image = decodeImage(bytes);
        } catch (OutOfMemoryError e) {
            AppConfig.freeMemory();

            try {
                image = decodeImage(bytes);
            } catch (OutOfMemoryError e1) {
                image = null;
                allowRgbDecode = false;
                FormManager.instance.showChoice("Информация", "Недостаточно памяти для отображения спутниковых и гибридных карт", "ОK", null);
            } catch (Exception e1) {
                image = null;
            }
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    /**
     * Null or fewer than 4 bytes give null. The shared Images.fallbackBytes array, matched by
     * identity, maps straight to Images.fallbackTile. mode 1 stops the custom decoder from being
     * used after an IllegalArgumentException.
     */
    protected final Image createImage(byte[] bytes, int mode) {
        if (bytes != null && bytes.length >= 4) {
            if (bytes == Images.fallbackBytes) {
                return Images.fallbackTile;
            } else {
                Image image = null;

                try {
                    // Bytes starting 0xFF 0xD8 (the JPEG start-of-image marker) on vendor 1 try
                    // the platform decoder until it first rejects them, and then always use the
                    // custom decoder.
                    if (allowRgbDecode && (bytes[0] & 255) == 255 && (bytes[1] & 255) == 216 && DeviceVendor.getVendor() == 1) {
                        if (this.useImageCreateFirst) {
                            try {
                                image = Image.createImage(bytes, 0, bytes.length);
                            } catch (IllegalArgumentException e) {
                                this.useImageCreateFirst = false;
                            }
                        }

                        if (!this.useImageCreateFirst) {
                            image = decodeWithFallback(bytes);
                        }
                    } else {
                        image = Image.createImage(bytes, 0, bytes.length);
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();

                    try {
                        Thread.sleep(200L);
                    } catch (Exception e1) {
                    }

                    try {
                        image = Image.createImage(bytes, 0, bytes.length);
                    } catch (OutOfMemoryError e1) {
                        AppConfig.freeMemory();

                        try {
                            image = Image.createImage(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError | Exception e2) {
                            image = null;
                        }
                    } catch (IllegalArgumentException e1) {
                        if (allowRgbDecode && mode != 1) {
                            image = decodeWithFallback(bytes);
                        } else {
                            image = null;
                        }
                    } catch (Exception | Error e1) {
                        image = null;
                    }
                } catch (IllegalArgumentException e) {
                    System.out.println("cache.createImage. ill 0 " + e);
                    if (allowRgbDecode && mode != 1) {
                        image = decodeWithFallback(bytes);
                    } else {
                        image = null;
                    }
                } catch (Exception | Error e) {
                    image = null;
                }

                return image;
            }
        } else {
            return null;
        }
    }

    public final ImageCacheEntry findEntry(int zoom, int tileX, int tileY, int layer) {
        return this.findOrCreate(zoom, tileX, tileY, layer, true);
    }

    /**
     * The first stage searches cache entries. A hit gets a fresh lastUsed, a trim and, if asked,
     * its image loaded. The second stage wraps a TileRequest into a new entry that is not added to
     * the cache. The third stage copies a live weak slot.
     */
    public final ImageCacheEntry findOrCreate(int zoom, int tileX, int tileY, int layer, boolean loadImage) {
        Error error;
        try {
            int slotIndex;
            synchronized (this.lock) {
                int count = this.entries.size;

                ImageCacheEntry entry;
                for (int i = 0; i < count; ++i) {
                    if ((entry = this.entries.getEntry(i)) != null && entry.zoom == zoom && entry.tileX == tileX && entry.tileY == tileY && entry.layer == layer) {
                        entry.lastUsed = System.currentTimeMillis();
                        this.evictOldest();
                        if (loadImage && entry.usedSize == 0) {
                            entry.getImage();
                        }

                        return entry;
                    }
                }

                TileRequest request;
                // TileRequest.find takes layer and zoom as bytes, so only their low 8 bits
                // identify the tile there.
                if ((request = TileRequest.find((byte) layer, (byte) zoom, tileX, tileY)) != null) {
                    (entry = new ImageCacheEntry()).owner = this.entries;
                    entry.tileX = request.x;
                    entry.tileY = request.y;
                    entry.data = request.png;
                    entry.zoom = request.zoom;
                    entry.image = null;
                    entry.usedSize = 0;
                    entry.slotIndex = request.version;
                    // spare becomes 0 for request versions above 1 and 2 otherwise.
                    entry.spare = request.version > 1 ? 0 : 2;
                    // getImage runs before layer is set on the new entry.
                    entry.getImage();
                    entry.layer = request.layer;
                    return entry;
                }

                // The weak-slot scan runs outside the lock.
                slotIndex = 0;
            }

            // Поиск среди слабых ссылок на уже созданные изображения
            while (true) {
                if (slotIndex >= slots.length) {
                    return null;
                }

                ImageCacheEntry cached;
                if ((cached = slots[slotIndex]) != null && cached.zoom == zoom && cached.tileX == tileX && cached.tileY == tileY && cached.layer == layer) {
                    Image image;
                    // A matching slot whose image was collected ends the search with null, without
                    // checking later slots.
                    if ((image = (Image) cached.reference.get()) == null) {
                        return null;
                    }

                    ImageCacheEntry copy;
                    (copy = new ImageCacheEntry()).owner = this.entries;
                    copy.tileX = cached.tileX;
                    copy.tileY = cached.tileY;
                    copy.zoom = cached.zoom;
                    copy.usedSize = cached.usedSize;
                    copy.spare = cached.spare;
                    copy.image = image;
                    copy.slotIndex = 0;
                    copy.layer = cached.layer;
                    return copy;
                }

                ++slotIndex;
            }
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            error = e;
        }

        // After an out-of-memory error, entries are trimmed to free room, and null is still
        // returned.
        if (error instanceof OutOfMemoryError) {
            this.evictOldest();
        }

        return null;
    }

    /**
     * The image is decoded before the scan, so a failed decode is known up front. For an existing
     * tile, if the image was needed but failed, the entry is left unchanged. Otherwise lastUsed
     * only moves forward, and the image is set only if none was loaded yet.
     */
    public final void storeEntry(int zoom, int tileX, int tileY, int layer, byte[] data, long lastUsed, int slotIndex, boolean createImage) {
        try {
            synchronized (this.lock) {
                Image image;
                image = null;
                if (createImage) {
                    image = this.createImage(data, 0);
                }

                int count = this.entries.size;

                ImageCacheEntry entry;
                for (int i = 0; i < count; ++i) {
                    if ((entry = this.entries.getEntry(i)) != null && entry.zoom == zoom && entry.tileX == tileX && entry.tileY == tileY && entry.layer == layer) {
                        if (image == null && createImage) {
                            return;
                        }

                        if (entry.lastUsed < lastUsed) {
                            entry.lastUsed = lastUsed;
                        }

                        entry.data = data;
                        entry.slotIndex = slotIndex;
                        if (createImage && entry.usedSize == 0) {
                            entry.image = image;
                            entry.usedSize = slotIndex;
                        }

                        entry.spare = 2;
                        TileRequest.put(new TileRequest((byte) layer, (byte) zoom, tileX, tileY, data, slotIndex));
                        return;
                    }
                }

                // Trims before adding. A new entry is added unless its requested image failed to
                // decode.
                this.evictOldest();
                if (image != null || !createImage) {
                    (entry = new ImageCacheEntry()).lastUsed = lastUsed;
                    entry.tileX = tileX;
                    entry.tileY = tileY;
                    entry.zoom = zoom;
                    entry.layer = layer;
                    entry.data = data;
                    entry.slotIndex = slotIndex;
                    entry.image = image;
                    // usedSize equals slotIndex only for a real image. For example, slotIndex 1
                    // with a decoded tile gives usedSize 1, so getImage(entry, 1) returns it,
                    // while emptyTile leaves 0.
                    entry.usedSize = image != null && image != Images.emptyTile ? slotIndex : 0;
                    entry.spare = 2;
                    this.entries.put(entry);
                    TileRequest.put(new TileRequest((byte) layer, (byte) zoom, tileX, tileY, data, slotIndex));
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }

    }


}
