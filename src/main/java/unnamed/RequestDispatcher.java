/*
 * Runnable that reports a finished HttpLoader to its listener, as success when retryCount is -1
 * and the code is 200, otherwise as an error carrying retryCount.
 */
package unnamed;

final class RequestDispatcher implements Runnable {
    private HttpLoader task;

    public RequestDispatcher(HttpLoader loader) {
        this.task = loader;
    }

    public final void run() {
        this.task.state = 0;
        if (this.task.listener != null) {
            // -1 with a non-200 code becomes error code 1; any other retryCount is passed on
            // unchanged.
            if (this.task.retryCount == -1) {
                if (this.task.responseCode == 200) {
                    this.task.retryCount = 0;

                    try {
                        this.task.listener.onRequestComplete(this.task);
                    } catch (Throwable e) {
                    }

                    return;
                }

                this.task.retryCount = 1;
            }

            this.task.listener.onRequestError(this.task.retryCount, this.task);
        }

    }
}
