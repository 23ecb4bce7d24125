/*
 * Listener that keeps the last MenuItem passed to onCommand in callback.
 */
package unnamed;

final class TaskRunner implements Listener {

  Thread thread;

  Screen state;

  MenuItem callback;

  boolean finished;

  public final void onCommand(MenuItem callback)
  {
    this.callback = callback;
  }

}
