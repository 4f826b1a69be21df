package net.talveren.asdk.billing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.GLog;

/**
 * The billing screens' resources: the purchase history page, which ships in the assets. It is read
 * once, off the main thread, from the first getInstance() on; isReady() tells when it is there and
 * the download listeners hear it once.
 */
public final class BillingResource {
    private static final String TAG = "BillingResource";

    private static final String HISTORY_PAGE = "gree_purchase_history.html";

    /** Pause between two tries of repeat(). */
    private static final long REPEAT_INTERVAL_MILLIS = 5000;

    private static BillingResource sInstance;

    private final List<ResourceDownloadListener> mListeners = new ArrayList<ResourceDownloadListener>();
    private volatile String mHistoryData;

    public interface ResourceDownloadListener {
        void onComplete();
    }

    public static synchronized BillingResource getInstance() {
        if (sInstance == null) {
            sInstance = new BillingResource();
            sInstance.load(TrackerCore.getInstance().getContext());
        }
        return sInstance;
    }

    private void load(final Context context) {
        repeat(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                InputStream in = context.getAssets().open(HISTORY_PAGE);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, n);
                    }
                    mHistoryData = out.toString("UTF-8");
                } finally {
                    in.close();
                }
                notifyComplete();
                return true;
            }
        });
    }

    public boolean isReady() {
        return mHistoryData != null;
    }

    /**
     * The listener hears once the resources are ready; at once when they already are.
     */
    public void addResourceDownloadListener(ResourceDownloadListener listener) {
        synchronized (mListeners) {
            if (!isReady()) {
                mListeners.add(listener);
                return;
            }
        }
        listener.onComplete();
    }

    public void removeResourceDownloadListener(ResourceDownloadListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private void notifyComplete() {
        List<ResourceDownloadListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<ResourceDownloadListener>(mListeners);
        }
        for (ResourceDownloadListener listener : listeners) {
            listener.onComplete();
        }
    }

    /**
     * The purchase history page (HTML), or null while it is not ready.
     */
    public String getHistoryData() {
        return mHistoryData;
    }

    /**
     * Calls the task on a background thread until it returns true, pausing between tries. A try
     * that throws counts as false.
     */
    public static void repeat(final Callable<Boolean> task) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        if (Boolean.TRUE.equals(task.call())) {
                            return;
                        }
                    } catch (Exception e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    try {
                        Thread.sleep(REPEAT_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "BillingResource repeat");
        thread.setDaemon(true);
        thread.start();
    }
}
