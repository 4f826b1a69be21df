// Stand-in for the reward ad SDK: hands out the action that records each reward action sent.
package net.talveren.reward.sdk;

import android.content.Context;

public class GreeRewardFactory {

    public static GreeRewardAction getActionInstance(Context context) {
        return new GreeRewardAction();
    }

    public static String getVersion() {
        return "standin-1.0";
    }
}
