package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Map tile cache in the phone's file system (JSR-75 FileConnection). Tiles are kept one file each
 * under root/mapcache/version/layer_zoom/x_y. Reads and writes are queued and done by flush() on
 * the map worker thread (UpdateThread); deleteAll() runs on its own thread and reports its
 * progress through getUsagePercent() and its outcome through getState().
 */
public final class MapCache implements Runnable {
    /** States: 0 ready, 1 deleting, 2 file system error, 5 no access to the file system. */
    public static final int STATE_READY = 0;
    public static final int STATE_DELETING = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_NO_ACCESS = 5;

    /**
     * Also the Runnable that deleteAll runs on its own thread.
     */
    public static MapCache instance;
    /** URL of the current version's folder; null while the cache is not initialized. */
    public static String cache;
    /** Downloaded tiles are written to the cache. */
    public static boolean enabled;
    /** A cache folder is available; the cache menu items depend on it. */
    public static boolean cacheEnabled;
    public static int mapState = STATE_READY;

    private static String baseUrl;
    private static int version = 1;
    private static final Vector pendingReads = new Vector();
    private static final Vector pendingWrites = new Vector();
    /**
     * Folder URLs already made or found; makeDir skips these. Emptied after a delete.
     */
    private static final Hashtable knownDirs = new Hashtable();
    /**
     * Stays at 100 while no delete is running.
     */
    private static int progress = 100;
    /**
     * Set by finishDelete and checked between files by the delete thread.
     */
    private static volatile boolean abortDelete;

    private MapCache() {
    }

    /**
     * Finds a writable root, creates the cache folder and turns saving on. A phone without a root
     * or without access leaves the cache off (state 5 for a refused access).
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new MapCache();
        }
        try {
            // The private application folder comes first; otherwise the first file system root is
            // used.
            String root = System.getProperty("fileconn.dir.private");
            if (root == null || root.length() == 0) {
                Enumeration roots = FileSystemRegistry.listRoots();
                if (roots.hasMoreElements()) {
                    root = "file:///" + (String) roots.nextElement();
                }
            }
            if (root == null) {
                cacheEnabled = false;
                enabled = false;
                return;
            }
            if (!root.endsWith("/")) {
                root = root + "/";
            }
            baseUrl = root + "mapcache/";
            makeDir(baseUrl);
            mapState = STATE_READY;
            cacheEnabled = true;
            enabled = true;
            // baseUrl must already be set, or switchVersion leaves cache null.
            switchVersion(StartupConfig.currentMapVersion, false);
        } catch (SecurityException e) {
            mapState = STATE_NO_ACCESS;
            cacheEnabled = false;
            enabled = false;
        } catch (Exception e) {
            mapState = STATE_ERROR;
            cacheEnabled = false;
            enabled = false;
        }
    }

    /**
     * Makes the given map version current. With reset, queued reads and writes of the old version
     * are dropped.
     */
    public static void switchVersion(int newVersion, boolean reset) {
        if (reset) {
            clear();
            synchronized (pendingWrites) {
                pendingWrites.removeAllElements();
            }
        }
        version = newVersion;
        // Before initialization only the version is kept, and cache stays null.
        if (baseUrl != null) {
            cache = baseUrl + version + "/";
        }
    }

    public static int getState() {
        return mapState;
    }

    public static String getCacheLocation() {
        String url = baseUrl == null ? "" : baseUrl;
        // Shown without the scheme, as a path on the phone.
        if (url.startsWith("file:///")) {
            url = url.substring(7);
        }
        return url;
    }

    /**
     * Bytes taken by the cache folder, or -1 when the size cannot be found.
     */
    public static long getCacheSize() {
        if (baseUrl == null) {
            return -1L;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(baseUrl, Connector.READ);
            if (!fc.exists()) {
                return 0L;
            }
            // Includes hidden files.
            return fc.directorySize(true);
        } catch (Throwable e) {
            return -1L;
        } finally {
            close(fc);
        }
    }

    public static void enableSave() {
        if (!cacheEnabled) {
            initialize();
        }
        enabled = cacheEnabled;
    }

    public static void disableSave() {
        enabled = false;
        synchronized (pendingWrites) {
            pendingWrites.removeAllElements();
        }
    }

