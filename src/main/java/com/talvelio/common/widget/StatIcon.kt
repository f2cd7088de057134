/*
 * Draws a badge: a rounded rectangle in the background color, an optional drawable on the left
 * scaled to the inner height, and optional text after it, sized to fill most of that height.
 * Styled attributes seed the properties in init. Icon and text setters request a new layout, while
 * color and alpha setters only redraw. onMeasure fixes the height first, then derives the text
 * size and icon width from it, and stores the values onDraw reads, so drawing depends on a prior
 * measure pass.
 */
package com.talvelio.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.talvelio.common.R
import com.talvelio.common.util.StringFormatPersian
import kotlin.properties.Delegates

class StatIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val defaultBackgroundColor: Int
    private val defaultTextColor: Int
    private val defaultRadius: Int
    /**
     * Preferred height in pixels for UNSPECIFIED and AT_MOST height specs; the padding on both
     * sides is added on top of it.
     */
    private val desiredHeight: Int = 50
    private var isFarsi: Boolean = false
    /**
     * Used as the gap on each side and between the icon and the text.
     */
    private var padding: Float = 0.toFloat()
    private var radius: Float = 0.toFloat()
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    /**
     * Scaled icon width, which also offsets the text's x position in onDraw.
     */
    private var iconWidth: Int = 0
    private lateinit var textPaint: Paint
    private lateinit var backgroundPaint: Paint
    /**
     * Filled by initTextSize at the fitted size and read by onDraw to place the baseline.
     */
    private val textBounds = Rect()
    private val backgroundBounds = RectF()

    var icon: Drawable? by Delegates.observable(null) { _, _, _ ->
        requestLayout()
        invalidate()
    }

    var textColor: Int by Delegates.observable(0) { _, _, _ ->
        initPainters()
        invalidate()
    }

    // The setter is renamed so it does not clash with View.setBackgroundColor
    @set:JvmName("backgroundColor_")
    var backgroundColor: Int by Delegates.observable(0) { _, _, _ ->
        initPainters()
        invalidate()
    }

    var text: String by Delegates.observable("") { _, _, _ ->
        requestLayout()
        invalidate()
    }

    var backgroundAlpha: Int by Delegates.observable(255) { _, _, _ ->
        initPainters()
        invalidate()
    }

    init {
        defaultBackgroundColor = Color.rgb(255, 255, 50)
        defaultTextColor = Color.rgb(255, 255, 255)
        defaultRadius = 2

        //Load attributes
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.StatIcon, defStyleAttr, 0
        )
        this.initByAttributes(attributes)
        attributes.recycle()

        initPainters()
    }

    /**
     * Builds fresh paints from the current color and alpha, which drops any text size set earlier;
     * invalidate restores that size.
     */
    private fun initPainters() {
        textPaint = TextPaint()
        textPaint.color = textColor
        textPaint.isAntiAlias = true

        backgroundPaint = Paint()
        backgroundPaint.color = backgroundColor
        backgroundPaint.alpha = backgroundAlpha
        backgroundPaint.isAntiAlias = true
    }

    /**
     * Returns the text width at the fitted size, or 0 for blank text, leaving the paint size
     * unchanged in that case.
     */
    private fun initTextSize(): Int {
        if (text.isNotBlank()) {
            val textSize = textPaint.textSize
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            // Scales the size in proportion so the text height becomes 0.7 of the inner height:
            // with height 58, padding 4, size 20 and bounds height 14, the new size is 20 * 50 /
            // 14 * 0.7 = 50.
            textPaint.textSize = textSize * (viewHeight - 2 * padding) / textBounds.height() * 0.7f
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            return textBounds.width()
        } else {
            return 0
        }
    }

    /**
     * Applies the styled attributes to the view.
     * @param array array of attributes
     */
    private fun initByAttributes(array: TypedArray) {
        // Assigning through the observable properties runs their callbacks, so the paints are
        // already built during construction.
        backgroundColor = array.getColor(R.styleable.StatIcon_android_src, defaultBackgroundColor)
        textColor = array.getColor(R.styleable.StatIcon_android_textColor, defaultTextColor)
        // Without android:text the text is empty.
        text = array.getText(R.styleable.StatIcon_android_text)?.toString() ?: ""
        icon = array.getDrawable(R.styleable.StatIcon_android_icon)
        radius = array.getDimension(R.styleable.StatIcon_android_radius, defaultRadius.toFloat())
        padding = array.getDimension(R.styleable.StatIcon_android_padding, 0f)
    }

    override fun invalidate() {
        // Every invalidate rebuilds both paints; the text size that onMeasure computed is kept.
        val textSize = if (::textPaint.isInitialized) textPaint.textSize else null
        initPainters()
        textSize?.let { textPaint.textSize = it }
        super.invalidate()
    }

    @SuppressLint("SwitchIntDef")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        widthMeasureSpec = View.MeasureSpec.getSize(widthMeasureSpec)

        var heightMeasureSpec = heightMeasureSpec
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        heightMeasureSpec = View.MeasureSpec.getSize(heightMeasureSpec)

        val pad = padding.toInt()
        when (heightMode) {
            View.MeasureSpec.AT_MOST ->
                //Must be, at most, as large as the specified size.
                heightMeasureSpec = minOf(heightMeasureSpec, desiredHeight + 2 * pad)
            View.MeasureSpec.UNSPECIFIED -> //Can be whatever they want.
                heightMeasureSpec = desiredHeight + 2 * pad
            View.MeasureSpec.EXACTLY ->
                //Must be this size.
                heightMeasureSpec = heightMeasureSpec
        }
        viewHeight = heightMeasureSpec

        val textWidth = initTextSize()
        // The icon's own size, for any kind of drawable; without an icon there is none.
        val iconHeight = icon?.intrinsicHeight ?: 0

        // A drawable without an intrinsic size reports -1, which is clamped to 0 here; with no
        // positive intrinsic height, the width is not scaled.
        iconWidth = Math.max(icon?.intrinsicWidth ?: 0, 0)
