package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Collects what the Bluetooth stack finds for a BluetoothSearch: the devices of an inquiry (each
 * name goes to the search's controller) and the serial port services of the chosen device, to
 * which a BluetoothClient then connects.
 */
final class BluetoothDiscoveryListener implements DiscoveryListener {
    private final BluetoothSearch search;

    BluetoothDiscoveryListener(BluetoothSearch search) {
        this.search = search;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        Vector devices = BluetoothSearch.getDevices(search);
        // The stack may report a device more than once; only its first report is kept, matched by
        // address.
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                if (((RemoteDevice) devices.elementAt(i)).getBluetoothAddress().equals(device.getBluetoothAddress())) {
                    return;
                }
            }
            devices.addElement(device);
        }
        String name = null;
        try {
            // false takes the name the stack already has instead of asking the device; any failure
            // falls back to the address.
            name = device.getFriendlyName(false);
        } catch (Exception e) {
        }
        if (name == null || name.trim().equals("")) {
            name = device.getBluetoothAddress();
        }
        BluetoothSearch.getListener(search).addMessage(name);
    }

    public final void inquiryCompleted(int discType) {
        // Reports only whether any device was found, whatever discType says.
        search.onInquiryComplete(BluetoothSearch.getDevices(search).size() > 0);
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Results that arrive while the search ignores them are dropped, and so are null arrays.
        if (BluetoothSearch.isIgnoringResults(search) || records == null) {
            return;
        }
        Vector services = BluetoothSearch.getServices(search);
        for (int i = 0; i < records.length; i++) {
            services.addElement(records[i]);
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        if (BluetoothSearch.isIgnoringResults(search)) {
            return;
        }
        Vector services = BluetoothSearch.getServices(search);
        if (services.size() == 0) {
            // No serial port on the chosen device: the connection fails.
            search.reportResult(true, null);
            return;
        }
        // The client gets every record collected so far for this device.
        search.serviceTask = new BluetoothClient(services, search);
        search.serviceTask.startReading();
    }
}
