package com.manage

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v4.content.pm.PackageInfoCompat
import android.widget.Toast
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONObject

/**
 * The stored login (username, email, pwd in SettingsManager.appPreferences, written by
 * LoginActivity), the server's account calls and the app version gate.
 */
object UserAccountManager {
    enum class VersionStat { OK, MINIMUM_VIOLATED }

    class UserInfo(val email: String, val username: String)

    // An optional update is alerted once per run; a minimum violation again only when it is new
    // (the launcher shows the one found at start itself).
    private var updateAlerted = false

    /**
     * A missing key, or a stored null, reads as an empty string.
     */
    private fun Pref(key: String) = SettingsManager.appPreferences.getString(key, "") ?: ""

    /**
     * PackageInfoCompat gives the long version code on every API level.
     */
    private fun VersionCode() = ZApplication.appContext.run { PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)) }

    /**
     * All three must be non-empty; any one missing counts as logged out.
     */
    fun LoginDataAvailable() = Pref("username").isNotEmpty() && Pref("email").isNotEmpty() && Pref("pwd").isNotEmpty()

    fun GetUserInfo() = UserInfo(Pref("email"), Pref("username"))

    /** Sent with every request; the server identifies the user by them. */
    fun GetUserBaseHeaders(): Map<String, String> = mapOf("X-Email" to Pref("email"), "X-Password" to Pref("pwd"))

    /** The callback gets the transport status and the response body on the caller's (main) thread. */
    private fun Post(api: String, json: JSONObject, onFinish: (Boolean, ByteArray) -> Unit) {
        // The api name is both the log name and the script name; for example, login posts to
        // login.php.
        NetworkIO(api, "$api.php", "POST", NetworkIO.RETURN_BYTE_ARRAY, json = json, onFinish = onFinish).Start()
    }

    fun LoginAPI(email: String, pwd: String, onFinish: (Boolean, ByteArray) -> Unit) =
            Post("login", JSONObject().put("email", email).put("password", pwd), onFinish)

    fun SignupAPI(username: String, name: String, email: String, pwd: String, subscribe: Boolean, onFinish: (Boolean, ByteArray) -> Unit) =
            Post("signup", JSONObject().put("username", username).put("name", name).put("email", email).put("password", pwd).put("subscribe", subscribe), onFinish)

    fun ResetPasswordAPI(email: String, onFinish: (Boolean, ByteArray) -> Unit) =
            Post("reset_password", JSONObject().put("email", email), onFinish)

    /** Answered from what the last CheckNewVersionAvailability stored; the second value is the update URL. */
    fun CheckMinimumVersionViolation(): Pair<VersionStat, String> {
        // With no stored minimum, the default 0 never exceeds the version code, so nothing is
        // violated before the first check.
        val stat = if (SettingsManager.appPreferences.getLong("minimum_version", 0) > VersionCode()) VersionStat.MINIMUM_VIOLATED else VersionStat.OK
        return Pair(stat, Pref("update_url"))
    }

    fun CheckNewVersionAvailability() {
        val current = VersionCode()
        NetworkIO("version check", "version.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = mapOf("version_code" to current.toString()),
                onFinish = { stat, res ->
                    if (stat)
                        try {
                            val jo = JSONObject(String(res))
                            val minimum = jo.getLong("minimum_version")
                            val url = jo.getString("url")
                            // Read before the new minimum is stored, so it tells whether this
                            // violation was already known.
                            val wasViolated = CheckMinimumVersionViolation().first == VersionStat.MINIMUM_VIOLATED
                            SettingsManager.appPreferences.edit().putLong("minimum_version", minimum).putString("update_url", url).commit()
                            val violated = minimum > current
                            // Example with current 11: version 12 and minimum 10 alerts an
                            // optional update once per run. Minimum 12 with a stored 10 alerts
                            // even if the optional alert was already shown.
                            if (jo.getLong("version") > current && (if (violated) !wasViolated else !updateAlerted)) {
                                updateAlerted = true
                                ZActivity.BroadCastAlert(predefinedAlert = ZActivity.Companion.PredefinedAlert.APP_UPDATE,
                                        parameters = mutableListOf("updateUrl" to url, "minimumViolation" to if (violated) "1" else "0"))
                            }
                        } catch (e: Exception) {
                            // Anything that throws before the commit leaves the stored minimum and
                            // URL unchanged.
                            ELog.Log("*** version check bad response ***")
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                }).Start()
    }

    fun UpdateApp(act: ZActivity, updateUrl: String) {
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        } catch (e: ActivityNotFoundException) {
            // No app can open the URL; a toast is shown instead of a crash.
            Toast.makeText(act, R.string.error, Toast.LENGTH_LONG).show()
        }
    }
}
