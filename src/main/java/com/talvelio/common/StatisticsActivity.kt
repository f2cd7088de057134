/*
 * Shows the user's study statistics as six pages: a calendar chart with goal streaks, four daily
 * line charts and a Leitner-slot bar chart. onCreate builds the tabs, a ViewPager that ignores
 * swipes and a spinner, then asks DatabaseManager for all statistics. HandleGetStatistics stores
 * the list oldest-first and runs PrepareStatistics to give it one entry per day in the Asia/Tehran
 * time zone. Only then are the tabs and pager made visible. The pages read the activity's shared
 * statistics, totalDays, persian and leitner fields directly, and the bar page also fills leitner
 * from a second database query.
 */
package com.talvelio.common

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.database.StatisticsData
import com.exception.ELog
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WordLeitnerPack
import com.manage.PurchaseManager
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.TypeConverter
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CalendarChart
import com.talvelio.common.widget.CalendarChart.CalendarChartData

import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

@SuppressLint("ClickableViewAccessibility")
class StatisticsActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR_TAB_ONLY) {

	companion object {
		private var ClearTask : Boolean = false
	}

	/**
	 * Lower bound on the number of daily entries after PrepareStatistics. It is also the number of
	 * most recent days kept when hasProduct is false.
	 */
	private val minTimeSeries : Int     = 5
	/**
	 * Starts at 1 and PrepareStatistics adds each day gap between neighbouring entries, so it ends
	 * as the inclusive day span. For example, entries on days 10 and 13 give 1 + 3 = 4.
	 * LineChartPage divides by it for the daily average.
	 */
	private var totalDays     : Int     = 1
	/**
	 * Read once in onCreate. When false, the pager opens on page 1 and PrepareStatistics trims the
	 * list to minTimeSeries days.
	 */
	internal var hasProduct    : Boolean = false
	private var persian       : Boolean = false

	/**
	 * Must match the six tab titles built in onCreate and the position mapping in
	 * ScreenSlidePagerAdapter.
	 */
	private val NUM_PAGES = 6
	/**
	 * Word count per Leitner slot, indexed by word.stat - 1. BarChartPage zeroes it and refills
	 * it, and a stat outside 1..5 would index out of range.
	 */
	private           var leitner   : IntArray = IntArray(5)
	internal lateinit  var pager     : ViewPager
	internal lateinit  var tabLayout : TabLayout
	private lateinit  var loading   : ProgressBar
	private lateinit  var pagerAdapter : ScreenSlidePagerAdapter
	private lateinit  var statistics   : ArrayList<StatisticsData>

	/**
	 * Runs when the database reply arrives. It must set statistics before any page is built,
	 * because every page reads the list in its constructor.
	 */
	val HandleGetStatistics: (Message?) -> Unit = {message ->
		if(message != null) {
			if (message.what == DatabaseManager.MessageType.STATISTICS_LIST.ordinal) {
				statistics = message.obj as ArrayList<StatisticsData>
				// Reversed because PrepareStatistics and the charts treat index 0 as the oldest
				// day and the last index as the most recent.
				statistics.reverse()
				PrepareStatistics()
				loading.visibility = View.GONE
				tabLayout.visibility = View.VISIBLE
				pager.visibility = View.VISIBLE
			} else {
				ELog.Log("Wrong message type for getting statistics list type: " + message.what + "  " + this.javaClass.simpleName)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		hasProduct = PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, true)
		persian = ZApplication.isFarsi

		val layout = RelativeLayout(this)
		layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

		// Returning false from both touch methods turns off swiping, so pages change only through
		// tab selection. The charts inside still get every touch, which lets their pan and zoom
		// work.
		pager = object : ViewPager(this@StatisticsActivity) {
			override fun onInterceptTouchEvent(event : MotionEvent): Boolean = false
			override fun onTouchEvent(event : MotionEvent): Boolean = false
		}

		var actionBarHeight = TypeConverter.dp2px(this, 56)
		val tv = TypedValue()
		if (this.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.resources.displayMetrics)
		tabLayout = TabLayout(this)
		tabLayout.id = R.id.toolbar
		tabLayout.visibility = View.GONE
		tabLayout.setBackgroundColor(this.GetThemeColor(R.attr.ColorBars))
		tabLayout.setSelectedTabIndicatorHeight(0)
		tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
		val toolbarParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80)
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
		layout.addView(tabLayout, toolbarParams)

		ScaleParams(tabLayout, S_HEIGHT)
		tabLayout.addOnTabSelectedListener(StatisticsTabListener(this))
		// Tab order must follow ScreenSlidePagerAdapter: 0 is the calendar, 1 to 4 are the line
		// charts (index 0 to 3) and 5 is the Leitner bar chart.
		for (i in 0 until NUM_PAGES) {
			var str = "Unknown"
			when (i) {
				0 -> str = this.resources.getString(R.string.calendar)
				1 -> str = this.resources.getString(R.string.wcW)
				2 -> str = this.resources.getString(R.string.wcY)
				3 -> str = this.resources.getString(R.string.wcY2W)
				4 -> str = this.resources.getString(R.string.lstn)
				5 -> str = this.resources.getString(R.string.leitner)
			}
			val text = TextView(this)
			text.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			text.gravity = Gravity.CENTER
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.text_size_m))

