package net.talveren.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.TreeMap;
import java.util.UUID;

import net.talveren.android.tracker.core.Container;
import net.talveren.android.tracker.core.CoreData;
import net.talveren.android.tracker.core.DeviceIds;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.android.tracker.storage.PrefStore;

/**
 * Reads the configuration resource, and stores the values.
 */
final class TrackerConfig {

    private static SharedPreferences preferences = null;
    private static Context context;

    static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeHandler();

    public static void reset() {
    }

    /**
     * Set gender to store.
     * 
     * @param gender Gender to set
     */
    public static void setGender(int gender) {
        TrackerConfig.getStorage().putLong("gender", gender);
    }

    /**
     * Set birthday to store.
     * 
     * @param birthday Birthday to set
     */
    public static void setBirthday(String birthday) {
        TrackerConfig.getStorage().putString("birthday", birthday);
    }

    /**
     * Initialize and configuration store(with shared preference listener).
     * 
     * @param context Application context
     * @param key Key string given by client (replaced by the consumer key of the configuration if that one is set)
     * @return Always true
     */
    public static boolean initialize(Context context, String key) {
        // Must be set before readConfigXml, which reads this static context.
        TrackerConfig.context = context;

        preferences = TrackerConfig.context.getSharedPreferences("Gree", Context.MODE_PRIVATE);
        // SharedPreferences holds its listeners only weakly, so the listener is kept in a static
        // field to stay registered.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        TreeMap<String, String> config = new TreeMap<String, String>();

        String packageName = TrackerConfig.context.getPackageName();
        Resources resources = TrackerConfig.context.getResources();
        // getIdentifier returns 0 for a missing resource; readConfigXml then returns false and the
        // config stays empty.
        readConfigXml(config, resources.getIdentifier("gree_platform_configuration", "xml", packageName));
        TrackerCore.initialize(context, config);

        String keyFromPlatform = CoreData.get("consumerKey");

        // A consumer key from the platform configuration overrides the caller's key.
        if(keyFromPlatform != null && !keyFromPlatform.equals(key)) {
            key = keyFromPlatform;
        }

        // androidid
        TrackerConfig.getStorage().putString("androidid", DeviceIds.getAndroidId());

        // mac
        String mac = DeviceIds.getMacAddress();
        if (mac != null) {
            TrackerConfig.getStorage().putString("mac", mac);
        }

        // adsn
        String deviceId = null;
        boolean permitted = true;

        int permissionCheck = TrackerCore.getInstance().getContext()
                .checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
        // Without READ_PHONE_STATE, getDeviceId would throw SecurityException, so adsn is simply
        // not stored.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            permitted = false;

        if (permitted) {
            TelephonyManager telephonyManager = (TelephonyManager) TrackerCore.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }

        if (deviceId != null) {
            TrackerConfig.getStorage().putString("adsn", deviceId);
        }

        // platform uuid
        PrefStore storage = TrackerConfig.getStorage();
        String uuid = storage.getString("uuid");

        // Check if non-null or not
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
        }

        TrackerConfig.getStorage().putString("uuid", uuid);

        // consumer key
        TrackerConfig.getStorage().putString("consumer_key", key);

        // package version
        try {
            PackageInfo pInfo = TrackerConfig.context.getPackageManager().getPackageInfo(
                    TrackerConfig.context.getPackageName(), 0);
            TrackerConfig.getStorage().putString("app_version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // "0.0.0" is the fallback when the package cannot be found.
            TrackerConfig.getStorage().putString("app_version", "0.0.0");
        }

        return true;
    }

    /**
     * Read configuration xml.
     * 
     * @param data Configuration data
     * @param id Resource ID of configuration file
     * @return True if succeeded in reading xml
     */
    private static boolean readConfigXml(TreeMap<String, String> data, int id) {
        return TrackerCore.readConfigXml(context, data, id);
    }

    /**
     * Getter for store.
     */
    private static PrefStore getStorage() {
        return (PrefStore) Container.get(PrefStore.class);
    }
}
