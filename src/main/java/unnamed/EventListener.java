/*
 * Receives ListView events, either plain or carrying an integer code.
 */
package unnamed;

public interface EventListener {
   void handleEventWithCode(ListView listView, int code);

   void handleEvent(ListView listView);
}
