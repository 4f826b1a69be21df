/*
 * Fetches the current Firebase instance ID token whenever Firebase reports it refreshed, and hands
 * it with the application context to GreeFCMUtil.register.
 */
package jp.talveren.android.pf.greeapp112;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;

public class WebViewAppIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String token = FirebaseInstanceId.getInstance().getToken();
        // send token to your server
        Context context = getApplicationContext();
        // Registration is repeated on each refresh, so the newest token is always the one passed
        // on.
        GreeFCMUtil.register(context, token);
    }
}
