package net.talveren.android.tracker;

/**
 * Hears the outcome of each send of the pending batch on the DispatcherThread. A batch that was
 * not delivered is sent again after the thread's backoffMillis, which doubles each time, until
 * retryCount reaches MAX_RETRIES; then the callback hears the outcome.
 */
final class ResponseHandler {
    private static final int MAX_RETRIES = 3;

    private final DispatcherThread thread;

    ResponseHandler(DispatcherThread thread) {
        this.thread = thread;
    }

    final void handleResponse(boolean delivered) {
        SendEventsTask task = thread.pendingTask;
        if (!delivered && thread.retryCount < MAX_RETRIES) {
            thread.retryCount++;
            thread.handler.postDelayed(task, thread.backoffMillis);
            thread.backoffMillis *= 2;
            return;
        }
        thread.pendingTask = null;
        thread.callback.batchFinished(task.events, delivered);
    }
}
