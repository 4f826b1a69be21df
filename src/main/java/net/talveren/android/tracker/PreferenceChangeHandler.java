package net.talveren.android.tracker;

import android.content.SharedPreferences;

import net.talveren.android.tracker.core.CoreData;

/**
 * Keeps CoreData up to date with the "Gree" preferences: TrackerCore copies every stored value
 * into it at start, and this copies each value changed later.
 */
final class PreferenceChangeHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A removed key or a cleared store leaves the copy as it was.
        Object value = preferences.getAll().get(key);
        if (key != null && value != null) {
            CoreData.put(key, value.toString());
        }
    }
}
