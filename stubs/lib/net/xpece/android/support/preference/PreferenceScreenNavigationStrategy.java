package net.xpece.android.support.preference;

import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/** Stand-in for xpece's PreferenceScreenNavigationStrategy: ReplaceFragment opens a nested screen as a new fragment. */
public abstract class PreferenceScreenNavigationStrategy {
    private PreferenceScreenNavigationStrategy() {}

    public static class ReplaceFragment {
        /** Builds the fragment that shows the screen with the given key. */
        public interface Callbacks {
            PreferenceFragmentCompat onBuildPreferenceFragment(String rootKey);
        }

        private final Callbacks callbacks;
        private final int animEnter, animExit, animPopEnter, animPopExit;

        public ReplaceFragment(Callbacks callbacks, int animEnter, int animExit, int animPopEnter, int animPopExit) {
            this.callbacks = callbacks;
            this.animEnter = animEnter;
            this.animExit = animExit;
            this.animPopEnter = animPopEnter;
            this.animPopExit = animPopExit;
        }

        /** Replaces the calling fragment with one built for the screen, on the back stack. */
        public void onPreferenceStartScreen(FragmentManager fragmentManager, PreferenceFragmentCompat caller, PreferenceScreen screen) {
            String key = screen.getKey();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(animEnter, animExit, animPopEnter, animPopExit)
                    .replace(caller.getId(), callbacks.onBuildPreferenceFragment(key), key)
                    .addToBackStack(key)
                    .commit();
        }

        /** Shows the nested screen named rootKey, when given, as the fragment's root. */
        public static void onCreatePreferences(PreferenceFragmentCompat fragment, String rootKey) {
            if (rootKey == null) return;
            Preference screen = fragment.findPreference(rootKey);
            if (screen instanceof PreferenceScreen) fragment.setPreferenceScreen((PreferenceScreen) screen);
        }
    }
}
