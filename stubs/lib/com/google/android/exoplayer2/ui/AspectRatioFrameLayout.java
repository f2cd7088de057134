package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for ExoPlayer's AspectRatioFrameLayout: a FrameLayout that shrinks to fit the video's aspect ratio. */
public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private int resizeMode = RESIZE_MODE_FIT;
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) { super(context); }
    public AspectRatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public int getResizeMode() { return resizeMode; }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    /** Sets the width / height ratio of the content. */
    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // Any resize mode other than FIT leaves the measured size unchanged here; ExoPlayer's
        // layout also handles fixed-width, fixed-height, fill and zoom modes.
        if (aspectRatio <= 0 || width == 0 || height == 0 || resizeMode != RESIZE_MODE_FIT) return;
        float viewRatio = (float) width / height;
        if (Math.abs(aspectRatio / viewRatio - 1) <= 0.01f) return;
        if (aspectRatio > viewRatio) height = (int) (width / aspectRatio);
        else width = (int) (height * aspectRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
