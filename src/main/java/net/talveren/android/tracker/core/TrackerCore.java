/*
 * Holds the tracker's process-wide singleton and runs its start-up sequence. initialize builds the
 * instance, which fetches the WebView user agent on the main thread. It then seeds CoreData from a
 * copy of the caller's parameters, picks the server environment and builds the dependency
 * container. Next it writes the allowed parameters to both CoreData and the preference store, and
 * finally copies every stored preference back into CoreData. The static appContext and cached
 * preference store are shared by the static helpers.
 */
package net.talveren.android.tracker.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import net.talveren.android.tracker.device.Checks;
import net.talveren.android.tracker.device.ServerEndpoints;
import net.talveren.android.tracker.storage.PrefStore;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public final class TrackerCore
{
	String userAgent;
	Context context;
	private static Context appContext;
	private static boolean initialized = false;
	private static TrackerCore instance;
	private static PrefStore preferences;

	private TrackerCore(Context context)
	{
		this.context = context;
		appContext = context;
		// A WebView must be created on the main thread, so on other threads the load is posted and
		// userAgent stays null until the main looper runs it.
		Runnable userAgentLoader = new UserAgentLoader(this);
		Looper mainLooper = Looper.getMainLooper();
		boolean isMain = Thread.currentThread() == mainLooper.getThread();
		if (isMain)
		{
			userAgentLoader.run();
			return;
		}
		new Handler(mainLooper).post(userAgentLoader);
	}

	public static String getVersion()
	{
		return "1.1.1";
	}

	public static void initialize(Context context, TreeMap params)
	{
		Checks.verifyNotNull(context, "Null context when initialize GreeCore");
		Checks.verifyNotNull(params, "Null params when initialize GreeCore");
		instance = new TrackerCore(context);
		// A shallow copy, so CoreData works on its own map rather than the caller's.
		TreeMap<String, String> p = (TreeMap)params.clone();
		CoreData.initialize(context, p);
		// Configures the endpoints from CoreData's values before the container exists, since only
		// the static suffix is set here.
		ServerEndpoints.setEnvironment(CoreData.get("developmentMode"), CoreData.get("serverUrlSuffix"));
		// Must come before addParams and restoreParams, which fetch the PrefStore from the
		// container.
		Container.initialize(context);
		getInstance().addParams(CoreData.getParams());
		getInstance();
		// Copies every stored preference into CoreData, including keys saved by earlier launches
		// that were not passed this time.
		restoreParams();
	}

	public static boolean readConfigXml(Context context, TreeMap<String, String> data, int id) {

		// Flattens the XML: the first text after each start tag is stored under that tag's name,
		// nesting is ignored, and a repeated tag overwrites the earlier value. A parse error stops
		// reading and returns false but keeps the entries already read.
		XmlResourceParser parse = null;
		
		try {
			parse = context.getResources().getXml(id);
		} catch(Exception e) {
		}
		
		// getXml failures are swallowed above, so a missing resource returns false with data
		// untouched.
		if(parse == null) {
			return false;
		}
		
		boolean result = true;
		String key = null;
		try {
			int event = parse.getEventType();
			while (parse.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					key = parse.getName();
					break;
				case XmlPullParser.TEXT:
					if (key != null) {
						data.put(key, parse.getText());
						key = null;
					}
					break;
				default:
					break;
				}
				parse.next();
				event = parse.getEventType();
			}
		} catch (Exception e) {
			result = false;
		}

		parse.close();

		return result;
	}

	public static String getUserId()
	{
		// appContext is set by the constructor, so this needs initialize first; a user with no
		// saved id gets an empty string.
		SharedPreferences prefs = appContext.getSharedPreferences("Gree", 0);
		String userId = prefs.getString("userid", "");
		return userId;
	}

	public static TrackerCore getInstance()
	{
		if (instance == null)
			throw new RuntimeException("Not initialized Acme!");
		return instance;
	}

	/**
	 * Only keys passing KeyFilter reach CoreData and the preference store. Values are stored in
	 * their toString form, so an Integer 5 becomes "5", and all of them are written in one editor
	 * batch.
	 */
	private void addParams(Map paramsMap)
	{
		if (paramsMap == null)
			return;
		Iterator<String> iterator = paramsMap.keySet().iterator();
		TreeMap allowedParams = new TreeMap();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (KeyFilter.isAllowed(key))
			{
				String value = paramsMap.get(key).toString();
				CoreData.put(key, value);
				allowedParams.put(key, value);
			}
		}
		getPreferences().putAll(allowedParams);
	}

	private static void restoreParams()
	{
		Map map = getPreferences().getAll();
		if (map == null)
		{
			return;
		}
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			String value = map.get(key).toString();
			if (value == null)
			{
				continue;
			}
			CoreData.put(key, value);
		}
	}

	/**
	 * Fetched from the container on first use and cached in the static field afterwards.
	 */
	private static PrefStore getPreferences()
	{
		if (preferences == null)
			preferences = (PrefStore)Container.get(PrefStore.class);
		return preferences;
	}

	/**
	 * Returns the context in which the GreeCore is running.
	 * 
	 * @return the Android context
	 */
	public final Context getContext()
	{
		return context;
	}

	/**
	 * Returns the user agent in which the GreeCore is running.
	 * 
	 * @return the user agent
	 */
	public final String getUserAgent()
	{
		return userAgent;
	}
}
