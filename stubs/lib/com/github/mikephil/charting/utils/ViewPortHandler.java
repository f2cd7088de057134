package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart's ViewPortHandler: keeps the chart's zoom. */
public class ViewPortHandler {
    private float mScaleX = 1f, mScaleY = 1f;

    public float getScaleX() { return mScaleX; }
    public float getScaleY() { return mScaleY; }

    /** Multiplies the zoom, never below 1 (the whole data range). */
    public void zoom(float scaleX, float scaleY) {
        mScaleX = Math.max(1f, mScaleX * scaleX);
        mScaleY = Math.max(1f, mScaleY * scaleY);
    }
}
