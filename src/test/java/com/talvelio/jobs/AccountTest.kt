/*
 * Drives the launcher into the login screen, fills its fields, clicks its buttons, then checks the
 * stored account, the field errors or the dialog text against the test server's answers. Each test
 * starts from loginScreen, which records the launcher so that returnToLauncher can hand the
 * login's result back and next can create what the launcher then starts. dialog waits for a shown
 * dialog or fails. uploadBackup posts a backup straight to backup.php before the login so that the
 * restore offer appears.
 */
package com.talvelio.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.UserAccountManager
import com.talvelio.common.BackupActivity
import com.talvelio.common.LoginActivity
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity
import com.talvelio.zbook.LauncherActivity
import com.talvelio.zbook.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 2, 3 and 4: sign up, log in (with the offer to restore a backup) and reset the password. */
class AccountTest : AppTest() {
    /**
     * Set by loginScreen; returnToLauncher and the later next calls read it, so loginScreen must
     * run first in each test.
     */
    private lateinit var launcher: LauncherActivity

    /** The login screen as the launcher opens it when no login is stored. */
    private fun loginScreen(): LoginActivity {
        launcher = start(LauncherActivity::class.java)
        return next(launcher) as LoginActivity
    }

    /**
     * Each pair is an EditText id and its text, set in the given order.
     */
    private fun type(act: Activity, vararg fields: Pair<Int, String>) = fields.forEach { act.findViewById<EditText>(it.first).setText(it.second) }

    /**
     * Waits through settle, ten seconds by default, for the latest dialog to be showing, then
     * casts it to MaterialDialog; after the timeout it throws AssertionError.
     */
    private fun dialog() = if (settle { ShadowDialog.getLatestDialog()?.isShowing == true }) ShadowDialog.getLatestDialog() as MaterialDialog else throw AssertionError("no dialog")

    /** Hands the login screen's result back to the launcher, as the system would. */
    private fun returnToLauncher(login: LoginActivity) = shadowOf(launcher).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)

    @Test
    fun signUpOpensHome() {
        val login = loginScreen()
        type(login, R.id.username to "carol", R.id.email to "carol@example.com", R.id.reemail to "carol@example.com", R.id.password to "pw-carol")
        login.findViewById<View>(R.id.radioButtonNo).performClick()
        login.findViewById<View>(R.id.signup).performClick()
        // A successful sign-up finishes the login screen and stores the account, so the email is
        // readable right after.
        assertTrue(settle { login.isFinishing })
        assertEquals("carol@example.com", UserAccountManager.GetUserInfo().email)
        returnToLauncher(login)
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun signUpShowsAnEmptyFieldAndTheServersReason() {
        val login = loginScreen()
        val usernameLayout = login.findViewById<android.support.design.widget.TextInputLayout>(R.id.usernameLayout)
        type(login, R.id.username to "demo", R.id.email to "new@example.com", R.id.reemail to "new@example.com")
        login.findViewById<View>(R.id.radioButtonNo).performClick()
        login.findViewById<View>(R.id.signup).performClick()
        // The first click, with the password empty, shows the empty-field error on the password
        // and nothing on the username, since no request was made.
        assertEquals(login.getString(R.string.empty_field), login.findViewById<android.support.design.widget.TextInputLayout>(R.id.passwordLayout).error)
        assertNull(usernameLayout.error)

        type(login, R.id.password to "pw")
        login.findViewById<View>(R.id.signup).performClick()
        // The second click reaches the server, whose refusal of the name shows on the username
        // layout later, so it is awaited.
        assertTrue(settle { usernameLayout.error != null })
        assertEquals("this user name is taken", usernameLayout.error.toString())
        assertFalse(login.isFinishing)
        assertFalse(UserAccountManager.LoginDataAvailable())
    }

    @Test
    fun aReasonForTheNameIsShownInTheDialog() {
        val login = loginScreen()
        type(login, R.id.username to "dave", R.id.email to "dave@example.com", R.id.reemail to "dave@example.com", R.id.password to "pw-dave")
        login.findViewById<View>(R.id.radioButtonNo).performClick()
        // Every call now answers this body with 200, so the server's reason for the name lands in
        // the dialog's custom view.
        serverDown("""{"stat":false,"reason":{"name":["the name is too short"]}}""") {
            login.findViewById<View>(R.id.signup).performClick()
            assertTrue((dialog().customView as TextView).text.toString().contains("the name is too short"))
        }
        // Checked after serverDown has restored the server's normal answers.
        assertFalse(login.isFinishing)
    }

    @Test
    fun logInWithABackupOffersTheRestore() {
        // Runs before loginScreen so the account already holds a backup when the login asks.
        uploadBackup()
        val login = loginScreen()
        login.findViewById<View>(R.id.login).performClick() // to the log-in form
        // The email field takes the user name here; the account's full address is what ends up
        // stored.
        type(login, R.id.email to "demo", R.id.password to "demo1234")
        login.findViewById<View>(R.id.login).performClick()
        val offer = dialog()
        assertEquals(login.getString(R.string.want_to_restore), offer.contentView!!.text.toString())
        offer.getActionButton(DialogAction.POSITIVE).performClick()
        // Accepting the offer makes the login answer RESULT_PENDING, which sends the launcher to
        // BackupActivity in restore-only mode with the backup button hidden.
        assertEquals(ZActivity.RESULT_PENDING, shadowOf(login).resultCode)
        assertEquals("demo@example.com", UserAccountManager.GetUserInfo().email)
        returnToLauncher(login)
        val backup = next(launcher) as BackupActivity
        assertTrue(backup.intent.getBooleanExtra("onlyRestore", false))
        assertEquals(View.GONE, backup.findViewById<View>(R.id.backupNow).visibility)
    }

    @Test
    fun aWrongPasswordGetsTheServersReason() {
        val login = loginScreen()
        login.findViewById<View>(R.id.login).performClick()
        type(login, R.id.email to "demo@example.com", R.id.password to "wrong")
        login.findViewById<View>(R.id.login).performClick()
        assertEquals("wrong email or password", (dialog().customView as TextView).text.toString())
        assertFalse(login.isFinishing)
        // A refused login stores no login data.
        assertFalse(UserAccountManager.LoginDataAvailable())
    }

    @Test
    fun resetPasswordShowsTheServersAnswer() {
        val login = loginScreen()
        login.findViewById<View>(R.id.login).performClick()
        // Only the email is filled; the forget button sends it and shows the server's answer.
        type(login, R.id.email to "demo@example.com")
        login.findViewById<View>(R.id.forget).performClick()
        assertEquals("A link to choose a new password was sent to demo@example.com.", (dialog().customView as TextView).text.toString())
    }

    /** Gives the demo account a backup on the server, as an earlier device's upload would. */
    private fun uploadBackup() {
        // A zip with one entry named settings holding a single byte; its bytes are the uploaded
        // file.
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("settings")); z.write(1) } }.toByteArray()
        val c = URL(server.baseUrl() + "backup.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Email", "demo@example.com")
        c.setRequestProperty("X-Password", "demo1234")
        // Boundary B matches the body built below: opening delimiter, part headers, blank line,
        // zip bytes, closing delimiter.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B")
        c.outputStream.use { it.write("--B\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"b.zip\"\r\n\r\n".toByteArray() + zip + "\r\n--B--\r\n".toByteArray()) }
        // Reading the input stream sends the request; the server's JSON must report stat true.
        assertTrue(String(c.inputStream.readBytes()).contains("\"stat\":true"))
    }
}
