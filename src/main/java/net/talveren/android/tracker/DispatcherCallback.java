package net.talveren.android.tracker;

import android.os.Handler;
import android.os.Looper;

/**
 * Takes a finished batch back to the main thread, where the tracker uses its store: a delivered
 * batch leaves the store, an undelivered one stays for a later dispatch, and either way
 * dispatchFinished lets the next run send again.
 */
final class DispatcherCallback implements DispatchListener {
    private final GreeServiceTracker tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    DispatcherCallback(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void batchFinished(final LogEvent[] events, final boolean delivered) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delivered) {
                    tracker.mPersistEventStore.remove(events);
                }
                tracker.dispatchFinished();
            }
        });
    }
}
