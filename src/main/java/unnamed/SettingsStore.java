package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
    private static SettingsStore instance;
    RecordStore store;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }

        return instance;
    }

    public final void save() {
        try {
            RecordStore.deleteRecordStore("YaMap300");
        } catch (Exception e) {
        }

        try {
            this.store = RecordStore.openRecordStore("YaMap300", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            Images images = Images.getInstance();
            out.writeInt(images.getState());
            GeoPoint position = images.getPosition();
            out.writeDouble(position.lat);
            out.writeDouble(position.lon);
            out.writeInt(Images.getInstance().getZoomLevel());
            out.writeBoolean(images.isFollowing());
            out.writeUTF(StartupConfig.uuid);
            out.writeInt(StartupConfig.shownNewsId);
            out.writeInt(StartupConfig.currentMapVersion);
            out.writeInt(StartupConfig.previousMapVersion);
            out.writeBoolean(CellLocationTracker.cellDataValid);
            out.writeBoolean(AppConfig.soundOn);
            out.writeInt(StartupConfig.olderAppVersion);
            out.writeUTF(GpsTracker.lastErrorMsg);
            out.writeBoolean(GpsTracker.trafficMode);
            out.writeBoolean(AppConfig.compassOn);
            out.writeInt(GpsTracker.stageIndex);
            out.writeLong(GpsTracker.stageTime);
            out.writeByte(AppConfig.zoomMode);
            out.writeBoolean(RouteNavigator.trafficJams);
            out.writeBoolean(TrackLayer.showTracks);
            out.writeBoolean(TrafficPanel.enabled);
            out.writeBoolean(AppConfig.units < 3 || AppConfig.mapsOnline);
            out.writeByte(AppConfig.units);
            out.writeInt(StartupConfig.prevAppVersion);
            out.writeBoolean(StartupConfig.updateDialogEnabled);
            out.writeBoolean(MapCanvas.firstTouchDone);
            out.writeByte(AppConfig.fontSize);
            out.writeBoolean(AppConfig.debugMode);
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

        RecordStore store = null;

        try {
            RecordStore.deleteRecordStore("YaMap_b");
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("YaMap_b", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(AppConfig.firstRun);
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
