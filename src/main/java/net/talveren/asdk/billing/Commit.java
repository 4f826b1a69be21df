/*
 * Sends a store purchase's original JSON and signature to the commit endpoint by POST, reads a
 * numeric "status" from the reply and records a per-order state string in PurchaseDatabase. A
 * reply with a parsed status other than STATUS_FAILURE then has the purchase consumed through
 * IabHelper, and the state is set to complete before CommitListener.onSuccess is called. The flow
 * is request, then the HTTP callback, then updatePurchaseState with the status, then consumeAsync,
 * then updatePurchaseState with the final string. An HTTP failure, an unreadable reply, a failure
 * status or a failed consume ends in CommitListener.onFailure. All state strings are looked up as
 * string resources through RR.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commit {

    /**
     * Status codes that the server sends in the reply's "status" field; a value outside these four
     * is only logged by updatePurchaseState, but it still leads to a consume and a complete state.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_DUPLICATE_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_FAILURE = -3;

    private static final String TAG = "Commit";

    /**
     * Used both to look up state strings and to open PurchaseDatabase.
     */
    private Context mContext;

    public Commit(Context context) {
        mContext = context;
    }

    /**
     * Returns false without sending anything when info or helper is null, and true once the
     * request is issued; the outcome arrives later through the listener, which may be null.
     */
    public boolean request(final Purchase info, final IabHelper helper,
            final CommitListener listener) {
        if ((info == null) || (helper == null)) {
            return false;
        }
        GLog.d(TAG, "info: " + info.toString());
        // The body carries the purchase's original JSON string under "json" and its signature
        // under "signature".
        TreeMap<String, Object> json = new TreeMap<String, Object>();
        json.put("json", info.getOriginalJson());
        json.put("signature", info.getSignature());
        JsonClient client = new JsonClient();
        // Request method 1 (POST)
        client.http(BillingUrl.getCommitUrl(), 1, BaseClient.toEntityJson(json),
                false, new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> header,
                            String response) {
                        GLog.d(TAG, response);
                        // Defaults hold until a "status" key is parsed; for example,
                        // {"status":"0","results":[1]} gives status 0 and results "[1]", while an
                        // empty reply, a missing "status" or {"status":"x"} leaves success false.
                        int status = STATUS_FAILURE;
                        String results = null;
                        boolean success = false;
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject json = new JSONObject(response);
                                if (json.has("status")) {
                                    // optJSONArray gives null when "results" is missing or not an
                                    // array, and instanceof is false for null, so results then
                                    // stays null.
                                    JSONArray jsonArray = json.optJSONArray("results");
                                    if (jsonArray instanceof JSONArray) {
                                        results = jsonArray.toString();
                                    }
                                    status = Integer.parseInt(json.getString("status"));
                                    // The state is written before any consume, so a later consume
                                    // failure leaves this state in place.
                                    updatePurchaseState(info, status);
                                    success = true;
                                }
                            }
                        } catch (NumberFormatException e) {
                            GLog.printStackTrace(TAG, e);
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        } finally {
                            // This single check reports an empty reply, a missing status, a bad
                            // number or bad JSON, so each of these reaches onFailure once.
                            if (!success) {
                                GLog.w(TAG, "commit failed.");
                                if (listener != null) {
                                    listener.onFailure(responseCode, header, response);
                                }
                            }
                        }

                        // onFailure was already sent in the finally block, so this only stops
                        // further work.
                        if (!success) {
                            return;
                        }

                        // A server-reported failure is not consumed; its stored state is the
                        // connection-error string when the purchase was PURCHASED.
                        if (status == STATUS_FAILURE) {
                            GLog.w(TAG, "commit status is failed.");
                            if (listener != null) {
                                listener.onFailure(responseCode, header, response);
                            }
                            return;
                        }

                        // Copies into final locals so the consume callback can read them.
                        final int finalStatus = status;
                        final String finalResults = results;

                        helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // On a failed consume the listener gets the original HTTP response
                                // code, headers and body, not the consume result.
                                if (result.isFailure()) {
                                    if (listener != null) {
                                        listener.onFailure(responseCode, header, response);
                                    }
                                    return;
                                }

                                // Don't update state to complete if JSON error.
                                if (finalStatus != STATUS_JSON_ERROR) {
                                    // A JSON-error status keeps its cancelled "(J)" state, yet the
                                    // listener below still gets onSuccess with STATUS_JSON_ERROR.
                                    String state = mContext
                                            .getString(RR
                                                    .string("gree_order_state_complete"));
                                    // For a duplicate the order ID is appended; order "A1" becomes
                                    // the complete string followed by "(A1)".
                                    if (finalStatus == STATUS_DUPLICATE_ERROR) {
                                        state += "(" + info.getOrderId() + ")";
                                        updatePurchaseState(info.getOrderId(), state);
                                    } else {
                                        // Pattern STATUS_SUCCESS and others.
                                        updatePurchaseState(info.getOrderId(), state);
                                    }
                                }

                                if (listener != null) {
                                    // results may be null when the reply had no "results" array.
                                    listener.onSuccess(finalStatus, finalResults);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> header,
                            String response) {
                        // The connection failed or was rejected, so no state is written and the
                        // purchase is not consumed.
                        GLog.d(TAG, "ResponseCode:" + responseCode + " Response:" + response);
                        if (listener != null) {
                            listener.onFailure(responseCode, header, response);
                        }
                    }
                });
        return true;
    }

    /**
     * Runs on the caller's thread, so the state is stored before the purchase is consumed and the
     * complete state written after that stays. A purchase that is not PURCHASED is stored as
     * cancelled with the PurchaseState ordinal in brackets. For a PURCHASED one, an unknown status is only logged and
     * nothing is written.
     */
    private void updatePurchaseState(final Purchase info, final int commitStatus) {
        new Runnable() {

            @Override
            public void run() {
                String state = null;
                PurchaseState ps = PurchaseState.valueOf(info.getPurchaseState());

                if (ps == PurchaseState.PURCHASED) {
                    switch (commitStatus) {
                        case STATUS_SUCCESS:
                            state = mContext.getString(RR
                                    .string("gree_order_state_complete_sync"));
                            break;
                        case STATUS_DUPLICATE_ERROR:
                            state = mContext.getString(RR
                                    .string("gree_order_state_complete_sync"))
                                    + "(" + info.getOrderId() + ")";
                            break;
                        // JSON errors are stored as cancelled with "(J)" appended, even for a
                        // PURCHASED purchase.
                        case STATUS_JSON_ERROR:
                            state = mContext
                                    .getString(RR.string("gree_order_state_cancelled"))
                                    + "(J)";
                            break;
                        case STATUS_FAILURE:
                            state = mContext.getString(RR
                                    .string("gree_order_state_connection_error"));
                            break;
                        default:
                            GLog.w(TAG, "illegal commit status: " + commitStatus);
                            return;
                    }
                } else {
                    state = mContext.getString(RR.string("gree_order_state_cancelled")) + "("
                            + ps.ordinal() + ")";
                }
                // Each branch that sets a state ends here; only the unknown-status branch returns
                // without writing.
                updatePurchaseState(info.getOrderId(), state);
            }
        }.run();
    }

    /**
     * Locking on PurchaseDatabase.class keeps this write from overlapping any other caller that
     * takes the same lock.
     */
    private void updatePurchaseState(String orderId, String state) {
        synchronized (PurchaseDatabase.class) {
            // A new database is opened and closed for each write, all inside the lock.
            PurchaseDatabase db = new PurchaseDatabase(mContext);
            db.updatePurchaseState(orderId, state);
            db.close();
        }
    }

    /**
     * onSuccess comes after a successful consume; onFailure carries the HTTP response code,
     * headers and body of the commit request.
     */
    public interface CommitListener {

        public void onSuccess(int status, String results);

        public void onFailure(int responseCode, Map<String, List<String>> header, String response);
    }
}
