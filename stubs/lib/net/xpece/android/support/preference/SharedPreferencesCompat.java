package net.xpece.android.support.preference;

import android.content.SharedPreferences;

import java.util.Set;

/** Stand-in for xpece's SharedPreferencesCompat: string sets through SharedPreferences.getStringSet. */
public final class SharedPreferencesCompat {
    private SharedPreferencesCompat() {}

    public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }
}
