package net.talveren.asdk.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's web view. Its pages send commands to Java through the JavaScript object "GreeCommand":
 *
 *     GreeCommand.send("see_more", JSON.stringify({offset: 10, limit: 10}));
 *     GreeCommand.send("contact_for_deposit", JSON.stringify({id: orderId}));
 *
 * The first argument names the command, the second is its parameters as JSON text (null or
 * invalid text gives empty parameters). Each command goes to every listener added with
 * addNewListener, on the thread the page calls from (not the main thread); unknown names are
 * logged and dropped.
 *
 * While attached to a window it reloads its page on the broadcast ACTION_SEND with the type
 * "GREEApp/Reload", which PurchaseActivity sends after a completed purchase.
 */
public class GreeWebView extends WebView {
    private static final String TAG = GreeWebView.class.getSimpleName();

    /** The name the command object has in the page. */
    public static final String COMMAND_OBJECT = "GreeCommand";

    private final List<WebViewPopupDialog.OnPopupCommandListener> mListeners =
            new CopyOnWriteArrayList<WebViewPopupDialog.OnPopupCommandListener>();

    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public GreeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Command(), COMMAND_OBJECT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(mReloadReceiver, IntentFilter.create(Intent.ACTION_SEND, "GREEApp/Reload"));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(mReloadReceiver);
        super.onDetachedFromWindow();
    }

    public void addNewListener(WebViewPopupDialog.OnPopupCommandListener listener) {
        mListeners.add(listener);
    }

    /**
     * The command object the pages call.
     */
    public class Command implements CommandInterface {

        @JavascriptInterface
        public void send(String name, String params) {
            JSONObject json;
            try {
                json = new JSONObject(params == null ? "{}" : params);
            } catch (JSONException e) {
                GLog.w(TAG, "command " + name + " with bad parameters: " + params);
                json = new JSONObject();
            }
            for (WebViewPopupDialog.OnPopupCommandListener listener : mListeners) {
                if ("see_more".equals(name)) {
                    listener.onSeeMore(this, json);
                } else if ("contact_for_deposit".equals(name)) {
                    listener.onContactForDeposit(this, json);
                } else {
                    GLog.w(TAG, "unknown command: " + name);
                }
            }
        }
    }
}
