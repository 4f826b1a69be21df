package net.talveren.asdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.android.tracker.core.Container;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Stands between a payment screen and a user who has to sign in again: it opens the payment
 * screen anew once a user with a valid id is signed in, and otherwise asks the user to sign in to
 * the platform and closes.
 */
public class BillingSetupActivity extends Activity {
    private static final String KEY_CALLER_INTENT = "callerIntent";

    /**
     * Closes the payment screen and opens this one with the payment screen's intent.
     */
    public static void relogin(Activity activity) {
        Intent intent = new Intent(activity, BillingSetupActivity.class)
                .putExtra(KEY_CALLER_INTENT, activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAuthorizer authorizer = (IAuthorizer) Container.get(IAuthorizer.class);
        Intent caller = getIntent().getParcelableExtra(KEY_CALLER_INTENT);
        if (caller != null && authorizer.hasOAuthAccessToken() && CallerInfo.isValidUserId()) {
            startActivity(caller);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(RR.string("gree_alert_error_title"))
                .setMessage(RR.string("gree_billing_relogin_message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }
}
