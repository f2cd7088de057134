package net.xpece.android.support.preference;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.XpPreferenceInflater;

/**
 * Stand-in for xpece's XpPreferenceFragment: a PreferenceFragmentCompat whose subclasses build their screen in
 * onCreatePreferences2, and whose preference XML resolves plain tags to this package's preferences.
 */
public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(XpPreferenceInflater.inflateFromResource(getPreferenceManager(), preferencesResId, getPreferenceScreen()));
    }
}
