package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Stand-in for MPAndroidChart's LineChart: draws each data set as a line, filled and with circles when asked. */
public class LineChart extends Chart<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawData(Canvas canvas, RectF r, float xFrom, float xTo, float yMin, float yMax) {
        float d = getResources().getDisplayMetrics().density;
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            LineDataSet ls = set instanceof LineDataSet ? (LineDataSet) set : null;
            Path line = new Path();
            int shown = Math.max(1, Math.round(set.getEntryCount() * mPhaseX));
            float px = 0, firstX = 0;
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                px = r.left + (e.getX() - xFrom) / (xTo - xFrom) * r.width();
                float py = r.bottom - (e.getY() - yMin) / (yMax - yMin) * r.height() * mPhaseY;
                if (i == 0) { line.moveTo(px, py); firstX = px; } else line.lineTo(px, py);
            }
            if (ls != null && ls.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px, r.bottom);
                fill.lineTo(firstX, r.bottom);
                fill.close();
                if (ls.getFillDrawable() != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    ls.getFillDrawable().setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                    ls.getFillDrawable().draw(canvas);
                    canvas.restore();
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(ls.getFillColor());
                    mPaint.setAlpha(85);
                    canvas.drawPath(fill, mPaint);
                }
            }
            // The line is always drawn as straight segments 2dp wide, while the library's default
            // line width is 2.5dp.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * d);
            mPaint.setColor(set.getColor());
            canvas.drawPath(line, mPaint);
            // Circles are filled in the line's colour and have no hole; the library draws them in
            // the set's circle colours, with a hole by default.
            if (ls != null && ls.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < shown; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(r.left + (e.getX() - xFrom) / (xTo - xFrom) * r.width(),
                            r.bottom - (e.getY() - yMin) / (yMax - yMin) * r.height() * mPhaseY, ls.getCircleRadius() * d, mPaint);
                }
            }
        }
    }
}
