/*
 * Receives Firebase Cloud Messaging messages and passes any non-empty data payload to
 * GreeFCMUtil.showNotification; messages without data entries are dropped.
 */
package jp.talveren.android.pf.greeapp112;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;

public class WebViewAppMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Receive FCM message here
        if (remoteMessage.getData().size() > 0) {
            Context context = getApplicationContext();
            // The whole data map goes on unchanged; building the notification is left to
            // GreeFCMUtil.
            GreeFCMUtil.showNotification(context, remoteMessage.getData());
        }
    }
}
