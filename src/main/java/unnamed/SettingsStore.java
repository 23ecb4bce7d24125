/*
 * Writes the current map view and many static settings into one record of the YaMap300 store, and
 * a beta-server flag into the YaMap_b store. Each store is deleted and recreated before writing,
 * so every save replaces the whole record. The record layout is only the order of the
 * DataOutputStream calls, so reading it back needs the same types in the same sequence.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
    private static SettingsStore instance;
    RecordStore store;

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }

        return instance;
    }

    public final void save() {
        try {
            // The exception thrown when the store does not exist yet, as on the first save, is
            // ignored.
            RecordStore.deleteRecordStore("YaMap300");
        } catch (Exception e) {
        }

        try {
            // After a successful delete the store is empty, so addRecord below creates record 1;
            // setRecord covers the case where the delete failed.
            this.store = RecordStore.openRecordStore("YaMap300", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            Images images = Images.getInstance();
            out.writeInt(images.getZoom());
            GeoPoint position = images.getCenterGeo();
            out.writeDouble(position.lat);
            out.writeDouble(position.lon);
            out.writeInt(Images.getInstance().getMode());
            out.writeBoolean(images.isInteractive());
            // A null string here makes writeUTF throw, and the catch then skips the add, leaving
            // the recreated store without a record.
            out.writeUTF(StartupConfig.uuid);
            out.writeInt(StartupConfig.shownNewsId);
            out.writeInt(StartupConfig.currentMapVersion);
            out.writeInt(StartupConfig.previousMapVersion);
            out.writeBoolean(CellLocationTracker.cellDataValid);
            out.writeBoolean(AppConfig.autoUpdate);
            out.writeInt(StartupConfig.olderAppVersion);
            out.writeUTF(GpsTracker.lastMessage);
            out.writeBoolean(GpsTracker.trafficMode);
            out.writeBoolean(AppConfig.locationEnabled);
            out.writeInt(GpsTracker.autoTrafficCheckCount);
            out.writeLong(GpsTracker.autoTrafficCheckTimer);
            out.writeByte(AppConfig.locationMode);
            out.writeBoolean(RouteNavigator.trafficJams);
            out.writeBoolean(TrackLayer.showTracks);
            out.writeBoolean(TrafficPanel.enabled);
            // True whenever storedMode is below 3; from 3 on it carries offlineEnabled.
            out.writeBoolean(AppConfig.storedMode < 3 || AppConfig.offlineEnabled);
            out.writeByte(AppConfig.storedMode);
            out.writeInt(StartupConfig.prevAppVersion);
            out.writeBoolean(StartupConfig.updateDialogEnabled);
            out.writeBoolean(MapCanvas.firstTouchDone);
            out.writeByte(AppConfig.operatorIndex);
            out.writeBoolean(AppConfig.restoreFlag);
            // Closing flushes the DataOutputStream so toByteArray sees every field.
            out.close();
            byte[] dataBytes = baos.toByteArray();
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, dataBytes, 0, dataBytes.length);
            } else {
                this.store.addRecord(dataBytes, 0, dataBytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (this.store != null) {
                try {
                    this.store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

        // Separate handle for the second store, which follows the same delete, recreate and write
        // pattern; a failure here does not affect the first store.
        RecordStore store = null;

        try {
            RecordStore.deleteRecordStore("YaMap_b");
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("YaMap_b", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(AppConfig.betaServer);
            out.close();
            byte[] dataBytes = baos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, dataBytes, 0, dataBytes.length);
            } else {
                store.addRecord(dataBytes, 0, dataBytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

    }
}
