package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's BarEntry: a bar, possibly stacked from several values. */
public class BarEntry extends Entry {
    private float[] mYVals;

    public BarEntry(float x, float y) { super(x, y); }

    public float[] getYVals() { return mYVals; }

    /** Sets the stacked values; the bar's y is their sum. */
    public void setVals(float[] vals) {
        mYVals = vals;
        float sum = 0f;
        if (vals != null) for (float v : vals) sum += v;
        setY(sum);
    }
}
