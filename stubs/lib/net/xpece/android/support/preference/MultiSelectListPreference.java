package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for xpece's MultiSelectListPreference: preference-v14's, which PreferenceFragmentCompat shows in a dialog. */
public class MultiSelectListPreference extends android.support.v14.preference.MultiSelectListPreference {
    public MultiSelectListPreference(Context context) { super(context); }
    public MultiSelectListPreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
