/*
 * Derives the API base URL and host name from a chosen environment. setEnvironment turns an
 * environment name and app suffix into a static host suffix, or switches to custom mode. getApiUrl
 * and getHost combine that suffix with a front-end prefix read from the container's preference
 * store, with a default when none is saved. HTTPS is chosen only for the empty suffix. All state
 * is static, and the suffix is empty until setEnvironment runs.
 */
package net.talveren.android.tracker.device;

import net.talveren.android.tracker.core.Container;
import net.talveren.android.tracker.storage.PrefStore;

public final class ServerEndpoints
{
	private static boolean custom = false;

	public static String getApiUrl()
	{
		if (custom)
			return cachedPrefix;
		boolean secure = false;
		// Only the empty, production suffix asks for HTTPS; buildUrl checks the suffix again
		// before using it.
		if (suffix.equals(""))
			secure = true;
		String sServerFrontendApi = getPreferences().getStringOrDefault("serverFrontendApi", "api-st");
		String url = buildUrl(sServerFrontendApi, secure);
		return url;
	}

	public static String buildUrl(String prefix, boolean secure)
	{
		String host = hostFor(prefix);
		if (secure && suffix.length() == 0)
			return "https://" + host + "/";
		return "http://" + host + "/";
	}

	private static void setSuffix(String givenSuffix)
	{
		if (givenSuffix == null)
			throw new RuntimeException("Pass the suffix strings for your application!");

		// Lowercased first, so "Sandbox" and "SB" both become "-sb" and "Production" becomes an
		// empty suffix; any other value is kept in lowercase.
		suffix = givenSuffix.toLowerCase();
		if (suffix.equals("sandbox") || (suffix.equals("sb")))
			suffix = "-sb";
		else if (suffix.equals("production") || (suffix.equals("")))
			suffix = "";
	}

	/**
	 * A null env means production. For example, staging with suffix "Abc" yields "-abc", and
	 * develop with "abc" yields "-dev-abc.dev", which also selects the development domain in
	 * hostFor. An unknown env such as "sb" is passed to setSuffix itself.
	 */
	public static void setEnvironment(String env, String suffix)
	{
		if (env == null)
			env = "production";
		if (env.equals("develop"))
			setSuffix("-dev-" + suffix + ".dev");
		else if (env.equals("developSandbox"))
			setSuffix("-sb-dev-" + suffix + ".dev");
		else if (env.equals("stagingSandbox"))
			setSuffix("-sb" + suffix);
		else if (env.equals("staging"))
			setSuffix("-" + suffix);
		else if (env.equals("sandbox"))
			setSuffix("-sb");
		else if (env.equals("custom"))
			custom = true;
		else
			setSuffix(env);
	}

	public static String getHost()
	{
		PrefStore preferences = getPreferences();
		String serverFrontendApi = "serverFrontendApi";
		String defaultFrontendApi = "api-st";
		String frontendApi = preferences.getStringOrDefault(serverFrontendApi, defaultFrontendApi);
		return hostFor(frontendApi);
	}

	/**
	 * Joins prefix, suffix, a dot and a base domain. With an empty prefix the leading dash is
	 * dropped, so suffix "-sb" gives "sb." plus the domain, while prefix "api-st" gives
	 * "api-st-sb.". A suffix ending in ".dev" selects the development domain.
	 */
	private static String hostFor(String frontendApi)
	{
		String dropDash = suffix;
		if ((frontendApi.equals("")) && (suffix.startsWith("-")))
			dropDash = suffix.substring(1);
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append(frontendApi).append(dropDash).append(".");
		String host;
		if (suffix.endsWith(".dev"))
		{
			host = "acme-dev.example";
		}
		else
		{
			host = "acme.example";
		}
		return localStringBuilder.append(host).toString();
	}

	/**
	 * Looked up from the container on every call, so Container.initialize must have run first.
	 */
	private static PrefStore getPreferences()
	{
		Class cls = PrefStore.class;
		PrefStore prefServer = (PrefStore)Container.get(cls);
		return prefServer;
	}

	private static String suffix = "";
	private static String cachedPrefix = "";
}
