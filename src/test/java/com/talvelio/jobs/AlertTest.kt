/*
 * Starts AboutActivity, then either broadcasts an alert through ZActivity.BroadCastAlert or
 * changes the versions the server reports, and inspects the latest MaterialDialog and the activity
 * it starts. dialog returns the latest dialog or null without waiting, so each check first runs
 * settle, either for a fixed time or until a condition holds.
 */
package com.talvelio.jobs

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 30: in-app alerts (ZActivity.BroadCastAlert) and the app update dialog (version.php). */
class AlertTest : AppTest() {
    /**
     * Null while no dialog has shown; ShadowDialog.reset clears it between steps.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog?

    @Test
    fun anAlertShowsItsTextAndOpensItsLink() {
        val act = start(AboutActivity::class.java)
        ZActivity.BroadCastAlert("News", "A new collection is out.", server.baseUrl() + "forum.php?topic=2")
        // Runs the main looper for 300 ms with no condition, giving the broadcast alert time to
        // open its dialog.
        settle(300)
        assertEquals("News", dialog()!!.titleView.text.toString())
        assertEquals("A new collection is out.", dialog()!!.contentView!!.text.toString())
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button starts an activity whose data is the alert's link.
        assertEquals(server.baseUrl() + "forum.php?topic=2", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun anAlertReachesAScreenThatCameBack() {
        // Pauses, stops and restarts the activity, so the alert must reach a screen that resumed a
        // second time.
        Robolectric.buildActivity(AboutActivity::class.java).setup().pause().stop().restart().start().resume()
        ZActivity.BroadCastAlert("News", "Back again.", server.baseUrl())
        settle(300)
        // With no dialog the chain yields null, whose toString is "null", so the assertion fails
        // instead of throwing.
        assertEquals("Back again.", dialog()?.contentView?.text.toString())
    }

    @Test
    fun aNewerVersionIsOfferedAndARaisedMinimumForcesTheUpdate() {
        logIn()
        try {
            server.setAppVersion(2, 1)
            val act = start(AboutActivity::class.java)
            // The first answer gives a cancelable offer; its negative button opens update.php and
            // the minimum check stays OK.
            assertTrue(settle { dialog()?.contentView?.text?.toString() == act.getString(R.string.newVersionAvailable) })
            assertTrue(shadowOf(dialog()!!).isCancelable)
            dialog()!!.getActionButton(DialogAction.NEGATIVE).performClick()
            assertEquals(server.baseUrl() + "update.php", shadowOf(act).nextStartedActivity.dataString)
            assertEquals(UserAccountManager.VersionStat.OK, UserAccountManager.CheckMinimumVersionViolation().first)

            // Clears the first dialog so the next wait sees only the second screen's dialog.
            ShadowDialog.reset()
            server.setAppVersion(3, 2)
            start(AboutActivity::class.java)
            assertTrue(settle { dialog() != null })
            // The second answer gives a dialog that cannot be cancelled, and the check now reports
            // MINIMUM_VIOLATED.
            assertFalse(shadowOf(dialog()!!).isCancelable)
            assertEquals(UserAccountManager.VersionStat.MINIMUM_VIOLATED, UserAccountManager.CheckMinimumVersionViolation().first)
        } finally {
            // Restored in finally, so later tests get 1 and 1 even when an assertion fails.
            server.setAppVersion(1, 1)
        }
    }

    @Test
    fun aBadVersionAnswerChangesNothing() {
        logIn()
        // Every call answers this body; after a second of looper runs no dialog exists and no
        // minimum_version preference was stored.
        serverDown("{\"version\":9}") {
            start(AboutActivity::class.java)
            settle(1000)
        }
        assertEquals(null, dialog())
        assertFalse(SettingsManager.appPreferences.contains("minimum_version"))
    }
}
