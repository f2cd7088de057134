/*
 * Runs a sign-up screen and a login screen inside one activity by swapping layouts on the same
 * instance. onCreate and onBackPressed show the sign-up layout through InitSignup, and LoginUI
 * swaps in the login layout and clears the signup flag. Login, Signup and Reset trim the fields,
 * mark empty or malformed input on the TextInputLayouts, and only then call UserAccountManager
 * with a callback. Login and Signup replies go through Handle, which parses the JSON, puts field
 * reasons on the layouts or into one dialog, and on success stores the account in SettingsManager
 * preferences and sets the result before finishing.
 */
package com.talvelio.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class LoginActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR) {
    /**
     * Counts replies that could not be used: bad JSON, or success without a username or email.
     * Once it reaches 2, Handle shows the sendLog button in place of the logo. Nothing resets it
     * while the activity lives.
     */
    private var loginUnknownFailCount = 0
    /**
     * True while the sign-up layout is showing. onBackPressed uses it to choose between leaving
     * the activity and going from the login layout back to sign-up.
     */
    internal var signup = true
    /**
     * Accent color read in InitSignup and reused by LoginUI for the login button, so LoginUI
     * relies on InitSignup having run first, which onCreate ensures.
     */
    internal var color = 0

    /**
     * Last trimmed values read on submit. Handle logs username and email, and stores pwd after a
     * successful reply, so these must still hold what was sent.
     */
    private var username = ""
    private var email = ""
    private var pwd = ""

    /**
     * Set when Login or Signup starts a request and cleared at the top of Handle. While it is
     * true, back press leaves the activity instead of swapping layouts.
     */
    internal var busy = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.setContentView(R.layout.auth_signup_activity)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        InitSignup()
    }

    /**
     * Sets the accent drawables on both buttons, shows the APK version and passes S_ flags,
     * combined with or, for each view id to ScaleParams. It must run after every setContentView of
     * the sign-up layout, because it acts on the views then on screen.
     */
    fun InitSignup() {
        color = GetThemeColor(R.attr.colorAccent)
        CustomDrawable.SetButtonDrawable(this, findViewById(R.id.login), color, color)
        CustomDrawable.SetButtonDrawable(this, findViewById(R.id.signup), color, color)

        findViewById<TextView>(R.id.version).text = ZApplication.apkVersion

        //Scale views
        ScaleParams(R.id.root, S_PADDING)
        ScaleParams(R.id.logo, S_HEIGHT)
        ScaleParams(R.id.username, S_TEXT_SIZE)
        ScaleParams(R.id.usernameLayout, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.email, S_TEXT_SIZE)
        ScaleParams(R.id.emailLayout, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.reemail, S_TEXT_SIZE)
        ScaleParams(R.id.reemailLayout, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.password, S_TEXT_SIZE)
        ScaleParams(R.id.passwordLayout, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.subsBar, S_PADDING or S_MARGIN)
        ScaleParams(R.id.subscribe, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.radioButtonNo, S_TEXT_SIZE)
        ScaleParams(R.id.radioButtonYes, S_TEXT_SIZE)
        ScaleParams(R.id.subscribeDesc, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.signup, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.login, S_TEXT_SIZE)
        ScaleParams(R.id.sendLog, S_TEXT_SIZE or S_SIZE or S_MARGIN)
        ScaleParams(R.id.version, S_TEXT_SIZE or S_PADDING)
    }

    /**
     * Hides the keyboard, checks that email and password are non-empty, then calls LoginAPI with
     * the progress view shown. Both fields are checked before returning, so both errors can show
     * at once. The reply bytes are decoded to a String and passed to the two-argument Handle,
     * which means login mode without subscription.
     */
    fun Login(v: View) {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        pwd = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }

        // Looked up again on each submit because LoginUI and onBackPressed replace the content
        // view, which would leave older references pointing at discarded views.
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)

        // Old errors are cleared first so only the current problems remain marked.
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.error = null
        passwordLayout!!.isErrorEnabled = false

        var haveError = false
        if (email.isEmpty()) {
            haveError = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.empty_field)
        }
        if (pwd.isEmpty()) {
            haveError = true
            passwordLayout!!.isErrorEnabled = true
            passwordLayout!!.error = resources.getString(R.string.empty_field)
        }
        if (haveError)
            return
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        busy = true
        UserAccountManager.LoginAPI(email, pwd) { stat, res -> Handle(stat, String(res)) }
    }

    /**
     * Checks only the email, then asks the server to reset the password. The reply's "reason"
     * string is shown as it is; a missing key or bad JSON shows serverBadResponse, and a failed
     * call shows server_unreachable.
     */
    fun Reset(v: View) {
        email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        emailLayout = findViewById(R.id.emailLayout)
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false

        var haveError = false
        when {
            email.isEmpty() -> {
                haveError = true
                emailLayout!!.isErrorEnabled = true
                emailLayout!!.error = resources.getString(R.string.empty_field)
            }
            !isValidEmail(email) || email.lowercase(Locale.getDefault()).startsWith("www") -> {
                emailLayout!!.isErrorEnabled = true
                emailLayout!!.error = resources.getString(R.string.invalide_email)
                haveError = true
            }
        }

        if (haveError)
            return

        UserAccountManager.ResetPasswordAPI(email) { stat, res ->
            when {
                !stat -> ShowDialog(resources.getString(R.string.server_unreachable))
                else -> try {
                    ShowDialog(JSONObject(String(res)).getString("reason"))
                } catch (e: Exception) {
                    ShowDialog(resources.getString(R.string.serverBadResponse))
                }
            }
        }
    }

    /**
     * Reads and trims every field, then validates the subscription choice, username, email
     * (including the repeat field) and password before calling SignupAPI.
     */
    fun Signup(v: View) {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)

        username = findViewById<EditText>(R.id.username).text.toString().trim { it <= ' ' }
        email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
        pwd = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }
        val reemail = findViewById<EditText>(R.id.reemail).text.toString().trim { it <= ' ' }
        val selectedRadioButtonId = radioGroup.checkedRadioButtonId
        // With no radio button checked it shows empty_radio and returns before any field error is
        // cleared or set.
        if (selectedRadioButtonId == -1) {
            ShowDialog(resources.getString(R.string.empty_radio))
            return
        }

        usernameLayout = findViewById(R.id.usernameLayout)
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)

        val reemailLayout = findViewById<TextInputLayout>(R.id.reemailLayout)

        usernameLayout!!.error = null
        usernameLayout!!.isErrorEnabled = false
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.error = null
        passwordLayout!!.isErrorEnabled = false
        reemailLayout.error = null
        reemailLayout.isErrorEnabled = false

        var haveError = false
        if (username.isEmpty()) {
            haveError = true
            usernameLayout!!.isErrorEnabled = true
            usernameLayout!!.error = resources.getString(R.string.empty_field)
        }

        when {
            email.isEmpty() -> {
                haveError = true
                emailLayout!!.isErrorEnabled = true
                emailLayout!!.error = resources.getString(R.string.empty_field)
            }
            !isValidEmail(email) || email.lowercase(Locale.getDefault()).startsWith("www") -> {
                haveError = true
                emailLayout!!.isErrorEnabled = true
                emailLayout!!.error = resources.getString(R.string.invalide_email)
            }
            !email.equals(reemail, ignoreCase = true) -> run {
                haveError = true
                emailLayout!!.isErrorEnabled = true
                emailLayout!!.error = resources.getString(R.string.unequal_email)
                reemailLayout.isErrorEnabled = true
                reemailLayout.error = resources.getString(R.string.unequal_email)
            }
        }

        if (pwd.isEmpty()) {
            haveError = true
            passwordLayout!!.isErrorEnabled = true
            passwordLayout!!.error = resources.getString(R.string.empty_field)
        }
        if (haveError)
            return

        // Only radioButtonYes means subscribe; any other checked id counts as no.
        val subscribe = selectedRadioButtonId == R.id.radioButtonYes
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        busy = true
        // username is passed as both of the first two arguments. The four-argument Handle with
        // signup true puts server field reasons on the layouts.
        UserAccountManager.SignupAPI(username, username, email, pwd, subscribe) { stat, res -> Handle(stat, String(res), subscribe, true) }
    }

    fun SendLog(v: View) {
        // Writes a marker line to ELog before ContactUsActivity opens.
        ELog.Log("********* Error reporting of login *********")
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    /**
     * Returns false for an empty string. Otherwise the whole string must match the platform email
     * pattern, because matches() tests the full input.
     */
    fun isValidEmail(email: String): Boolean {
        return if (TextUtils.isEmpty(email)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    /**
     * Handle writes server field errors into these. Login and Signup assign them before each
     * request, so they refer to the views of the layout in use.
     */
    private var usernameLayout: TextInputLayout? = null
    private var nameLayout: TextInputLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    /**
     * Joins the entries with newlines and no trailing newline: ["a","b"] gives "a\nb", and an
     * empty array gives "". A JSONException from getString reaches the catch in Handle.
     */
    @Throws(JSONException::class)
    private fun ConcatMsgList(jsarr: JSONArray): String {
        var res = ""
        val len = jsarr.length()
        for (i in 0 until len)
            res += (if (i == 0) "" else "\n") + jsarr.getString(i)
        return res
    }

    /**
     * Login-mode entry: no subscription, and field reasons go into the dialog text instead of onto
     * layouts.
     */
    private fun Handle(statusOk: Boolean, res: String) {
        Handle(statusOk, res, false, false)
    }

    /**
     * Clears busy before anything else and returns early while the activity is finishing. A failed
     * transport shows server_unreachable. Otherwise the reply is parsed as "stat", "username",
     * "email", an optional "has_backup" and an optional "reason" object whose keys map to arrays
     * of messages.
     */
    private fun Handle(statusOk: Boolean, res: String, subscribe: Boolean, signup: Boolean) {
        busy = false
        if (isFinishing) {
            ELog.Log("login error 1")
            return
        }
        findViewById<View>(R.id.progress).visibility = View.GONE
        if (!statusOk) {
            ELog.Log("login error 2")
            ShowDialog(resources.getString(R.string.server_unreachable))
        } else {
            var resusername: String? = null
            var resemail: String? = null
            var hasBackup = false
            var errMsg = ""

            var success = false
            try {
                val jsonObject = JSONObject(res)
                // getBoolean throws if "stat" is missing, which lands in the catch with success
                // still false.
                success = jsonObject.getBoolean("stat")
                if (success) {
                    resusername = jsonObject.getString("username")
                    resemail = jsonObject.getString("email")
                    hasBackup = if (jsonObject.has("has_backup")) jsonObject.getBoolean("has_backup")
                    else false
                }
                // A missing "reason" becomes an empty object, so each key check below simply
                // fails.
                val reason = if (jsonObject.has("reason")) jsonObject.getJSONObject("reason") else JSONObject()
                ELog.Log(reason.toString())
                // The "general" messages start errMsg. Each handled key is removed so that the
                // final loop sees only leftover keys.
                if (reason.has("general")) {
                    val msgs = reason.getJSONArray("general")
                    errMsg = ConcatMsgList(msgs)
                    reason.remove("general")
                }
                if (reason.has("username")) {
                    val msgs = reason.getJSONArray("username")
                    val msg = ConcatMsgList(msgs)
                    reason.remove("username")
                    if (!TextUtils.isEmpty(msg))
                        // In signup mode the message goes on the field. In login mode it is
                        // appended under the field label: errMsg "" plus username ["taken"]
                        // becomes "\n" + label + ":\ntaken".
                        if (signup) {
                            usernameLayout!!.isErrorEnabled = true
                            usernameLayout!!.error = msg
                        } else
                            errMsg += "\n" + resources.getString(R.string.username) + ":\n" + msg
                }
                if (reason.has("name")) {
                    val msgs = reason.getJSONArray("name")
                    val msg = ConcatMsgList(msgs)
                    reason.remove("name")
                    if (!TextUtils.isEmpty(msg))
                        // The name message goes on a layout only when nameLayout is non-null;
                        // otherwise it is appended with its label.
                        if (signup && nameLayout != null) {
                            nameLayout!!.isErrorEnabled = true
                            nameLayout!!.error = msg
                        } else
                            errMsg += "\n" + resources.getString(R.string.name) + ":\n" + msg
                }
                if (reason.has("email")) {
                    val msgs = reason.getJSONArray("email")
                    val msg = ConcatMsgList(msgs)
                    reason.remove("email")
                    if (!TextUtils.isEmpty(msg))
                        if (signup) {
                            emailLayout!!.isErrorEnabled = true
                            emailLayout!!.error = msg
                        } else
                            errMsg += "\n" + resources.getString(R.string.email) + ":\n" + msg
                }
                if (reason.has("password")) {
                    val msgs = reason.getJSONArray("password")
                    val msg = ConcatMsgList(msgs)
                    reason.remove("password")
                    if (!TextUtils.isEmpty(msg))
                        if (signup) {
                            passwordLayout!!.isErrorEnabled = true
                            passwordLayout!!.error = msg
                        } else
                            errMsg += "\n" + resources.getString(R.string.password) + ":\n" + msg
                }

                // Leftover keys are appended without a label. getJSONArray throws if a value is
                // not an array.
                val keys = reason.keys()
                while (keys.hasNext()) {
                    errMsg += "\n" + ConcatMsgList(reason.getJSONArray(keys.next()))
                }
            } catch (e: JSONException) {
                // errMsg is replaced only when stat was not read as true, so a reply that failed
                // after stat true keeps its partial messages and still takes the success branch
                // below. Either way the reply counts as an unusable one.
                if (!success) errMsg = resources.getString(R.string.serverBadResponse)
                loginUnknownFailCount++
                ELog.Log("*** error in handle user manager ****")
                ELog.Log("mode: " + (if (signup) "signup" else "login") + "user: " + username + "  email:" + email)
                ELog.Log(res)
                ELog.Log(EelException.GetErrorInfo(e))
            }

            // Whatever was parsed before a failure is still used below
            if (success) {
                // Success also needs a non-empty username and email from the reply. Without them
                // the reply only counts as a failure and is logged, with no dialog.
                if (!TextUtils.isEmpty(resemail) && !TextUtils.isEmpty(resusername)) {
                    // Stores the reply's username and email and the password typed here, each with
                    // its own commit. Then the result is set to OK before any dialog, so every
                    // later finish returns OK unless it is overridden.
                    SettingsManager.appPreferences.edit().putString("username", resusername).commit()
                    SettingsManager.appPreferences.edit().putString("email", resemail).commit()
                    SettingsManager.appPreferences.edit().putString("pwd", pwd).commit()
                    setResult(ZActivity.RESULT_OK, Intent())

                    // Picks how the screen exits. A subscribed sign-up shows subscribe_done and
                    // finishes on dismiss, and any other sign-up finishes at once. A login with
                    // has_backup while DatabaseManager has no friend apps asks whether to restore;
                    // other logins finish at once.
                    val func: () -> Unit = {
                        if (subscribe)
                            MaterialDialog.Builder(this).content(R.string.subscribe_done)
                                    .positiveText(R.string.ok)
                                    .dismissListener { dialog -> if (!isFinishing) finish() }
                                    .show()
                        else if (signup)
                            finish()
                        else {
                            if (hasBackup) {
                                // load friend apps to check its size
                                if (DatabaseManager.GetFriendApps().isEmpty()) {
                                    val warning = VectorDrawableCompat.create(resources, R.drawable.warning, theme)

                                    MaterialDialog.Builder(this)
                                            .title(R.string.notice)
                                            .icon(warning!!)
                                            .limitIconToDefaultSize()
                                            .content(R.string.want_to_restore)
                                            .positiveText(R.string.yes)
                                            .onPositive { dialog, which ->
                                                if (!isFinishing) {
                                                    // RESULT_PENDING replaces the OK result set above,
                                                    // so the caller can tell that the user chose to
                                                    // restore.
                                                    setResult(ZActivity.RESULT_PENDING, Intent())
                                                    finish()
                                                }
                                            }
                                            .negativeText(R.string.no)
                                            .onNegative { dialog, which -> if (!isFinishing) finish() }
                                            .show()
                                } else
                                    finish()
                            } else
                                finish()
                        }
                    }

                    when {
                        // Server messages on a successful reply are shown first, and func runs
                        // only when the dialog's OK button is pressed.
                        !TextUtils.isEmpty(errMsg) -> {
                            ELog.Log("login error 5")
                            ShowDialog(errMsg, func)
                        }
                        else -> func()
                    }
                } else {
                    loginUnknownFailCount++
                    ELog.Log("login error 3")
                    ELog.Log("*** error in handle user manager empty data on response ****")
                    ELog.Log(res)
                    ELog.Log("resemail: $resemail resUsername: $resusername")
                }
            } else if (!TextUtils.isEmpty(errMsg)) {
                ELog.Log("login error 4")
                ShowDialog(errMsg)
            }

            // For example, two bad-JSON replies bring the count to 2. The count survives layout
            // swaps, but the visibility change applies only to the views now on screen.
            if (loginUnknownFailCount >= 2) {
                findViewById<View>(R.id.sendLog).visibility = View.VISIBLE
                findViewById<View>(R.id.logo).visibility = View.INVISIBLE
            }
        }
    }


    fun ShowDialog(msg: String) {
        ShowDialog(msg, null)
    }

    /**
     * Builds a TextView so that web URLs in server text become links; LinkMovementMethod makes
     * them respond to taps. cb, if given, runs only from the OK button.
     */
    fun ShowDialog(msg: String, cb: (() -> Unit)?) {
        val view = TextView(this)

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_l))
        val spannableString = SpannableString(msg)
        Linkify.addLinks(spannableString, Linkify.WEB_URLS)
        view.text = spannableString
        view.movementMethod = LinkMovementMethod.getInstance()
        ScaleParams(view, S_TEXT_SIZE)

        MaterialDialog.Builder(this).neutralText(R.string.ok).onNeutral { _, _ -> if (cb != null) cb() }
                .customView(view, true)
                .show()
    }

    /**
     * On the login layout with no request running, back rebuilds the sign-up layout from scratch,
     * so typed text is lost. Otherwise it falls through to the default back behavior.
     */
    override fun onBackPressed() {
        if (signup || busy)
            super.onBackPressed()
        else {
            ELog.Log("signup ui")
            signup = true
            setContentView(R.layout.auth_signup_activity)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            InitSignup()
        }
    }

    /**
     * Swaps in the login layout on the same activity and reuses color from InitSignup. Text typed
     * in sign-up is not carried over, since the views are new.
     */
    fun LoginUI(v: View) {
        // Login UI
        ELog.Log("login ui")
        signup = false
        setContentView(R.layout.auth_login_activity)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        CustomDrawable.SetButtonDrawable(this, findViewById(R.id.login), color, color)

        findViewById<TextView>(R.id.version).text = ZApplication.apkVersion

        //Scale views
        ScaleParams(R.id.root, S_MARGIN)
        ScaleParams(R.id.logo, S_HEIGHT)
        ScaleParams(R.id.email, S_TEXT_SIZE)
        ScaleParams(R.id.emailLayout, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.password, S_TEXT_SIZE)
        ScaleParams(R.id.passwordLayout, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.login, S_TEXT_SIZE)
        ScaleParams(R.id.forget, S_TEXT_SIZE)
        ScaleParams(R.id.sendLog, S_TEXT_SIZE or S_SIZE or S_MARGIN)
        ScaleParams(R.id.version, S_TEXT_SIZE or S_PADDING)
    }
}
