package net.talveren.android.tracker;

/**
 * The tracker's timer run, posted on its main-looper handler.
 */
final class DispatchRunnable implements Runnable {
    private final GreeServiceTracker tracker;

    DispatchRunnable(GreeServiceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.dispatch();
    }
}
