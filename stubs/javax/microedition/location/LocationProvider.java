// Stand-in for javax.microedition.location.LocationProvider (JSR-179, Location API): the phone's
// built-in GPS. Only the members the program calls. It reports the position that the system
// properties location.latitude and location.longitude give (degrees; location.speed in m/s and
// location.course in degrees are optional), read afresh for every fix, as a receiver would: a
// listener gets a new fix every interval. Without those properties it has no fix.
package javax.microedition.location;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;

    private static LocationProvider instance;

    private LocationListener listener;
    private int interval;
    private Thread updater;

    private LocationProvider() {
    }

    public static synchronized LocationProvider getInstance(Criteria criteria) {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * Waits up to timeout seconds (-1: the default of 1 s) for a fix; an invalid Location when
     * there is none by then.
     */
    public Location getLocation(int timeout) throws InterruptedException {
        // Any timeout that is not positive means 1 s here; JSR-179 rejects 0 and values below -1.
        long end = System.currentTimeMillis() + (timeout > 0 ? timeout : 1) * 1000L;
        Location fix = readFix();
        while (!fix.isValid() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            fix = readFix();
        }
        // An invalid fix comes back on timeout, where JSR-179 throws LocationException.
        return fix;
    }

    /**
     * Replaces the listener; interval is in seconds (-1: the default of 1 s, 0: no periodic
     * fixes), a null listener stops the updates. timeout and maxAge are accepted as they are.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        synchronized (this) {
            this.listener = listener;
            // An interval below -1 is taken as 1 s here; JSR-179 throws IllegalArgumentException.
            this.interval = interval < 0 ? 1 : interval;
            if (listener != null && this.interval > 0 && updater == null) {
                updater = new Thread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
                updater.start();
            }
            notifyAll();
        }
    }

    private void update() {
        boolean available = true;
        while (true) {
            LocationListener l;
            synchronized (this) {
                if (listener == null || interval <= 0) {
                    updater = null;
                    return;
                }
                l = listener;
            }
            Location fix = readFix();
            if (fix.isValid() != available) {
                available = fix.isValid();
                l.providerStateChanged(this, available ? AVAILABLE : TEMPORARILY_UNAVAILABLE);
            }
            l.locationUpdated(this, fix);
            synchronized (this) {
                try {
                    wait(interval * 1000L);
                } catch (InterruptedException e) {
                    updater = null;
                    return;
                }
            }
        }
    }

    private static Location readFix() {
        long now = System.currentTimeMillis();
        try {
            String lat = System.getProperty("location.latitude");
            String lon = System.getProperty("location.longitude");
            if (lat != null && lon != null) {
                QualifiedCoordinates c = new QualifiedCoordinates(Double.parseDouble(lat.trim()),
                        Double.parseDouble(lon.trim()));
                return new Location(c, readFloat("location.speed"), readFloat("location.course"), now);
            }
        } catch (NumberFormatException e) {
        }
        return new Location(null, Float.NaN, Float.NaN, now);
    }

    private static float readFloat(String name) {
        String v = System.getProperty(name);
        if (v == null) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
