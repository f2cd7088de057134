package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for xpece's ColorPreference: an int colour chosen from android:entryValues (a colour array) named by
 * android:entries, picked in a list dialog.
 */
public class ColorPreference extends Preference {
    private CharSequence[] mNames;
    private int[] mColors = new int[0];
    private int mColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        mNames = a.getTextArray(0);
        int colorsId = a.getResourceId(1, 0);
        a.recycle();
        if (colorsId != 0) {
            TypedArray colors = context.getResources().obtainTypedArray(colorsId);
            mColors = new int[colors.length()];
            for (int i = 0; i < mColors.length; i++) mColors[i] = colors.getColor(i, 0);
            colors.recycle();
        }
    }

    public int getColor() { return mColor; }

    public int findIndexOfValue(int color) {
        for (int i = 0; i < mColors.length; i++) if (mColors[i] == color) return i;
        return -1;
    }

    public CharSequence getNameForColor(int color) {
        int i = findIndexOfValue(color);
        return i < 0 || mNames == null || i >= mNames.length ? null : mNames[i];
    }

    @Override
    protected void onClick() {
        CharSequence[] names = new CharSequence[mColors.length];
        for (int i = 0; i < names.length; i++) {
            CharSequence name = getNameForColor(mColors[i]);
            names[i] = name != null ? name : String.format("#%08X", mColors[i]);
        }
        new AlertDialog.Builder(getContext()).setTitle(getTitle())
                .setSingleChoiceItems(names, findIndexOfValue(mColor), (dialog, which) -> {
                    int color = mColors[which];
                    if (callChangeListener(color)) {
                        mColor = color;
                        persistInt(color);
                        notifyChanged();
                    }
                    dialog.dismiss();
                }).show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mColor = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }
}
