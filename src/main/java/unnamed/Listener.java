/*
 * Callback interface that receives the menu item whose command was triggered.
 */
package unnamed;

public interface Listener {
    void onCommand(MenuItem item);
}
