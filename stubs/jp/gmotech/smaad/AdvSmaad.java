// Stand-in for the ad network's conversion measurement SDK: records each conversion sent.
package jp.gmotech.smaad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdvSmaad {

    /**
     * The measurements whose conversion was sent, oldest first.
     */
    public static final List<AdvSmaad> sent = new ArrayList<AdvSmaad>();

    public final Activity activity;
    /**
     * Whether the account is identified with the conversion.
     */
    public boolean check;

    public AdvSmaad(Activity activity) {
        this.activity = activity;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void doConvNetwork() {
        synchronized (sent) {
            sent.add(this);
        }
    }
}
