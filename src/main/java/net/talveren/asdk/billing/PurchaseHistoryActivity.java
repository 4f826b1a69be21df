/*
 * Shows the purchase history dialog for either an outside caller or this SDK's own screens. For
 * outside launches, setup first checks the requested SDK version and the caller info, while
 * internal launches made through launch() skip both checks. start opens the dialog at once when
 * billing resources are ready and otherwise waits behind a progress dialog until they finish
 * downloading. As a ProductList listener, the activity fills in missing product names in the
 * purchase database and reloads the history page, and dismissing the dialog finishes the activity.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractAuthorizeActivity implements ProductList.UpdateListener {

    private static final String TAG = "PurchaseHistoryActivity";
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_IS_INSIDE_CALL = "isInsideCall";

    private static final int PURCHASE_HISTORY_DIALOG_ID = 1;
    private ProgressDialog mProgressDialog;
    private String mOrderId;
    private PurchaseHistoryDialog mHistoryDialog;

    @Override
    protected boolean setup(String sdkVersion) {
        Intent intent = this.getIntent();
        // Launches made through launch() set this flag and bypass the version and caller checks
        // below.
        if (!intent.getBooleanExtra(KEY_IS_INSIDE_CALL, false)) {
            Bundle extras = intent.getExtras();
            // The version check runs only when extras exist; without extras the code goes straight
            // to CallerInfo.initialize.
            if (extras != null) {
                // Version check
                String appSpecifiedVersion = extras.getString("sdk_version");
                // A missing or different sdk_version shows a toast, finishes the activity and
                // aborts setup.
                if (appSpecifiedVersion == null || !appSpecifiedVersion.equals(sdkVersion)) {
                    String sdkVersionErrorMessage = "The version of this GREE Platform SDK is wrong. Please use the correct version : " + sdkVersion + ".";
                    Toast.makeText(this, sdkVersionErrorMessage, Toast.LENGTH_LONG).show();
                    GLog.e(TAG, sdkVersionErrorMessage);
                    finish();
                    return false;
                }
            }
            // Check the app authorization
            if (!CallerInfo.initialize(intent)) {
                CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                return false;
            }
        }
        if (intent.hasExtra(KEY_ORDER_ID)) {
            mOrderId = intent.getStringExtra(KEY_ORDER_ID);
        }

        // Registered here and removed in onDestroy.
        ProductList.addListener(this);
        return true;
    }

    @Override
    protected void start() {

            if (BillingResource.getInstance().isReady()) {
                showDialog(PURCHASE_HISTORY_DIALOG_ID);
            } else {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.init(null, null, true);
                mProgressDialog.show();
    
                // The listener removes itself on completion and opens the dialog on the UI thread.
                BillingResource.getInstance().addResourceDownloadListener(new BillingResource.ResourceDownloadListener() {
    
                    @Override
                    public void onComplete() {
                        BillingResource.getInstance().removeResourceDownloadListener(this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the progress dialog is no longer showing, the history
                                    // dialog is not opened.
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                        showDialog(PURCHASE_HISTORY_DIALOG_ID);
                                    }
                                } catch (Exception e) {
                                	GLog.printStackTrace(TAG, e);

                                }
                            }
                        });
                    }
                });
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PURCHASE_HISTORY_DIALOG_ID) {
            // The dialog gets the order id taken from the intent, and dismissing it finishes the
            // activity.
            mHistoryDialog = new PurchaseHistoryDialog(this, mOrderId);
            mHistoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            return mHistoryDialog;
        }
        // For any other id, the existing history dialog is returned, which may be null.
        return mHistoryDialog;
    }

    static void launch(Context context) {
        PurchaseHistoryActivity.launch(context, null);
    }

    static void launch(Context context, String orderId) {
        Bundle config = new Bundle();
        // Marks the launch as internal so that setup skips the version and caller checks.
        config.putBoolean(KEY_IS_INSIDE_CALL, true);
        if (orderId != null) {
            config.putString(KEY_ORDER_ID, orderId);
        }
        // No new-task flag is set, so the context should be an Activity.
        Intent intent = new Intent().setClass(context, PurchaseHistoryActivity.class).putExtras(config);
        context.startActivity(intent);
    }

    /* (non-Javadoc)
     * @see net.talveren.asdk.billing.ProductList.UpdateListener#onUpdate()
     */
    @Override
    public void onUpdate() {
        // refresh product name
        PurchaseDatabase database = new PurchaseDatabase(this);
        // Uses a short-lived database instance to fill in missing product names, then closes it.
        database.updateProductNames();    
        database.close();
        
        if (mHistoryDialog != null) {
            // The reload runs through runOnUiThread, whatever thread onUpdate is called on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHistoryDialog.reloadHistoryPage();
                }
            });
        }
    }
}
