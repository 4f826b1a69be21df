/*
 * Static helpers that gather device and app facts for ad requests and keep track of cached images.
 * buildMeta assembles the request "meta" object from stored preferences, build constants, screen
 * metrics and root checks, encoding the device block into an identifier string. getSignature signs
 * a request body with the stored consumer key. The two cache checks compare a stored URL with a
 * new one and delete the cached file when they differ. Preferences come from the PrefStore held in
 * Container, which must be registered before any of these run.
 */
package net.talveren.android.tracker.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.Container;
import net.talveren.android.tracker.core.CoreData;
import net.talveren.android.tracker.core.TrackerCore;
import net.talveren.android.tracker.storage.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
	/**
	 * Stale when no URL is stored, the URL changed or btn_cache.png is missing; a stale result
	 * also clears the stored URL and the file, so the caller re-downloads and then calls
	 * setButtonUrl.
	 */
	public static boolean isButtonCacheStale(String url, Context context) {
		String storedUrl = getPreferenceStore().getStringOrDefault(
				"button_url", null);
		if (storedUrl == null) {
			return true;
		} else {
			File btnCacheFile = new File(context.getFilesDir()
					+ "/btn_cache.png");
			// ボタンURLの更新がなく、ファイルのキャッシュが
			// あるなら更新しない
			if (storedUrl.equals(url) && btnCacheFile.exists()) {
				return false;
			} else {
				getPreferenceStore().remove("button_url");
				btnCacheFile.delete();
				return true;
			}
		}
	}
	private static PrefStore getPreferenceStore() {
		return (PrefStore) Container.get(PrefStore.class);
	}
	/**
	 * Returns null when the package is not installed; buildMeta uses this as a presence test.
	 */
	private static PackageInfo getPackageInfo(Context context, String target) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(target, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {

		}

		return packageInfo;
	}

	/**
	 * Returns null for null input or when toString throws.
	 */
	public static String safeToString(Object obj) {
		String result = null;
		try {
			result = obj.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Base64 (NO_WRAP) of SHA-256 over "tracker" + stored consumer_key + body. The 32-byte
	 * digest always gives 44 characters. Returns null only if SHA-256 is unavailable.
	 */
	public static String getSignature(String body) {
		byte[] data = null;
		String base64 = null;

		try {
			data = ("tracker" + getPreferenceStore().getString("consumer_key") + body).getBytes();
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] inbin = sha256.digest(data);

			base64 = Base64.encodeToString(inbin, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
		}
		return base64;
	}

	/**
	 * Reads the tracker core context's configuration; any value other than portrait, such as
	 * undefined or square, is reported as landscape.
	 */
	public static int getScreenOrientation() {

		Context cnt = TrackerCore.getInstance().getContext();

		Configuration config = cnt.getResources().getConfiguration();
		int orientation = 0;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}
	/**
	 * Lists full-width symbols that sit 0xFEE0 above their ASCII forms, plus the minus sign, which
	 * toHalfWidth excludes from the shift and maps on its own.
	 */
	private static boolean isFullWidthPunctuation(char c) {
		char fwps[] = { '！', '＃', '＄', '％', '＆', '（', '）', '＊', '＋', '，',
				'−', '．', '／', '：', '；', '＜', '＝', '＞', '？', '＠', '［', '］',
				'＾', '＿', '｛', '｜', '｝' };

		for (char fwp : fwps) {
			if (fwp == c) {
				return true;
			}
		}
		return false;
	}
	// 文字を半角に変換する
	public static String toHalfWidth(String s) {
		// Full-width letters, digits and listed symbols shift down by 0xFEE0, e.g. 'Ａ' (U+FF21)
		// becomes 'A' (U+0041); the minus sign becomes '-', the full-width yen becomes U+00A5 and
		// everything else passes through.
		char[] cs = s.toCharArray();
		StringBuilder sb = new StringBuilder();

		for (char c : cs) {
			if (('Ａ' <= c && c <= 'Ｚ') || ('ａ' <= c && c <= 'ｚ')
					|| ('０' <= c && c <= '９') || (c != '−' && isFullWidthPunctuation(c))) {
				sb.append((char) (c - 0xFEE0));
			} else if ('−' == c) {
				sb.append('-');
			} else if ('￥' == c) {
				sb.append((char) 0x00A5);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// metaの作成
	public static JSONObject buildMeta() {
		// Builds {"meta": {identifier, consumer, environment}}; any JSONException returns null for
		// the whole object.
		JSONObject json = new JSONObject();
		JSONObject mData = new JSONObject();
		JSONObject inData = new JSONObject();
		JSONObject device = new JSONObject();
		JSONObject account = new JSONObject();
		JSONObject consumer = new JSONObject();
		JSONObject environment = new JSONObject();
		PrefStore preferenceStore = getPreferenceStore();
		try {
			// identifierに必要な値
			device.put("androidid", preferenceStore.getString("androidid"));
			// mac and adsn go in only when stored, while androidid is always put.
			String mac = preferenceStore.getString("mac");
			if (mac != null) {
				device.put("mac", mac);
			}
			String adsn = preferenceStore.getString("adsn");
			if (adsn != null) {
				device.put("adsn", adsn);
			}
			inData.put("device", device);

			// Acountに必要な値
			String userId = TrackerCore.getUserId();
			// The account block is added only for a non-empty user id.
			if (userId != null && !userId.equals("")) {
				account.put("gree_sns_id", userId);
				inData.put("account", account);
			}

			consumer.put("consumer_key",
					preferenceStore.getString("consumer_key"));
			// The device and account JSON is Base64-encoded, reversed, then ROT13-shifted into
			// "identifier"; recovering it means ROT13 again, reversing, then Base64-decoding.
			String asciiKey = Base64.encodeToString(inData.toString()
					.getBytes(), Base64.NO_WRAP);
			mData.put("identifier", rot13(new StringBuffer(asciiKey).reverse()
					.toString()));

			mData.put("consumer", consumer);
			// enviromentに必要な値
			environment.put("platform", "android");
			environment.put("os_version", android.os.Build.VERSION.RELEASE);
			environment.put("app_version",
					preferenceStore.getString("app_version"));
			environment.put("sdk_version", TrackerCore.getVersion());
			environment.put("model_name", android.os.Build.MODEL);
			// Resolution is always reported portrait-first, e.g. landscape metrics of 1920x1080
			// give resolution_x 1080 and resolution_y 1920.
			int orientation = getScreenOrientation();
			DisplayMetrics metrics = GreeServiceTracker.getInstance()
					.getContext().getResources().getDisplayMetrics();
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				environment.put("resolution_x", metrics.widthPixels);
				environment.put("resolution_y", metrics.heightPixels);
			} else {
				environment.put("resolution_x", metrics.heightPixels);
				environment.put("resolution_y", metrics.widthPixels);
			}
			// True when the CoreData flag "enableFakeRootedDevice" is "true", when either listed
			// su file exists, or when the listed superuser package is installed.
			environment.put("compromised", ("true".equals(CoreData
					.get("enableFakeRootedDevice"))
					|| (new File("/system/bin/su")).exists()
					|| (new File("/system/app/Superuser.apk")).exists() || getPackageInfo(
					TrackerCore.getInstance().getContext(),
					"com.noshufou.android.su") != null));

			mData.put("environment", environment);
			json.put("meta", mData);
		} catch (JSONException e1) {

			return null;
		}
		return json;
	}

	/**
	 * Same rule as isButtonCacheStale, applied to the frame_url key and frame_cache.9.png.
	 */
	public static boolean isFrameCacheStale(String url, Context context) {
		String frameUrl = getPreferenceStore().getStringOrDefault("frame_url",
				null);
		if (frameUrl == null) {
			return true;
		} else {
			File frameCache = new File(context.getFilesDir()
					+ "/frame_cache.9.png");
			if (frameUrl.equals(url) && frameCache.exists()) {
				return false;
			} else {
				getPreferenceStore().remove("frame_url");
				frameCache.delete();
				return true;
			}
		}
	}

	public static void setButtonUrl(String url) {
		getPreferenceStore().putString("button_url", url);
	}

	public static void setFrameUrl(String url) {
		getPreferenceStore().putString("frame_url", url);
	}

	/**
	 * Rotates only ASCII letters by 13 and leaves Base64's digits, '+', '/' and '=' unchanged;
	 * applying it twice restores the input.
	 */
	private static String rot13(String s) {
		String ret = "";
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M'))
				c += 13;
			else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z'))
				c -= 13;

			ret += (char) c;
		}
		return ret;
	}

}
