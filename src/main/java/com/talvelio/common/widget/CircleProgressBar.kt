/*
 * Draws a circular progress ring: an outlined light grey track, an accent arc for progress out of
 * max starting at the top, and centred text. Each setter stores its value and invalidates, so
 * onDraw recomputes every size from the current fields and the view's bounds. Sizes are held in
 * pixels, converted from sp and dp once at construction.
 */
package com.talvelio.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity

/** A ring that fills with progress of max, with a centre text (the percentage when none) and a bottom text. */
class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
{
    private var text: String? = null
    private var bottomText: String? = null
    private var progress = 0
    private var max = 100
    /**
     * In pixels; setTextSize takes pixels too, not sp.
     */
    private var mTextSize = Px(TypedValue.COMPLEX_UNIT_SP, 22f)

    val textSize: Float get() = mTextSize
    var bottomTextSize = Px(TypedValue.COMPLEX_UNIT_SP, 14f)
        set(value) { field = value; invalidate() }
    var progressThickness = Px(TypedValue.COMPLEX_UNIT_DIP, 6f)
        set(value) { field = value; invalidate() }
    var progressBackgroundThickness = Px(TypedValue.COMPLEX_UNIT_DIP, 6f)
        set(value) { field = value; invalidate() }
    var progressBackgroundStrokeThickness = Px(TypedValue.COMPLEX_UNIT_DIP, 1f)
        set(value) { field = value; invalidate() }

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.DKGRAY }
    private val oval = RectF()
    private val accent = ZActivity.GetThemeColor(context, R.attr.colorAccent)

    private fun Px(unit: Int, v: Float) = TypedValue.applyDimension(unit, v, resources.displayMetrics)

    fun setText(text: String?) { this.text = text; invalidate() }

    fun setBottomText(text: String) { bottomText = text; invalidate() }

    fun SetProgress(p: Int) { progress = p; invalidate() }

    fun setMax(max: Int) { this.max = max; invalidate() }

    fun setTextSize(size: Float) { mTextSize = size; invalidate() }

    fun setFont(tf: Typeface) { textPaint.typeface = tf; invalidate() }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The radius leaves room for half the wider stroke so the ring stays inside the padding.
        // Example: a 200 px square with no padding, 12 px progress and a 12 px track with 2 px
        // outlines gives 100 - 16 / 2 = 92.
        val radius = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f -
                Math.max(progressThickness, progressBackgroundThickness + 2 * progressBackgroundStrokeThickness) / 2f
        // A view too small for the strokes draws nothing, texts included.
        if (radius <= 0f) return
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // the background ring, outlined by a thin stroke on both edges
        if (progressBackgroundStrokeThickness > 0f)
        {
            ringPaint.color = Color.LTGRAY
            // Drawn wider under the track so a grey edge of progressBackgroundStrokeThickness
            // shows on each side of it.
            ringPaint.strokeWidth = progressBackgroundThickness + 2 * progressBackgroundStrokeThickness
            canvas.drawOval(oval, ringPaint)
        }
        ringPaint.color = Color.argb(255, 238, 238, 238)
        ringPaint.strokeWidth = progressBackgroundThickness
        canvas.drawOval(oval, ringPaint)

        // Clamped to 0..1, and 0 when max is not positive; 37 of 50 gives 0.74, a 266.4 degree arc
        // and the text 74%.
        val fraction = if (max > 0) Math.min(1f, Math.max(0f, progress.toFloat() / max)) else 0f
        ringPaint.color = accent
        ringPaint.strokeWidth = progressThickness
        // -90 degrees is twelve o'clock; the positive sweep runs clockwise.
        canvas.drawArc(oval, -90f, 360f * fraction, false, ringPaint)

        textPaint.textSize = mTextSize
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on cy.
        canvas.drawText(text ?: "${Math.round(fraction * 100)}%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        bottomText?.let {
            textPaint.textSize = bottomTextSize
            // The bottom text's baseline sits halfway between the centre and the ring's bottom.
            canvas.drawText(it, cx, cy + radius / 2, textPaint)
        }
    }
}
