/*
 * Runs backup and restore through DatabaseManager and shows their state: each request gets the
 * WeakReferenceHandler, and each answer returns as a Message whose what is a MessageType ordinal,
 * which HandleMessage turns into text, progress or the end of an operation. SetBusy disables both
 * buttons and starts an indeterminate bar; progress messages refine the bar and the final message
 * calls Done, which enables the buttons again. The last backup date is requested in onCreate and
 * replaced after each successful backup.
 */
package com.talvelio.common

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.DatabaseManager
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The backup manager: the date of the last backup on the server (backup.php request=version,
 * answered {"stat":true,"time":<epoch seconds>}), back up now and restore. With the extra
 * onlyRestore (after login) it offers the restore alone and finishes with RESULT_OK once restored.
 */
class BackupActivity : ZActivity()
{
    private var onlyRestore = false
    private lateinit var lastBackup: TextView
    private lateinit var backupNow: Button
    private lateinit var restore: Button
    private lateinit var progress: ProgressBar
    private lateinit var stat: TextView

    /**
     * Kept in a field, so this activity holds the callback for as long as it lives.
     */
    private val onMessage: (Message) -> Unit = { HandleMessage(it) }
    private val handler = WeakReferenceHandler(onMessage)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_activity)
        onlyRestore = intent.getBooleanExtra("onlyRestore", false)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.backup_manager)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        lastBackup = findViewById(R.id.lastBackup)
        backupNow = findViewById(R.id.backupNow)
        restore = findViewById(R.id.restoreBackup)
        progress = findViewById(R.id.backupProgress)
        stat = findViewById(R.id.backupStat)

        restore.setText(R.string.restore)
        // Hidden in restore-only mode; SetBusy and Done still change its enabled state.
        backupNow.visibility = if (onlyRestore) View.GONE else View.VISIBLE
        backupNow.setOnClickListener {
            SetBusy(R.string.backup_uploading)
            DatabaseManager.UploadBackup(handler, true)
        }
        restore.setOnClickListener {
            // restoring replaces this device's data, so it is confirmed unless the user came for it
            if (onlyRestore) Restore()
            else MaterialDialog.Builder(this)
                    .content(R.string.restore_confirm)
                    .positiveText(R.string.yes)
                    .onPositive { _, _ -> Restore() }
                    .negativeText(R.string.no)
                    .show()
        }

        ScaleParams(R.id.backupRoot, S_PADDING)
        ScaleParams(lastBackup, S_TEXT_SIZE or S_PADDING)
        ScaleParams(backupNow, S_TEXT_SIZE or S_MARGIN)
        ScaleParams(restore, S_TEXT_SIZE or S_MARGIN)
        ScaleParams(stat, S_TEXT_SIZE or S_PADDING)

        // Shown until the BACKUP_DATE message arrives.
        lastBackup.setText(R.string.backup_checking)
        DatabaseManager.GetLastBackup(handler)
    }

    private fun Restore()
    {
        SetBusy(R.string.backup_downloading)
        DatabaseManager.DownloadBackup(handler)
    }

    private fun SetBusy(textId: Int)
    {
        // Both buttons stay disabled until Done, so a backup and a restore cannot be started
        // together from this screen.
        backupNow.isEnabled = false
        restore.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        stat.visibility = View.VISIBLE
        stat.setText(textId)
    }

    private fun Done(text: String)
    {
        backupNow.isEnabled = true
        restore.isEnabled = true
        progress.visibility = View.GONE
        stat.text = text
    }

    private fun ShowProgress(current: Int, max: Int, textId: Int)
    {
        // A max of 0 or less means an unknown total, so the bar spins; e.g. current 30 with max
        // 120 fills a quarter.
        progress.isIndeterminate = max <= 0
        if (max > 0)
        {
            progress.max = max
            progress.progress = current
        }
        stat.setText(textId)
    }

    private fun LastBackupText(seconds: Long): String
    {
        // BACKUP_DATE passes 0 when the server answers stat false, which shows backup_none.
        if (seconds <= 0) return resources.getString(R.string.backup_none)
        // Seconds become milliseconds for Date; the English locale gives ASCII digits before
        // StringFormatPersian.format.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date(seconds * 1000))
        return resources.getString(R.string.backup_last, StringFormatPersian.format(date))
    }

    private fun HandleMessage(msg: Message)
    {
        when (msg.what)
        {
            MessageType.BACKUP_DATE.ordinal ->
            {
                // arg1 of 1 means an answer came, with its body in obj; any other value shows
                // noServerConnection, and a body that is not JSON shows serverBadResponse.
                lastBackup.text = if (msg.arg1 != 1) resources.getString(R.string.noServerConnection)
                else try
                {
                    val json = JSONObject(msg.obj as String)
                    LastBackupText(if (json.optBoolean("stat")) json.optLong("time") else 0L)
                }
                catch (e: Exception)
                {
                    resources.getString(R.string.serverBadResponse)
                }
            }
            // arg1 is the amount done and arg2 the total.
            MessageType.BACKUP_PROGRESS.ordinal -> ShowProgress(msg.arg1, msg.arg2, R.string.backup_uploading)
            MessageType.BACKUP.ordinal ->
            {
                // Success carries the new backup time in seconds as a Long; failure leaves obj
                // null with a DatabaseManager.Errors ordinal in arg1.
                if (msg.obj != null)
                {
                    lastBackup.text = LastBackupText(msg.obj as Long)
                    Done(resources.getString(R.string.backup_done))
                }
                else
                    Done(resources.getString(if (msg.arg1 == DatabaseManager.Errors.SERVER_CONNECTION.ordinal) R.string.noServerConnection else R.string.serverBadResponse))
            }
            MessageType.RESTORE_PROGRESS.ordinal ->
            {
                // An Int in obj is a string resource shown as is; otherwise null means unpacking
                // and any other object downloading, with arg1 and arg2 as progress.
                if (msg.obj is Int) stat.setText(msg.obj as Int)
                else ShowProgress(msg.arg1, msg.arg2, if (msg.obj == null) R.string.backup_unpacking else R.string.backup_downloading)
            }
            MessageType.RESTORE.ordinal ->
            {
                // Only a Boolean true counts as success; on failure arg1 of -1 means a newer
                // database version, 1 no connection, anything else a plain failure.
                if (msg.obj == true)
                {
                    // the restored databases are staged as .bk files that opening applies
                    DatabaseManager.OpenDatabases(true)
                    // Tells a caller that started this screen for result that the restore
                    // succeeded.
                    setResult(ZActivity.RESULT_OK)
                    Done(resources.getString(R.string.restore_done))
                    // In restore-only mode the screen closes at once; otherwise it stays with the
                    // done text.
                    if (onlyRestore) finish()
                }
                else Done(resources.getString(when (msg.arg1)
                {
                    -1 -> R.string.dbVersionNewerThanApp
                    1 -> R.string.noServerConnection
                    else -> R.string.restore_failed
                }))
            }
        }
    }
}
