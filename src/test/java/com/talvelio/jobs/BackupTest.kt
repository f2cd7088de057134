/*
 * Fills the statistics database through onDb and addStatistics, backs it up through BackupActivity
 * or DatabaseManager.UploadBackup, erases it and checks that a restore brings back the known-word
 * count. knownCounts maps each statistics row to its count. The last test opens the screen while
 * the server answers 503 or a bad body and checks the message on both the last-backup line and the
 * status line.
 */
package com.talvelio.jobs

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.BackupActivity
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 21: backup and restore (BackupActivity from the drawer, and restore-only after a login). */
class BackupTest : AppTest() {
    private fun text(act: BackupActivity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /** The known-word counts the statistics database holds, read after the databases reopen. */
    private fun knownCounts() = onDb { DatabaseManager.statisticsDatabase.GetAllStatistics().map { it.getWordCount(0).toInt() } }

    @Test
    fun backUpNowThenRestoreBringsTheDataBack() {
        // Resetting the server leaves no earlier backup, which the backup_none check below needs.
        server.reset()
        logIn()
        onDb { DatabaseManager.EraseStatisticsDatabase() }
        // A known count of 7 is what the restore must bring back.
        addStatistics(1, 600, 0.5, known = 7)
        val act = start(BackupActivity::class.java)
        assertTrue(settle { text(act, R.id.lastBackup) == act.getString(R.string.backup_none) })
        act.findViewById<Button>(R.id.backupNow).performClick()
        // The backup gets 20 s; success also stores lastBackupDate and replaces the backup_none
        // text.
        assertTrue(settle(20000) { text(act, R.id.backupStat) == act.getString(R.string.backup_done) })
        assertTrue(SettingsManager.appPreferences.getLong("lastBackupDate", 0) > 0)
        assertTrue(text(act, R.id.lastBackup) != act.getString(R.string.backup_none))

        onDb { DatabaseManager.EraseStatisticsDatabase() }
        // Empty after the erase, so the 7 found later can only come from the restore.
        assertEquals(emptyList<Int>(), knownCounts())
        act.findViewById<Button>(R.id.restoreBackup).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(settle(20000) { text(act, R.id.backupStat) == act.getString(R.string.restore_done) })
        assertEquals(listOf(7), knownCounts())
    }

    @Test
    fun afterALoginWithABackupTheRestoreAloneIsOffered() {
        server.reset()
        logIn()
        onDb { DatabaseManager.EraseStatisticsDatabase() }
        addStatistics(3, 0, 0.0, known = 11)
        // Uploads without the screen; a stored lastBackupDate marks the upload as done.
        DatabaseManager.UploadBackup(null)
        assertTrue(settle(20000) { SettingsManager.appPreferences.getLong("lastBackupDate", 0) > 0 })
        onDb { DatabaseManager.EraseStatisticsDatabase() }

        // as LauncherActivity opens it when the login answers RESULT_PENDING
        val act = start(BackupActivity::class.java, Intent(ZApplication.appContext, BackupActivity::class.java).putExtra("onlyRestore", true))
        assertEquals(View.GONE, act.findViewById<View>(R.id.backupNow).visibility)
        act.findViewById<Button>(R.id.restoreBackup).performClick()
        // In restore-only mode the restore runs with no confirmation and finishes the screen with
        // RESULT_OK.
        assertTrue(settle(20000) { act.isFinishing })
        assertEquals(ZActivity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(listOf(11), knownCounts())
    }

    @Test
    fun anUnreachableServerOrABadAnswerIsShown() {
        logIn()
        // First pass: no body, so 503 and noServerConnection. Second pass: HTML with 200, so
        // serverBadResponse. Both the lookup on opening and the backup button must show that
        // pass's message.
        for ((body, message) in listOf(null to R.string.noServerConnection, "<html>oops</html>" to R.string.serverBadResponse))
            serverDown(body) {
                val act = start(BackupActivity::class.java)
                assertTrue(settle(15000) { text(act, R.id.lastBackup) == act.getString(message) })
                act.findViewById<Button>(R.id.backupNow).performClick()
                assertTrue(settle(15000) { text(act, R.id.backupStat) == act.getString(message) })
            }
    }
}
