package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Stand-in for MPAndroidChart's HorizontalBarChart (and BarChart): x runs bottom to top, bars grow to the right. */
public class HorizontalBarChart extends Chart<BarData> {
    private boolean mDrawValueAboveBar = true, mDrawBarShadow;

    public HorizontalBarChart(Context context) { super(context); }
    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }

    @Override
    protected void drawData(Canvas canvas, RectF r, float xFrom, float xTo, float yMin, float yMax) {
        float half = mData.getBarWidth() / 2;
        // the bars' own width widens the x range, as in the library
        xFrom -= half;
        xTo += half;
        mPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = r.bottom - (e.getX() + half - xFrom) / (xTo - xFrom) * r.height();
                float bottom = r.bottom - (e.getX() - half - xFrom) / (xTo - xFrom) * r.height();
                if (mDrawBarShadow) {
                    mPaint.setColor(set.getBarShadowColor());
                    canvas.drawRect(r.left, top, r.right, bottom, mPaint);
                }
                // Each bar is a single fill in the set's colour, starting at the content's left
                // edge; the library also draws borders, value texts and the separate segments of
                // stacked bars.
                mPaint.setColor(set.getColor());
                canvas.drawRect(r.left, top, r.left + (e.getY() - yMin) / (yMax - yMin) * r.width() * mPhaseY, bottom, mPaint);
            }
        }
    }
}
