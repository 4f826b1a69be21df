/*
 * Holds one parsed ad-server response as three JSON sections (meta, ad area, campaign) and answers
 * image and link lookups for the loaded campaign in the current screen orientation. parseResponse
 * replaces all three sections and writes the meta's "cstore" object to a private file.
 * selectCampaign then records the campaign id the caller will use and resolves its insti id. The
 * URL, offset and href getters check that the requested id matches the campaign's "id" and read
 * from campaign.insti.<orientation>. A mismatched id gives null, while a missing key is caught and
 * gives null, -1 or, for the frame offset, its default pair.
 */
package net.talveren.android.tracker.ad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdCampaign {
    /**
     * The raw "meta" section of the last response; only its "cstore" entry is used here, by
     * saveCampaignStore.
     */
    private JSONObject meta;
    private JSONObject adArea;
    private JSONObject campaign;
    /**
     * The id chosen through selectCampaign, or -1 until then; openInstiUrl uses it, and it need
     * not equal the id inside the campaign JSON.
     */
    private int campaignId;
    /**
     * Set by selectCampaign to the campaign's insti id for the current orientation, or -1 when the
     * id differs or a key is missing.
     */
    private int instiId;

    public AdCampaign() {
        this.meta = new JSONObject();
        this.adArea = new JSONObject();
        this.campaign = new JSONObject();
        this.campaignId = -1;
        this.instiId = -1;
    }

    /**
     * Reads "id" straight from the loaded campaign JSON, or -1 when absent; AdView feeds this
     * value into selectCampaign.
     */
    public final int getLoadedCampaignId(){
        int campaignId = -1;
        try {
            campaignId = campaign.getInt("id");
        } catch (JSONException e) {
        }
        return campaignId;
    }

    /**
     * True only after a response whose campaign object carries an "id"; AdViewCallback treats
     * false as "no ad".
     */
    public final boolean hasCampaign() {
        return this.campaign != null && this.campaign.has("id");
    }

    /**
     * Looks up the click-through href under the current orientation; it returns null when there is
     * no campaign, the id differs or any key is missing.
     */
    private String getInstiHref(int campaignID) {
        try {
            String instiHref = null;
            if (this.campaign == null) {
                return instiHref;
            }
            if (campaignID == this.campaign.getInt("id")) {
                instiHref = this.campaign.getJSONObject("insti")
                        .getJSONObject(getOrientationName()).getString("href");
            }
            return instiHref;
        } catch (JSONException e) {
        }
        return null;
    }
    /**
     * Every per-orientation lookup keys off this name; DeviceInfo.getScreenOrientation reports any
     * non-portrait configuration as landscape, so such screens read the "landscape" entry.
     */
    private static String getOrientationName() {
        if (Configuration.ORIENTATION_LANDSCAPE == DeviceInfo.getScreenOrientation()) {
            return "landscape";
        }
        if (Configuration.ORIENTATION_PORTRAIT == DeviceInfo.getScreenOrientation()) {
            return "portrait";
        }
        return null;
    }

    /**
     * Reads the insti id from the ad area section, whereas getSelectedInstiId reports the one
     * taken from the campaign section.
     */
    public final int getInstiId() {
        int instId = -1;
        try {
            instId = adArea.getJSONObject("insti").getInt("id");
        } catch (JSONException e) {
        }
        return instId;
    }

    public final int getCampaignId() {
        return this.campaignId;
    }

    public final int getSelectedInstiId() {
        return this.instiId;
    }

    /**
     * Returns campaign.insti.<orientation>.src when the id matches; a mismatch is logged and gives
     * null. The button and frame getters below follow the same pattern with the "button" and
     * "frame" keys.
     */
    public final String getSrcUrl(int campaignId) {
        try {
            String url = null;
            if (this.campaign != null && campaignId == campaign.getInt("id")) {
                url = campaign.getJSONObject("insti")
                        .getJSONObject(AdCampaign.getOrientationName())
                        .getString("src");
            } else {
                Log.e("TrackerLog", "No valid URL of campaign id "
                        + campaignId);
            }
            return url;
        } catch (JSONException e) {
        }
        return null;

    }

    public final String getButtonUrl(int campaignId) {
        try {
            String url = null;
            if (this.campaign != null && campaignId == campaign.getInt("id")) {
                url = campaign.getJSONObject("insti")
                        .getJSONObject(AdCampaign.getOrientationName())
                        .getString("button");
            } else {
                Log.e("TrackerLog", "No valid URL of campaign id "
                        + campaignId);
            }
            return url;
        } catch (JSONException e) {
        }
        return null;
    }

    public final String getFrameUrl(int campaignId) {
        try {
            String url = null;
            if (this.campaign != null && campaignId == campaign.getInt("id")) {
                url = campaign.getJSONObject("insti")
                        .getJSONObject(AdCampaign.getOrientationName())
                        .getString("frame");
            } else {
                Log.e("TrackerLog", "No valid URL of campaign id "
                        + campaignId);
            }
            return url;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Wraps meta.cstore as {"cstore": ...} and overwrites cstore.json in app-private storage; it
     * returns false if meta has no cstore object or the write fails.
     */
    private boolean saveCampaignStore() {
        try {
            JSONObject stores = new JSONObject();
            stores.put("cstore", this.meta.getJSONObject("cstore"));
            FileOutputStream outStream = null;
            outStream = GreeServiceTracker.getInstance().getContext()
                    .openFileOutput("cstore.json", Context.MODE_PRIVATE);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    outStream));
            // The finally block closes the writer and the stream even when the write throws, so
            // the file handle is released.
            try {
                writer.write(stores.toString());
                writer.flush();
            } finally {
                writer.close();
                outStream.close();
            }

            return true;
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Must follow selectCampaign, since it uses that stored id; it does nothing when no href
     * resolves and otherwise opens the href with a VIEW intent.
     */
    public final void openInstiUrl(final Context ctx) {
        String href = getInstiHref(this.campaignId);
        if (href == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
        ctx.startActivity(intent);
    }

    /**
     * Multiplies the orientation's frameoffset x and y by its integer buttonscale, e.g. x=4, y=-3,
     * buttonscale=2 gives {8, -6}. A mismatched id returns null, but a JSON error returns the
     * array as filled so far, starting from {9, -9}.
     */
    public final int[] getFrameOffset(int campaignId) {
        int[] val = {
                9, -9
        };
        try {
            if (this.campaign != null && campaignId == campaign.getInt("id")) {
                JSONObject json = this.campaign.getJSONObject("insti")
                        .getJSONObject(AdCampaign.getOrientationName())
                        .getJSONObject("frameoffset");
                int buttonScale = this.campaign.getJSONObject("insti")
                        .getJSONObject(AdCampaign.getOrientationName())
                        .getInt("buttonscale");
                val[0] = (json.getInt("x") * buttonScale);
                val[1] = (json.getInt("y") * buttonScale);
            } else {
                Log.e("TrackerLog", "No valid URL of campaign id "
                        + campaignId);
                return null;
            }
            return val;
        } catch (JSONException e) {
        }
        return val;
    }

    /**
     * The id is stored even when it does not match the loaded campaign, and instiId is reset first
     * so a failed lookup never keeps an earlier campaign's value.
     */
    public final void selectCampaign(int campaignId) {
        this.campaignId = campaignId;
        this.instiId = -1;
        try {
            if ((this.campaign != null)
                    && (this.campaign.getInt("id") == campaignId)) {
                this.instiId = this.campaign.getJSONObject("insti")
                        .getJSONObject(getOrientationName()).getInt("id");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * An absent section becomes an empty object, so stale data from an earlier response is
     * dropped. If a present section is not an object, fields assigned before it keep the new
     * values, later ones keep the old ones and cstore is not saved.
     */
    public final void parseResponse(JSONObject json) {
        try {
            this.meta = (json.has("meta") ? json.getJSONObject("meta")
                    : new JSONObject("{}"));
            this.adArea = (json.has("adarea") ? json.getJSONObject("adarea")
                    : new JSONObject("{}"));
            this.campaign = (json.has("campaign") ? json
                    .getJSONObject("campaign") : new JSONObject("{}"));

            // Runs only after all three sections parse; its result is ignored, so a failed save is
            // silent.
            saveCampaignStore();
        } catch (JSONException e) {
            Log.e("TrackerLog", "Illegal Response Format : " + json.toString());
        }
    }

    /**
     * Joins the meta and campaign text back to back with no separator, e.g. {"cstore":{}}{"id":5}.
     */
    public final String toJsonString() {
        return this.meta.toString() + this.campaign.toString();
    }

    private final String emptyJson = "{}";
}
