/*
 * Wraps the app's SharedPreferences for string and long storage. The constructor loads the
 * preferences through a PreferencesLoader on the calling thread, then uses reflection to check
 * whether Editor.apply exists. Writes use apply when it is available and commit otherwise. If
 * loading fails, prefs stays null: getString returns an empty string, getAll returns null,
 * getStringOrDefault returns its default and remove does nothing.
 */
package net.talveren.android.tracker.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PrefStore
{
	private SharedPreferences prefs = null;
	private boolean useApply = false;

	public PrefStore(final Context context)
	{
		FutureTask futureTask = new FutureTask(new PreferencesLoader(this, context));
		try
		{
			// run executes the loader on this thread, so get returns at once; a loader failure
			// surfaces as ExecutionException and leaves prefs null.
			futureTask.run();
			prefs = (SharedPreferences)futureTask.get();
		}
		catch (InterruptedException e)
		{
		}
		catch (ExecutionException e)
		{
		}
		try
		{
			// Probing by reflection avoids calling apply where the Editor class does not define
			// it.
			SharedPreferences.Editor.class.getMethod("apply", new Class[0]);
			useApply = true;
			return;
		}
		catch (NoSuchMethodException e)
		{
			useApply = false;
		}
	}

	private void commitEditor(SharedPreferences.Editor editor)
	{
		// apply saves to disk asynchronously, while commit blocks until the write finishes.
		if (useApply)
			editor.apply();
		else
			editor.commit();
	}

	public final String getString(String key)
	{
		if (prefs == null)
			return "";
		// An absent key gives null here, unlike the empty string returned when the preferences
		// failed to load.
		return prefs.getString(key, null);
	}

	public final Map getAll()
	{
		if (prefs == null)
			return null;
		return prefs.getAll();
	}

	public final void putLong(String key, long value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		commitEditor(editor);
	}

	public final void putString(String key, String value)
	{
		commitEditor(prefs.edit().putString(key, value));
	}

	public final void putAll(Map params)
	{
		SharedPreferences.Editor editor = prefs.edit();
		Iterator iterator = params.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			// Every value is cast to String, and all entries go through one editor so they are
			// saved in a single write.
			editor.putString(key, (String)params.get(key));
		}
		commitEditor(editor);
	}

	public final String getStringOrDefault(String key, String defaultValue)
	{
		if (prefs == null)
			return defaultValue;
		return prefs.getString(key, defaultValue);
	}

	public final void remove(String key)
	{
		if (prefs == null)
			return;
		commitEditor(prefs.edit().remove(key));
	}
}
