/*
 * Collects a contact form (name, email, subject, message), posts it as JSON to the server and
 * reports the outcome. onCreate styles the screen and prefills the email from the signed-in
 * account. Send checks the fields, shows a blocking progress dialog and hands NetworkIO two
 * callbacks: onCreateJson builds the request body, adding the log text and device details, and
 * onFinish dismisses that dialog and shows a result toast. The progress field is written in Send
 * before the request starts and read only by onFinish, so that order must hold.
 */
package com.talvelio.common

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.manage.UserAccountManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONObject
import java.util.Locale

class ContactUsActivity : ZActivity() {
    /**
     * Assigned only in Send; onFinish dismisses it, so it must be set before the request is
     * started.
     */
    private lateinit var progress: MaterialDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contactus_activity)

        val btnSend = findViewById<Button>(R.id.send)
        val accentColor = GetThemeColor(R.attr.colorAccent)
        CustomDrawable.SetButtonDrawable(this, btnSend, accentColor, accentColor)

        // The email field starts with the account's address and the user can still edit it.
        findViewById<EditText>(R.id.email).setText(UserAccountManager.GetUserInfo().email)

        // Scale params for this activity
        ScaleParams(R.id.root, S_PADDING)
        ScaleParams(R.id.nameAndLastname, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.email, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.subject, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.message, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.send, S_TEXT_SIZE)

        // Initialize toolbar
        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.contact_us)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener({ onBackPressed() })

    }

    /**
     * The View argument is not read.
     */
    fun Send(v: View) {
        // Trimming drops leading and trailing characters whose code is at or below a space,
        // control characters included, so "  Ann\n" becomes "Ann" and a field with only blanks
        // counts as empty.
        val name = findViewById<EditText>(R.id.nameAndLastname).text.toString().trim { it <= ' ' }
        val email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        val subject = findViewById<EditText>(R.id.subject).text.toString().trim { it <= ' ' }
        val message = findViewById<EditText>(R.id.message).text.toString().trim { it <= ' ' }
        val appName = resources.getString(R.string.app_title)
        val username = UserAccountManager.GetUserInfo().username

        // All four fields are required; any empty one stops the send with a toast.
        if (name.isEmpty() || email.isEmpty() || subject.isEmpty() || message.isEmpty())
            Toast.makeText(this, R.string.emptyFields, Toast.LENGTH_LONG).show()
        else {
            // The dialog is not cancelable, so a second send can't start until onFinish
            // dismisses it.
            progress = MaterialDialog.Builder(this).content(R.string.please_wait).cancelable(false).progress(true, 0).build()
            progress.show()

            NetworkIO("contact us", "contactus.php", "POST", NetworkIO.RETURN_BYTE_ARRAY,
                    onCreateJson = {
                        try {
                            val u = JSONObject()
                            u.put("subject", subject)
                            u.put("email", email)
                            u.put("name", name)
                            u.put("message", message)
                            var log: String
                            // A failure to read either log does not abort the send; the body
                            // carries a placeholder instead.
                            try {
                                log = "###################\nLog file:\n" + ELog.GetCurrentText() + "###################\nOld log file:\n" + ELog.GetOldText()
                            } catch (e: Exception) {
                                log = "error reading Log"
                                // runOnUiThread keeps the Toast on the main thread whichever
                                // thread runs this lambda.
                                runOnUiThread { Toast.makeText(this, "Error reading log file", Toast.LENGTH_LONG).show() }
                            }

                            val deviceInfo = " " + android.os.Build.BRAND + " " + android.os.Build.DEVICE + " " + android.os.Build.MODEL
                            // Locale.ENGLISH keeps the formatting the same on every device locale;
                            // this field repeats the form values along with the username, app
                            // version, a fixed flavour and the device details.
                            u.put("log", String.format(Locale.ENGLISH, "User: %s\nName and lastname: %s\nEmail: %s\nApp: %s\nVersion: %s\nFlavour: %s\nMessage: %s\n%s\nLog:\n%s", username, name, email, appName, ZApplication.apkVersion, "mainEnglish", message, deviceInfo, log))

                            u

                        } catch (e: Exception) {
                            ELog.Log("***contact us error***")
                            // Any failure while building the body yields null instead of a
                            // JSONObject.
                            null
                        }
                    },
                    onFinish = {
                        success, data->
                        progress.dismiss()
                        if(success) {
                            // The screen closes half a second after any completed request, even
                            // when the server reports failure, so the toast below is shown first.
                            Handler().postDelayed({ finish() }, 500)

                            try {
                                // The body is decoded as text and must be a JSON object with a
                                // boolean "stat"; a missing key or bad JSON throws into the catch
                                // below.
                                val result = JSONObject(String(data))
                                if (result.getBoolean("stat")) {
                                    Toast.makeText(this, R.string.sendSuccessful, Toast.LENGTH_SHORT).show()
                                    // Returns from the onFinish lambda only, skipping the failure
                                    // toast that every other path reaches.
                                    return@NetworkIO
                                }
                            } catch (e : Exception) {
                                // An unreadable response counts as a failed send
                            }
                        }
                        Toast.makeText(this, R.string.sendFailed, Toast.LENGTH_LONG).show()
                    }).Start()
        }
    }
}
