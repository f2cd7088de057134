/*
 * Draws a horizontally scrollable heat map of daily values: each column is one week, each row is a
 * day within that week, a weekday label column sits on the left and a row of month labels runs
 * along the top. SetData sorts the entries, widens the range to whole months as reported by
 * SolarCalendar, pads it back to numVisibleMonth, and fills a week-by-day grid of paint indices
 * together with month label positions. onMeasure then sizes the squares and the scroll limit from
 * that grid. onDraw paints the grid shifted by panX, which horizontal scroll gestures change.
 * Style setters rebuild the paints and redraw, but the grid is rebuilt only by SetData.
 */
package com.talvelio.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.GestureDetectorCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.talvelio.common.R
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.TypeConverter

import java.util.Arrays
import java.util.Collections

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

import org.joda.time.DateTime
import org.joda.time.Days

class CalendarChart : View {
    /**
     * One value for one date. Only the calendar day is used, so when two entries fall on the same
     * day, the later one in sorted order overwrites the earlier one's cell.
     */
    class CalendarChartData {
        var dateTime: DateTime
        var data: Float

        constructor(dateTime: DateTime, data: Float) {
            this.dateTime = dateTime
            this.data = data
        }

        companion object {
            /**
             * Copies the input into a new list and sorts it ascending by millis, leaving the
             * caller's array untouched. Collections.sort is stable, so equal timestamps keep their
             * input order.
             */
            fun sort(data: Array<CalendarChartData>): Array<CalendarChartData> {
                val list = ArrayList(Arrays.asList(*data))
                Collections.sort(list) { lhs, rhs ->
                    if (lhs.dateTime.millis > rhs.dateTime.millis)
                        1
                    else if (lhs.dateTime.millis == rhs.dateTime.millis)
                        0
                    else
                        -1
                }
                return list.toTypedArray()
            }
        }
    }


    /**
     * Each of these setters calls initPainters. Because initByAttributes goes through them, the
     * paints are rebuilt several times during construction, while fields not yet read from
     * attributes are still 0.
     */
    var zeroColor       : Int = 0
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    var minColor        : Int = 0
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    var maxColor        : Int = 0
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    var textColor       : Int = 0
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    /**
     * These setters only redraw. shapeWidth is also overwritten on every onMeasure from the
     * available size.
     */
    var gap             : Float by Delegates.observable(0f) { _, _, _ -> invalidate()}
    var shapeWidth      : Float by Delegates.observable(0f) { _, _, _ -> invalidate()}
    var resolution      : Int = 0
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    var textSize        : Float = 0.toFloat()
            set(value) {
                field = value
                initPainters()
                invalidate()
            }
    /**
     * The integer division truncates before 1.5f is added: 2 months gives 62 / 7 = 8, so 9.5
     * weeks.
     */
    var numVisibleMonth : Int = 0
            set(value) {
                field = value
                numVisibleWeeks = field * 31 / 7 + 1.5f
                invalidate()
            }
    /**
     * The number of week columns onMeasure tries to fit into the visible width.
     */
    var numVisibleWeeks : Float = 0f
    /**
     * These thresholds are applied only inside SetData, so changing them redraws the cells with
     * the levels already computed.
     */
    var dataMinValue    : Float by Delegates.observable(0f) { _, _, _ -> invalidate()}
    var dataMaxValue    : Float by Delegates.observable(0f) { _, _, _ -> invalidate()}
    /**
     * Weekday label widths are measured only in the constructor, and month names only in SetData,
     * so changing this later just redraws.
     */
    var isFarsi                 :Boolean by Delegates.observable(false) { _, _, _ -> invalidate()}

    private val defaultZeroColor         :Int
    private val defaultMinColor          :Int
    private val defaultMaxColor          :Int
    private val defaultTextColor         :Int
    private val defaultGap               :Int
    private val defaultShapeWidth        :Int
    private val defaultResolution        :Int
    private val defaultTextSize          :Float
    private val defaultMinMonth          :Int
    private val defaultMinValue          :Float
    private val defaultMaxValue          :Float
    /**
     * Space between the weekday labels and the grid, and between the month labels and the grid.
     */
    private val xAxisGap                 :Float
    private val yAxisGap                 :Float
    /**
     * Raw pixel fallback used when neither measure spec is EXACTLY.
     */
    private val minWidth :Int
    private val minHeight:Int