// scale the width to the available height, keeping the aspect ratio
        if (iconHeight > 0) iconWidth = iconWidth * (viewHeight - 2 * pad) / iconHeight
        // A 24x24 icon with height 58 and padding 4 becomes 24 * 50 / 24 = 50 wide, with bounds
        // (4, 4, 54, 54); the integer division truncates.
        icon?.setBounds(pad, pad, pad + iconWidth, viewHeight - pad)

        // Counts the padding gaps across the width: one left and one right, plus one between the
        // icon and the text when there is text.
        val paddingCount: Int = if (TextUtils.isEmpty(text)) {
            2
        }else{
            3
        }

        when (widthMode) {
            View.MeasureSpec.UNSPECIFIED -> //Can be whatever they want.
                widthMeasureSpec = textWidth + iconWidth + paddingCount*pad
            View.MeasureSpec.AT_MOST ->
                //Must be, at most, as large as the specified size.
                widthMeasureSpec = minOf(widthMeasureSpec, textWidth + iconWidth + paddingCount*pad)
            View.MeasureSpec.EXACTLY ->
                //Must be this size.
                widthMeasureSpec = widthMeasureSpec
        }
        viewWidth = widthMeasureSpec

        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        backgroundBounds.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        canvas.drawRoundRect(backgroundBounds, radius, radius, backgroundPaint)
        // Drawn at the bounds set in onMeasure.
        icon?.draw(canvas)
        if(!TextUtils.isEmpty(text)){
            // The shown digits are formatted for drawing only; the observed property stays.
            val text = StringFormatPersian.format(text, isFarsi)
            val ascent = Math.abs(textBounds.top)
            val descent = textBounds.bottom
            // The x position skips the left padding, the icon and the gap, less textBounds.left.
            // The y position centers the measured bounds: with height 58, ascent 30 and descent 5
            // the baseline is (58 + 30 - 5) / 2 = 41, so the text spans 11 to 46. Both positions
            // use bounds measured from the unformatted text.
            canvas.drawText(text, 2 * padding + iconWidth - textBounds.left, ((viewHeight + ascent - descent) / 2).toFloat(), textPaint)
        }
    }
}
