package net.talveren.android.tracker;

import net.talveren.android.tracker.device.RequestHeaders;

/**
 * Sends one batch on the DispatcherThread. A retry posts this same task again, so only its first
 * run starts the retry count and back-off afresh and builds the request.
 */
final class SendEventsTask implements Runnable {
    private static final long FIRST_BACKOFF_MILLIS = 1000;

    private final DispatcherThread thread;
    final LogEvent[] events;

    SendEventsTask(DispatcherThread thread, LogEvent[] events) {
        this.thread = thread;
        this.events = events;
    }

    @Override
    public final void run() {
        if (thread.pendingTask != this) {
            thread.pendingTask = this;
            thread.retryCount = 0;
            thread.backoffMillis = FIRST_BACKOFF_MILLIS;
            thread.request = new RequestHeaders();
        }
        thread.requester.send(thread.request, events);
    }
}
