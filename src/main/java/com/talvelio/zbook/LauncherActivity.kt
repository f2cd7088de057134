/*
 * Entry activity that decides which screen the app opens first. onCreate logs build and device
 * details, stops at an update dialog when the minimum version check fails, and shows an error
 * dialog first if the preference flag uncaught_exception_occur is set. Only after that does it
 * call Launch. Launch opens MainActivity when login data exists; otherwise it starts LoginActivity
 * for a result. onActivityResult then routes each of the three request codes back to Launch, to a
 * restore-only BackupActivity, or to finish.
 */
package com.talvelio.zbook

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.BackupActivity
import com.talvelio.common.LoginActivity
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

class LauncherActivity : ZActivity(activityType = ZActivity.Companion.ActivityType.LAUNCHER) {

    /**
     * Distinct request codes that let onActivityResult tell the login, restore and contact-us
     * returns apart.
     */
    private val LOGIN_REQUEST_CODE = 59
    private val RESTORE_REQUEST_CODE = 63
    private val CONTACT_US_REQUEST_CODE = 67

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers this class on EelException before any early return, so it is set even when the
        // activity exits at once.
        EelException.luncherClass = LauncherActivity::class.java

        // An intent carrying EXIT=true only closes this activity, skipping the logging and every
        // check below.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish()
            return
        }

        ELog.Log("app code:en")
        ELog.Log("app flavor:main")
        ELog.Log("apk version:" + ZApplication.apkVersion)
        ELog.Log("SDK: ${Build.VERSION.SDK_INT}")
        ELog.Log("Release: ${Build.VERSION.RELEASE}")

        // Returns a status and a version. On MINIMUM_VIOLATED the update dialog gets that version,
        // and onCreate returns without ever calling Launch.
        val (stat, vers) = UserAccountManager.CheckMinimumVersionViolation()
        if (stat == UserAccountManager.VersionStat.MINIMUM_VIOLATED) {
            ShowAppUpdateDialog(true, vers)
            UserAccountManager.CheckNewVersionAvailability()
            return
        }

        // The flag lives in app preferences; when it is absent or false, startup goes straight to
        // Launch.
        if (SettingsManager.appPreferences.getBoolean("uncaught_exception_occur", false)) {
            try {
                // The flag is cleared and Launch runs only inside the callback given to ShowError.
                // CONTACT_US_REQUEST_CODE is passed along, and onActivityResult also launches and
                // clears the flag for that code.
                ErrorDialog.ShowError(this, requestCode = CONTACT_US_REQUEST_CODE) {
                    SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", false).commit()
                    Launch()
                }
            } catch (e: Exception) {
                // If showing the dialog throws, the error is logged and sent, and Launch still
                // runs so startup is not blocked.
                ELog.Log("*** show uncaught error dialog failed ***")
                ELog.Log(EelException.GetErrorInfo(e))
                ErrorDialog.SendError(EelException.GetErrorInfo(e), true)
                Launch()
            }
        } else
            Launch()
    }

    /**
     * Any request code other than the three below finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_CODE)
            when (resultCode) {
                ZActivity.RESULT_OK -> Launch()
                // A RESULT_PENDING login opens the restore screen. Its result, whatever the code,
                // brings control back to Launch.
                ZActivity.RESULT_PENDING -> LaunchBackupManager()
                else -> finish()
            }
        else if (requestCode == RESTORE_REQUEST_CODE)
            Launch()
        else if (requestCode == CONTACT_US_REQUEST_CODE) {
            Launch()
            // commit writes synchronously. It still runs after Launch, because finish() does not
            // stop the rest of this block.
            SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", false).commit()
        } else
            finish()
    }

    /**
     * The activity finishes only on the MainActivity path. On the login path it stays alive to
     * receive the LOGIN_REQUEST_CODE result.
     */
    private fun Launch() {
        if (UserAccountManager.LoginDataAvailable()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_CODE)
    }

    private fun LaunchBackupManager() {
        val intent = Intent(this, BackupActivity::class.java)
        // onlyRestore=true is the extra BackupActivity receives for this flow.
        intent.putExtra("onlyRestore", true)
        startActivityForResult(intent, RESTORE_REQUEST_CODE)
    }
}
