package net.talveren.android.tracker;

/**
 * Hears from a NetworkDispatcher when a batch is done, on the dispatcher's own thread.
 */
public interface DispatchListener {

    /**
     * @param events The batch as it was handed to dispatch.
     * @param delivered True when the server took the batch, false when it could not be sent.
     */
    void batchFinished(LogEvent[] events, boolean delivered);
}
