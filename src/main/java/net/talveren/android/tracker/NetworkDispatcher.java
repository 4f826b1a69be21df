package net.talveren.android.tracker;

/**
 * Sends batches of stored events. start gives the listener that hears when each batch is done;
 * batches handed over before start or after stop are not sent.
 */
public interface NetworkDispatcher {

    void start(DispatchListener callback);

    void stop();

    void dispatch(LogEvent[] events);
}