			text.setTextColor(this.GetThemeColor(R.attr.ColorTextPale))
			text.setPadding(12, 0, 12, 0)
			text.text = str
			ScaleParams(text, S_TEXT_SIZE or S_PADDING)
			tabLayout.addTab(tabLayout.newTab().setCustomView(text))

			// The cast assumes the TabLayout's first child is the strip holding the tab views. The
			// last child is the tab just added, whose default padding is cleared so only the
			// custom TextView's padding applies.
			val vg = tabLayout.getChildAt(0) as LinearLayout
			val tabChild = vg.getChildAt(tabLayout.tabCount - 1)
			tabChild.setPadding(0, 0, 0, 0)
		}

		pager.id = R.id.default_pager
		pager.visibility = View.GONE
		// Keeps pages alive within four positions of the current one, so most pages are built
		// once. A rebuilt BarChartPage resets leitner and queries the database again.
		pager.offscreenPageLimit = 4
		pagerAdapter = ScreenSlidePagerAdapter(this)
		pager.adapter = pagerAdapter
		val pagerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		pagerParams.addRule(RelativeLayout.BELOW, R.id.toolbar)
		pagerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
		layout.addView(pager, pagerParams)
		setContentView(layout)
		// Keeps the selected tab in step with the pager when currentItem is set from code.
		pager.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
			override fun onPageSelected(position: Int) {
				tabLayout.getTabAt(position)!!.select()
			}
		})

		loading = ProgressBar(this)
		val titleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
		layout.addView(loading, titleParams)

		// Users without the product open on the first line chart instead of the calendar page.
		if (!hasProduct) {
			pager.currentItem = 1
			tabLayout.getTabAt(1)!!.select()
		}

		// Asynchronous; the reply goes to HandleGetStatistics, which hides the spinner.
		DatabaseManager.GetAllStatistics(WeakReferenceHandler(HandleGetStatistics))
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	/**
	 * Fills the statistics list so it has one entry per day from oldest to today, in Asia/Tehran
	 * time. An empty list becomes today plus the four days before it, each inserted at index 0 so
	 * the order stays oldest-first. In that case totalDays stays 1.
	 */
	private fun PrepareStatistics() {
		if(statistics.size == 0){
			for(i in 0 until minTimeSeries) {
				val timeMs = DateTime.now(DateTimeZone.forID("Asia/Tehran")).minusDays(i).withTimeAtStartOfDay().millis
				val newItem = StatisticsData(timeMs)
				statistics.add(0, newItem)
			}
		} else {
			val today: DateTime = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
			var dt1: DateTime = DateTime(statistics[statistics.size - 1].date, DateTimeZone.forID("Asia/Tehran"))
			var lastItem: StatisticsData = statistics[statistics.size - 1]
			// Appends one entry per missing day after the last stored entry, up to today. Each is
			// built with the last stored entry passed in. For example, a last entry three days ago
			// adds three entries.
			while (Days.daysBetween(dt1.toLocalDate(), today.toLocalDate()).days > 0) {
				dt1 = dt1.plusDays(1)
				val newItem = StatisticsData(dt1.millis, lastItem)
				statistics.add(statistics.size, newItem)
			}
			// Walks neighbouring pairs and inserts the missing days between them, keeping date
			// order. For prev on day 10 and a on day 13, diff is 3: day 11 goes in at i, then day
			// 12 after it. The two i++ steps then move i past a, and totalDays gains 3. Same-day
			// pairs give diff 0 and insert nothing.
			var i = 1
			while (i < statistics.size) {
				val aPrev = statistics[i - 1]
				val a = statistics[i]
				val dtPrev: DateTime = DateTime(aPrev.date, DateTimeZone.forID("Asia/Tehran"))
				val dt: DateTime = DateTime(a.date, DateTimeZone.forID("Asia/Tehran"))
				var diff = Days.daysBetween(dtPrev.toLocalDate(), dt.toLocalDate()).days
				totalDays += diff
				lastItem = statistics[i - 1]
				while (diff > 1) {
					val newItem = StatisticsData(dt.minusDays(--diff).millis, lastItem)
					statistics.add(i, newItem)
					i++
				}
				i++
			}

			lastItem = statistics[statistics.size - 1]
			// Pads the front with entries built only from a date, each one day before the current
			// first, until minTimeSeries entries exist.
			while (statistics.size < minTimeSeries) {
				val earliest: DateTime = DateTime(statistics[0].date, DateTimeZone.forID("Asia/Tehran"))
				val newItem = StatisticsData(earliest.minusDays(1).millis)
				statistics.add(0, newItem)
			}

			// Removing from index 0 drops the oldest days, so free users see the latest
			// minTimeSeries days.
			if (!hasProduct) // free
				while (statistics.size > minTimeSeries) // Free users have limited data count
					statistics.removeAt(0)
		}
	}

	/**
	 * Maps position 0 to the calendar page, positions 1 to 4 to LineChartPage index 0 to 3, and
	 * position 5 to the bar chart. Each page's constructor adds its own root to the container, so
	 * instantiateItem only returns that root. The root is the key compared by isViewFromObject and
	 * removed by destroyItem.
	 */
	class ScreenSlidePagerAdapter(internal var act: StatisticsActivity) : PagerAdapter() {

		override fun instantiateItem(collection: ViewGroup, position: Int): Any {
			val page = when {
				position == 0 -> calendarChartPage(act, collection)
				position <= 4 -> LineChartPage(act, collection, position - 1)
				else -> BarChartPage(act, collection)
			}
			return page.root
		}

		override fun getCount(): Int = act.NUM_PAGES

		override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
			collection.removeView(view as View)
		}

		override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
	}

	/**
	 * Shared base for the pages. Subclasses must set root in their init, and the inner formatter
	 * classes route the chart library's formatter callbacks to the private formatting methods
	 * below.
	 */
	open class BasePage {
		internal lateinit var root: LinearLayout

		/**
		 * Locale.ENGLISH fixes the digits and decimal point before the optional Persian
		 * formatting. Values above 1,000,000 or 1000 get one decimal plus a suffix, so 1500 gives
		 * "1.5K". Exactly 1000 is not above the bound and prints "1000". Fractions are rounded to
		 * two places, so 2.5 gives "2.50", and whole numbers print with no decimals.
		 */
		private fun NumberFormatter(value: Float, persian: Boolean): String {
			val str: String
			val d = value.toDouble()
			if (d > 1000000) {
				str = String.format(Locale.ENGLISH, "%.1f%s", d / 1000000, if (persian) "میلیون" else "M")
			} else if (d > 1000) {
				str = String.format(Locale.ENGLISH, "%.1f%s", d / 1000, if (persian) "هزار" else "K")
			} else if (value % 1 != 0f) {
				str = String.format(Locale.ENGLISH, "%.2f", Math.round(value * 100.0f) / 100.0f)
			} else {
				str = String.format(Locale.ENGLISH, "%.0f", value)
			}
			return if(persian) StringFormatPersian.format(str) else str
		}

		/**
		 * Treats value as seconds, truncated to an int, and shows at most two units. For example,
		 * 3725 gives "1h 2m" (seconds dropped once hours are non-zero), 125 gives "2m 5s", 45
		 * gives "45s" and 3600 gives "1h".
		 */
		private fun TimeFormatter(value: Float, persian: Boolean): String {
			val seconds = value.toInt()
			val hour = seconds / 3600
			val min = seconds % 3600 / 60
			val sec = seconds % 60
			val str = if (hour != 0)
				"" + hour + "h" + (if (min != 0) " " + min + "m" else "")
			else if (min != 0) {
				"" + min + "m" + if (sec != 0) " " + sec + "s" else ""
			} else sec.toString() + "s"
			return if(persian) StringFormatPersian.format(str) else str
		}

		/**
		 * Same unit split as TimeFormatter but with full unit words. Persian output goes through
		 * StringFormatPersian.formatTimed instead of format.
		 */
		private fun TimeFormatterDetailed(value: Float, persian: Boolean): String {
			val seconds = value.toInt()
			val hour = seconds / 3600
			val min = seconds % 3600 / 60
			val sec = seconds % 60
			val str = if (hour != 0)
				"" + hour + ("hour ") + (if (min != 0) " " + min + ("minute") else "")
			else if (min != 0) {
				"" + min + ("minute ") + if (sec != 0) " " + sec + ("second") else ""
			} else sec.toString() + ("second")
			return if(persian) StringFormatPersian.formatTimed(str) else str
		}

		inner class AxisNumberFormatter(private val persian : Boolean) : IAxisValueFormatter {
			override fun getFormattedValue(value : Float, axis : AxisBase): String = NumberFormatter(value, persian)
		}

		inner class ValueNumberFormatter(private val persian : Boolean) : IValueFormatter {
			override fun getFormattedValue(value : Float, entry : Entry, dataSetIndex : Int, viewPortHandler : ViewPortHandler): String = NumberFormatter(value, persian)
		}

		/**
		 * Besides the axis callback, getFormattedValueDetailed gives the long form that
		 * LineChartPage uses for the listening averages.
		 */
		inner class AxisTimeFormatter(private val persian : Boolean) : IAxisValueFormatter {
			override fun getFormattedValue(value : Float, axis : AxisBase): String = TimeFormatter(value, persian)
			fun getFormattedValueDetailed(value : Float, axis : YAxis): String = TimeFormatterDetailed(value, persian)
		}

		inner class ValueTimeFormatter(private val persian : Boolean) : IValueFormatter {
			override fun getFormattedValue(value : Float, entry : Entry, dataSetIndex : Int, viewPortHandler : ViewPortHandler): String = TimeFormatter(value, persian)
		}
	}

	/**
	 * One daily line chart. Index 3 plots the listening total from getListen; every other index
	 * plots getWordCount(index). The raw per-day points are kept in data and re-averaged into
	 * blocks whenever the zoom changes.
	 */
	class LineChartPage(private val act: StatisticsActivity, container: ViewGroup, private val index : Int) : BasePage(), OnChartGestureListener {
		private var animated         = false
		/**
		 * One value per statistics entry, with negatives already clamped to 0; used as the source
		 * each time InitializeDataList rebuilds the visible set.
		 */
		private val data             : FloatArray
		/**
		 * Block size last used by InitializeDataList. Its initial 0 never equals a computed size,
		 * so the first call always builds the set.
		 */
		private var averageWindow    = 0
		private lateinit var chart   : LineChart

		init {
			root = LayoutInflater.from(act).inflate(R.layout.statistics_plot_page, container, false) as LinearLayout
			chart = root.findViewById(R.id.chart)
			chart.setDrawGridBackground(false)
			chart.setDragEnabled(true)
			chart.setScaleXEnabled(true)
			chart.setScaleYEnabled(true)
			chart.setDragDecelerationEnabled(true)
			chart.setDoubleTapToZoomEnabled(true)
			chart.description = null

			chart.axisLeft.setTextSize(act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density)
			chart.axisLeft.textColor = act.GetThemeColor(android.R.attr.textColor)
			chart.axisLeft.setDrawGridLines(true)
			chart.axisLeft.setDrawAxisLine(false)
			chart.axisLeft.axisMinimum = 0f
			chart.axisRight.isEnabled = false

			chart.xAxis.setTextSize(act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density)
			chart.xAxis.textColor = act.GetThemeColor(android.R.attr.textColor)
			chart.xAxis.setDrawGridLines(false)
			chart.xAxis.setAvoidFirstLastClipping(true)
			chart.xAxis.granularity      = 1f
			chart.xAxis.isGranularityEnabled = true

			chart.setExtraOffsets(0f, 0f, 0f, 20f * act.GetTextScale() / ZApplication.density)
			chart.xAxis.position = XAxis.XAxisPosition.BOTTOM

			val formatAxis : IAxisValueFormatter = if (index != 3) AxisNumberFormatter(act.persian)  else AxisTimeFormatter(act.persian)
			val formatValue : IValueFormatter = if (index != 3) ValueNumberFormatter(act.persian) else ValueTimeFormatter(act.persian)

			chart.axisLeft.setValueFormatter(formatAxis)
			// Clamps the x value into the list range before lookup, so -3 maps to entry 0. It then
			// renders the SolarCalendar day and month string for that entry's date.
			chart.xAxis.setValueFormatter (object : IAxisValueFormatter {
				override fun getFormattedValue(value: Float, axis: AxisBase?): String {
					val index = Math.max(0, Math.min(act.statistics.size - 1, value.toInt()))
					val date: LocalDate = DateTime(act.statistics[index].date, DateTimeZone.forID("Asia/Tehran")).toLocalDate()
					val c: SolarCalendar = SolarCalendar(date)
					val txt = c.date.toString()
					return (if (act.persian) StringFormatPersian.format(txt) else txt) + " " + c.getMonthStr(act.persian)
				}
			})

			val values : ArrayList<Entry> = ArrayList()
			var val0 : Float
			var total = 0f
			var val7 = 0f
			var val30 = 0f
			data = FloatArray(act.statistics.size)
			for (i in act.statistics.indices) {
				// For word charts other than INDEX_WCY2W, each point is the change from the
				// previous entry and the first point is its raw value. For INDEX_WCY2W and
				// listening time, every point is the raw daily value.
				if(i != 0 && index != StatisticsData.INDEX_WCY2W && index != 3)
					val0 = (GetValue(i, index) - GetValue(i - 1, index)).toFloat()
				else
					val0 = GetValue(i, index).toFloat()
				// The total keeps negative differences
				total += val0
				if(val0 < 0) val0 = 0f
				// Counts the last 7 and 30 entries: with 10 entries, i from 3 to 9 passes the
				// 7-day test.
				if(act.statistics.size - i <= 7) val7 += val0
				if(act.statistics.size - i <= 30) val30 += val0
				data[i] = val0
				values.add(Entry(i.toFloat(), data[i]))
			}
			val set = LineDataSet(values, "")
			set.mode = LineDataSet.Mode.CUBIC_BEZIER
			set.valueFormatter = formatValue

			val color = act.GetThemeColor(R.attr.ColorGraph)
			val zeroAlphaColor: Int = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
			set.setDrawFilled(true)
			set.color = color
			set.circleRadius = 10f * ZApplication.psm / ZApplication.density
			set.circleHoleRadius = 5f * ZApplication.psm / ZApplication.density

			if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// fill drawable only supported on api level 18 and above
				val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color, color, zeroAlphaColor))
				drawable.cornerRadius = 0f
				set.fillDrawable = drawable
			}
			else
				set.fillColor = color

			set.setDrawValues(false) // Turning off by default
			set.isHighlightEnabled = false

			set.valueTextSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
			set.valueTextColor = act.GetThemeColor(android.R.attr.textColor)
			val lineData = LineData(set)

			chart.data = lineData
			// Zooms so about 30 points fit and centres on the newest ones. For example, 90 points
			// zoom by 3 and centre at 75, showing roughly 60 to 90. This must run before
			// InitializeDataList, which reads the resulting scaleX.
			if (data.size > 30) { // Only zoom when graph is too squeezed
				chart.zoom(data.size / 30f, 1f, 0f, 0f)
				chart.centerViewTo((data.size - 15).toFloat(), 0f, YAxis.AxisDependency.LEFT)
			}
			val legend = chart.legend
			legend.isEnabled = false
			InitializeDataList()
			chart.invalidate()
			Animate()

			if(index != 3) {
				// Uses the unclamped total, so drops in the count lower the daily average.
				val averageDaily = total / act.totalDays
				val strAverageDaily = formatAxis.getFormattedValue(averageDaily, chart.axisLeft)
				val strTotal = formatAxis.getFormattedValue(total, chart.axisLeft)
				(root.findViewById<TextView>(R.id.title1)).text = act.resources.getString(R.string.dailyAverage) + ' ' + strAverageDaily
				(root.findViewById<TextView>(R.id.title2)).text = act.resources.getString(R.string.totalNow) + ' ' + strTotal
			} else {
				val timeFormat : AxisTimeFormatter = formatAxis as AxisTimeFormatter
				// Average seconds per day over the last 7 and 30 entries, or fewer if the list is
				// shorter, rounded up to a whole second.
				val strLast7 = timeFormat.getFormattedValueDetailed(Math.ceil((val7 / Math.min(act.statistics.size, 7)).toDouble()).toFloat(), chart.axisLeft)
				val strLast30 = timeFormat.getFormattedValueDetailed(Math.ceil((val30 / Math.min(act.statistics.size, 30)).toDouble()).toFloat(), chart.axisLeft)
				(root.findViewById<TextView>(R.id.title1)).text = act.resources.getString(R.string.lastWeekAverage) + ' ' + strLast7
				(root.findViewById<TextView>(R.id.title2)).text = act.resources.getString(R.string.lastMonthAverage) + ' ' + strLast30
			}

			// Set after the first build so that onChartScale re-runs InitializeDataList on later
			// zooms.
			chart.onChartGestureListener = this

			act.ScaleParams(root.findViewById(R.id.title1), act.S_TEXT_SIZE)
			act.ScaleParams(root.findViewById(R.id.title2), act.S_TEXT_SIZE)

			container.addView(root)
		}

		/**
		 * Index 3 returns the sum of getListen(j) for j from 0 to 5; any other index returns
		 * getWordCount(index).
		 */
		private fun GetValue(i: Int, index: Int): Double {
			var sum: Long = 0L
			return when (index) {
				3 -> {
					for (j in 0..5)
						sum += act.statistics[i].getListen(j)
					sum.toDouble()
				}
				else -> act.statistics[i].getWordCount(index).toDouble()
			}
		}

		/**
		 * Picks a block size that leaves about 15 visible points: max(1, round(points / scaleX /
		 * 15)). With 90 points, scale 1 gives 6 and scale 3 gives 2. It then replaces the set's
		 * entries with block averages and rescales the left axis. It returns early when the block
		 * size is unchanged.
		 */
		private fun InitializeDataList() {
			val set = chart.data.getDataSetByIndex(0) as LineDataSet

			val dp = data.size.toFloat()
			val handler = chart.viewPortHandler
			val zoomLevel = handler.scaleX
			val average = Math.max(1, Math.round(dp / zoomLevel / 15))
			// Skips rebuilding while the block size is unchanged.
			if (average == averageWindow) return
			averageWindow = average

			set.clear()
			var total  = 0f
			var count  = 0
			var block  = 0
			var maxVal = 1f
			// Emits a point at i when i reaches block * average, using the mean of the values
			// summed since the last point. With average 2, points appear at x = 0 (data[0]), x = 2
			// (data[1] and data[2]), x = 4, and so on. maxVal starts at 1, so the axis never gets
			// a maximum below 1.05.
			for (i in data.indices) {
				total += data[i]
				count++
				if(i >= block * average) {
					var newVal: Float = total / count
					set.addEntry(Entry(i.toFloat(), newVal))
					if (newVal > maxVal) maxVal = newVal
					block++
					total = 0f
					count = 0
				}
			}
			// Adds 5% headroom above the highest averaged point.
			maxVal *= 1.05f

			// Circles and value labels are shown only when each point is a single day.
			if(average == 1){
				set.setDrawCircles(true)
				set.setDrawValues(true)
			} else {
				set.setDrawCircles(false)
				set.setDrawValues(false)
			}

			if (index == 3) { // Time
				chart.axisLeft.setLabelCount(6, true)

				// The listening axis tops out at 20 s or 120 s for small values. Above that it
				// rounds up to the next whole minute or hour: 500 gives 8 minutes and then 540 s,
				// and 4000 gives 67 minutes, 1 hour and then 7200 s.
				if (maxVal < 20) {
					chart.axisLeft.setAxisMaxValue(20f)
				} else if (maxVal < 120) {
					chart.axisLeft.setAxisMaxValue(120f)
				} else {
					val minutes = Math.round(maxVal / 60).toLong()
					val hours = minutes / 60
					if (hours != 0L) {
						val temp = (hours + 1) * 60 * 60
						chart.axisLeft.setAxisMaxValue(temp.toFloat())
					} else {
						val temp = (minutes + 1) * 60
						chart.axisLeft.setAxisMaxValue(temp.toFloat())
					}
				}
			} else if (index == StatisticsData.INDEX_WCY2W) { // Words
				if (maxVal >= 2)
					chart.axisLeft.setLabelCount(6, true) else chart.axisLeft.setLabelCount(4, true)
				chart.axisLeft.setAxisMaxValue(maxVal)
			} else if (maxVal <= 16) { // Everything else
				val step = 4f
				if (maxVal < step) {
					chart.axisLeft.setLabelCount(Math.round(maxVal) + 1, true)
					chart.axisLeft.setAxisMaxValue(maxVal)
				} else {
					chart.axisLeft.setLabelCount(4, true)
					chart.axisLeft.setAxisMaxValue(maxVal + (step - (maxVal - 1) % step))
				}
			} else {
				val step = 6f
				chart.axisLeft.setLabelCount(6, true)
				chart.axisLeft.setAxisMaxValue(maxVal + (step - (maxVal - 1) % step))
			}

			// Needed after clearing and re-adding entries so the chart recomputes its bounds
			// before redrawing.
			chart.notifyDataSetChanged()
			chart.invalidate()
		}

		override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
		override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
		override fun onChartLongPressed(me: MotionEvent) {}
		override fun onChartDoubleTapped(me: MotionEvent) {}
		override fun onChartSingleTapped(me: MotionEvent) {}
		override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {}
		/**
		 * Pinch zoom changes scaleX, so the block averaging is recomputed for the new visible
		 * span.
		 */
		override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
			InitializeDataList()
		}

		override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}

		/**
		 * Runs the entry animation once per page instance; the flag stops it replaying.
		 */
		private fun Animate() {
			if (!animated) {
				chart.animateXY(600, 1000)
				animated = true
			}
		}
	}

	/**
	 * Horizontal bar chart of how many words sit in each of the five Leitner slots. It starts with
	 * all bars at zero and fills them when the word query finishes.
	 */
	class BarChartPage(private val act: StatisticsActivity, container: ViewGroup) : BasePage() {
		private var animated        = false
		private lateinit var chart  : HorizontalBarChart

		init {
			root = LayoutInflater.from(act).inflate(R.layout.statistics_bar_page, container, false) as LinearLayout
			chart = root.findViewById(R.id.chart)
			chart.description = null
			chart.setDrawValueAboveBar(false)
			chart.setDrawGridBackground(false)
			val legend = chart.legend
			legend.isEnabled = false

			val formatAxis = AxisNumberFormatter(act.persian)
			val formatValue = ValueNumberFormatter(act.persian)

			chart.axisLeft.valueFormatter = formatAxis
			chart.axisLeft.setTextSize(act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density)
			chart.axisLeft.textColor = act.GetThemeColor(android.R.attr.textColor)
			chart.axisLeft.setDrawGridLines(true)
			chart.axisLeft.setDrawAxisLine(false)
			chart.axisLeft.axisMinimum = 0f
			chart.axisRight.isEnabled = false

			chart.xAxis.setTextSize(act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density)
			chart.xAxis.textColor = act.GetThemeColor(android.R.attr.textColor)
			chart.xAxis.setDrawGridLines(false)
			chart.xAxis.granularity = 1f // minimum axis-step (interval) is 1
			chart.xAxis.isGranularityEnabled = true
			chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
			chart.xAxis.valueFormatter = object : IAxisValueFormatter {
				override fun getFormattedValue( value: Float, axis: AxisBase? ): String =
					act.resources.getString(R.string.leitner_slot) + ' ' + StringFormatPersian.format(value.toInt() + 1, act.persian)
			}

			// Clears counts left by an earlier instance of this page, because the handler below
			// increments the shared array.
			act.leitner.fill(0)
			val values = act.leitner.indices.map { BarEntry(it.toFloat(), 0f) }
			val barDataSet  : BarDataSet = BarDataSet(values, "DataSet 1")
			barDataSet.isHighlightEnabled = false

			val color       : Int        = act.GetThemeColor(R.attr.ColorGraph)
			// Bars are filled with the graph colour at alpha 100 and outlined with the opaque
			// colour.
			barDataSet.color = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color))
			barDataSet.valueTextSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
			barDataSet.valueTextColor = act.GetThemeColor(android.R.attr.textColor)
			barDataSet.barBorderWidth = 2.5f
			barDataSet.barBorderColor = color
			val data = BarData(barDataSet)
			data.setValueFormatter(formatValue)

			chart.data = data

			val slotsCont = root.findViewById<LinearLayout>(R.id.leitner)
			// Labels each slot view in the layout. Each view's background must be a
			// GradientDrawable for the stroke to be set.
			for (i in 0 until slotsCont.childCount) {
				val v = slotsCont.getChildAt(i) as TextView
				v.text = act.resources.getString(R.string.leitner_slot) + " " + StringFormatPersian.format(i + 1, act.persian)
				val bgShape = v.background as GradientDrawable
				bgShape.setStroke(TypeConverter.dp2px(act, 3), act.GetThemeColor(R.attr.ColorBars))
				act.ScaleParams(v, act.S_TEXT_SIZE)
			}

			val vto = slotsCont.viewTreeObserver
			vto.addOnGlobalLayoutListener(BarChartLayoutListener(slotsCont))


			container.addView(root)
		}

		private fun Animate() {
			if (!animated) {
				chart.animateY(1000)
				animated = true
			}
		}

		/**
		 * Receives one message per word; each pack with a word and a Leitner record adds one to
		 * slot stat - 1. The chart is updated only when arg1 equals arg2, which is taken as the
		 * final message.
		 */
		private val HandleGetLeitnerList: (Message?) -> Unit   = {msg ->
			if(msg != null) {
				if (msg.what == DatabaseManager.MessageType.WORD_LEITNER_PACK.ordinal) {
					val temp = msg.obj as Pair<Int, WordLeitnerPack?>
					val pack: WordLeitnerPack? = temp.second

					if (pack != null && pack.word != null && pack.leitner != null) {
						val i: Int = pack.word.stat - 1
						act.leitner[i]++
					}
					if (msg.arg1 == msg.arg2) {
						for (i in act.leitner.indices) {
							(chart.data.getDataSetByIndex(0) as BarDataSet).values[i].y = act.leitner[i].toFloat()
							(chart.data.getDataSetByIndex(0) as BarDataSet).notifyDataSetChanged()
						}
						chart.data.notifyDataChanged()
						chart.notifyDataSetChanged()
						chart.invalidate()
					}
				} else {
					ELog.Log("Wrong message type for getting leitner list type: " + msg.what + "  " + this.javaClass.simpleName)
				}
			}
		}

		/**
		 * Kept in a second init block because Kotlin runs initializers in declaration order. Here
		 * HandleGetLeitnerList is already assigned; in the first block it would still be null.
		 */
		init {
			DatabaseManager.GetWordLeitnerList(null, WeakReferenceHandler(HandleGetLeitnerList))
		}
	}

	/**
	 * Calendar chart of each day's listenSum, plus the best and current runs of days meeting the
	 * study-duration goal.
	 */
	class calendarChartPage(private val act: StatisticsActivity, container: ViewGroup) : BasePage() {
		private lateinit var chart       : CalendarChart

		init {
			root = LayoutInflater.from(act).inflate(R.layout.statistics_calendar_page, container, false) as LinearLayout
			chart = root.findViewById(R.id.chart)
			val bestStreak: TextView = root.findViewById(R.id.bestStreak)
			val currentStreak: TextView = root.findViewById(R.id.currentStreak)

			chart.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale()
			chart.textColor = act.GetThemeColor(android.R.attr.textColor)
			chart.isFarsi = act.persian
			// 3600 (60 * 60) is the chart's upper data value, and the goal from DatabaseManager is
			// its lower value.
			chart.dataMaxValue = (60 * 60).toFloat()
			chart.resolution = 10
			chart.numVisibleMonth = 6

			val goal      = DatabaseManager.GetStudyDurationGoal()
			chart.dataMinValue = goal.toFloat()

			val data      = arrayOfNulls<CalendarChartData>(act.statistics.size)
			var current   = 0
			var best      = 0
			var started   = false
			// A day counts toward a run when listenSum reaches the goal. A miss ends a started run
			// and updates best, except on the last entry (today), so an unfinished today does not
			// reset the current run. For example, met, met, missed, met, today missed gives best 2
			// and current 1.
			for(i in data.indices) {
				val listen  = act.statistics[i].listenSum
				val date    = DateTime(act.statistics[i].date, DateTimeZone.forID("Asia/Tehran"))
				data[i] = CalendarChartData(date, listen.toFloat())

				if(listen >= goal) {
					current ++
					started = true
				} else if(started && i != act.statistics.size - 1){
					if(current > best)
						best = current
					current = 0
					started = false
				}
			}
			best = if(current > best) current else best

			// Every slot was filled in the loop above, so requireNoNulls does not throw here.
			chart.SetData(data.requireNoNulls())

			var str0    =  StringFormatPersian.format(best.toString(), act.persian)
			val span    : Spannable = SpannableString(str0 + ' ' + act.resources.getString(R.string.days))
			// Enlarges only the number part of the text to twice its size, leaving the "days" word
			// at normal size.
			span.setSpan(RelativeSizeSpan(2.0f), 0, str0.length, 0)
			bestStreak.text = span

			str0    =  StringFormatPersian.format(current.toString(), act.persian)
			val span2   : Spannable = SpannableString(str0 + ' ' + act.resources.getString(R.string.days))
			span2.setSpan(RelativeSizeSpan(2.0f), 0, str0.length, 0)
			currentStreak.text = span2

			act.ScaleParams(bestStreak, act.S_TEXT_SIZE)
			act.ScaleParams(currentStreak, act.S_TEXT_SIZE)
			act.ScaleParams(root.findViewById(R.id.bestStreakTitle), act.S_TEXT_SIZE)
			act.ScaleParams(root.findViewById(R.id.currentStreakTitle), act.S_TEXT_SIZE)

			container.addView(root)
		}
	}

}
