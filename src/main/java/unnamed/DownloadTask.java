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
        // The cancel item built in the field initializer is replaced here, so onCommand compares
        // against this instance.
        cancelCommand = new MenuItem(this);
    }

    public final void onProgress(HttpLoader task) {
        // An unknown or zero length skips the update, which also avoids dividing by zero; for
        // example 512 of 2048 bytes gives a width of 25.
        if (task.contentLength > 0L) {
            list.setItemWidth((int) (task.bytesRead * 100L
                    / task.contentLength));
        }
    }

    /**
     * The screen is removed before the listener runs, so the listener can put up another screen
     * without this one still on the stack.
     */
    public final void onComplete(HttpLoader task) {
        FormManager.instance.removeElement(this);
        listener.onComplete(task);
    }


    public final void onStatus(int progress, HttpLoader task) {
        FormManager.instance.removeElement(this);
        listener.onStatus(progress, task);
    }

    public final boolean readData(HttpLoader task, int status,
                                  InputStream stream) throws IOException {
        return listener.readData(task, status, stream);
    }

    public final boolean canHandle(HttpLoader task) {
        return listener.canHandle(task);
    }

    public final void onRetry(HttpLoader task) {
        listener.onRetry(task);
    }

    /**
     * The task is enqueued on the first update only, so repeated updates never queue it twice.
     */
    public final void onUpdate() {
        super.onUpdate();
        if (task != null && !started) {
            started = true;
            YandexMapsMidlet.networkWorker.enqueue(task);
        }
    }

    public final boolean onCancelRequested() {
        SoftKeyController.getInstance().setRightCommand(cancelCommand,
                "Отменить", -1);
        return true;
    }

    public final void onCommand(MenuItem cmd) {
        if (cmd == cancelCommand) {
            // Cancelling marks the task aborted in the worker; the screen is then removed without
            // calling the listener.
            YandexMapsMidlet.networkWorker.cancelTask(task.id);
            FormManager.instance.removeElement(this);
        }
    }
}