    /**
     * Scratch coordinates of the cell being drawn.
     */
    private var xShape:Float = 0.toFloat()
    private var yShape:Float = 0.toFloat()

    /**
     * Width of the weekday label column and height of the month label row. Both include their axis
     * gaps.
     */
    private var xLabelSize: Float = 0.toFloat()
    private var yLabelSize: Float = 0.toFloat()

    private lateinit var chartPaint: Array<Paint>
    private lateinit var textPaint : TextPaint
    /**
     * Month names and their centre positions, in units of week columns.
     */
    private lateinit var xLable    : Array<String>
    private lateinit var xLablePos : FloatArray

    /**
     * Current horizontal scroll in pixels. onScroll keeps it within 0..panMax, and onMeasure
     * resets it to panMax whenever panMax changes.
     */
    private var panX: Float = 0.toFloat()
    private var panMax: Float = 0.toFloat()

    /**
     * Indexed [week][day in week]. Values are paint indices: -1 means the cell is not drawn. The
     * field stays null until SetData runs.
     */
    private var data: Array<IntArray>? = null

    private val gestureDetector : GestureDetectorCompat



    /**
     * The defaults must be set before initByAttributes reads them. The final initPainters runs
     * once every attribute is in place, so textPaint uses the final text size and colour.
     */
    @JvmOverloads
    constructor(context: Context, attrs:AttributeSet? = null, defStyleAttr:Int = 0):super(context, attrs, defStyleAttr){

        defaultZeroColor = Color.rgb(235, 235, 235)
        defaultMinColor = Color.rgb(160, 219, 250)
        defaultMaxColor = Color.rgb(27, 158, 234)
        defaultTextColor = Color.rgb(0, 0, 0)
        defaultGap = TypeConverter.dp2px(context, 3)
        defaultShapeWidth = TypeConverter.dp2px(context, 25)
        defaultResolution = 2
        defaultTextSize = TypeConverter.sp2px(context,14).toFloat()
        defaultMinMonth = 2
        defaultMinValue = 10f
        defaultMaxValue = 100f
        xAxisGap                 = TypeConverter.dp2px(context,20).toFloat()
        yAxisGap                 = TypeConverter.dp2px(context,6).toFloat()
        minWidth = 300
        minHeight = 100

        val a = context.theme
                .obtainStyledAttributes(
                        attrs,
                        R.styleable.CalendarChart,
                        defStyleAttr, 0)

        //init
        initByAttributes(a)

        //recycle
        a.recycle()

        //init painters
        initPainters()

        // Must follow initPainters, because it measures with textPaint.
        CalculateXLabelSize()

        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector go on to report scroll events for the
            // gesture.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // distanceX is positive when the finger moves left, which raises panX and reveals
            // later weeks. The clamp keeps panX within 0..panMax.
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                panX += distanceX
                panX = max(0f, min(panMax, panX))
                invalidate()
                return true
            }


        })


    }

    /**
     * Keeps the widest of the seven weekday names, then adds xAxisGap.
     */
    private fun CalculateXLabelSize(){
        val list = ArrayList<Float>()
        for (i in 0..6)
            list.add(textPaint.measureText(SolarCalendar.getWeekDayStr(isFarsi, i)))

        xLabelSize = Collections.max(list) ?: 0f

        xLabelSize += xAxisGap

        requestLayout()

    }

    /**
     * Blends the two colours separately in hue, saturation and value. HSVToColor with no alpha
     * argument returns an opaque colour.
     */
    private fun interpolateColor(from:Int, to:Int, fraction:Float):Int {
        val fromHsv = FloatArray(3)
        val toHsv = FloatArray(3)
        Color.colorToHSV(from, fromHsv)
        Color.colorToHSV(to, toHsv)

        // a grey has no hue of its own, so it takes the other color's hue
        if (fromHsv[1] == 0f)
            fromHsv[0] = toHsv[0]
        if (toHsv[1] == 0f)
            toHsv[0] = fromHsv[0]

        for (i in 0..2)
            toHsv[i] = interpolate(fromHsv[i], toHsv[i], fraction)

        return Color.HSVToColor(toHsv)
    }


    internal fun initPainters(){

        textPaint = TextPaint()
        textPaint.color = textColor
        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        // With resolution 4, index 1 gets fraction 0 (minColor), index 2 gets 0.5, and index 3
        // gets 1 (maxColor).
        chartPaint = Array(resolution) { index ->
            Paint().apply {
                if (index == 0)
                    color = zeroColor
                else {
                    // Index 0 is the zero color; indices 1..resolution-1 spread from minColor to
                    // maxColor. With resolution 2, index 1 alone gets minColor.
                    val fraction = (index - 1).toFloat() / Math.max(resolution - 2, 1)
                    color = interpolateColor(minColor, maxColor, fraction)
                }
                style = Paint.Style.FILL
                isAntiAlias = true
            }
        }

        // One line of text plus yAxisGap, which reserves the top band for month labels.
        yLabelSize = textPaint.descent() - textPaint.ascent() + yAxisGap

        requestLayout()
    }

    private fun initByAttributes(a:TypedArray) {
        zeroColor = a.getColor(R.styleable.CalendarChart_zero_color, defaultZeroColor)
        minColor = a.getColor(R.styleable.CalendarChart_min_color, defaultMinColor)
        maxColor = a.getColor(R.styleable.CalendarChart_max_color, defaultMaxColor)
        textColor = a.getColor(R.styleable.CalendarChart_text_color, defaultTextColor)
        gap = a.getDimension(R.styleable.CalendarChart_gap, defaultGap.toFloat())
        shapeWidth = a.getDimension(R.styleable.CalendarChart_shape_width, defaultShapeWidth.toFloat())
        textSize = a.getDimension(R.styleable.CalendarChart_text_size, defaultTextSize)
        // Paint indices from SetData go up to resolution - 1, so this must be set before SetData
        // fills the grid.
        resolution = a.getInteger(R.styleable.CalendarChart_resolution, defaultResolution)
        numVisibleMonth = a.getInteger(R.styleable.CalendarChart_min_month, defaultMinMonth)
        numVisibleWeeks = numVisibleMonth * 31 / 7 + 1.5f

        dataMaxValue = a.getFloat(R.styleable.CalendarChart_max_value, defaultMaxValue)
        dataMinValue = a.getFloat(R.styleable.CalendarChart_min_value, defaultMinValue)
    }

    /**
     * Always consumes the event so the detector receives the whole gesture. The click is reported
     * once, on lift.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)

        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
        }

        return true
    }


    override fun performClick():Boolean{

        super.performClick()

        return true
    }

    /**
     * Ends the range on the last day of the last entry's month and starts it on day 1 of the first
     * entry's month. A last entry on day 20 of a 31-day month gives suffixDays 11.
     */
    fun SetData(data: Array<CalendarChartData>){

        // Without data there is nothing to lay out.
        if (data.isEmpty()) return
        val datas = CalendarChartData.sort(data)

        val endDate = datas[datas.size - 1].dateTime.withTimeAtStartOfDay().toLocalDate()
        val startDate = datas[0].dateTime.withTimeAtStartOfDay().toLocalDate()

        val endSolarCal = SolarCalendar(endDate)
        val suffixDays = endSolarCal.daysInMonth - endSolarCal.date
        val endDateFinal = endDate.plusDays(suffixDays)

        val startSolarCal = SolarCalendar(startDate)
        val prefixDays = startSolarCal.date - 1
        val firstMonthStart = startDate.minusDays(prefixDays)

        val totalDays = Days.daysBetween(firstMonthStart, endDateFinal)
        // Days.daysBetween excludes the end day, so one 31-day month spans 30 days: 30 / 30.025
        // rounds to 1.
        val monthsTillEnd = Math.round(totalDays.days / 30.025f)
        var numMonth = monthsTillEnd;
        var startDateFinal = firstMonthStart
        var numInitialBlankDays = prefixDays

        // Goes back roughly the missing months, less half a month, then snaps to day 1 of that
        // month. With numVisibleMonth 2 and one month of data: (2 - 1 - 0.5) * 30.025 = 15 days
        // back. Every padded day is counted as blank.
        if (numMonth < numVisibleMonth) {
            val withoutLastDay = ((numVisibleMonth - monthsTillEnd - 0.5) * 30.025f).toInt()
            val tempStartDate = firstMonthStart.minusDays(withoutLastDay)
            val tempStartSolarCal = SolarCalendar(tempStartDate)
            val tempPrefixDays = tempStartSolarCal.date - 1
            numInitialBlankDays += tempPrefixDays + withoutLastDay
            startDateFinal = tempStartDate.minusDays(tempPrefixDays)
            numMonth = numVisibleMonth
        }

        // Joda numbers Monday 1 to Sunday 7. The +1 mod 7 puts Saturday at 0, Sunday at 1 and
        // Friday at 6, so each week column starts on Saturday.
        val endWeekdayOffset = (endDateFinal.dayOfWeek + 1) % 7
        val startWeekdayOffset = (startDateFinal.dayOfWeek + 1) % 7

        // whole weeks, from the week start before the first day to the one after the last day
        val numWeeks = Days.daysBetween(startDateFinal.minusDays(startWeekdayOffset),
                endDateFinal.plusDays(7 - endWeekdayOffset)).days / 7


        // -1 leaves the cells outside the range undrawn.
        this.data = Array(numWeeks) { IntArray(7) }
        for (i in this.data!!.indices)
            for (j in this.data!![i].indices)
                this.data!![i][j] = -1


        // Days after the last entry get the zero colour. i counts back from endDateFinal, and rows
        // are counted back from the last week. Example: endWeekdayOffset 3 and i 5 give col 5 and
        // row 1, i.e. the second-to-last week.
        for (i in 0 until suffixDays){

            // Adding 7 before the second % keeps col in 0..6 when i exceeds endWeekdayOffset,
            // since Kotlin's % keeps the sign of the dividend.
            var col = ((endWeekdayOffset - i) % 7 + 7) % 7
            var row = (col - endWeekdayOffset + i) / 7

            this.data!![numWeeks - row - 1][col] = 0

        }

        // Levels: below dataMinValue gives 0, and at or above dataMaxValue gives resolution - 1.
        // Otherwise the level is floored from 1 up. With min 10, max 100 and resolution 4, 55 maps
        // to 2, and 99 maps to 2.98, which floors to 2.
        for (entry in datas){

            val dif = Days.daysBetween(entry.dateTime.toLocalDate(), endDateFinal).days
            val col = ((endWeekdayOffset - dif) % 7 + 7) % 7
            val row = (col - endWeekdayOffset + dif) / 7

            when {
                entry.data < dataMinValue -> this.data!![numWeeks - row - 1][col] = 0
                entry.data >= dataMaxValue -> this.data!![numWeeks - row - 1][col] = resolution - 1
                else -> {
                    val paintLevel = (entry.data - dataMinValue) / (dataMaxValue - dataMinValue) * (resolution - 2) + 1
                    this.data!![numWeeks - row - 1][col] = Math.floor(paintLevel.toDouble()).toInt()
                }
            }
        }

        // Blank days are counted forward from startDateFinal, which lies in row 0 at column
        // startWeekdayOffset.
        for (i in 0 until numInitialBlankDays){
            // These blank days get the zero colour, so they are drawn rather than hidden.
            val j = startWeekdayOffset + i
            val col = j % 7
            val row = (j - col) / 7
            this.data!![row][col] = 0
        }


        // Each month runs from its first day's fractional column to the column after its last day,
        // and its label goes at the midpoint. With offset 3 and 31 days, the month runs from 3/7
        // to 34/7, so the label sits at 2.64.
        xLable = Array(numMonth) { "NA" }
        xLablePos = FloatArray(numMonth)

        var tmpStartDate = startDateFinal
        var tmpdayOfWeek = startWeekdayOffset

        for (i in 0 until numMonth){
            val solarCal = SolarCalendar(tmpStartDate)

            val monthLen = solarCal.daysInMonth

            val rightToLable = tmpdayOfWeek / 7f
            tmpdayOfWeek += monthLen
            val leftToLable = tmpdayOfWeek / 7f

            tmpStartDate = tmpStartDate.plusDays(monthLen)

            xLablePos[i] = (rightToLable + leftToLable) / 2

            xLable[i] = solarCal.getMonthStr(isFarsi)

        }

        requestLayout()
    }


    /**
     * The sizes used exclude padding. When both dimensions are exact, the smaller of the two fits
     * is taken so the cells stay square. Example: width 600, xLabelSize 80, 9.5 weeks and gap 8
     * give 520 / 9.5 - 8 = 46.7 px.
     */
    override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int){
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = (View.MeasureSpec.getSize(widthMeasureSpec) - paddingRight - paddingLeft)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = (View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom)

        val widthExactly = widthMode == View.MeasureSpec.EXACTLY
        val heightExactly = heightMode == View.MeasureSpec.EXACTLY

        if (widthExactly && heightExactly) {
            shapeWidth = min(((widthSize - xLabelSize) / (numVisibleWeeks) - gap), (heightSize - yLabelSize) / (7f) - gap)
            setMeasuredDimension(widthSize, heightSize)
        } else if (widthExactly) {
            shapeWidth = (widthSize - xLabelSize) / (numVisibleWeeks) - gap
            setMeasuredDimension(widthSize, (((shapeWidth + gap) * 7) + yLabelSize).toInt())
        } else if (heightExactly) {
            shapeWidth = (heightSize - yLabelSize) / 7f - gap
            setMeasuredDimension((((shapeWidth + gap) * numVisibleWeeks) + xLabelSize).toInt(), heightSize)
        } else {
            //can't fill parent
            val minW = (minWidth - paddingRight - paddingLeft).toFloat()
            val minH = (minHeight - paddingTop - paddingBottom).toFloat()

            shapeWidth = min(((minW - xLabelSize) / (numVisibleWeeks) - gap), (minH - yLabelSize) / (7f) - gap)
            setMeasuredDimension((((shapeWidth + gap) * numVisibleWeeks) + xLabelSize).toInt(),
                    (((shapeWidth + gap) * 7) + yLabelSize).toInt())
        }

        val tmpPanMax = panMax
        // How far the full grid, at least numVisibleWeeks wide, extends past the visible grid
        // area.
        panMax = max(numVisibleWeeks, (data?.size ?: 0).toFloat()) * (shapeWidth + gap) - (measuredWidth - xLabelSize)

        if (panMax != tmpPanMax){

            // Scrolls to the end so the latest weeks are shown after new data or a new size.
            panX = panMax

        }

    }


    /**
     * Nothing is drawn until SetData has built the grid.
     */
    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        if (data == null)
            return

        // The baseline offset that centres a text line on a given y.
        val offsetY = -textPaint.ascent() - (textPaint.descent() - textPaint.ascent()) / 2.0f

        for (i in 0..6){
            // Row i shows weekday index (i + 6) % 7, centred in the label column.
            val text = SolarCalendar.getWeekDayStr(isFarsi, (i + 6) % 7);
            val x = (xLabelSize - xAxisGap) / 2
            val y = yLabelSize + (0.5f + i) * (shapeWidth + gap) + offsetY

            canvas.drawText(text, x, y, textPaint)
        }

        // Clipping keeps the scrolled cells and month labels out of the weekday label column. The
        // clip is set before save, so restore does not undo it.
        canvas.clipRect(xLabelSize,0f, width.toFloat(), height.toFloat())

        canvas.save()

        canvas.translate(-panX, 0f)

        for (i in data!!.indices) {
            for (j in data!![i].indices) {
                if (data!![i][j] >= 0) {
                    xShape = xLabelSize + (gap + shapeWidth) * i
                    yShape = yLabelSize + (gap + shapeWidth) * j
                    // The stored level selects the paint, so it must be below the current
                    // resolution.
                    canvas.drawRect(xShape, yShape, xShape + shapeWidth, yShape + shapeWidth, chartPaint[data!![i][j]])
                }
            }
        }

        for (i in xLable.indices) {
            canvas.save()
            // Converts the column position to pixels, less half a gap. The baseline is set at
            // -ascent so the text's top touches the view's top edge.
            val x = xLabelSize + (xLablePos[i]) * (shapeWidth + gap) - gap * 0.5f
            canvas.translate(x, -textPaint.ascent())
            canvas.drawText(xLable[i], 0f, 0f, textPaint)
            canvas.restore()
        }

        canvas.restore()

    }

    /**
     * Linear: fraction 0 gives a, and 1 gives b.
     */
    private fun interpolate(a:Float, b:Float, fraction:Float):Float {
        return a + (b - a) * fraction
    }

}