    /**
     * Asks for a tile from the cache. A tile found there is shown as a downloaded one; a tile not
     * found is downloaded when download is true, and otherwise marked as not loadable.
     */
    public static void loadTile(int x, int y, int zoom, int layer, boolean download) {
        // With no cache, or while deleting, the tile goes straight to download or is marked
        // missing.
        if (cache == null || mapState == STATE_DELETING) {
            missing(x, y, zoom, layer, download);
            return;
        }
        synchronized (pendingReads) {
            for (int i = 0; i < pendingReads.size(); i++) {
                int[] r = (int[]) pendingReads.elementAt(i);
                // A repeated request is dropped, and the first request's download flag is kept.
                if (r[0] == x && r[1] == y && r[2] == zoom && r[3] == layer) {
                    return;
                }
            }
            pendingReads.addElement(new int[] { x, y, zoom, layer, download ? 1 : 0 });
        }
    }

    private static void missing(int x, int y, int zoom, int layer, boolean download) {
        Images images = Images.getInstance();
        // Downloads only valid tiles of the layer on screen; any other tile gets status 0.
        if (download && Images.isValidTile(x, y, zoom) && layer == images.getMode()) {
            images.requestLoad(x, y, zoom);
        } else {
            TileLoader.recordStatus(x, y, zoom, layer, 0);
        }
    }

    /**
     * Queues a downloaded tile for writing.
     */
    public static void store(int x, int y, int zoom, int layer, byte[] data) {
        if (!enabled || cache == null || data == null || mapState == STATE_DELETING) {
            return;
        }
        synchronized (pendingWrites) {
            // At most 64 tiles wait for writing; older ones are dropped first.
            if (pendingWrites.size() >= 64) {
                pendingWrites.removeElementAt(0);
            }
            pendingWrites.addElement(new Object[] { new int[] { x, y, zoom, layer }, data });
        }
    }

    /**
     * Drops the queued reads; their tiles are marked as not loaded, so they are asked for again.
     */
    public static void clear() {
        synchronized (pendingReads) {
            for (int i = 0; i < pendingReads.size(); i++) {
                int[] r = (int[]) pendingReads.elementAt(i);
                TileLoader.recordStatus(r[0], r[1], r[2], r[3], 0);
            }
            pendingReads.removeAllElements();
        }
    }

    /**
     * Does the queued work: up to eight reads, then up to four writes per call.
     */
    public static void flush() {
        if (cache == null || mapState == STATE_DELETING) {
            return;
        }
        // Reads come first. The limits keep each call to a bounded amount of file work on the
        // worker thread.
        for (int n = 0; n < 8; n++) {
            int[] r;
            synchronized (pendingReads) {
                if (pendingReads.isEmpty()) {
                    break;
                }
                r = (int[]) pendingReads.elementAt(0);
                pendingReads.removeElementAt(0);
            }
            byte[] data = read(tileUrl(r[0], r[1], r[2], r[3]));
            // A hit is handed over as a freshly loaded tile.
            if (data != null && TileDownloader.instance != null) {
                RankedItem tile = new RankedItem();
                tile.tileX = r[0];
                tile.tileY = r[1];
                tile.zoom = r[2];
                tile.mapMode = r[3];
                tile.timestamp = System.currentTimeMillis();
                TileDownloader.instance.onTileLoaded(tile, data, false);
            } else {
                missing(r[0], r[1], r[2], r[3], r[4] == 1);
            }
        }
        for (int n = 0; n < 4; n++) {
            Object[] w;
            synchronized (pendingWrites) {
                if (pendingWrites.isEmpty()) {
                    break;
                }
                w = (Object[]) pendingWrites.elementAt(0);
                pendingWrites.removeElementAt(0);
            }
            int[] key = (int[]) w[0];
            write(key[0], key[1], key[2], key[3], (byte[]) w[1]);
        }
    }

    /**
     * Writes out what is queued and stops saving.
     */
    public static void stop() {
        // Every flush removes up to four writes whether or not they succeed, so this ends. It also
        // stops once a delete starts or cache becomes null.
        while (cache != null && !pendingWrites.isEmpty() && mapState != STATE_DELETING) {
            flush();
        }
        enabled = false;
    }

