package net.talveren.android.tracker.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

/**
 * Loads the "Gree" SharedPreferences that the given PrefStore, under construction, reads and
 * writes.
 */
final class PreferencesLoader
	implements Callable<SharedPreferences>
{
	private final Context context;

	PreferencesLoader(PrefStore store, Context context)
	{
		this.context = context;
	}

	@Override
	public final SharedPreferences call()
	{
		return context.getSharedPreferences("Gree", Context.MODE_PRIVATE);
	}
}
