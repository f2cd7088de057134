/*
 * Tests the rating dialog, reached from a collection page's star button and from the home drawer's
 * rate-us item, the totals shown afterwards, and the prompt that asks for a rating once listening
 * passes an hour. ratingDialog takes the latest MaterialDialog and waits until its root view
 * shows, which happens once the user's own rating has loaded, so a test must open the dialog
 * before calling it. Server trouble is simulated with serverDown: once to keep the form hidden,
 * and once to return an HTML answer that closes the form with an error toast.
 */
package com.talvelio.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.support.design.widget.TextInputLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.R
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.SmileBar
import com.talvelio.zbook.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.DecimalFormat
import java.time.Duration

/** Job 16: rate a collection or the app, the totals, and the ask for a rating after enough listening. */
class RatingTest : AppTest() {
    /**
     * An unchecked cast, so each call names the view type it expects; a wrong type fails with
     * ClassCastException where the view is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> MaterialDialog.view(id: Int): T = findViewById(id) as T

    /** An average as the page shows it, in the app's locale. */
    private fun stars(average: Double) = DecimalFormat("0.#").format(average) + "★"

    private fun collectionPage(): PartActivity {
        val act = start(PartActivity::class.java, Intent(ZApplication.appContext, PartActivity::class.java).putExtra("collectionId", 1).putExtra("showInfo", true))
        assertTrue(settle { act.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE })
        return act
    }

    /** The rating dialog, once it shows its form (the user's own rating loaded). */
    private fun ratingDialog(): MaterialDialog {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(settle { dialog.view<View>(R.id.root).visibility == View.VISIBLE })
        return dialog
    }

    private fun rateUsFromTheDrawer(): MainActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.toolbar_right_button).performClick()
        // Rows are found by their rate_us label, so the item's position in the drawer does not
        // matter.
        laidOut(main.findViewById(R.id.drawerList)).first { it.findViewById<TextView>(R.id.item_text).text == main.getString(R.string.rate_us) }.performClick()
        return main
    }

    @Test
    fun rateACollectionFromItsPageAndSeeTheNewTotal() {
        logIn()
        val page = collectionPage()
        // The seeded total is one vote of 4. Adding a 5 makes the average (4+5)/2 = 4.5 over 2
        // votes, which is checked after the page is reopened.
        assertTrue(settle { page.findViewById<Button>(R.id.imgBut0).text.toString() == stars(4.0) })
        page.findViewById<View>(R.id.imgBut0).performClick()
        val dialog = ratingDialog()
        dialog.view<SmileBar>(R.id.rating).rating = 5
        dialog.view<EditText>(R.id.comment).setText("Lovely")
        dialog.view<View>(R.id.submit).performClick()
        assertTrue(settle { !dialog.isShowing })

        val again = collectionPage()
        assertTrue(settle { again.findViewById<Button>(R.id.imgBut0).text.toString() == stars(4.5) })
        // rateCount filled with 2 is passed through StringFormatPersian.format, so the expected
        // string uses the same digits as the view.
        assertEquals(StringFormatPersian.format(again.getString(R.string.rateCount, 2)), again.findViewById<TextView>(R.id.txtStat0).text.toString())
    }

    @Test
    fun theAppIsRatedFromTheDrawerOnlyWithAChosenRating() {
        logIn("reader@example.com", "reader", "reader1234")
        rateUsFromTheDrawer()
        val dialog = ratingDialog()
        dialog.view<EditText>(R.id.comment).setText("Nice app")
        dialog.view<View>(R.id.submit).performClick()
        // Submitting while the rating is still 0 is refused: the comment layout shows zero_rating,
        // and the dialog stays open with the comment kept.
        assertEquals(dialog.context.getString(R.string.zero_rating), dialog.view<TextInputLayout>(R.id.commentLayout).error.toString())
        assertTrue(dialog.isShowing)

        dialog.view<SmileBar>(R.id.rating).rating = 3
        dialog.view<View>(R.id.submit).performClick()
        assertTrue(settle { !dialog.isShowing })
        // opened again, the dialog shows the stored rating
        rateUsFromTheDrawer()
        val stored = ratingDialog()
        // Reopening loads both the stored rating and the stored comment into the form, so both
        // must have been saved.
        assertEquals(3, stored.view<SmileBar>(R.id.rating).rating)
        assertEquals("Nice app", stored.view<EditText>(R.id.comment).text.toString())
    }

    @Test
    fun theRatingFormWaitsForTheServerAndABadAnswerClosesIt() {
        logIn()
        // While the server is down, the form's root is still GONE after a second. The dialog is
        // returned from the block so it can be used once the server answers again.
        val dialog = serverDown {
            rateUsFromTheDrawer()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            settle(1000)
            assertEquals(View.GONE, dialog.view<View>(R.id.root).visibility)
            dialog
        }
        // it asks again every second while it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One more second of main-looper time lets the repeated request run against a server that
        // now answers, so the form shows.
        assertTrue(settle { dialog.view<View>(R.id.root).visibility == View.VISIBLE })

        dialog.view<SmileBar>(R.id.rating).rating = 4
        // An HTML answer to the submit closes the dialog and shows a toast reading Error.
        serverDown("<html>busy</html>") {
            dialog.view<View>(R.id.submit).performClick()
            assertTrue(settle { !dialog.isShowing })
            assertEquals("Error", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun afterAnHourOfListeningTheAppAsksForARating() {
        logIn()
        // Any screen that resumes runs the check; AboutActivity is used here.
        start(AboutActivity::class.java)
        // what the audio service stores after an hour of listening
        DatabaseManager.UpdateStatistics(intArrayOf(1011), 0, 3700f, 1f, -1L, null)
        assertTrue(settle { DatabaseManager.statisticsDatabase.GetTotalLstn() > 3600 })
        // the check runs 5 s after a screen resumes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == ZApplication.appContext.getString(R.string.request_rate) })
        // Showing the prompt also moves should_ask_for_rate_on_date to a time after now.
        assertTrue(SettingsManager.appPreferences.getLong("should_ask_for_rate_on_date", -1) > System.currentTimeMillis())

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        ratingDialog()
    }
}
