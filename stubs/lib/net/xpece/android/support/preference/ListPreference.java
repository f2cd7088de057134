package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for xpece's ListPreference: preference-v7's ListPreference (android:entries, entryValues, defaultValue). */
public class ListPreference extends android.support.v7.preference.ListPreference {
    public ListPreference(Context context) { super(context); }
    public ListPreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
