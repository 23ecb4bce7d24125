package unnamed;

/**
 * Receives the timer events that MapCanvas schedules: the task id and its interval in ms.
 */
public interface ChangeListener {
   /**
    * id tells the scheduled tasks apart, so one listener can serve several.
    */
   void onTimer(int id, int interval);
}
