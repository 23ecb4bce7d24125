package unnamed;

/**
 * Follows a Bluetooth GPS search: the devices found, the end of the inquiry, and the outcome of
 * connecting (failed, or connected to the given URL).
 */
public interface SearchController {
    /**
     * Called for each device found, with its name.
     */
    void addMessage(String deviceName);

    void markRestart();

    void reportStatus(boolean failed, String url);
}
