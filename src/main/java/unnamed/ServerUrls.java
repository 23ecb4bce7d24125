/*
 * Holds the base server URL. setOperator picks a host for operator 0 or 1 and resets the default
 * for any other value; AppConfig may switch it to heroismUrl.
 */
package unnamed;

public final class ServerUrls {

    public static String serverUrl = "http://mobile.maps.example";
    public static String heroismUrl = "http://mobile.heroism.maps.example";
    public static void setOperator(int operator) {
        if (operator == 0) {
            serverUrl = "http://operator1.partners.maps.example";
        } else if (operator == 1) {
            serverUrl = "http://operator2.partners.maps.example";
        } else {
            serverUrl = "http://mobile.maps.example";
        }
    }

}
