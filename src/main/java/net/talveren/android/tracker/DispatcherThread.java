/*
 * Runs a background looper thread that sends batches of log events. sendEvents posts a
 * SendEventsTask to this thread's handler, and the requester reports back to a ResponseHandler
 * that the constructor creates and sets as its target.
 */
package net.talveren.android.tracker;

import android.os.Handler;
import android.os.HandlerThread;

import net.talveren.android.tracker.device.RequestHeaders;

final class DispatcherThread extends HandlerThread {
    final DispatchListener callback;
    final EventRequester requester;
    final private ResponseHandler responseHandler;

    volatile Handler handler;
    SendEventsTask pendingTask = null;
    RequestHeaders request;

    long backoffMillis;
    int retryCount;

    int[] history;

    @Override
    protected final void onLooperPrepared() {
        // Created here so the handler is bound to this thread's looper, because the no-argument
        // Handler uses the current thread's looper; until this runs, handler stays null.
        handler = new Handler();
    }

    private DispatcherThread(DispatchListener callback, EventRequester req) {
        super("DispatcherThread");
        this.callback = callback;
        this.requester = req;
        this.responseHandler = new ResponseHandler(this);
        this.requester.target = responseHandler;

        this.history = new int[50];
    }

    DispatcherThread(DispatchListener callback, HttpEventDispatcher dispatcher) {
        this(callback, new EventRequester(dispatcher.host));
    }

    public final void sendEvents(LogEvent[] events) {
        // Batches sent before the looper is ready are dropped, not queued.
        if (handler == null)
            return;
        handler.post(new SendEventsTask(this, events));
    }
}
