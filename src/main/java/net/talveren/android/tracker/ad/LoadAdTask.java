/*
 * Runs one ad request on a background thread and reports the outcome to an AdCallback on the main
 * thread. doInBackground checks permissions and connectivity, calls AdHttpClient.execute, and
 * stores any exception in the error field. onPostExecute then reports either the campaign or the
 * stored error code, and onCancelled reports CANCELLED.
 */
package net.talveren.android.tracker.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.android.tracker.device.AdErrorCode;
import net.talveren.android.tracker.device.RequestHeaders;

public final class LoadAdTask extends AsyncTask<RequestHeaders, Void, AdCampaign> {
    protected Context context;
    protected AdHttpClient client;
    protected AdCallback callback;

    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    protected AdException error;
    protected RequestHeaders request;
    protected AdCampaign result;

    public LoadAdTask(Context context, AdCallback callback) {
        this.context = context;
        this.client = new AdHttpClient();
        this.error = null;
        this.result = null;

        this.callback = callback;
    }

    private AdCampaign loadAd(RequestHeaders... request) {
        // Only the first argument is used; calling with none throws
        // ArrayIndexOutOfBoundsException, which the generic catch turns into UNKNOWN.
        this.request = request[0];
        try {
            // Needs both permissions granted and an active network; the permission checks use the
            // tracker core's context, and the connectivity check uses this task's context.
            boolean available = TrackerCore.getInstance().getContext()
                    .checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                    && TrackerCore.getInstance().getContext()
                            .checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                    && ((ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo() != null;

            if (!available) {
                throw new AdException("",
                        AdErrorCode.NETWORK_UNAVAILABLE);
            }

            AdCampaign result = AdHttpClient.execute(this.request);
            return result;
        } catch (AdException e) {
            this.error = e;
        } catch (Exception e) {
            Log.w("LoadAdTask", e.toString());
            e.printStackTrace();
            this.error = new AdException(e, AdErrorCode.UNKNOWN);
        }

        return null;
    }

    @Override
    protected final AdCampaign doInBackground(RequestHeaders... request) {
        return loadAd(request);
    }

    @Override
    protected final void onPostExecute(AdCampaign result) {
        // A null result means failure; with no stored error it still reports UNKNOWN.
        this.result = result;
        if (result != null) {
            if (this.callback != null) {
                this.callback.onAdLoaded(result);
            }
        } else {
            if (this.callback != null) {
                if (this.error != null) {
                    this.callback.onError(this.error.getErrorCode());
                } else {
                    this.callback.onError(AdErrorCode.UNKNOWN);
                }
            }
        }
    }

    @Override
    protected final void onCancelled() {
        if (callback != null) {
            callback.onError(AdErrorCode.CANCELLED);
        }
    }
}
