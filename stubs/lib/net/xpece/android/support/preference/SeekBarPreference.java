package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stand-in for xpece's SeekBarPreference: an int preference shown as a seek bar (android:max, android:min,
 * android:defaultValue), with an info text beside it and an extra SeekBar listener.
 */
public class SeekBarPreference extends Preference {
    private final int mMin, mMax;
    private int mValue;
    private CharSequence mInfo;
    private TextView mInfoView;
    private SeekBar.OnSeekBarChangeListener mListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_widget_seekbar);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        mMax = a.getInt(0, 100);
        mMin = a.getInt(1, 0);
        a.recycle();
    }

    public int getMin() { return mMin; }
    public int getMax() { return mMax; }
    public int getValue() { return mValue; }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) { mListener = listener; }

    /** Text shown beside the seek bar. */
    public void setInfo(CharSequence info) {
        mInfo = info;
        showInfo();
    }

    private void showInfo() {
        if (mInfoView == null) return;
        mInfoView.setText(mInfo);
        mInfoView.setVisibility(mInfo == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar bar = (SeekBar) holder.findViewById(R.id.seekbar);
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(mMax - mMin);
        bar.setProgress(mValue - mMin);
        bar.setEnabled(isEnabled());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + mMin;
                if (fromUser && value != mValue && callChangeListener(value)) {
                    mValue = value;
                    persistInt(value);
                }
                if (mListener != null) mListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStartTrackingTouch(seekBar);
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStopTrackingTouch(seekBar);
            }
        });
        mInfoView = (TextView) holder.findViewById(R.id.seekbar_value);
        showInfo();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mValue = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }
}
