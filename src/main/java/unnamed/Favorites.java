/*
 * Keeps up to twenty saved places, newest first, as TrackInfo entries in a Vector. It hands itself
 * as the Persistable to an RmsStorage named fav2, whose readFrom and writeTo define the stored
 * layout, and at construction it can also import entries from an older record store. upload turns
 * the list into map markers of kind 6 and sets the static synced flag, and reset removes them
 * again. requestGeocode sends a reverse-geocode HTTP request; the callbacks send the first result
 * either to a POI detail screen or into the path of the favorite whose serial id travelled in the
 * request headers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import yandexmaps.YandexMapsMidlet;

public final class Favorites implements Persistable, CommandListener2 {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static Favorites instance = null;
    /**
     * Index 0 holds the most recently inserted favorite; insertFavorite keeps at most 20 entries.
     */
    private Vector favorites = new Vector();
    /**
     * True after upload has placed markers and false after reset; it is also stored and restored
     * with the list.
     */
    public static boolean synced;
    /**
     * Id of the latest geocode request; the callbacks ignore any other request id, so only the
     * newest answer is used.
     */
    private long pendingRequestId;
    private RmsStorage store = new RmsStorage("fav2", this);

    Favorites() {
        // loadFromStore runs only when store.loadRecords() returns non-null, and it inserts
        // further entries from the YaMap300fav record store.
        if (store.loadRecords() != null) {
            loadFromStore();
        }
    }

    public static Favorites getInstance() {
        if (instance == null) {
            instance = new Favorites();
        }
        return instance;
    }

    /**
     * Entries without a non-empty title, a geographic shape or a projected point are dropped
     * without notice. The new entry goes to the front, and once the list exceeds 20 the entry at
     * index 20, the oldest, is removed, so the 21st insert evicts the first one. Each accepted
     * insert saves the store, including inserts made while loading.
     */
    private void insertFavorite(TrackInfo favorite) {
        if (favorite != null && favorite.title != null && !favorite.title.equals("")
                && favorite.shape != null && favorite.point != null) {
            favorites.insertElementAt(favorite, 0);
            if (favorites.size() > 20) {
                favorites.removeElementAt(20);
            }
            store.saveRecords();
        }
    }

    public final void addFavorite(TrackInfo favorite) {
        insertFavorite(favorite);
    }

    /**
     * Returns null instead of throwing for an index outside 0..size()-1.
     */
    public final TrackInfo getFavorite(int index) {
        return (index >= 0 && favorites != null && index < favorites.size()) ? (TrackInfo) favorites.elementAt(index) : null;
    }

    /**
     * Linear scan by serialId; returns null when no entry matches.
     */
    private TrackInfo findById(int serialId) {
        Enumeration favs = favorites.elements();
        while (favs.hasMoreElements()) {
            TrackInfo fav = (TrackInfo) favs.nextElement();
            if (fav.serialId == serialId) {
                return fav;
            }
        }
        return null;
    }

    public final int size() {
        return favorites.size();
    }

    /**
     * The serial id must belong to a stored favorite, because the result of findById is used
     * directly.
     */
    public final void setName(int serialId, String name) {
        findById(serialId).title = name;
        store.saveRecords();
    }

    public final void removeFavorite(int serialId) {
        favorites.removeElement(findById(serialId));
        store.saveRecords();
    }

    public final void upload() {
        // Old kind-6 markers are cleared first, so repeated uploads do not stack duplicates.
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 6);
        }
        Vector markerVec = new Vector();
        // Walks from the oldest entry to the newest. Each marker's code is the entry's list index,
        // and its position is the projected point's x and y, stored in the timestamp and priority
        // fields.
        for (int i = favorites.size() - 1; i >= 0; i--) {
            SortableRecord marker = new SortableRecord();
            TrackInfo trackInfo;
            if ((trackInfo = getFavorite(i)) != null) {
                marker.timestamp = trackInfo.point.x;
                marker.priority = trackInfo.point.y;
                marker.code = i;
                marker.label = MapControl.formatTitle(trackInfo.title);
                marker.kind = 6;
                markerVec.addElement(marker);
            }
        }
        // Copies the Vector into an array for addItems. An empty list adds nothing but still sets
        // synced.
        SortableRecord[] markers = new SortableRecord[markerVec.size()];
        for (int i = 0; i < markerVec.size(); i++) {
            markers[i] = (SortableRecord) markerVec.elementAt(i);
        }
        if (markers.length > 0) {
            MapMarkers.getInstance().addItems((byte) 6, markers);
        }
        synced = true;
    }

    public static void reset() {
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().removeType((byte) 6);
        }
        MapControl.instance.deselect(6);
        synced = false;
    }

    /**
     * The query carries the point as lat,lon formatted by MiscUtil.formatDouble, plus ver=3 and
     * gzip. name and id travel as the request headers param and value, which the callbacks read
     * back to choose the target, where name is compared against poi and fav.
     */
    public final void requestGeocode(GeoPoint target, String name, String id) {
        StringBuffer url = new StringBuffer();
        url.append(StartupConfig.geocodeHost);
        url.append("/geocode");
        url.append("?").append(StartupConfig.buildUuidParams());
        url.append("&ll=");
        url.append(MiscUtil.formatDouble(target.lat));
        url.append(",");
        url.append(MiscUtil.formatDouble(target.lon));
        url.append("&ver=3");
        url.append("&gzip");
        HttpLoader req = new HttpLoader(url.toString(), this, (byte) 51);
        req.headers.put("param", name);
        req.headers.put("value", id);
        YandexMapsMidlet.mainController.enqueue(req);
        // Recorded after enqueueing. A newer request replaces the id, so an older answer that
        // arrives later is discarded.
        pendingRequestId = req.id;
    }

    public final void onProgress(HttpLoader request) {
    }

    public final void onRequestComplete(HttpLoader request) {
        byte[] data = request.getData();
        if (request.id == pendingRequestId) {
            // The body is unpacked only if it is packed, since the request asked for gzip.
            byte[] unpacked = MiscUtil.unpackIfPacked(data);
            Vector results = new Vector();
            SearchManager.parseSearchXml(unpacked, results, null, true);
            if (results.size() > 0) {
                // Only the first parsed result's title is used.
                String title = ((PlaceInfo) results.firstElement()).title;
                String param = (String) request.headers.get("param");
                String value = (String) request.headers.get("value");
                // For poi, value is passed on unchanged to the detail screen. For fav, value must
                // parse as a favorite's serial id, and the title becomes that favorite's path,
                // which is then saved.
                if (param.equals("poi") && DetailScreen.instance != null) {
                    DetailScreen.instance.setPoiText(title, value);
                } else if (param.equals("fav") && LabelCard.instance != null) {
                    TrackInfo fav = findById(Integer.parseInt(value));
                    if (fav != null) {
                        fav.path = title;
                        LabelCard.instance.rebuildMenu();
                        store.saveRecords();
                    }
                }
            }
        }
    }

    /**
     * Mirrors onRequestComplete with an empty string: the POI text is blanked, or the favorite's
     * path is set to an empty string, which is not saved here.
     */
    public final void onRequestError(int errorCode, HttpLoader request) {
        if (request.id == pendingRequestId) {
            String param = (String) request.headers.get("param");
            String value = (String) request.headers.get("value");
            if (param.equals("poi") && DetailScreen.instance != null) {
                DetailScreen.instance.setPoiText("", value);
            } else if (param.equals("fav") && LabelCard.instance != null) {
                TrackInfo fav = findById(Integer.parseInt(value));
                if (fav != null) {
                    fav.path = "";
                }
            }
        }
    }

    public final boolean handleStream(HttpLoader request, int bytesRead, InputStream stream) {
        return false;
    }

    public final boolean canHandle(HttpLoader request) {
        return false;
    }

    public final void onComplete(HttpLoader request) {
    }

    // Persistence methods
    private void loadFromStore() {
        // Reads only record 1: a boolean sync flag followed by exactly 20 entries of lat, lon, an
        // int index and a UTF title, with no count, serial id or path. Opening with create set to
        // true makes a missing store read as zero records. Each entry goes through insertFavorite,
        // so empty titles are skipped and the read order is reversed in the list. A short record
        // ends the loop with an exception that is only printed, and entries already inserted stay.
        RecordStore rs = null;
        DataInputStream in = null;
        try {
            rs = RecordStore.openRecordStore("YaMap300fav", true);
            if (rs.getNumRecords() != 0) {
                byte[] record = rs.getRecord(1);
                in = new DataInputStream(new ByteArrayInputStream(record));
                synced = in.readBoolean();
                for (int i = 0; i < 20; i++) {
                    TrackInfo graph = new TrackInfo();
                    graph.shape = new GeoPoint(in.readDouble(), in.readDouble());
                    graph.point = Mercator.toPoint(graph.shape);
                    graph.index = in.readInt();
                    graph.title = in.readUTF();
                    insertFavorite(graph);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Layout version 2: int version, boolean synced, int id counter, int count, then for each
     * entry lat, lon, index, title, serialId and path.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        in.readInt(); // version, ignored
        synced = in.readBoolean();
        // The saved id counter is restored first and then lowered once for each entry, right after
        // its TrackInfo is constructed; each entry then takes its own serialId from the stream.
        TrackInfo.nextId = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            TrackInfo graph = new TrackInfo();
            TrackInfo.nextId--;
            graph.shape = new GeoPoint(in.readDouble(), in.readDouble());
            graph.point = Mercator.toPoint(graph.shape);
            graph.index = in.readInt();
            graph.title = in.readUTF();
            graph.serialId = in.readInt();
            graph.path = in.readUTF();
            // An empty path is how writeTo stores null.
            if (graph.path.length() == 0) {
                graph.path = null;
            }
            // Entries arrive oldest first, so inserting each at index 0 rebuilds the saved order:
            // written A, B, C, the list becomes [C, B, A] again.
            insertFavorite(graph);
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(2); // version
        out.writeBoolean(synced);
        out.writeInt(TrackInfo.nextId);
        int size = favorites.size();
        out.writeInt(size);
        // Writes from the last index down to 0, oldest first, which matches the insert-at-front
        // order used by readFrom.
        for (int i = size - 1; i >= 0; i--) {
            TrackInfo fav = getFavorite(i);
            out.writeDouble(fav.shape.lat);
            out.writeDouble(fav.shape.lon);
            out.writeInt(fav.index);
            out.writeUTF(fav.title);
            out.writeInt(fav.serialId);
            // writeUTF cannot take null, so a missing path is written as an empty string.
            out.writeUTF(fav.path == null ? "" : fav.path);
        }
    }
}
