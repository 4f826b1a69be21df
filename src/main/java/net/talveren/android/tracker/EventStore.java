package net.talveren.android.tracker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps events until they are sent. takeEvents hands out what is stored without removing it;
 * events leave the store through remove once the server has taken them, so a failed send leaves
 * them for a later dispatch.
 */
interface EventStore {

    void add(long timestamp, String type, Map<String, String> params);

    void add(long timestamp, String type, JSONObject params);

    int count();

    boolean isEmpty();

    LogEvent[] takeEvents();

    void remove(LogEvent[] events);
}
