package net.talveren.asdk.core.util;

import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.asdk.core.RR;

/**
 * The application's URL scheme (the app_url_scheme string) and the hosts the SDK's pages link to
 * under it, such as "greeapp112://wallet-deposit-history".
 */
public final class Scheme {

    private static final String WALLET_DEPOSIT_HISTORY_HOST = "wallet-deposit-history";

    public static String getAppScheme() {
        return TrackerCore.getInstance().getContext().getString(RR.string("app_url_scheme"));
    }

    /**
     * The scheme of the application running now; the same as getAppScheme().
     */
    public static String getCurrentAppScheme() {
        return getAppScheme();
    }

    /**
     * The host of the deposit history link: "<scheme>://wallet-deposit-history".
     */
    public static String getWalletDepositHistoryHost() {
        return WALLET_DEPOSIT_HISTORY_HOST;
    }
}
