// Stand-in for the ad network's conversion SDK: records each conversion tag sent.
package jp.adlantis.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static final AdManager instance = new AdManager();

    /**
     * Access codes of the conversion tags sent, oldest first.
     */
    public final List<String> sentConversionTags = new ArrayList<String>();

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized void sendConversionTag(Context context, String accessCode) {
        sentConversionTags.add(accessCode);
    }
}
