package net.talveren.asdk.core;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/**
 * Reports the user's task events (such as a completed deposit) to the platform.
 */
public class TaskEventDispatcher {
    private static final String TAG = TaskEventDispatcher.class.getSimpleName();

    public TaskEventDispatcher() {
    }

    /**
     * POSTs the event as JSON, {"type", "event", "message" (left out when null), "params"}, in the
     * background. The outcome is only logged.
     */
    public void dispatchEvent(int type, int event, String message, Map<String, Object> params) {
        TreeMap<String, Object> json = new TreeMap<String, Object>();
        json.put("type", type);
        json.put("event", event);
        if (message != null) {
            json.put("message", message);
        }
        json.put("params", params);
        new JsonClient().http(Url.getSecureApiEndpointWithAction("/taskevent/@me/@self/@app"), 1,
                BaseClient.toEntityJson(json), false, new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.d(TAG, "task event " + type + "/" + event + " sent: " + response);
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.w(TAG, "task event " + type + "/" + event + " failed: " + statusCode);
                    }
                });
    }
}
