/*
 * Exercises StatisticsActivity with and without the features product. Each test logs in, waits for
 * PurchaseManager's inventory check to finish, writes daily rows with addStatistics, then opens
 * the activity and waits for its pager to show. pages forces a fixed measure and layout so the
 * pager's page views exist and can be searched. entries counts the points of a page's line chart.
 * Without the product the pager opens on tab 1 and refuses tab 0; with it the pager opens on tab 0
 * and lets tab 5 be chosen.
 */
package com.talvelio.jobs

import android.view.View
import android.widget.ProgressBar
import android.view.ViewGroup
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.talvelio.common.R
import com.talvelio.common.StatisticsActivity
import com.talvelio.common.util.StringFormatPersian
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 13: statistics (calendar, word counts, listening, Leitner slots), with more than the first tab and 5 days behind the features product. */
class StatisticsTest : AppTest() {
    /**
     * Returns only once the pager is visible; assertTrue fails if settle never sees that.
     */
    private fun open(): StatisticsActivity {
        val act = start(StatisticsActivity::class.java)
        assertTrue(settle { act.pager.visibility == View.VISIBLE })
        return act
    }

    /** The pager's pages laid out: the current one first, then those beside it. */
    private fun pages(act: StatisticsActivity): List<View> {
        // Exact 1000 by 1500 specs give the pager a size without a real window, so layout places
        // its page views.
        act.pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        act.pager.layout(0, 0, 1000, 1500)
        return (0 until act.pager.childCount).map { act.pager.getChildAt(it) }
    }

    /**
     * Counts the entries of the first data set in the page's LineChart, one per day shown.
     */
    private fun entries(page: View) = page.findViewById<LineChart>(R.id.chart).data.getDataSetByIndex(0).entryCount

    @Test
    fun withoutTheFeaturesProductOnlyTheWordCountsOfFiveDaysShow() {
        server.reset()
        logIn()
        PurchaseManager.CheckInventory()
        // Waits for the inventory check to end with the features product absent.
        assertTrue(settle { !PurchaseManager.IsInitializing() && !PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false) })
        // Writes days 7 down to 0 with known counts 10, 20 … 80; the row for day 0 holds 80.
        for (day in 7 downTo 0) addStatistics(day, 0, 0.0, known = 10 * (8 - day))
        val act = open()
        assertEquals(1, act.pager.currentItem)
        val known = pages(act)[0]
        // Eight days were written, but only five points are charted.
        assertEquals(5, entries(known))
        // The total line shows the count of day 0, 80, formatted through StringFormatPersian.
        assertEquals(act.getString(R.string.totalNow) + " " + StringFormatPersian.format("80"), known.findViewById<TextView>(R.id.title2).text.toString())

        act.tabLayout.getTabAt(0)!!.select()
        settle(300)
        // Choosing tab 0 opens a purchase dialog instead, and both the tab bar and the pager stay
        // on 1.
        assertEquals(act.getString(R.string.purchase_required_statistics), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        assertEquals(1, act.tabLayout.selectedTabPosition)
        assertEquals(1, act.pager.currentItem)
    }

    @Test
    fun theFeaturesProductOpensTheCalendarAndEveryDay() {
        logIn()
        server.grantProduct("demo@example.com", PurchaseManager.PRODUCT_FEATURES)
        PurchaseManager.CheckInventory()
        assertTrue(settle { !PurchaseManager.IsInitializing() && PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false) })
        // goal met on days 9-8, 6-4 and 1-0: the best streak is 3 days, the current one 2
        val goal = DatabaseManager.GetStudyDurationGoal()
        // Days 7, 3 and 2 get half the goal and the rest the full goal; known = day gives each row
        // its own count.
        for (day in 9 downTo 0) addStatistics(day, if (day in listOf(7, 3, 2)) goal / 2 else goal, 0.0, known = day)
        val act = open()
        assertEquals(0, act.pager.currentItem)
        val pages = pages(act)
        assertTrue(pages[0].findViewById<TextView>(R.id.bestStreak).text.startsWith(StringFormatPersian.format(3) + " "))
        assertTrue(pages[0].findViewById<TextView>(R.id.currentStreak).text.startsWith(StringFormatPersian.format(2) + " "))
        // All ten days written appear on the second page's chart.
        assertEquals(10, entries(pages[1]))

        act.tabLayout.getTabAt(5)!!.select()
        settle(300)
        assertEquals(5, act.pager.currentItem)
    }

    @Test
    fun theSpinnerStandsInTheScreenWhileItLoads() {
        logIn()
        // Checked straight after start, with no settle, the root layout has a ProgressBar among
        // its direct children.
        val layout = start(StatisticsActivity::class.java).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertTrue((0 until layout.childCount).any { layout.getChildAt(it) is ProgressBar })
    }
}
