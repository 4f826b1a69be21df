package net.talveren.asdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the application that opened a payment screen passed in its intent: its application id
 * ("app_id") and, optionally, the coins it wants to consume ("consume_coin").
 */
public final class CallerInfo {
    private static final String TAG = "CallerInfo";

    private static String sAppId;
    private static long sConsumeCoin;

    /**
     * Takes the caller's extras. False when the intent names no application id.
     */
    public static boolean initialize(Intent intent) {
        sAppId = intent.getStringExtra("app_id");
        sConsumeCoin = intent.getLongExtra("consume_coin", 0L);
        return !TextUtils.isEmpty(sAppId);
    }

    /**
     * Tells the user that the screen was opened with a wrong intent; OK goes to the listener.
     */
    public static void showIntentError(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(RR.string("gree_alert_error_title"))
                .setMessage(RR.string("gree_billing_intent_error_message"))
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create().show();
    }

    public static String getAppId() {
        return sAppId;
    }

    public static long getConsumeCoin() {
        return sConsumeCoin;
    }

    /**
     * The payload the store keeps with a purchase: the application and the signed-in user, whose
     * id tells the user's own orders apart (PurchaseDatabase.isMyOrder).
     */
    public static String getDeveloperPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_id", sAppId);
            payload.put("user_id", GreePlatform.getLocalUserId());
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        return payload.toString();
    }

    /**
     * True when a user is signed in with a platform user id (digits).
     */
    public static boolean isValidUserId() {
        String userId = GreePlatform.getLocalUserId();
        return !TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId);
    }
}
