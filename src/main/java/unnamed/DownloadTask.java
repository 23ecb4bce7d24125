/*
 * Shows a modal message screen while an HttpLoader runs, and acts as the loader's listener in
 * place of the caller's listener. Progress updates move the screen's percent bar. Completion and
 * error remove the screen and then pass the event on. Stream, canHandle and onComplete calls go
 * straight to the caller's listener. The task is queued on the main controller at the screen's
 * first update, and the right soft key cancels it by id and closes the screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import yandexmaps.YandexMapsMidlet;

/**
 * Modal message screen that runs a network task and shows its progress.
 * Task callbacks are forwarded to the listener; the screen removes itself
 * when the task finishes or is cancelled.
 */
public final class DownloadTask extends MessageScreen
        implements CommandListener2 {

    private MenuItem cancelCommand = new MenuItem(this);
    private CommandListener2 listener;
    private HttpLoader task;
    private boolean started;

    public DownloadTask(CommandListener2 cb, HttpLoader t, String message) {
        super(message);
        textItem.selectable = false;
        listener = cb;
        task = t;
        modal = true;

        task.setListener(this);
        cancelCommand = new MenuItem(this);
    }

    /**
     * Percent is bytesRead*100/contentLength in long arithmetic, so 500 of 2000 bytes gives 25.
     * When the length is unknown (zero or less), the bar is left unchanged.
     */
    public final void onProgress(HttpLoader task) {
        if (task.contentLength > 0L) {
            list.setPercent((int) (task.bytesRead * 100L
                    / task.contentLength));
        }
    }

    /**
     * The screen is removed before the caller's listener runs.
     */
    public final void onRequestComplete(HttpLoader task) {
        FormManager.instance.removeElement(this);
        listener.onRequestComplete(task);
    }


    public final void onRequestError(int code, HttpLoader task) {
        FormManager.instance.removeElement(this);
        listener.onRequestError(code, task);
    }

    public final boolean handleStream(HttpLoader task, int length,
                                  InputStream stream) throws IOException {
        return listener.handleStream(task, length, stream);
    }

    public final boolean canHandle(HttpLoader task) {
        return listener.canHandle(task);
    }

    public final void onComplete(HttpLoader task) {
        listener.onComplete(task);
    }

    public final void onUpdate() {
        super.onUpdate();
        // The started flag makes sure the task is queued only once, however many updates arrive.
        if (task != null && !started) {
            started = true;
            YandexMapsMidlet.mainController.enqueue(task);
        }
    }

    public final boolean isScrollable() {
        SoftKeyController.getInstance().setRightCommand(cancelCommand,
                "Отменить", -1);
        return true;
    }

    public final void onCommand(MenuItem cmd) {
        if (cmd == cancelCommand) {
            YandexMapsMidlet.mainController.cancelTask(task.id);
            FormManager.instance.removeElement(this);
        }
    }
}
