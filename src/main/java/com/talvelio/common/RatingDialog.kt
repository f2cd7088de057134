/*
 * Runs an in-app rating flow against the "rating.php" endpoint through NetworkIO, with each reply
 * parsed as JSON. ShowRatingDialog shows a dialog with a progress view, loads the user's saved
 * rating into it, and only then wires up the buttons that post a new rating or open the topic
 * page. AskForRatingIfPossible works from stored preferences and the database's listen-time total,
 * and can call CheckUserRating, which either turns prompting off or sets the next ask date and
 * broadcasts an alert. GetRating separately fetches an average and count for given ids. Shared
 * state lives in this object and in preferences, so it lasts as long as the process or longer.
 */
package com.talvelio.common

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.SmileBar
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton, so getRating and checkForRatingStarted are shared by every caller in the process.
 */
object RatingDialog {

    // Kept as a property so a failed load can schedule itself again
    private var getRating: (() -> Unit)? = null

    /**
     * Opens the dialog and starts loading at once; ids, when given and non-empty, are sent as
     * parallel "ids" and "slugs" arrays in both the load and the submit request.
     */
    @JvmOverloads
    fun ShowRatingDialog(act: ZActivity, ids: Array<Pair<Int, String>>? = null): Dialog {
        val rateDialog = MaterialDialog.Builder(act)
            .customView(R.layout.rate_us_dialog, false)
            .build()

        val accent = act.GetThemeColor(R.attr.colorAccent)
        val submitBtn = rateDialog.findViewById(R.id.submit) as Button
        CustomDrawable.SetButtonDrawable(act, submitBtn, accent, accent)

        val progBar = rateDialog.findViewById(R.id.progress)
        act.ScaleParams(progBar, act.S_PADDING)

        val mainView = rateDialog.findViewById(R.id.root)
        // Scale flags are bit values joined with or, so one call applies several kinds of scaling
        // to a view.
        act.ScaleParams(
            mainView,
            act.S_PADDING or
                    act.S_WIDTH
        )

        val title = rateDialog.findViewById(R.id.title)
        act.ScaleParams(title, act.S_TEXT_SIZE)

        val rate = rateDialog.findViewById(R.id.rating)
        act.ScaleParams(rate, act.S_HEIGHT)

        val comLayout = rateDialog.findViewById(R.id.commentLayout)
        act.ScaleParams(
            comLayout,
            act.S_MARGIN or
                    act.S_TEXT_SIZE
        )

        val comment = rateDialog.findViewById(R.id.comment)
        act.ScaleParams(comment, act.S_TEXT_SIZE)

        val rateBtn = rateDialog.findViewById(R.id.submit)
        act.ScaleParams(
            rateBtn,
            act.S_MARGIN or
                    act.S_TEXT_SIZE
        )

        val viewRateBtn = rateDialog.findViewById(R.id.viewRating)
        act.ScaleParams(
            viewRateBtn,
            act.S_MARGIN or
                    act.S_TEXT_SIZE
        )

        // Handles the submit reply and ignores the success flag, relying on parsing instead. A
        // reply with "stat" true closes the dialog. Otherwise the form is shown again with the
        // server's reasons as the comment field's error. Any failure, including a failed request
        // whose bytes are not valid JSON, shows a toast, logs the raw reply and closes the dialog.
        val postRating: (success: Boolean, result: ByteArray) -> Unit = { _: Boolean, result: ByteArray ->
            try {
                val json = JSONObject(String(result))
                if (json.getBoolean("stat")) {
                    rateDialog.dismiss()
                } else {
                    val reasonArr = json.getJSONArray("reason")
                    var reason = ""
                    // Reasons are joined with newlines and no leading one, e.g. ["too short", "bad
                    // word"] becomes "too short\nbad word".
                    for (i in 0 until reasonArr.length()) {
                        val str = json.getJSONArray("reason").getString(i)
                        reason += "${(if (i == 0) "" else "\n")}$str"
                    }
                    // Swaps back from the progress view that the submit click showed, so the user
                    // can edit and retry.
                    rateDialog.findViewById(R.id.progress).visibility = View.GONE
                    rateDialog.findViewById(R.id.root).visibility = View.VISIBLE
                    (rateDialog.findViewById(R.id.commentLayout) as TextInputLayout).error = reason
                    (rateDialog.findViewById(R.id.commentLayout) as TextInputLayout).isErrorEnabled = true
                }
            } catch (e: Exception) {
                Toast.makeText(act, "Error", Toast.LENGTH_LONG).show()
                ELog.Log("*** rating creation return json error ***")
                ELog.Log(String(result))
                rateDialog.dismiss()
            }
        }

        // Handles the load reply, then prepares the form. Results that arrive after the dialog is
        // closed are dropped, which also ends the retry loop below.
        val getRatingFinish: (success: Boolean, result: ByteArray) -> Unit = success@{ success: Boolean, result: ByteArray ->
            if (!rateDialog.isShowing) return@success
            if (!success) {
                // A failed load re-runs getRating after 1000 ms, and keeps doing so for as long as
                // the dialog stays open and loads keep failing.
                if (getRating != null) {
                    val handler = Handler()
                    handler.postDelayed(getRating, 1000)
                }
            } else {
                try {
                    val json = JSONObject(String(result))
                    // Only the fields the server returned are filled, so a user with no saved
                    // rating starts with the layout's defaults.
                    if (json.has("comment"))
                        (rateDialog.findViewById(R.id.comment) as EditText).setText(json.getString("comment"))
                    if (json.has("rating"))
                        (rateDialog.findViewById(R.id.rating) as SmileBar).rating = json.getInt("rating")
                    rateDialog.findViewById(R.id.progress).visibility = View.GONE
                    rateDialog.findViewById(R.id.root).visibility = View.VISIBLE
                    // topic_url is read only on click; if it is missing the error is logged and
                    // the dialog still closes.
                    rateDialog.findViewById(R.id.viewRating).setOnClickListener {
                        try {
                            val customTabsIntent = CustomTabsIntent.Builder().build()
                            // NO_HISTORY keeps the opened page out of the back stack once the user
                            // leaves it.
                            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            customTabsIntent.launchUrl(
                                rateDialog.context,
                                Uri.parse(json.getString("topic_url"))
                            )
                        } catch (e: JSONException) {
                            ELog.Log("**** no uri found in rating json ****")
                        }
                        rateDialog.dismiss()
                    }
                    // The submit handler is attached only after a successful load, so before that
                    // this code gives the button no click action.
                    rateDialog.findViewById(R.id.submit).setOnClickListener {
                        val ratingView = rateDialog.findViewById(R.id.rating) as SmileBar
                        // A rating of 0 is refused locally with an error message and is never
                        // sent.
                        if (ratingView.rating == 0) {
                            (rateDialog.findViewById(R.id.commentLayout) as TextInputLayout).error =
                                act.resources.getString(R.string.zero_rating)
                            (rateDialog.findViewById(R.id.commentLayout) as TextInputLayout).isErrorEnabled = true
                        } else {
                            // The form hides while the request runs; postRating restores it on
                            // rejection or closes the dialog.
                            rateDialog.findViewById(R.id.progress).visibility = View.VISIBLE
                            rateDialog.findViewById(R.id.root).visibility = View.GONE
                            try {
                                val jsonBody = JSONObject()
                                jsonBody.put("rating", (rateDialog.findViewById(R.id.rating) as SmileBar).rating)
                                jsonBody.put("comment", (rateDialog.findViewById(R.id.comment) as EditText).text.toString())
                                if (ids != null && ids.isNotEmpty()) {
                                    val idArr = JSONArray()
                                    val slugsArr = JSONArray()
                                    ids.forEach { (id, slug) ->
                                        idArr.put(id)
                                        slugsArr.put(slug)
                                    }
                                    jsonBody.put("ids", idArr)
                                    jsonBody.put("slugs", slugsArr)
                                }

                                // Hides the soft keyboard, if any view has focus, before sending.
                                act.currentFocus?.run {
                                    val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                                }
                                NetworkIO(
                                    "set app rating",
                                    "rating.php",
                                    "POST",
                                    NetworkIO.RETURN_BYTE_ARRAY,
                                    getParameters = hashMapOf("request" to "post_user_rating"),
                                    json = jsonBody,
                                    onFinish = postRating
                                ).Start()
                            } catch (e: Exception) {
                                rateDialog.dismiss()
                            }
                        }
                    }
                } catch (e: Exception) {
                    ELog.Log("*** app rating response json error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                }
            }
        }

        // Assigned to the shared property so the retry path can post it again; a later
        // ShowRatingDialog call replaces it for every open dialog.
        getRating = {
            try {
                val io = NetworkIO(
                    "get app rating",
                    "rating.php",
                    "POST",
                    NetworkIO.RETURN_BYTE_ARRAY,
                    getParameters = hashMapOf("request" to "user_rating"),
                    onFinish = getRatingFinish
                )
                if (ids != null && ids.isNotEmpty()) {
                    val jsonBody = JSONObject()
                    val idArr = JSONArray()
                    val slugsArr = JSONArray()
                    ids.forEach { (id, slug) ->
                        idArr.put(id)
                        slugsArr.put(slug)
                    }
                    jsonBody.put("ids", idArr)
                    jsonBody.put("slugs", slugsArr)
                    io.json = jsonBody
                }
                io.Start()
            } catch (e: Exception) {
                ELog.Log("*** app get rating json error ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }

        // Shown before loading, because getRatingFinish drops any reply that arrives while the
        // dialog is not showing.
        rateDialog.show()
        getRating?.invoke()
        return rateDialog
    }

    /**
     * Makes AskForRatingIfPossible act only on its first call per process; later calls return at
     * once.
     */
    private var checkForRatingStarted = false
    fun AskForRatingIfPossible() {
        if (checkForRatingStarted) return
        checkForRatingStarted = true
        // The flag defaults to true and is set to false once the server reports that the user has
        // left a comment.
        if (SettingsManager.appPreferences.getBoolean("should_ask_for_rate", true)) {
            val askForRateOnDate: Long = SettingsManager.appPreferences.getLong("should_ask_for_rate_on_date", -1)
            // -1 means no ask date is stored yet, so the decision falls to the database's total
            // listen time.
            if (askForRateOnDate == -1L) {
                DatabaseManager.GetTotalLstn(ZActivity.Companion.WeakReferenceHandler(GetTotalListenTimeHandler))
            } else {
                // Uses the same fixed time zone as CheckUserRating, which writes the stored date.
                val currentTimeMillis = DateTime.now(DateTimeZone.forID("Asia/Tehran")).millis
                if (currentTimeMillis > askForRateOnDate)
                    CheckUserRating()
            }
        }
    }

    /**
     * Receives the database reply; other message types are logged and ignored, and CheckUserRating
     * runs only if the total is above 3600.
     */
    private val GetTotalListenTimeHandler: (msg: Message?) -> Unit = { msg: Message? ->
        if (msg != null) {
            if (msg.what != DatabaseManager.MessageType.TOTAL_LISTEN_TIME.ordinal) {
                ELog.Log("Rating dialog GetTotalListenTimeHandler database manager return another message type: " + msg.what)
            } else {
                val totalListenTime = msg.obj as Long
                if (totalListenTime > 3600)
                    CheckUserRating()
            }
        }
    }

    /**
     * Asks first and opens the rating dialog only on the positive button; no ids are passed, so
     * the request bodies carry no ids.
     */
    fun ShowAskForRatingDialog(act: ZActivity) {
        MaterialDialog.Builder(act)
            .content(R.string.request_rate)
            .positiveText(R.string.request_rate_ok)
            .onPositive { _, _ ->
                ShowRatingDialog(act)
            }
            .negativeText(R.string.later)
            .show()
    }

    /**
     * Asks the server for the user's current rating, without ids; failed requests change nothing,
     * so the same check runs again on a later launch.
     */
    private fun CheckUserRating() {
        val io = NetworkIO(
            "get app rating",
            "rating.php",
            "POST",
            NetworkIO.RETURN_BYTE_ARRAY,
            getParameters = hashMapOf("request" to "user_rating"),
            onFinish = { success: Boolean, result: ByteArray ->
                if (success) {
                    try {
                        val json = JSONObject(String(result))
                        // A saved comment counts as rated, so the user is never asked again.
                        if (json.has("comment")) {
                            SettingsManager.appPreferences.edit().putBoolean("should_ask_for_rate", false).commit()
                        } else {
                            val currentTimeMillis = DateTime.now(DateTimeZone.forID("Asia/Tehran")).millis
                            // 86,400,000 ms is one day, so this sets the next ask 14 days ahead
                            // (1,209,600,000 ms, which still fits in an Int before it is added to
                            // the Long).
                            val newShowDate = currentTimeMillis + 86_400_000 * 14
                            SettingsManager.appPreferences.edit().putLong("should_ask_for_rate_on_date", newShowDate).commit()
                            // Broadcasts the USER_RATING alert now, while the stored date delays
                            // the next check.
                            ZActivity.BroadCastAlert(predefinedAlert = ZActivity.Companion.PredefinedAlert.USER_RATING)
                        }
                    } catch (e: Exception) {
                        ELog.Log("*** app rating response json error ***")
                        ELog.Log(EelException.GetErrorInfo(e))
                    }
                }
            }
        )
        io.Start()
    }

    /**
     * Fetches an aggregate average and count; ids build the same "ids"/"slugs" body used by the
     * dialog.
     */
    fun GetRating(ids: Array<Pair<Int, String>>? = null, onFinish: (voteAvg: Float, voteCount: Int) -> Unit) {
        val io = NetworkIO(
            "get part rating",
            "rating.php",
            "POST",
            NetworkIO.RETURN_BYTE_ARRAY,
            getParameters = hashMapOf("request" to "total_rating"),
            onFinish = { success: Boolean, result: ByteArray ->
                if (success) {
                    try {
                        val json = JSONObject(String(result))
                        // onFinish runs only on success with "stat" true; a false stat or a failed
                        // request gives no callback at all, and parse errors are only logged.
                        if (json.getBoolean("stat")) {
                            val voteAvg = json.getDouble("rating").toFloat()
                            val voteCount = json.getInt("rating_count")
                            onFinish(voteAvg, voteCount)
                        }
                    } catch (e: Exception) {
                        ELog.Log("*** get course total rating error ***")
                        ELog.Log(String(result))
                        ELog.Log(EelException.GetErrorInfo(e))
                    }
                }
            }
        )
        if (ids != null && ids.isNotEmpty()) {
            val jsonBody = JSONObject()
            val idArr = JSONArray()
            val slugsArr = JSONArray()
            ids.forEach { (id, slug) ->
                idArr.put(id)
                slugsArr.put(slug)
            }
            jsonBody.put("ids", idArr)
            jsonBody.put("slugs", slugsArr)
            io.json = jsonBody
        }
        io.Start()
    }
}
