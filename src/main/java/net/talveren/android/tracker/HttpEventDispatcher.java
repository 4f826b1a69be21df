/*
 * Implements NetworkDispatcher by owning at most one DispatcherThread, aimed at the host from
 * ServerEndpoints: start replaces any running thread, dispatch forwards batches to it, and stop
 * quits its looper.
 */
package net.talveren.android.tracker;

import org.apache.http.HttpHost;

import net.talveren.android.tracker.device.ServerEndpoints;

final class HttpEventDispatcher implements NetworkDispatcher {

    HttpEventDispatcher() {
        this(ServerEndpoints.getHost());
    }

    private HttpEventDispatcher(String analyticsHost) {
        host = new HttpHost(analyticsHost);
    }

    final HttpHost host;
    private DispatcherThread dispatcherThread;

    @Override
    @SuppressWarnings("null")
    public final void stop() {
        if (dispatcherThread != null) {
            // HandlerThread.getLooper waits for a started thread's looper and returns null once
            // the thread is not alive, so the reference is cleared only in the non-null case.
            if (dispatcherThread.getLooper() != null) {
                dispatcherThread.getLooper().quit();
                dispatcherThread = null;
            }
        }
    }

    @Override
    public final void start(DispatchListener callback) {
        stop();

        dispatcherThread = new DispatcherThread(callback, this);
        dispatcherThread.start();
    }

    @Override
    public final void dispatch(LogEvent[] events) {
        // Before start or after stop, the batch is silently dropped.
        if (dispatcherThread == null)
            return;
        dispatcherThread.sendEvents(events);
    }
}
