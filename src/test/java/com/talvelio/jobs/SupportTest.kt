/*
 * Checks SupportActivity's FAQ and web sales page, and ContactUsActivity, against the stub server.
 * support builds the activity step by step so a frame is drawn before it becomes visible, then
 * waits for the FAQ list. rows and text read the laid-out list items. The FAQ tests click through
 * rows and the back stack. The contact tests fill the four form fields, press send and compare the
 * server's stored contact messages with what was typed. serverDown wraps the parts that must see
 * the server unreachable.
 */
package com.talvelio.jobs

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.LoginActivity
import com.talvelio.common.R
import com.talvelio.common.SupportActivity
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** Jobs 18 and 19: support with the FAQ (server or bundled), the sales support page, contact us and sending the log. */
class SupportTest : AppTest() {
    private fun support(): SupportActivity {
        // create, start and resume are called separately so a frame can be drawn before visible is
        // called.
        val controller = Robolectric.buildActivity(SupportActivity::class.java, Intent(ZApplication.appContext, SupportActivity::class.java)).create().start().resume()
        // a phone's first frame comes before the FAQ's answer
        val act = controller.get().also { frame(it) }
        controller.visible()
        // The FAQ list shows only once its content is in; settle polls for that.
        assertTrue(settle { act.findViewById<View>(R.id.supportList).visibility == View.VISIBLE })
        return act
    }

    private fun rows(act: SupportActivity) = laidOut(act.findViewById<RecyclerView>(R.id.supportList))
    private fun text(row: View) = row.findViewById<TextView>(R.id.item_text).text.toString()

    /**
     * A depth-first search: v itself if it is a WebView, else the first WebView found among a
     * group's children in order, else null.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun fill(act: ContactUsActivity, name: String, email: String, subject: String, message: String) {
        listOf(R.id.nameAndLastname to name, R.id.email to email, R.id.subject to subject, R.id.message to message)
            .forEach { (id, value) -> act.findViewById<EditText>(id).setText(value) }
    }

    @Test
    fun faqFromTheServerOpensAnAnswerAndContactUs() {
        logIn()
        val act = support()
        // Row 0 is skipped. Rows 1 and 2 are the server's Account category and one of its
        // questions.
        assertEquals(listOf("Account", "How do I download a lesson?"), rows(act).subList(1, 3).map { text(it) })
        rows(act)[1].performClick()
        // Clicking the Account category replaces the list with its two questions.
        assertEquals(listOf("How do I reset my password?", "Can I use two phones?"), rows(act).map { text(it) })
        rows(act)[0].performClick()
        val answer = rows(act)[0] as WebView
        // An answer appears as the first row, a WebView filled through loadDataWithBaseURL.
        assertTrue(shadowOf(answer).lastLoadDataWithBaseURL.data.contains("Forgot password"))

        act.onBackPressed()
        // Two back presses step out of the answer and then the category, back to the top list,
        // whose last row opens ContactUsActivity.
        act.onBackPressed()
        rows(act).last().performClick()
        assertEquals(ContactUsActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutTheServerTheBundledFaqShows() {
        serverDown {
            val act = support()
            // With the server down, the list comes from the bundled FAQ, whose first category row
            // reads Getting started.
            assertEquals("Getting started", text(rows(act)[1]))
        }
    }

    @Test
    fun salesSupportPageLoadsTheServersPage() {
        val link = ZApplication.appContext.getString(R.string.sale_support_link, "en")
        val act = start(SupportActivity::class.java, Intent(ZApplication.appContext, SupportActivity::class.java).putExtra("webSupport", link))
        // The link formatted with "en" must be loaded into the WebView found under the decor view;
        // the page is then fetched directly to check its content.
        assertEquals(link, shadowOf(webView(act.window.decorView)!!).lastLoadedUrl)
        val page = URL(link).readText()
        assertTrue(page.contains("Sales support") && page.contains("All features"))
    }

    @Test
    fun sendTheLogFromTheLoginScreen() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.sendLog).performClick()
        val contact = next(login) as ContactUsActivity
        fill(contact, "Ann Lee", "ann@example.com", "Cannot log in", "It says wrong password.")
        // Counting first lets the wait below see a new message whatever the store already holds.
        val before = server.contactMessages().size
        contact.findViewById<View>(R.id.send).performClick()
        assertTrue(settle { server.contactMessages().size > before })
        val sent = server.contactMessages().last()
        assertEquals("Cannot log in", sent["subject"])
        assertEquals("ann@example.com", sent["email"])
        // The log sent with the message contains the login error text.
        assertTrue((sent["log"] as String).contains("Error reporting of login"))
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == contact.getString(R.string.sendSuccessful) })
        // After the success toast, advancing the main looper 500 ms must leave the activity
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(contact.isFinishing)
    }

    @Test
    fun anEmptyFieldOrAnUnreachableServerSendsNothing() {
        logIn()
        val contact = start(ContactUsActivity::class.java)
        val before = server.contactMessages().size
        // When logged in, the email field starts with the account's email.
        assertEquals("demo@example.com", contact.findViewById<EditText>(R.id.email).text.toString())
        // A subject of a single space counts as empty: a toast, and no message reaches the server.
        fill(contact, "Demo", "demo@example.com", " ", "Hello")
        contact.findViewById<View>(R.id.send).performClick()
        assertEquals(contact.getString(R.string.emptyFields), ShadowToast.getTextOfLatestToast())
        settle(300)
        assertEquals(before, server.contactMessages().size)

        contact.findViewById<EditText>(R.id.subject).setText("Hi")
        // With the subject filled, an unreachable server gives the failure toast and the activity
        // stays open.
        serverDown {
            contact.findViewById<View>(R.id.send).performClick()
            assertTrue(settle { ShadowToast.getTextOfLatestToast() == contact.getString(R.string.sendFailed) })
        }
        assertFalse(contact.isFinishing)
    }
}
