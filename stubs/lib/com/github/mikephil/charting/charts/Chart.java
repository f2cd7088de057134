package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's Chart and BarLineChartBase: a plain View that keeps its data, axes and
 * settings, and draws the data plainly inside the axes' range (subclasses draw the series).
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private OnChartGestureListener mGestureListener;
    private final float[] mExtraOffsets = new float[4];
    private boolean mDrawGridBackground = true, mDragEnabled = true, mScaleXEnabled = true, mScaleYEnabled = true,
            mDragDecelerationEnabled = true, mDoubleTapToZoomEnabled = true;
    private float mCenterX = Float.NaN;
    protected float mPhaseX = 1f, mPhaseY = 1f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return mData; }
    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public Description getDescription() { return mDescription; }
    public void setDescription(Description desc) { mDescription = desc; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    public OnChartGestureListener getOnChartGestureListener() { return mGestureListener; }
    public void setOnChartGestureListener(OnChartGestureListener l) { mGestureListener = l; }

    /** Extra space around the drawing, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left; mExtraOffsets[1] = top; mExtraOffsets[2] = right; mExtraOffsets[3] = bottom;
    }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    /**
     * These touch flags are only stored, since this stub handles no touches, while the library
     * drags, scales and zooms by them.
     */
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }
    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }
    public void setDragDecelerationEnabled(boolean enabled) { mDragDecelerationEnabled = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }

    /** Zooms by the given factors (the centre point is not used by this stand-in). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.zoom(scaleX, scaleY);
        invalidate();
    }

    /** Shows the zoomed x range centred on xValue. */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        // Only x is followed and yValue and axis are ignored; the library also centres the visible
        // y range on yValue.
        mCenterX = xValue;
        invalidate();
    }

    /** Recomputes the data's and the axes' ranges after the data changed. */
    public void notifyDataSetChanged() {
        if (mData == null) return;
        mData.notifyDataChanged();
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        // Both y axes take the joint y range of every set with no margin; by default the library
        // gives each axis only the sets on its own side and adds 10% space above and below.
        mAxisLeft.calculate(Math.min(0f, mData.getYMin()), mData.getYMax());
        mAxisRight.calculate(Math.min(0f, mData.getYMin()), mData.getYMax());
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(durationMillisX, true);
        animatePhase(durationMillisY, false);
    }

    public void animateY(int durationMillis) { animatePhase(durationMillis, false); }

    private void animatePhase(int duration, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            if (x) mPhaseX = (float) a.getAnimatedValue(); else mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the series are drawn, with no grid, axis lines, labels, legend, description or
        // value texts, all of which the library draws by its settings.
        if (mData == null || mData.getDataSetCount() == 0) return;
        float d = getResources().getDisplayMetrics().density;
        RectF content = new RectF(getPaddingLeft() + mExtraOffsets[0] * d, getPaddingTop() + mExtraOffsets[1] * d,
                getWidth() - getPaddingRight() - mExtraOffsets[2] * d, getHeight() - getPaddingBottom() - mExtraOffsets[3] * d);
        if (content.width() <= 0 || content.height() <= 0) return;
        float xMin = mXAxis.getAxisMinimum(), xMax = mXAxis.getAxisMaximum();
        float span = (xMax - xMin) / mViewPortHandler.getScaleX();
        float from = Float.isNaN(mCenterX) ? xMin : Math.max(xMin, Math.min(xMax - span, mCenterX - span / 2));
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas, content, from, from + span, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        canvas.restore();
    }

    /** Draws the data sets into content, which shows x in [xFrom, xTo] and y in [yMin, yMax]. */
    protected abstract void drawData(Canvas canvas, RectF content, float xFrom, float xTo, float yMin, float yMax);
}
