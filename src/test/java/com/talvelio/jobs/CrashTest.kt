/*
 * Checks crash handling end to end: an exception thrown on a worker thread sets the
 * uncaught_exception_occur preference, and the next launcher start then shows an error dialog
 * instead of routing on. Accepting it opens the contact form, whose send must reach the test
 * server with the user's message and a log holding the exception text. Declining the dialog, or
 * finishing the report, clears the flag, and the launcher then opens login. A last test calls the
 * handler directly, with a lambda as its default handler.
 */
package com.talvelio.jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.exception.EelException
import com.manage.SettingsManager
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.LoginActivity
import com.talvelio.common.R
import com.talvelio.zbook.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.concurrent.thread

/** Job 31: crash capture (EelException) and the error dialog with its report on the next start. */
class CrashTest : AppTest() {
    /**
     * Reads the crash flag; a missing key counts as no crash.
     */
    private fun crashed() = SettingsManager.appPreferences.getBoolean("uncaught_exception_occur", false)

    /**
     * Returns the latest dialog after asserting that it is showing and that the launcher has
     * started no activity, so routing waits on the dialog.
     */
    private fun errorDialog(launcher: LauncherActivity): MaterialDialog {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(launcher).nextStartedActivity)
        return dialog
    }

    @Test
    fun aCrashIsReportedOnTheNextStart() {
        // The app's handler catches it; on a phone it would then restart the launcher in a new
        // process, which the test plays itself below, so it must not exit this one.
        EelException.luncherClass = null
        // join makes the worker's crash, and the flag the handler records for it, complete before
        // crashed() is read.
        thread { throw IllegalStateException("boom in a worker") }.join()
        assertTrue(crashed())

        val launcher = start(LauncherActivity::class.java)
        errorDialog(launcher).getActionButton(DialogAction.POSITIVE).performClick()
        val contact = next(launcher) as ContactUsActivity
        // Fills the four contact fields; the message text is checked again in the report the
        // server receives.
        for ((id, text) in listOf(R.id.nameAndLastname to "Ann", R.id.email to "ann@example.com", R.id.subject to "crash", R.id.message to "it stopped"))
            contact.findViewById<EditText>(id).setText(text)
        contact.findViewById<View>(R.id.send).performClick()
        assertTrue(settle { server.contactMessages().isNotEmpty() })
        val report = server.contactMessages()[0]
        assertEquals("it stopped", report["message"])
        assertTrue((report["log"] as String).contains("boom in a worker"))

        // The main looper is idled in 500 ms steps inside settle until the form finishes after
        // sending; only then is its result handed back to the launcher, as the system would do on
        // return.
        assertTrue(settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); contact.isFinishing })
        shadowOf(launcher).receiveResult(contact.intent, shadowOf(contact).resultCode, null)
        assertFalse(crashed())
        // No user is logged in, so once the report is done the launcher routes to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun declinedReportGoesOn() {
        // Sets the flag directly, so the dialog shows without a real crash.
        SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", true).commit()
        val launcher = start(LauncherActivity::class.java)
        errorDialog(launcher).getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(crashed())
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutALauncherTheDefaultHandlerTakesTheCrash() {
        EelException.luncherClass = null
        var handed: Throwable? = null
        val crash = IllegalStateException("boom")
        // With luncherClass null, the handler must pass the throwable to the default handler given
        // to its constructor, here a lambda that records it.
        EelException { _, e -> handed = e }.uncaughtException(Thread.currentThread(), crash)
        assertEquals(crash, handed)
    }
}
