/*
 * Keeps the process-wide settings and capability flags in static fields, and drives startup and
 * shutdown through one instance. The constructor probes optional platform APIs with Class.forName
 * and sets defaults. loadSavedState then restores saved fields from record stores in a fixed
 * order, picks the server URL, reads or seeds the client id, builds the track renderer and starts
 * the update thread once. saveState and exit tear things down; the initialized and shuttingDown
 * flags make exit ignore calls before loading or during a save. The other static methods pause,
 * refresh or toggle subsystems, and most of them end by saving settings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import yandexmaps.YandexMapsMidlet;

// Global application state (operator selection, feature flags, client id)
// and the main application lifecycle: startup, state loading, saving and exit.
public final class AppConfig {
    /**
     * Cleared by the constructor and by checkLocationAvailable when GPS is inactive;
     * reloadLocation declares a local of the same name, so it does not touch this field.
     */
    public static boolean needsReload = false;

    /**
     * Returns the instance most recently set by the constructor or by loadSavedState; null before
     * either has run.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    public static boolean polkaMode = true;
    public static byte locationMode;
    public static int clientId;
    public static boolean polkaFlag = false;
    public static final String[] operatorIds = {"mts", "megafon"};
    /**
     * Stays null until loadSavedState builds it, and keeps its old value if that construction
     * throws; updateMap checks it for null before use.
     */
    public volatile TrackLayer mapRenderer;
    private static AppConfig instance;
    /**
     * Drops cached tiles and, if a search manager exists, its result pages, then requests garbage
     * collection and pauses 200 ms before returning.
     */
    public static void freeMemory() {
        TileDownloader.instance.tileStore.clearAll();
        if (SearchManager.hasInstance()) {
            SearchManager.getInstance().resultPages.clear();
        }
        System.gc();
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
    }
    /**
     * Only read back from the saved settings record here; nothing in this class writes it.
     */
    public static byte storedMode = 0;

    /**
     * True from the start of loadSavedState until the end of saveState; exit does nothing while it
     * is false.
     */
    private static boolean initialized = false;
    public static void markExitRequested() {
        exitRequested = true;
    }


    /**
     * Returns without saving if loading never ran or a save is already under way, so a second exit
     * during saveState cannot start a second save or destroy the midlet early.
     */
    public final void exit() {
        if (!initialized || shuttingDown) {
            return;
        }
        saveState();
        YandexMapsMidlet.midlet.notifyDestroyed();
    }

    /**
     * Makes sure that UpdateThread starts only on the first loadSavedState call of this instance.
     */
    private boolean firstStart = true;

    /**
     * Synchronized, so overlapping calls restore settings one at a time. It sets instance and
     * initialized first, so exit works even if a later step fails. Saved values override the
     * defaults computed above, including showTracks.
     */
    public final synchronized void loadSavedState() {
        initialized = true;
        instance = this;
        Images images = Images.getInstance();
        // The view size must be set before the repaint and the centerOnGeo calls below, which use
        // it.
        images.setViewSize(MapCanvas.width, MapCanvas.height, false);
        MapCanvas.getInstance().requestRepaint();
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        // This memory-based default holds only when no saved record is read; the saved showTracks
        // value replaces it.
        if (TrackLayer.hasMemoryForTracks()) {
            TrackLayer.showTracks = true;
        } else {
            TrackLayer.showTracks = false;
        }
        SettingsStore settings = SettingsStore.getInstance();
        boolean restored = false;
        try {
            // Opened with create set to false, so a missing store throws at once and the catch
            // block centers the map on the default point.
            settings.store = RecordStore.openRecordStore("YaMap300", false);
            // Record 1 holds all settings as one sequential DataInputStream blob. Each read
            // depends on the position left by the previous one, so changing the order or a type
            // shifts every later field.
            if (0 != settings.store.getNumRecords()) {
                ByteArrayInputStream data = new ByteArrayInputStream(settings.store.getRecord(1));
                DataInputStream input = new DataInputStream(data);
                Images mapImages = Images.getInstance();
                int zoom = input.readInt();
                GeoPoint center = new GeoPoint();
                center.lat = input.readDouble();
                center.lon = input.readDouble();
                mapImages.centerOnGeo(zoom, center);
                // Set right after the center is applied, so a later failure, such as EOF on a
                // shorter record, keeps the restored position and the fields read so far and skips
                // the default center.
                restored = true;
                int mode = input.readInt();
                Images.getInstance().setMode(mode);
                mapImages.setInteractive(input.readBoolean());
                StartupConfig.uuid = input.readUTF();
                StartupConfig.shownNewsId = input.readInt();
                StartupConfig.currentMapVersion = input.readInt();
                StartupConfig.previousMapVersion = input.readInt();
                CellLocationTracker.cellDataValid = input.readBoolean();
                autoUpdate = input.readBoolean();
                StartupConfig.olderAppVersion = input.readInt();
                GpsTracker.lastMessage = input.readUTF();
                GpsTracker.trafficMode = input.readBoolean();
                locationEnabled = input.readBoolean();
                GpsTracker.autoTrafficCheckCount = input.readInt();
                GpsTracker.autoTrafficCheckTimer = input.readLong();
                locationMode = input.readByte();
                RouteNavigator.trafficJams = input.readBoolean();
                TrackLayer.showTracks = input.readBoolean();
                TrafficPanel.enabled = input.readBoolean();
                offlineEnabled = input.readBoolean();
                storedMode = input.readByte();
                StartupConfig.prevAppVersion = input.readInt();
                StartupConfig.updateDialogEnabled = input.readBoolean();
                MapCanvas.firstTouchDone = input.readBoolean();
                // Soft key metrics are refreshed only after the first touch has been recorded.
                if (MapCanvas.firstTouchDone) {
                    SoftKeyController.getInstance().refreshMetrics();
                }
                // The operator byte selects both the theme and the server URL; setOperator maps 0
                // and 1 to operator hosts and any other value to the default host.
                operatorIndex = input.readByte();
                Theme.applyTheme(operatorIndex);
                ServerUrls.setOperator(operatorIndex);
                ServerUrls.setOperator(operatorIndex);
                restoreFlag = input.readBoolean();
                input.close();
            }
        } catch (Exception e) {
            // Runs only if nothing was restored, for example when the store is missing or empty
            // record reading failed before the center was set; the map is centered at zoom 12 on a
            // fixed point.
            if (!restored) {
                Images imageMgr = Images.getInstance();
                GeoPoint defaultCenter = new GeoPoint();
                defaultCenter.lat = 55.754039;
                defaultCenter.lon = 37.6190485;
                imageMgr.centerOnGeo(12, defaultCenter);
            }
        } finally {
            if (settings.store != null) {
                try {
                    settings.store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        RecordStore legacyStore = null;
        try {
            // Opened with create set to true, so a missing store is created empty and skipped
            // instead of throwing.
            legacyStore = RecordStore.openRecordStore("YaMap_b", true);
            if (0 != legacyStore.getNumRecords()) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(legacyStore.getRecord(1)));
                // The read flag is kept in betaServer. When it is true, serverUrl is switched to
                // the alternate host. This runs after setOperator above, so the flag overrides the
                // operator choice.
                if (betaServer = data.readBoolean()) {
                    ServerUrls.serverUrl = ServerUrls.heroismUrl;
                }
                data.close();
            }
        } catch (Exception ignored) {
        } finally {
            if (legacyStore != null) {
                try {
                    legacyStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        if (MapCanvas.firstTouchDone) {
            MapControls.getInstance();
        }
        // The offline cache starts only when the FileConnection API was found and offline mode is
        // on, either by default or from the saved record.
        if (hasFileConnection && offlineEnabled) {
            MapCache.initialize();
        }
        // Both Error and Exception are caught, so a failure such as running out of memory while
        // creating the renderer turns tracks off instead of stopping startup.
        try {
            Images.getInstance().listener = new ImageBuffer();
            mapRenderer = new TrackLayer(Images.getInstance());
            mapRenderer.setActive(TrackLayer.showTracks);
        } catch (Error | Exception e) {
            TrackLayer.showTracks = false;
        }
        try {
            // Resolves the client id in three steps: read the stored int, fall back to the bundled
            // /clid.txt resource when it is still -1, then rewrite the store with the result. For
            // example, resource text "123\n" is trimmed and parsed to 123.
            int stored;
            SettingsStore clidStore = SettingsStore.getInstance();
            try {
                clidStore.store = RecordStore.openRecordStore("YaMap_clid", true);
                // If the store exists but is empty, clientId keeps its previous value, which is -1
                // on the first load after the constructor.
                if (0 != clidStore.store.getNumRecords()) {
                    DataInputStream data = new DataInputStream(new ByteArrayInputStream(clidStore.store.getRecord(1)));
                    stored = data.readInt();
                    clientId = stored;
                    data.close();
                }
            } catch (Exception ignored) {
                clientId = -1;
            } finally {
                if (clidStore.store != null) {
                    try {
                        clidStore.store.closeRecordStore();
                    } catch (RecordStoreException ignored) {
                    }
                }
            }
            if (-1 == clientId) {
                InputStream res = getClass().getResourceAsStream("/clid.txt");
                clientId = Integer.parseInt(new String(MiscUtil.readAll(res)).trim());
            }
            SettingsStore clidStoreWrite = SettingsStore.getInstance();
            try {
                // Deleting first means the store is recreated empty below, so addRecord normally
                // runs and the id becomes record 1.
                RecordStore.deleteRecordStore("YaMap_clid");
            } catch (Exception ignored) {
            }
            try {
                clidStoreWrite.store = RecordStore.openRecordStore("YaMap_clid", true);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bo);
                data.writeInt(clientId);
                data.close();
                byte[] bytes = bo.toByteArray();
                if (clidStoreWrite.store.getNumRecords() > 0) {
                    clidStoreWrite.store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    clidStoreWrite.store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception ignored) {
            } finally {
                if (clidStoreWrite.store != null) {
                    try {
                        clidStoreWrite.store.closeRecordStore();
                    } catch (RecordStoreException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            clientId = -1;
        }
        // A pending favorites upload is started only when favorites are marked as synced.
        if (Favorites.synced) {
            Favorites.getInstance().upload();
        }
        if (firstStart) {
            firstStart = false;
            new UpdateThread().start();
        }
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * Set at the start of saveState and never cleared in this class, so any exit call after a save
     * has begun returns at once.
     */
    private volatile boolean shuttingDown = false;

    /**
     * The order matters. The UI is cleared and the wait message is painted synchronously before
     * the slow work. Then the app goes offline, logging and the managers are stopped, settings are
     * saved, and the image subsystem is shut down, with its exceptions ignored. initialized is
     * cleared only at the end.
     */
    public final void saveState() {
        shuttingDown = true;
        FormManager.instance.clearElements();
        MessageScreen.show("Подождите! Идет сохранение информации...");
        MapCanvas.getInstance().repaintAndWait();
        YandexMapsMidlet.mainController.goOffline();
        if (UiActionLog.isCreated()) {
            UiActionLog.getInstance().stop();
            UiActionLog.release();
        }
        ClubMoodManager.destroy();
        if (PoiManager.isInstantiated()) {
            PoiManager.reset();
        }
        SettingsStore.getInstance().save();
        try {
            Images.getInstance().shutdown();
        } catch (Exception ignored) {
        }
        initialized = false;
    }

    /**
     * Sets defaults and detects optional APIs. locationMode becomes 1 when both location classes
     * load and 2 otherwise, and location is enabled only in the first case. The settings and
     * favorites singletons are created last.
     */
    public AppConfig() {
        instance = this;
        StartupConfig.getAppVersionName();
        autoUpdate = true;
        statusText = "";
        needsReload = false;
        clientId = -1;
        hasBluetooth = isClassAvailable("javax.bluetooth.DiscoveryListener");
        hasLocation = isClassAvailable("javax.microedition.location.Criteria") && isClassAvailable("javax.microedition.location.LocationListener");
        locationMode = hasLocation ? (byte) 1 : (byte) 2;
        locationEnabled = hasLocation;
        hasFileConnection = isClassAvailable("javax.microedition.io.file.FileConnection");
        SettingsStore.getInstance();
        Favorites.getInstance();
    }

    /**
     * Catches Throwable, so a missing class and any linkage error raised while loading it both
     * count as unavailable.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void resetSession() {
        GpsTracker.getInstance().tryAutoStart();
    }

    /**
     * Steps that need a device uuid (cell location timer and point requests) are skipped while
     * uuid is null or empty. The map goes through updateMap when interactive; otherwise the tiles
     * are reloaded.
     */
    public final void refreshAll() {
        GpsTracker.getInstance().tryAutoStart();
        if (!(StartupConfig.uuid == null || StartupConfig.uuid.length() <= 0)) {
            CellLocationTracker.getInstance().scheduleLocationTimer();
        }
        if (Images.getInstance().isInteractive()) {
            updateMap();
        } else {
            if (MapCanvas.firstTouchDone) {
                TrafficPanel.getInstance();
            }
            Images.getInstance().reloadTiles();
        }
        if (!(StartupConfig.uuid == null || StartupConfig.uuid.length() <= 0)) {
            PoiManager.getInstance().requestPoints();
        }
        AuthManager.loadCredentials();
    }

    public static void showMessage(String title, String text) {
        MapScreen.getInstance().queueMessage(title, text);
    }

    public static String statusText;

    public static boolean autoUpdate;
    public static boolean locked = false;


    /**
     * Returns an empty string when clientId is 0 or negative, including the -1 failure value; 123
     * gives "&clid=123", starting with & so it can be appended to an existing query.
     */
    public static String buildClidParam() {
        StringBuffer param = new StringBuffer();
        if (clientId > 0) {
            param.append("&clid=").append(clientId);
        }
        return param.toString();
    }

    /**
     * Does nothing until startup has finished. When GPS is inactive, it falls back to cell
     * location and shows a message if that fails too. When GPS is active, it only schedules a map
     * redraw.
     */
    public static void checkLocationAvailable() {
        if (!StartupConfig.isStarted()) {
            return;
        }
        // GPS is treated as unavailable when it is connected but the arrow is grey (no fix).
        boolean alternateProvider = GpsTracker.gpsConnected && GpsTracker.getInstance().arrowColor == 12303291;
        if (alternateProvider) {
            GpsTracker.gpsActive = false;
        }
        if (!GpsTracker.gpsActive) {
            needsReload = false;
            // The first updateLocation call always runs. For operator 0, a failed attempt
            // refreshes contacts and ends the method without a message.
            if (!CellLocationTracker.getInstance().updateLocation() && operatorIndex == 0) {
                ContactsManager.getInstance().refresh();
                return;
            }
            if (!CellLocationTracker.getInstance().updateLocation()) {
                // When GPS is connected without a fix, a no-satellites message is queued;
                // otherwise a modal message says the phone cannot determine location.
                if (alternateProvider) {
                    MapScreen.getInstance().queueMessage("", "\nНет данных от спутников\n ");
                } else {
                    MapScreen.getInstance().showMessage(null, "К сожалению, ваш телефон не поддерживает определение местоположения. Требуется подключить GPS-приемник.");
                }
            } else {
                return;
            }
        } else {
            Images.getInstance().scheduleRedraw();
        }
    }

    /**
     * Clears route, markers, favorites, selections, point loading and search, stops cell location,
     * then reloads tiles and saves settings. Contact cleanup depends on the operator: index 0
     * clears the selection, index 1 disables all contacts, and any other value skips this step.
     */
    public static void pauseAll() {
        MapScreen.getInstance().hideHint();
        if (PoiManager.isInstantiated()) {
            PoiManager.autoLoadEnabled = false;
            PoiManager.reset();
        }
        MapControl.instance.deselect(-1);
        if (RouteNavigator.isCreated()) {
            RouteNavigator.routeVisible = false;
            RouteNavigator.getInstance().stopRoute();
        }
        if (MapMarkers.isCreated()) {
            MapMarkers.getInstance().clearAll();
        }
        Favorites.getInstance();
        Favorites.reset();
        if (CellLocationTracker.locationEnabled) {
            CellLocationTracker.getInstance().stopLocation();
        }
        if (operatorIndex == 0) {
            ContactsManager.getInstance().clearSelection();
        } else if (operatorIndex == 1) {
            OperatorContacts.getInstance();
            OperatorContacts.disableAllContacts();
        }
        SearchManager.getInstance().resetSearch();
        SearchManager.clearInstance();
        if (ClubMoodManager.isCreated()) {
            ClubMoodManager.getInstance().cancelUpdate();
        }
        TrackRecorder.clearSelection();
        Images.getInstance().reloadTiles();
        SettingsStore.getInstance().save();
    }

    public static boolean hasBluetooth;
    public static boolean hasLocation;
    public static boolean hasFileConnection;
    public static boolean locationEnabled;
    public static boolean nativeGpsActive;
    public static boolean lbsEnabled;
    public static boolean blindJamsEnabled;
    public static boolean settingsChanged;
    public static String pendingUrl = "";
    /**
     * -1 until a saved record is read; 0 and 1 select operator-specific behavior in this class.
     */
    public static byte operatorIndex = -1;
    public static boolean offlineEnabled = true;

    /**
     * Flips interactive mode first, so updateMap acts on the new mode.
     */
    public final void resumeMap() {
        Images.getInstance().toggleInteractive();
        updateMap();
    }

    /**
     * In interactive mode, makes sure the traffic panel exists and loads tracks. Otherwise, when a
     * traffic panel exists, it releases the panel unless the first touch is done, and cancels any
     * track request. Both paths refresh the idle timer and save settings.
     */
    public final void updateMap() {
        if (Images.getInstance().isInteractive()) {
            TrafficPanel.getInstance();
            if (mapRenderer != null) {
                mapRenderer.loadTracks();
            }
        } else if (TrafficPanel.hasInstance()) {
            if (!MapCanvas.firstTouchDone) {
                TrafficPanel.release();
            }
            if (mapRenderer != null) {
                mapRenderer.cancelRequest();
            }
        }
        Images.getInstance().refreshIdleTimer();
        SettingsStore.getInstance().save();
    }

    /**
     * Default timeout of 3000 ms.
     */
    public static int timeoutMs = 3000;

    public static boolean betaServer;

    public static void flushStore() {
        SettingsStore.getInstance().save();
    }

    /**
     * Acts only in marker mode 1 with a route navigator present. It removes the pending back task
     * before scheduling a new one 3000 ms later, so repeated calls do not stack tasks.
     */
    public static void reloadLocation() {
        boolean needsReload = MapMarkers.mode == 1 && RouteNavigator.isCreated();
        if (needsReload) {
            MapCanvas mapCanvas = MapCanvas.getInstance();
            mapCanvas.removeTask(MapScreen.backCommandId);
            MapScreen.backCommandId = mapCanvas.scheduleOnce(MapScreen.getInstance(), 3000);
            Images.getInstance().cancelAnimation();
            RouteNavigator.getInstance().hideNavigation();
            MapCanvas.getInstance().requestRepaint();
        }
    }

    public static boolean restoreFlag;

    /**
     * Checks only that the PIM version property exists; its value is not examined.
     */
    public static boolean isPimSupported() {
        String version = System.getProperty("microedition.pim.version");
        if (version != null) {
            return true;
        }
        return false;
    }
    /**
     * Set by markExitRequested and never cleared in this class.
     */
    public static boolean exitRequested;
}
