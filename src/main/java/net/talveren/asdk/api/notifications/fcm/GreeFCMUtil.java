package net.talveren.asdk.api.notifications.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Push notifications: keeps the device's push token, registers it with the platform and shows the
 * messages that arrive.
 */
public final class GreeFCMUtil {

    private static final String TAG = GreeFCMUtil.class.getSimpleName();

    /**
     * The token the platform last accepted is kept in the platform's preferences under this key.
     */
    private static final String KEY_TOKEN = "fcm_token";

    private static final String CHANNEL_ID = "gree_push";

    /**
     * Id of the last notification posted: each message gets its own.
     */
    private static int sNotificationId = 0;

    /**
     * Registers the current token unless it is the kept one. The platform core must be initialized.
     */
    public static void setToken(String token) {
        Context context = TrackerCore.getInstance().getContext();
        if (!TextUtils.equals(token, context.getSharedPreferences("Gree", Context.MODE_PRIVATE).getString(KEY_TOKEN, null))) {
            register(context, token);
        }
    }

    /**
     * Sends the token to the platform and keeps it once the platform accepts it.
     */
    public static void register(final Context context, final String token) {
        TreeMap<String, Object> json = new TreeMap<String, Object>();
        json.put("token", token);
        json.put("platform", "android");
        JsonClient client = new JsonClient();
        // Request method 1 (POST)
        client.http(Url.getSecureApiEndpointWithAction("/pushtoken/@me/@self/@app"), 1,
                BaseClient.toEntityJson(json), false, new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> header,
                            String response) {
                        keepToken(context, token);
                        GLog.d(TAG, "push token registered: " + response);
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> header,
                            String response) {
                        GLog.w(TAG, "push token registration failed: " + responseCode + " " + response);
                    }
                });
    }

    private static void keepToken(Context context, String token) {
        context.getSharedPreferences("Gree", Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token).commit();
    }

    /**
     * Creates the app's notification channel where the platform has channels (Android 8 on).
     */
    public static void setupNotificationChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Posts a notification with the message's "title" and "message"; touching it opens the app.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, Map<String, String> data) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannel(context, manager);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(++sNotificationId, builder.build());
    }
}
