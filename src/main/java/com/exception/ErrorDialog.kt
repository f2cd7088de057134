package com.exception

import android.app.Activity
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.UserAccountManager
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import org.json.JSONObject

/**
 * Error prompt offering to send a report through ContactUsActivity, which posts both log files
 * (the previous run's log holds a crash).
 */
object ErrorDialog {
    /**
     * How the activity ends once the dialog closes: FINISH_ACT finishes only this activity,
     * EXIT_APP calls finishAffinity on the whole task.
     */
    enum class OnEnd { EXIT_APP, FINISH_ACT }

    /**
     * Without a message it tells of a crash in the last run. Sending logs errorInfo and opens
     * ContactUsActivity, for result under requestCode when one is given (onFinish is then left to
     * the caller's onActivityResult); otherwise onFinish runs and onEnd finishes the activity or
     * the whole task.
     */
    fun ShowError(act: Activity, message: String? = null, errorInfo: String? = null, onEnd: OnEnd? = null, requestCode: Int = -1, onFinish: (() -> Unit)? = null) {
        // Not cancelable, so a back press or an outside touch cannot close the dialog without one
        // of the two choices.
        MaterialDialog.Builder(act)
                .title(R.string.error)
                .content(message ?: act.getString(R.string.error_dialog_crash_message))
                .cancelable(false)
                .positiveText(R.string.error_dialog_send_report)
                .onPositive { _, _ ->
                    if (errorInfo != null) ELog.Log(errorInfo)
                    val intent = Intent(act, ContactUsActivity::class.java)
                    // A negative requestCode, such as the default -1, means no result is wanted
                    // and the report screen is started normally.
                    if (requestCode >= 0)
                        act.startActivityForResult(intent, requestCode)
                    else {
                        act.startActivity(intent)
                        onFinish?.invoke()
                        // Exiting the task would close the report screen too.
                        if (onEnd != null) act.finish()
                    }
                }
                .negativeText(R.string.ok)
                .onNegative { _, _ ->
                    onFinish?.invoke()
                    // A null onEnd leaves the activity open after onFinish.
                    when (onEnd) {
                        OnEnd.FINISH_ACT -> act.finish()
                        OnEnd.EXIT_APP -> act.finishAffinity()
                        null -> {}
                    }
                }
                .show()
    }

    /** Posts errorInfo (and both log files when withLog) to contactus.php without asking the user. */
    fun SendError(errorInfo: String, withLog: Boolean) {
        // If reading the logs throws, the report is still sent, with a note in the log field.
        NetworkIO("send error", "contactus.php", "POST", onCreateJson = {
            val user = UserAccountManager.GetUserInfo()
            val log = if (!withLog) "" else try {
                "Log file:\n" + ELog.GetCurrentText() + "Old log file:\n" + ELog.GetOldText()
            } catch (e: Exception) {
                "error reading Log"
            }
            JSONObject().put("subject", "error report").put("email", user.email).put("name", user.username).put("message", errorInfo).put("log", log)
        }).Start()
    }
}
