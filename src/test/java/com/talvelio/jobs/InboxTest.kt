/*
 * Checks the inbox against the test server. After ResetInbox, home shows the unseen badge, and the
 * inbox lists two messages newest first. Opening one moves the pager to its detail page and
 * records it as seen in the inboxStats preference. Once both are read, a newly opened home shows
 * the plain icon. With the server down the pager hides and a no-connection text shows, also for a
 * second screen created after the first was finished while loading.
 */
package com.talvelio.jobs

import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.manage.SettingsManager
import com.talvelio.common.InboxActivity
import com.talvelio.common.R
import com.talvelio.zbook.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 17: the inbox list, reading a message (seen) and the unseen badge on home. */
class InboxTest : AppTest() {
    /**
     * The badge is read as the resource id that the inbox button's drawable was made from.
     */
    private fun badge(main: MainActivity) = shadowOf(main.findViewById<ImageButton>(R.id.inbox).drawable).createdFromResId

    /**
     * The detail page is the pager child holding the web view; the title is read from that page.
     */
    private fun detailTitle(pager: ViewGroup) = (0 until pager.childCount).map { pager.getChildAt(it) }
        .first { it.findViewById<View>(R.id.web) != null }.findViewById<TextView>(R.id.title).text.toString()

    /**
     * Unlike the login-and-open helpers elsewhere, this one does not log in; each test logs in
     * first.
     */
    private fun home(): MainActivity {
        val main = start(MainActivity::class.java)
        assertTrue(settle { main.findViewById<CoordinatorLayout>(R.id.baseLayout).visibility == View.VISIBLE })
        return main
    }

    @Test
    fun unseenBadgeListAndReading() {
        logIn()
        InboxActivity.ResetInbox()
        val main = home()
        assertTrue(settle { badge(main) == R.drawable.inbox_unseen })

        main.findViewById<View>(R.id.inbox).performClick()
        val inbox = next(main) as InboxActivity
        val pager = inbox.findViewById<ViewPager>(R.id.default_pager)
        assertTrue(settle { laidOut(pager.findViewById(android.R.id.list)).size == 2 })
        val rows = laidOut(pager.findViewById(android.R.id.list))
        // newest first; the second message is the demo user's own
        assertEquals(listOf("\u200f» Your weekly goal", "\u200f» Welcome"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        rows[0].performClick()
        settle(300)
        // Clicking a row shows the detail page, page 1 of the pager.
        assertEquals(1, pager.currentItem)
        assertEquals("Your weekly goal", detailTitle(pager))
        // The entry under key 2 in the inboxStats JSON must have seen set to true; {} is read when
        // nothing is stored.
        assertTrue(JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}")).getJSONObject("2").getBoolean("seen"))

        // Back returns to the list page, where the second row is opened next.
        inbox.onBackPressed()
        settle(300)
        laidOut(pager.findViewById(android.R.id.list))[1].performClick()
        settle(300)
        assertEquals("Welcome", detailTitle(pager))
        // all read: home shows the plain inbox icon
        assertEquals(R.drawable.inbox, badge(home()))
    }

    @Test
    fun anUnreachableServerSaysSo() {
        logIn()
        InboxActivity.ResetInbox()
        serverDown {
            val inbox = start(InboxActivity::class.java)
            val pager = inbox.findViewById<View>(R.id.default_pager)
            assertTrue(settle { pager.visibility == View.INVISIBLE })
            // The problem text is the second child of the pager's parent.
            val problem = (pager.parent as ViewGroup).getChildAt(1) as TextView
            assertEquals(View.VISIBLE, problem.visibility)
            assertEquals(inbox.getString(R.string.noConnection), problem.text.toString())
        }
    }

    @Test
    fun aScreenOpenedAgainWhileTheInboxLoadsGetsTheAnswer() {
        logIn()
        InboxActivity.ResetInbox()
        serverDown {
            // The first instance is finished before its load ends; the second, created in its
            // place, must still reach the failure state.
            Robolectric.buildActivity(InboxActivity::class.java).create().get().finish()
            val again = Robolectric.buildActivity(InboxActivity::class.java).create().get()
            assertTrue(settle { again.findViewById<View>(R.id.default_pager).visibility == View.INVISIBLE })
        }
    }
}
