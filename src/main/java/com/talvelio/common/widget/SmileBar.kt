/*
 * Draws five faces in equal cells, fills the first rating faces with the accent colour, and maps
 * touch position to a rating. The rating setter clamps to 0..5 and redraws, so touch handling can
 * assign raw values. Release also fires performClick, so click listeners learn of the choice.
 */
package com.talvelio.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity

/** A 1..5 rating shown as five faces from sad to happy; 0 means nothing chosen. Touch picks a face. */
class SmileBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
{
    var rating: Int = 0
        set(value) { field = Math.max(0, Math.min(COUNT, value)); invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mouth = Path()
    private val accent = ZActivity.GetThemeColor(context, R.attr.colorAccent)
    /**
     * Each face asks for 48 dp; onMeasure wants five of these wide and one tall, within what the
     * parent allows.
     */
    private val faceSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        setMeasuredDimension(View.resolveSize(faceSize * COUNT, widthMeasureSpec), View.resolveSize(faceSize, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        if (!isEnabled || width == 0) return false
        when (event.action)
        {
            // Example: width 500 and x 230 give 2.3, so face 3; a drag past the right edge clamps
            // to 5, and one far enough left of the view clamps to 0.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> rating = (event.x * COUNT / width).toInt() + 1
            MotionEvent.ACTION_UP ->
            {
                rating = (event.x * COUNT / width).toInt() + 1
                performClick()
            }
        }
        // Consuming every event while enabled keeps the gesture's move and up events coming to
        // this view.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        val cell = width.toFloat() / COUNT
        // The radius is 40% of the smaller of cell width and height, which leaves space between
        // faces.
        val r = Math.min(cell, height.toFloat()) * 0.4f
        val cy = height / 2f
        for (i in 0 until COUNT)
        {
            val cx = cell * (i + 0.5f)
            paint.style = Paint.Style.FILL
            paint.color = if (i < rating) accent else Color.LTGRAY
            canvas.drawCircle(cx, cy, r, paint)

            paint.color = Color.DKGRAY
            canvas.drawCircle(cx - r * 0.35f, cy - r * 0.25f, r * 0.1f, paint)
            canvas.drawCircle(cx + r * 0.35f, cy - r * 0.25f, r * 0.1f, paint)

            // the mouth bends from a frown (first face) to a smile (last face)
            val bend = (i - (COUNT - 1) / 2f) / ((COUNT - 1) / 2f)
            // Bend runs -1, -0.5, 0, 0.5, 1 across the faces. The control point moves down for
            // positive bend, and because y grows downward this curves the mouth into a smile; my
            // lifts smiling mouths slightly.
            val my = cy + r * 0.35f - bend * r * 0.1f
            mouth.reset()
            mouth.moveTo(cx - r * 0.45f, my)
            mouth.quadTo(cx, my + bend * r * 0.5f, cx + r * 0.45f, my)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = r * 0.1f
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawPath(mouth, paint)
        }
    }

    companion object
    {
        private const val COUNT = 5
    }
}
