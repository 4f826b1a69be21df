package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * The SDK's spinning progress dialog, over android.app.ProgressDialog: call init before show.
 */
public class ProgressDialog {
    private final android.app.ProgressDialog mDialog;

    public ProgressDialog(Context context) {
        mDialog = new android.app.ProgressDialog(context);
        mDialog.setIndeterminate(true);
    }

    /**
     * @param title the title, or null for none
     * @param message the message, or null for none
     * @param cancelable whether Back closes the dialog
     */
    public void init(CharSequence title, CharSequence message, boolean cancelable) {
        mDialog.setTitle(title);
        mDialog.setMessage(message);
        mDialog.setCancelable(cancelable);
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
