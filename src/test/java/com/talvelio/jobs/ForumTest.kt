/*
 * Opens a lesson's forum screen with that lesson's id and slug path, and checks the topic list
 * loaded from the test server, newest post first, with a localized post count. Clicking a topic or
 * the add button starts an activity whose data URL is forum.php with the topic id or the escaped
 * slug path. Two tests make the server fail. With no connection a retry button appears and reloads
 * the list, and a body with an empty topics array is reported as a bad response with a contact-us
 * button.
 */
package com.talvelio.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.DiscourseActivity
import com.talvelio.common.R
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 15: the forum topics of a lesson (topic.php), open or add a topic. */
class ForumTest : AppTest() {
    /** Opens the forum as PlayerActivity.OpenDiscourse does for lesson "Hello Anna" (root -> lesson). */
    private fun forum(): DiscourseActivity {
        logIn()
        val intent = Intent(ZApplication.appContext, DiscourseActivity::class.java)
            .putExtra("idList", intArrayOf(1, 1001, 1011)).putExtra("slugList", arrayOf("first-steps", "unit-1", "hello-anna"))
        return start(DiscourseActivity::class.java, intent)
    }

    @Test
    fun topicsListOpenAndAdd() {
        val act = forum()
        assertTrue(settle { act.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE })
        val rows = laidOut(act.findViewById(R.id.topicList))
        // newest post first
        assertEquals(listOf("Tips for First Steps", "Where does Anna live?"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The count is the Persian-formatted number, a space, then the posts string.
        assertEquals(StringFormatPersian.format(2) + " " + act.getString(R.string.posts), rows[1].findViewById<TextView>(R.id.posts).text.toString())

        rows[1].performClick()
        assertEquals(server.baseUrl() + "forum.php?topic=1", shadowOf(act).nextStartedActivity.dataString)
        act.findViewById<View>(R.id.addTopic).performClick()
        // The slugs are joined with / and escaped, so first-steps/unit-1/hello-anna becomes
        // first-steps%2Funit-1%2Fhello-anna.
        assertEquals(server.baseUrl() + "forum.php?new=first-steps%2Funit-1%2Fhello-anna", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun unreachableServerOffersRetry() {
        val act = serverDown {
            val act = forum()
            assertTrue(settle { act.findViewById<View>(R.id.retry).visibility == View.VISIBLE })
            assertEquals(act.getString(R.string.noServerConnection), act.findViewById<TextView>(R.id.error).text.toString())
            act
        }
        // Retry is clicked after serverDown's block has returned; the layout must then show, with
        // the error text gone.
        act.findViewById<View>(R.id.retry).performClick()
        assertTrue(settle { act.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE })
        assertEquals(View.GONE, act.findViewById<View>(R.id.error).visibility)
    }

    @Test
    fun badResponseOffersContactUs() {
        // An empty topics array counts as a bad response, not as an empty forum.
        serverDown("{\"topics\":[]}") {
            val act = forum()
            assertTrue(settle { act.findViewById<View>(R.id.contactUs).visibility == View.VISIBLE })
            assertEquals(act.getString(R.string.serverBadResponse), act.findViewById<TextView>(R.id.error).text.toString())
            act.findViewById<View>(R.id.contactUs).performClick()
            assertEquals(ContactUsActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        }
    }
}
