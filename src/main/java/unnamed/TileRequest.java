/*
 * put evicts from index 0, the oldest entry, until there is room, and updates an existing key in
 * place. find scans linearly under the cache lock. A limit of zero or less disables storing.
 */
package unnamed;

import java.util.Vector;

/**
 * A downloaded tile keyed by layer, zoom, x and y, plus a static FIFO cache of such tiles.
 */
public final class TileRequest {
    TileRequest(byte layer, byte zoom, int x, int y, byte[] data, int version) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.png = data;
        this.layer = layer;
        this.version = version;
    }

    byte[] png;
    public int x, y;
    public byte zoom, layer;
    public int version;

    private static Vector cache = new Vector();
    private static int cacheLimit;

    /**
     * Negative values are clamped to 0. Shrinking keeps the oldest entries, because setSize drops
     * the tail.
     */
    public static void setLimit(int value) {
        if (value < 0) value = 0;
        cacheLimit = value;
        if (cache.size() > value) {
            cache.setSize(value);
        }
    }

    /**
     * With limit 2 holding A and B, putting a new C removes A. For an existing key, only png is
     * replaced and the entry keeps its place in eviction order.
     */
    public static void put(TileRequest r) {
        if (cacheLimit <= 0) return;
        synchronized (cache) {
            TileRequest t = find(r.layer, r.zoom, r.x, r.y);
            if (t == null) {
                while (cache.size() >= cacheLimit)
                    cache.removeElementAt(0);
                cache.addElement(r);
            } else {
                t.png = r.png;
            }
        }
    }

    /**
     * put calls this while already holding the cache lock; Java monitors are reentrant, so this
     * does not block.
     */
    public static TileRequest find(byte layer, byte zoom, int x, int y) {
        synchronized (cache) {
            for (int i = 0; i < cache.size(); i++) {
                TileRequest r = (TileRequest) cache.elementAt(i);
                if (r.layer == layer && r.zoom == zoom && r.x == x && r.y == y)
                    return r;
            }
            return null;
        }
    }

    public static void clear() {
        cache.removeAllElements();
    }

}
