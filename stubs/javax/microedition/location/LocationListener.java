// Stand-in for javax.microedition.location.LocationListener (JSR-179, Location API): receives the
// periodic fixes of a LocationProvider and the changes of its state.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
