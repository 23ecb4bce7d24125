package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Hands the fixes of the built-in GPS to the LocationTracker's callback while the tracker runs.
 * Fixes found by cell id (method bit 8) are dropped; losing the fix is reported once.
 */
final class LocationAdapter implements LocationListener {
    private final LocationTracker tracker;

    LocationAdapter(LocationTracker tracker) {
        this.tracker = tracker;
    }

    public final void locationUpdated(LocationProvider provider, Location location) {
        LocationCallback listener;
        // State and listener are read under the tracker's lock; the listener is called after the
        // lock is released.
        synchronized (LocationTracker.getLock()) {
            if (LocationTracker.getState(tracker) != 2) {
                return;
            }
            listener = LocationTracker.getListener(tracker);
        }
        if (listener == null) {
            return;
        }
        QualifiedCoordinates coordinates = null;
        // No location, an invalid one or a cell-id fix all count as no fix.
        if (location != null && location.isValid() && (location.getLocationMethod() & 8) != 8) {
            coordinates = location.getQualifiedCoordinates();
        }
        if (coordinates == null) {
            if (LocationTracker.isGotLocation(tracker)) {
                // Cleared before the call, so a lost fix is reported only once until a new fix
                // arrives.
                LocationTracker.setGotLocation(tracker, false);
                listener.turnOff();
            }
            return;
        }
        LocationTracker.setGotLocation(tracker, true);
        // Speed comes in m/s and is passed on in knots, as a receiver's NMEA sentences give it.
        float speed = location.getSpeed();
        // Example: 10 m/s is 36 km/h, 19.44 knots.
        speed = Float.isNaN(speed) ? -1 : speed * 3.6f / 1.852f;
        float heading = location.getCourse();
        if (Float.isNaN(heading)) {
            heading = -1;
        }
        listener.onLocation(coordinates.getLatitude(), coordinates.getLongitude(), heading, speed,
                MiscUtil.formatGmtStamp(location.getTimestamp()));
    }

    public final void providerStateChanged(LocationProvider provider, int newState) {
        // Any state other than AVAILABLE ends a fix that was held.
        if (newState != LocationProvider.AVAILABLE && LocationTracker.isGotLocation(tracker)) {
            LocationTracker.setGotLocation(tracker, false);
            LocationCallback listener = LocationTracker.getListener(tracker);
            if (listener != null) {
                listener.turnOff();
            }
        }
    }
}
