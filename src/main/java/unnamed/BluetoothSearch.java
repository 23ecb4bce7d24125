/*
 * Looks for Bluetooth devices or connects to a named one, on a thread of its own, and passes
 * results to two callbacks. With no target name, run starts a general inquiry and retries it once
 * after a second; selectDevice then searches one entry of the devices vector for a service. With a
 * target name, discovery is skipped and a BluetoothClient runs on a new thread. Parsed items reach
 * onServiceRecord and go to SearchCallbacks, and status goes to SearchController. The flags
 * searching, started, failed and ignoreResults coordinate the cancel calls made from other
 * threads.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

public final class BluetoothSearch implements Runnable {
    /**
     * Id returned by the last successful searchServices call; cancelServices uses it to cancel
     * that search.
     */
    private int searchTransactionId;
    private boolean failed = false;
    private BluetoothDiscoveryListener inquiryListener;
    public BluetoothClient serviceTask;
    private SearchController listener;
    /**
     * Sets a static flag shared by every instance; after that, onInquiryComplete does nothing and
     * cancelServices no longer asks for a restart.
     */
    public final void cancelAll() {
        globalCancelled = true;
        if (serviceTask != null) {
            BluetoothClient.reportFailure();
        }
    }

    /**
     * Each call starts a new thread; run returns at once if an inquiry is already marked as
     * running.
     */
    public final void startSearch() {
        new Thread(this).start();
    }

    /**
     * Static and never reset in this class, so one cancelAll affects all later searches as well.
     */
    private static boolean globalCancelled = false;
    private Vector devices = new Vector();

    /**
     * If an inquiry is marked as running, waits 300 ms once and gives up if it is still running.
     * It also does nothing when no service search or client has been started.
     */
    public final void cancelServices() {
        if (failed) {
            return;
        }
        if (searching) {
            try {
                Thread.sleep(300);
            } catch (Exception ignored) {
            }
        }
        if (searching) {
            return;
        }
        if (!started) {
            return; // no service search has been started
        }
        discoveryAgent.cancelServiceSearch(searchTransactionId);
        // Service records that arrive after the cancel are dropped by onServiceRecord.
        ignoreResults = true;
        // A running client is stopped. Without one, the listener is asked to restart unless all
        // searches were cancelled.
        if (serviceTask != null) {
            serviceTask.stop();
        } else if (!globalCancelled) {
            listener.markRestart();
        }
        serviceTask = null;
    }

    private SearchCallbacks callback;
    boolean cancelled = false;
    private String targetName;
    private long searchStartTime;
    /**
     * Starts at 15 and only goes down through decrementRetries; it is not reset between searches.
     */
    private int retriesLeft = 15;
    private RemoteDevice selectedDevice;

    public BluetoothSearch(SearchCallbacks callback, SearchController result_callback, String targetName) {
        this.targetName = targetName;
        this.callback = callback;
        this.listener = result_callback; 
    }

    private Vector services = new Vector();
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * Waits 300 ms if an inquiry is marked as running, then cancels the inquiry only once the flag
     * is clear. Exceptions and errors are swallowed, including the one raised when run has not yet
     * set discoveryAgent.
     */
    public final void cancel() {
        if (failed) {
            return;
        }
        cancelled = true;
        if (serviceTask != null) {
            BluetoothClient.reportFailure();
        }
        try {
            if (searching) {
                try {
                    Thread.sleep(300);
                } catch (Exception ignored) {
                }
            }
            if (!searching) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
                discoveryAgent.cancelInquiry(inquiryListener);
            }
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
    }

    /**
     * Returns at once while an inquiry is running. If there is no local device or discovery agent,
     * failed is set and a failed connection is reported. After that, cancel and cancelServices do
     * nothing.
     */
    public final void run() {
        if (searching) {
            return;
        }
        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            failed = true;
            listener.reportStatus(true, null);
            return;
        }
        try {
            // A failure to become discoverable is ignored; discovery continues.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        } catch (BluetoothStateException ignored) {
        } catch (Exception ignored) {
        }
        discoveryAgent = localDevice.getDiscoveryAgent();
        if (discoveryAgent == null) {
            failed = true;
        }
        if (failed) {
            listener.reportStatus(true, null);
            return;
        }
        devices.removeAllElements();
        cancelled = false;
        if (targetName == null) {
            // DiscoveryAgent.startInquiry returns once the inquiry has started, so searching
            // covers only the start call and its retry, not the whole inquiry.
            searching = true;
            try {
                startInquiry();
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (Exception sleepError) {
                }
                try {
                    startInquiry();
                } catch (Exception | Error retryError) {
                    failed = true;
                    listener.reportStatus(true, null);
                }
            } catch (Error e) {
                listener.reportStatus(true, null);
            }
            searching = false;
        } else {
            // Marks a search as started so cancelServices will stop the client.
            started = true;
            serviceTask = new BluetoothClient(targetName, this);
            new Thread(serviceTask).start();
        }
    }

    private volatile boolean searching = false;

    /**
     * Synchronized and ignored once cancelServices has run. An item without a fix turns the
     * callback off instead of passing coordinates.
     */
    public final synchronized void onServiceRecord(ItemInfo item) {
        if (ignoreResults) {
            return;
        }
        // Only entries with sentenceKind 0 (RMC) are forwarded.
        if (item.sentenceKind == 0) {
            if (!item.noFix) {
                callback.onCoordinatesParsed(item.latitude, item.longitude, item.course, item.speed, item.fixTime);
            } else {
                callback.turnOff();
            }
        }
    }

    /**
     * Keeps the new listener in inquiryListener so cancel can pass the same object to
     * cancelInquiry.
     */
    private void startInquiry() throws BluetoothStateException {
        devices.removeAllElements();
        searchStartTime = System.currentTimeMillis();
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener = new BluetoothDiscoveryListener(this));
    }

    private boolean ignoreResults = false;

    /**
     * Makes up to 10 attempts 300 ms apart and stops at the first one that does not throw. For
     * example, success on the third attempt leaves i at 2 and reports nothing. Ten failures leave
     * i at 10 and report an error.
     */
    private synchronized void searchServices(RemoteDevice device) {
        UUID[] uuids = {new UUID(0x1101)};
        int i;
        int tries = 10;
        for (i = 0; i < tries; i++) {
            try {
                searchTransactionId = discoveryAgent.searchServices(null, uuids, device,
                        inquiryListener = new BluetoothDiscoveryListener(this));
            } catch (Exception e) {
                try {
                    Thread.sleep(300);
                    continue;
                } catch (Exception sleepError) {
                    continue;
                }
            }
            break;
        }
        if (i >= tries) {
            listener.reportStatus(true, null);
        }
    }

    private volatile boolean started = false;

    /**
     * An index at or past the end reports an error. A negative index is not checked, and elementAt
     * throws for it.
     */
    public final synchronized void selectDevice(int index) {
        started = true;
        if (index >= devices.size()) {
            listener.reportStatus(true, null);
            return;
        }
        services.removeAllElements();
        selectedDevice = (RemoteDevice) devices.elementAt(index);
        searchServices(selectedDevice);
    }

    public final void reportResult(boolean error, String text) {
        listener.reportStatus(error, text);
    }

    /**
     * Found devices trigger a restart request; none found turns GPS off. The callback is fully
     * stopped when cell location is off. All of this is skipped after cancelAll.
     */
    public final void onInquiryComplete(boolean devicesFound) {
        if (!globalCancelled) {
            if (devicesFound) {
                listener.markRestart();
            } else {
                GpsTracker.getInstance().disableGps(false);
            }
            if (!CellLocationTracker.locationEnabled) {
                callback.fullyStop();
            }
        }
    }

    // Accessors used by BluetoothDiscoveryListener.
    static Vector getDevices(BluetoothSearch search) {
        return search.devices;
    }

    static long getSearchStartTime(BluetoothSearch search) {
        return search.searchStartTime;
    }

    /**
     * Pre-decrement returns the new value, so the first call returns 14.
     */
    static int decrementRetries(BluetoothSearch search) {
        return --search.retriesLeft;
    }

    static SearchController getListener(BluetoothSearch search) {
        return search.listener;
    }

    static boolean isIgnoringResults(BluetoothSearch search) {
        return search.ignoreResults;
    }

    static Vector getServices(BluetoothSearch search) {
        return search.services;
    }

}
