/*
 * Checks the home screen and sets up its data. onDb runs code on the app's database thread, and
 * addStatistics stores daily study records through it, so a test can plant streak and word-index
 * data before home opens. The tests log in, open MainActivity and wait for its layout, then read
 * row titles, each a mix of English and Persian text, and the items laid out in each row. They
 * cover the server layouts with a recent collection and its removal, the error states of a first
 * start, a custom group opening its query, the drawer and about, and the toolbar counters with
 * their help page.
 */
package com.talvelio.jobs

import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.database.PartData
import com.database.StatisticsData
import com.manage.DatabaseManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.BackupActivity
import com.talvelio.common.CollectionExplorerActivity
import com.talvelio.common.HelpActivity
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.SettingsActivity
import com.talvelio.common.SupportActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.zbook.MainActivity
import com.talvelio.zbook.R
import java.io.File
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Runs [block] on the database thread, after the databases the app opened at its start. */
fun <T> onDb(block: () -> T): T {
    // The lambda given to submit must return null, so the block's value is kept here and read
    // after get returns.
    var result: T? = null
    DatabaseManager.submit("test", -1, false, false) { result = block(); null }!!.get()
    // The cast is unchecked because result starts as null; for a nullable T a null value comes
    // back unchanged.
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Stores a day of statistics [daysAgo] before today: listening seconds, words learnt and words known/yellow. */
fun addStatistics(daysAgo: Int, listen: Int, learnt: Double, known: Int = 0, yellow: Int = 0) = onDb {
    // The date is the start of today in Asia/Tehran, moved back daysAgo days, in milliseconds;
    // daysAgo 0 is today.
    val stat = StatisticsData(DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay().minusDays(daysAgo).millis)
    stat.setListen(0, listen)
    stat.updateWordCount(known.toDouble(), yellow.toDouble(), learnt)
    // The row for the date is added with the known and yellow counts, then updated from stat,
    // which holds the listening time and word counts set above.
    DatabaseManager.statisticsDatabase.AddStatistics(stat.date, known, yellow)
    DatabaseManager.statisticsDatabase.UpdateStatistics(stat)
}

/** Jobs 5, 14, 32 and 33: home (layouts, recents, custom group, drawer), toolbar streak and word index, about, help tooltips. */
class HomeTest : AppTest() {
    private fun home(): MainActivity {
        logIn()
        val main = start(MainActivity::class.java)
        assertTrue(settle { main.findViewById<CoordinatorLayout>(R.id.baseLayout).visibility == View.VISIBLE })
        return main
    }

    private fun mix(en: String, fa: String) = PartData.MixString(en, fa).value
    private fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()
    private fun items(row: View) = laidOut(row.findViewById(R.id.collectionRecyclerView))

    @Test
    fun homeShowsTheLayoutsAndALongPressRemovesARecent() {
        // A collection stored before home opens is what the recents row then shows.
        DatabaseManager.AddCollectionToDb(PartData.PartCommon(JSONObject("""{"id":3,"title":{"en":"Daily Talk","fa":"گفتگوی روزانه"}}""")), false)
        val main = home()
        val list = main.findViewById<RecyclerView>(R.id.collectionsRecyclerView)
        // Four rows are expected: the server's featured, stories and authors rows, with recents
        // placed second.
        assertTrue(settle { list.adapter!!.itemCount == 4 })
        val rows = laidOut(list)
        val daily = mix("Daily Talk", "گفتگوی روزانه")
        assertEquals(listOf(mix("Featured", "ویژه"), main.getString(R.string.recents), mix("Stories", "داستان‌ها"), mix("Authors", "نویسندگان")), rows.map { title(it) })
        // Daily Talk appears in the stories row as well as in recents.
        assertEquals(listOf(mix("Short Stories", "داستان‌های کوتاه"), daily, mix("First Steps", "گام‌های نخست")), items(rows[2]).map { title(it) })
        // the banner row's wide thumbnails show whole
        items(rows[0]).forEach { assertTrue(it.findViewById<View>(R.id.thumbnail).right <= it.width) }

        val recent = items(rows[1]).single()
        assertEquals(daily, title(recent))
        recent.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's first item removes the recent.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        // With its only item gone the recents row disappears, so the list drops to three rows and
        // the collection table is left empty.
        assertTrue(settle { list.adapter!!.itemCount == 3 })
        assertEquals(0, onDb { DatabaseManager.collectionDatabase.GetCollections().size })
    }

    @Test
    fun anUnreachableServerOffersARetryAndABadAnswerTheContactForm() {
        logIn()
        File(ZApplication.appContext.filesDir, "cpl").delete() // a first start: no list cached yet
        // Each case gives a body, the error string and the button it expects: an HTML body is a
        // bad response with contact us, and no body is no connection with retry.
        for ((body, message, button) in listOf(Triple("<html>oops</html>", R.string.serverBadResponse, R.id.contactUs), Triple(null, R.string.noServerConnection, R.id.retry))) {
            val main = serverDown(body) {
                val main = start(MainActivity::class.java)
                assertTrue(settle(15000) { main.findViewById<View>(R.id.error).visibility == View.VISIBLE })
                assertEquals(main.getString(message), main.findViewById<TextView>(R.id.error).text.toString())
                // Exactly one of retry and contact us may be visible, so the filtered list must
                // hold a single VISIBLE.
                assertEquals(listOf(View.VISIBLE), listOf(R.id.retry, R.id.contactUs).map { main.findViewById<View>(it).visibility }.filter { it == View.VISIBLE })
                assertEquals(View.VISIBLE, main.findViewById<View>(button).visibility)
                main
            }
            // Only the no-connection case retries; once serverDown's block has returned, retry
            // must bring up the home layout.
            if (body == null) {
                main.findViewById<View>(R.id.retry).performClick()
                assertTrue(settle { main.findViewById<CoordinatorLayout>(R.id.baseLayout).visibility == View.VISIBLE })
            }
        }
    }

    @Test
    fun recentsWithoutTheLayoutsStandAlone() {
        DatabaseManager.AddCollectionToDb(PartData.PartCommon(JSONObject("""{"id":3,"title":{"en":"Daily Talk","fa":"گفتگوی روزانه"}}""")), false)
        logIn()
        File(ZApplication.appContext.filesDir, "cpl").delete()
        serverDown {
            val main = start(MainActivity::class.java)
            val list = main.findViewById<RecyclerView>(R.id.collectionsRecyclerView)
            // With the server down and no cached list, home shows only the recents row, built from
            // the stored collection.
            assertTrue(settle { list.adapter?.itemCount == 1 })
            assertEquals(main.getString(R.string.recents), title(laidOut(list).single()))
        }
    }

    @Test
    fun aCustomGroupOpensTheCollectionsOfItsQuery() {
        val main = home()
        // The last row holds a single custom group item.
        val group = items(laidOut(main.findViewById(R.id.collectionsRecyclerView)).last()).single()
        assertEquals(mix("Sara Lane", "سارا لین"), title(group))
        group.performClick()
        val explorer = next(main) as CollectionExplorerActivity
        // The group's English title is passed to the explorer as its query.
        assertEquals("Sara Lane", explorer.intent.getStringExtra("queryParam"))
        val list = explorer.findViewById<RecyclerView>(R.id.collectionsRecyclerView)
        assertTrue(settle { list.adapter!!.itemCount == 1 })
        assertEquals(listOf(mix("First Steps", "گام‌های نخست"), mix("Daily Talk", "گفتگوی روزانه")), items(laidOut(list).single()).map { title(it) })
    }

    @Test
    fun theDrawerOpensEveryItemAndAboutShowsTheVersion() {
        val main = home()
        main.findViewById<View>(R.id.toolbar_right_button).performClick()
        val drawer = laidOut(main.findViewById(R.id.drawerList))
        // The drawer's seven items are clicked in order, each recording the class of the activity
        // it started, or null.
        assertEquals(7, drawer.size)
        val opened = drawer.map { row ->
            row.performClick()
            shadowOf(main).nextStartedActivity?.component?.className
        }
        assertEquals(listOf(AboutActivity::class.java.name, PurchaseActivity::class.java.name, SettingsActivity::class.java.name,
                BackupActivity::class.java.name, null, SupportActivity::class.java.name, null), opened)
        // The fifth item starts nothing and is disabled.
        assertFalse(drawer[4].isEnabled)
        // the last item, rate us, opens the rating dialog over home
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)

        val about = start(AboutActivity::class.java)
        assertEquals(ZApplication.appName, about.findViewById<TextView>(R.id.aboutAppName).text.toString())
        assertEquals(about.getString(R.string.about_version, ZApplication.apkVersion), about.findViewById<TextView>(R.id.aboutVersion).text.toString())
    }

    @Test
    fun theToolbarShowsTheStreakAndWordIndexAndExplainsThem() {
        // two days that met the study goal (yesterday and the day before) and today's word progress
        val goal = DatabaseManager.GetStudyDurationGoal()
        // Yesterday and the day before reach the goal, so the streak is 2; today has 0 seconds,
        // which is why the streak blinks.
        addStatistics(2, goal, 1.5)
        addStatistics(1, goal + 60, 2.0)
        addStatistics(0, 0, 0.25)
        val main = home()
        val streak = main.findViewById<TextView>(R.id.toolbar_left_text)
        val index = main.findViewById<TextView>(R.id.toolbar_left_text2)
        // The streak shows - until the counters load.
        assertTrue(settle { streak.text.toString() != "-" })
        val locale = ZApplication.GetLocale()
        assertEquals(String.format(locale, "%d", 2), streak.text.toString())
        // today is not studied yet, so the streak blinks
        assertTrue(streak.animation != null)
        // The index is the learnt sum 1.5 + 2.0 + 0.25 = 3.75, then a newline, an up triangle and
        // today's 0.25.
        assertEquals(String.format(locale, "%.2f", 3.75) + "\n\u25B2" + String.format(locale, "%.2f", 0.25), index.text.toString())

        // a long press explains the counter over it
        frame(main)
        streak.performLongClick()
        val help = next(main) as HelpActivity
        // The help page must show the streak explanation.
        assertEquals(help.getString(R.string.help_streak), help.findViewById<TextView>(R.id.helpText).text.toString())
    }
}