    /**
     * Deletes the cached file of one tile, so it is downloaded again.
     */
    public static void invalidateTile(int x, int y, int zoom, int layer) {
        if (cache == null) {
            return;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(tileUrl(x, y, zoom, layer), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable e) {
        } finally {
            close(fc);
        }
    }

    /**
     * Starts deleting every cached file. Progress goes from 0 to 100; getState() tells the outcome
     * once it reaches 100.
     */
    public static void deleteAll() {
        if (baseUrl == null) {
            progress = 100;
            return;
        }
        if (instance == null) {
            instance = new MapCache();
        }
        // Queues are emptied and the state set before the thread starts; store, loadTile and flush
        // do no file work while deleting.
        clear();
        synchronized (pendingWrites) {
            pendingWrites.removeAllElements();
        }
        abortDelete = false;
        progress = 0;
        mapState = STATE_DELETING;
        new Thread(instance).start();
    }

    /**
     * Ends a deletion, also one that is still running, and makes the cache usable again.
     */
    public static void finishDelete() {
        abortDelete = true;
        // With the state already back to ready, the thread leaves it unchanged when it ends.
        if (mapState == STATE_DELETING) {
            mapState = STATE_READY;
        }
        progress = 100;
    }

    public static int getUsagePercent() {
        return progress;
    }

    public final void run() {
        int state = STATE_READY;
        try {
            Vector files = new Vector();
            Vector dirs = new Vector();
            // Lists the whole tree first; files are deleted before folders. baseUrl itself is
            // never in dirs, so it stays.
            collect(baseUrl, files, dirs);
            int total = files.size();
            for (int i = 0; i < total && !abortDelete; i++) {
                delete((String) files.elementAt(i));
                // Stays at most 99 until run ends. Example with 3 files: 33, 66, 99.
                progress = (i + 1) * 99 / total;
            }
            // Folders go deepest first, so each is empty when it is deleted.
            for (int i = dirs.size() - 1; i >= 0 && !abortDelete; i--) {
                delete((String) dirs.elementAt(i));
            }
            // Deleted folders must be made again on the next write.
            knownDirs.clear();
        } catch (SecurityException e) {
            state = STATE_NO_ACCESS;
        } catch (Exception e) {
            state = STATE_ERROR;
        }
        // Only when no finishDelete has reset the state meanwhile.
        if (mapState == STATE_DELETING) {
            mapState = state;
        }
        progress = 100;
    }

    /**
     * Hidden entries included; names ending in "/" are folders. The listing is closed before
     * recursing, so one connection is open at a time.
     */
    private static void collect(String dirUrl, Vector files, Vector dirs) throws IOException {
        FileConnection fc = null;
        Vector names = new Vector();
        try {
            fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
            if (!fc.exists()) {
                return;
            }
            Enumeration list = fc.list("*", true);
            while (list.hasMoreElements()) {
                names.addElement(list.nextElement());
            }
        } finally {
            close(fc);
        }
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (name.endsWith("/")) {
                dirs.addElement(dirUrl + name);
                collect(dirUrl + name, files, dirs);
            } else {
                files.addElement(dirUrl + name);
            }
        }
    }

    private static void delete(String url) throws IOException {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } finally {
            close(fc);
        }
    }

    /**
     * Example: cache ".../mapcache/1/", layer 0, zoom 12 gives ".../mapcache/1/0_12/", and tiles
     * are named "x_y" inside it.
     */
    private static String tileDir(int zoom, int layer) {
        return cache + layer + "_" + zoom + "/";
    }

    private static String tileUrl(int x, int y, int zoom, int layer) {
        return tileDir(zoom, layer) + x + "_" + y;
    }

    /**
     * Null for a missing or empty file, a short read, or any error. A SecurityException turns the
     * cache off entirely, so later loads skip to downloading.
     */
    private static byte[] read(String url) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            if (!fc.exists()) {
                return null;
            }
            int size = (int) fc.fileSize();
            if (size <= 0) {
                return null;
            }
            byte[] data = new byte[size];
            in = fc.openInputStream();
            int pos = 0;
            while (pos < size) {
                // read may return fewer bytes than asked, so it loops until the array is full.
                int n = in.read(data, pos, size - pos);
                if (n < 0) {
                    return null;
                }
                pos += n;
            }
            return data;
        } catch (SecurityException e) {
            mapState = STATE_NO_ACCESS;
            enabled = false;
            cache = null;
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            close(fc);
        }
    }

    /**
     * Folders are made parent first, as makeDir only makes the last folder of its URL. An existing
     * file is truncated first, so no old bytes follow a shorter tile.
     */
    private static void write(int x, int y, int zoom, int layer, byte[] data) {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            makeDir(cache);
            makeDir(tileDir(zoom, layer));
            fc = (FileConnection) Connector.open(tileUrl(x, y, zoom, layer), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            out = fc.openOutputStream();
            out.write(data);
            out.flush();
        } catch (SecurityException e) {
            mapState = STATE_NO_ACCESS;
            enabled = false;
        } catch (Throwable e) {
            // Other failures set state 2 but leave saving on, and the tile is dropped.
            mapState = STATE_ERROR;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            close(fc);
        }
    }

    private static void makeDir(String url) throws IOException {
        if (knownDirs.containsKey(url)) {
            return;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
            // Recorded whether it was made now or already existed.
            knownDirs.put(url, url);
        } finally {
            close(fc);
        }
    }

    private static void close(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
            }
        }
    }
}
