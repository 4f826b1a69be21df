/*
 * Sends an OAuth delete request to the transactionlock action of the secure API endpoint through
 * JsonClient, and relays the outcome to an optional callback.
 */
package net.talveren.asdk.billing;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

public class TransactionLock {
	private static final String TAG = TransactionLock.class.getSimpleName();

	public void delete(final OnResponseCallback<String> listener) {
		// The platform=android query is fixed and not configurable by callers.
		String url = Url.getSecureApiEndpointWithAction("/transactionlock/@me/@self/@app/?platform=android");
		GLog.d(TAG, url);
		JsonClient client = new JsonClient();
		// Each outcome is logged and passed on with its status, headers and body unchanged; with a
		// null listener it is only logged.
		client.oauth(url, "delete", null, false, new OnResponseCallback<String>() {

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
				GLog.d(TAG, response);
				if (listener != null) {
					listener.onSuccess(statusCode, headers, response);
				}
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
				GLog.d(TAG, response);
				if (listener != null) {
					listener.onFailure(statusCode, headers, response);
				}
			}

		});
	}
}
