// Stand-in for the reward ad SDK's action: records each action sent.
package net.talveren.reward.sdk;

import java.util.ArrayList;
import java.util.List;

public class GreeRewardAction {

    /**
     * Each action sent, oldest first: site id, advertisement, campaign id and return URL.
     */
    public static final List<Object[]> sent = new ArrayList<Object[]>();

    public void sendAction(int siteId, String advertisement, int campaignId, String returnUrl) {
        synchronized (sent) {
            sent.add(new Object[] { siteId, advertisement, campaignId, returnUrl });
        }
    }
}
