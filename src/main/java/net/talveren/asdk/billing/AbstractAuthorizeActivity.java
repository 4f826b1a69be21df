package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.android.tracker.core.Container;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Base of the payment screens. onCreate lets the subclass check its intent against the SDK
 * version (setup), then checks that the user is signed in (error() when not), and only then
 * starts the screen.
 */
public abstract class AbstractAuthorizeActivity extends Activity {
    private static final String TAG = "AbstractAuthorizeActivity";

    /**
     * Reads and checks the intent. Returning false stops here; the subclass has already finished
     * or shown why.
     */
    protected abstract boolean setup(String sdkVersion);

    /**
     * Runs once setup has passed and the user is signed in.
     */
    protected abstract void start();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!setup(TrackerCore.getVersion())) {
            return;
        }
        IAuthorizer authorizer = (IAuthorizer) Container.get(IAuthorizer.class);
        if (!authorizer.hasOAuthAccessToken()) {
            // Without a token no platform request can be made.
            GLog.e(TAG, "The user is not signed in.");
            error();
            return;
        }
        start();
    }

    /**
     * The screen cannot go on; subclasses report it before finishing.
     */
    protected void error() {
        finish();
    }

    /**
     * The user backed out; subclasses report it before finishing.
     */
    protected void cancel() {
        finish();
    }
}
