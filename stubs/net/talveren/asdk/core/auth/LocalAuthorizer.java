// Stand-in for the platform sign-in service (its login screens and OAuth token exchange).
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Signs in a local user: on the first start of an install it issues a user id and an OAuth access
 * token and keeps them in the "Gree" preferences (TrackerCore.getUserId() reads "userid"); later
 * starts keep the same user.
 */
public class LocalAuthorizer implements IAuthorizer {

    private static final String PREFS = "Gree";
    private static final String KEY_USER_ID = "userid";
    private static final String KEY_TOKEN = "oauth_token";

    private final SharedPreferences mPrefs;

    public LocalAuthorizer(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (mPrefs.getString(KEY_USER_ID, "").length() == 0) {
            // A numeric user id, as the platform issues them.
            long id = 100000000L + new SecureRandom().nextInt(900000000);
            mPrefs.edit()
                    .putString(KEY_USER_ID, String.valueOf(id))
                    .putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                    .commit();
        }
    }

    @Override
    public boolean hasOAuthAccessToken() {
        return mPrefs.getString(KEY_TOKEN, "").length() > 0;
    }
}
