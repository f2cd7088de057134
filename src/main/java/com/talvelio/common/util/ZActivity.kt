/*
 * A base activity that app screens extend to get a stored theme and locale, toolbar setup,
 * app-wide alert dialogs, view scaling and helpers for unpacking database-manager messages.
 * onCreate applies the theme and locale before calling super, then sets up the action bar and
 * registers two local broadcast receivers; onStop unregisters them and onRestart registers them
 * again. onResume records this instance's random id in the shared latestAlertReveiverId, so of all
 * live subclasses only the last one resumed shows an alert sent through BroadCastAlert.
 * ScaleParams and GetTextScale multiply sizes by factors read from ZApplication, chosen through
 * Long bit flags.
 */
package com.talvelio.common.util

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PersistableBundle
import android.support.annotation.AttrRes
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnticipateOvershootInterpolator
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.afollestad.materialdialogs.MaterialDialog
import com.database.PartData.PartCommon
import com.database.StatisticsData
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WordLeitnerPack
import com.manage.DatabaseManager.MessageType
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.R
import com.talvelio.common.RatingDialog
import com.talvelio.common.widget.CircleProgressBar

import java.lang.ref.WeakReference
import java.util.Random

import kotlin.math.max

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days

/**
 * showToolbar picks how Initialize configures the action bar. activityType decides two things:
 * HELP skips the stored theme and the theme check, and LAUNCHER skips broadcast receivers and the
 * resume-time update checks.
 */
open class ZActivity(val showToolbar: ToolbarStat = ToolbarStat.SHOW_TOOLBAR, val activityType: ActivityType = ActivityType.GENERAL) : AppCompatActivity()
{
    /**
     * Theme index read in SetTheme and compared in CheckTheme. It stays -1 for HELP activities,
     * which never call either method.
     */
    private var lastSelectedTheme: Int = -1

    /**
     * Random per-instance id. onResume copies it into latestAlertReveiverId, so each receiver can
     * tell whether its own activity was the last one resumed.
     */
    internal val alertReveiverId = Random().nextInt()

    private val alertReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            // Every non-launcher ZActivity on the back stack may receive the same broadcast. This
            // check lets only the most recently resumed one build a dialog, so one alert never
            // produces stacked duplicates.
            if (alertReveiverId == latestAlertReveiverId)
            {
                // A missing extra falls back to NONE's ordinal, which is what a plain-text alert
                // from BroadCastAlert carries. The stored ordinal is mapped back to the enum by
                // index, so sender and receiver must share the same enum order.
                val alertType = intent.getIntExtra(ALERT_PREDEFINED, PredefinedAlert.NONE.ordinal).run { PredefinedAlert.values()[this] }

                when (alertType)
                {
                    PredefinedAlert.USER_RATING ->
                    {
						RatingDialog.ShowAskForRatingDialog(this@ZActivity)
                    }

                    PredefinedAlert.APP_UPDATE ->
                    {
                        val updateUrl = intent.getStringExtra("updateUrl")
						// The flag arrives as a string from the parameters list and counts as set
						// only when it equals exactly "1".
						val minimumViolation = intent.getStringExtra("minimumViolation") == "1"

                        ShowAppUpdateDialog(minimumViolation, updateUrl)
                    }

                    PredefinedAlert.NONE ->
                    {
						// Builds a free-form dialog from the extras that BroadCastAlert writes in
						// its non-predefined branch. Empty title or text is simply left out.
						val builder = MaterialDialog.Builder(this@ZActivity)

						val title = intent.getStringExtra(ALERT_TITLE)
						val text = intent.getStringExtra(ALERT_TEXT)
						val url = intent.getStringExtra(ALERT_URL)
						val onSeenUrl = intent.getStringExtra(ALERT_ON_SEEN)
						val forceClose = intent.getBooleanExtra(ALERT_FORCE_CLOSE, false)
						val cancellable = intent.getBooleanExtra(ALERT_CACELLABLE, false)

						if (!title.isNullOrEmpty()) {
							builder.title(title)
						}
						if (!text.isNullOrEmpty()) {
							builder.content(text)
						}

						// Reads ALERT_CACELLABLE, which defaults to false, so an alert sent
						// without that extra can only be closed through its buttons.
						builder.cancelable(cancellable)

						// With no usable URL the dialog gets a single OK button. Otherwise it asks
						// yes/no, and yes opens the URL in a custom tab.
						if (url.isNullOrBlank()) builder.neutralText(R.string.ok)
						else {
							builder.positiveText(R.string.yes)
									.onPositive { _, _ ->
										try {
											val builder = CustomTabsIntent.Builder()
											val customTabsIntent = builder.build()

											// keep the custom tab out of the back stack
											customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

											// Any failure to parse or launch the URL is logged and
											// swallowed, leaving the dialog closed with nothing
											// opened.
											customTabsIntent.launchUrl(this@ZActivity, Uri.parse(url))
										} catch (exp: Exception) {
											ELog.Log("** vc url erro***\n" + exp.toString())
										}
									}
									.negativeText(R.string.no)
						}
						// The dismiss listener is attached only when there is work for it. It runs
						// on every dismissal, including one caused by pressing a button.
						if (!onSeenUrl.isNullOrBlank() || forceClose)
						{
							// The on-seen GET is started before the force-close check, so the
							// request is at least started even when the process exits right after.
							builder.dismissListener {
								if (!onSeenUrl.isNullOrBlank()) {
									NetworkIO("message on seen", onSeenUrl, "GET").Start()
								}
								if (forceClose) {
									System.exit(0)
								}
							}
						}

						builder.show()
					}
                }
            }
        }
    }

    private val outOfSyncReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            OnOutOfSync()
        }
    }

    companion object
    {
        // Shared by all activities in the process. After the first CompareNtpTime call it stays
        // true and later calls return at once.
        private var timeCompared = false

        // Id of the activity most recently resumed. It is written in onResume and read by every
        // alertReceiver.
        var latestAlertReveiverId = 0
        internal const val ALERT_PREDEFINED = "pre_defined"
        internal const val ALERT_TITLE = "title"
        internal const val ALERT_TEXT = "text"
        internal const val ALERT_URL = "url"
		internal const val ALERT_ON_SEEN = "on_seen"
		internal const val ALERT_FORCE_CLOSE = "force_close"
		internal const val ALERT_CACELLABLE = "cancellable"

		// These values match the platform's Activity result codes (-1 for OK, 0 for canceled),
		// with 1 added for a pending state.
		val RESULT_CANCELED = 0
		val RESULT_OK = -1
		val RESULT_PENDING = 1

		// Sends an alert to whichever ZActivity is currently the alert target. A predefined alert
		// carries only its ordinal plus the extra key/value pairs in parameters. A free-form alert
		// carries title, text, URL, on-seen URL and force-close flag but never ALERT_PREDEFINED,
		// so the receiver reads NONE.
		fun BroadCastAlert(title: String? = null, text: String? = null, url: String? = null, onSeenUrl: String? = null, forceClose: Boolean = false, predefinedAlert: PredefinedAlert = PredefinedAlert.NONE, parameters: MutableList<Pair<String, String?>>? = null)
		{
			val broadcastIntent = Intent(ZApplication.ACTION_ALERT)

			// parameters are added only for predefined alerts. For NONE they are ignored.
			if (predefinedAlert != PredefinedAlert.NONE)
			{
				broadcastIntent.putExtra(ALERT_PREDEFINED, predefinedAlert.ordinal)
				parameters?.forEach {
					broadcastIntent.putExtra(it.first, it.second)
				}
			}
			else
			{
				broadcastIntent.putExtra(ALERT_TITLE, title)
				broadcastIntent.putExtra(ALERT_TEXT, text)
				broadcastIntent.putExtra(ALERT_URL, url)
				broadcastIntent.putExtra(ALERT_ON_SEEN, onSeenUrl)
				broadcastIntent.putExtra(ALERT_FORCE_CLOSE, forceClose)
			}

			// Sent through the application context's local broadcast manager, so only receivers
			// registered in this process see it. If no ZActivity is registered, the alert is
			// dropped.
			LocalBroadcastManager.getInstance(ZApplication.appContext).sendBroadcast(broadcastIntent)
		}

        enum class PredefinedAlert
        {
            NONE,
            APP_UPDATE,
            USER_RATING
        }

        enum class ActivityType
        {
            GENERAL,
            LAUNCHER,
			HELP
        }

        // Typeface cached for the whole process. GetFont loads it from assets on first use, and
        // every activity shares it after that.
        private var font: Typeface? = null

        fun CompareNtpTime()
        {
            if (timeCompared)
                return

            timeCompared = true
        }

        // Returns true only if an active network exists and reports itself connected. A null
        // active network and any exception both yield false.
        fun GetNetworkStat(context: Context): Boolean
        {
            return try
            {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetworkInfo
                activeNetwork?.isConnected ?: false
            }
            catch (e: Exception)
            {
                false
            }
        }

        // Resolves a theme attribute, following references, and returns the raw data word. For a
        // color attribute this is the ARGB color int.
        fun GetThemeColor(context: Context, @AttrRes attrId: Int): Int
        {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(attrId, typedValue, true)
            return typedValue.data
        }

        // Returns null for a null message, for the wrong message type, for a null obj and for an
        // obj that cannot be cast. Each of those cases is logged with the caller's class name. On
        // success, the android.util.Pair holding an index and a pack is copied into a Kotlin Pair.
        fun ProcessGetWord(caller: Any, message: Message?): Pair<Int, WordLeitnerPack?>?
        {
			var result: Pair<Int, WordLeitnerPack?>? = null
            if (message != null)
            {
                if (message.what != MessageType.WORD_LEITNER_PACK.ordinal)
                {
                    ELog.Log(caller.javaClass.simpleName + " " + "ProcessGetWord database manager return another message type: " + message.what)
                }
                else
                {
                    var gotException = false
                    if (message.obj != null)
                    {
                        try
                        {
                            // Generic types are erased at run time, so this cast fails only if obj
                            // is not an android.util.Pair. The types of the pair's contents are
                            // not checked here.
                            val pack = message.obj as android.util.Pair<Int, WordLeitnerPack?>

                            result = Pair(
                                    pack.first,
                                    pack.second
                            )
                        }
                        catch (exp: Exception)
                        {
                            gotException = true

                            ELog.Log("***** " + caller.javaClass.simpleName + " ProcessGetCollection error ******")
                            ELog.Log(EelException.GetErrorInfo(exp))
                        }
                    }

                    if (message.obj == null || gotException)
                    {
                        ELog.Log("***** " + caller.javaClass.simpleName + " ProcessGetWord database return null or has error ******")
                    }
                }
            }
			return result
        }

        // Handler bound to the Looper of the thread that constructs it. It holds its callback only
        // weakly, so a message that arrives after the callback has been collected is silently
        // dropped.
        class WeakReferenceHandler(onMessage: (Message) -> Unit) : Handler()
        {
            val onMsg: WeakReference<(Message) -> Unit>

            init
            {
                onMsg = WeakReference(onMessage)
            }

            override fun handleMessage(message: Message)
            {
                // If the lambda was garbage-collected, get() returns null and the message is
                // ignored.
                onMsg.get()?.invoke(message)
            }
        }

        // Shared callback for DatabaseManager background work. It maps error message types to
        // localized error alerts sent through BroadCastAlert and ignores every other type. Because
        // the companion holds it strongly, wrapping it in WeakReferenceHandler never loses it.
        val BackgroundHandler: (Message?) -> Unit = {

            val errorStr = ZApplication.appLocaleContext.resources.getString(R.string.error)

            if (it != null)
            {
                when (it.what)
                {
                    MessageType.WORD_DB_UPGRADE.ordinal ->
                    {
                        BroadCastAlert(errorStr, ZApplication.appLocaleContext.resources.getString(R.string.wordDbUpgrade))
                    }
                    MessageType.PROVIDER_VERSION_MISSMATCH.ordinal ->
                    {
                        // The message may carry a version string. When it does not, "NA" is shown
                        // in its place.
                        val version = it.obj as String? ?: "NA"
                        BroadCastAlert(errorStr, ZApplication.appLocaleContext.resources.getString(R.string.providerVersionMissmatch, version))
                    }
                    MessageType.PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE.ordinal ->
                    {
                        val version = it.obj as String? ?: "NA"
						// forceClose makes the resulting dialog exit the process when it is
						// dismissed.
						BroadCastAlert(errorStr, ZApplication.appLocaleContext.resources.getString(R.string.providerVersionMissmatchForceCLose, version), forceClose = true)
                    }
                    MessageType.PROVIDER_RESPONSE_ERROR.ordinal ->
                    {
						BroadCastAlert(errorStr, ZApplication.appLocaleContext.resources.getString(R.string.providerBadResponse))
                    }
                }
            }
        }

		private var visibleActivities = 0
    }

    enum class ToolbarStat
    {
        HIDE_TOOLBAR,
        SHOW_TOOLBAR_TAB_ONLY,
        SHOW_TOOLBAR
    }

    /**
     * Bit flags that callers combine with `or` and that ScaleParams tests with `and`. Each flag
     * selects one property to scale. S_SIZE, for example, is 0b1100, which scales both height and
     * width by the M factor.
     */
    val S_WIDTH: Long = 0b1
    val S_HEIGHT: Long = 0b10
    val S_WIDTH_M: Long = 0b100
    val S_HEIGHT_M: Long = 0b1000
	val S_SIZE: Long = S_WIDTH_M or S_HEIGHT_M
    val S_TEXT_SIZE: Long = 0b10000
    val S_PADDING: Long = 0b100000
    val S_MARGIN: Long = 0b1000000
    val S_PRG_THCK: Long = 0b10000000

    /**
     * forceArg values compared by equality, not as bits. SF_X, SF_Y and SF_M force every axis to
     * use psx, psy or psm. SF_AUTO (1) matches none of them, so each axis keeps its own factor.
     */
    val SF_AUTO: Long = 1
    val SF_X: Long = S_HEIGHT
	val SF_Y: Long = S_WIDTH_M
    val SF_M: Long = S_HEIGHT_M

	/**
	 * True from onResume until onPause.
	 */
	var activityIsVisible = false

    /**
     * The theme and locale must be applied before super.onCreate so that views inflated during
     * creation pick them up. The action bar is configured only after super, once it exists.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        if (activityType != ActivityType.HELP)
		{
			SetTheme()
		}

		ZApplication.SetLocaleLegacy(this)

        super.onCreate(savedInstanceState)

        ELog.Log(this.javaClass.simpleName + " oncreate")

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Registers the alert and sync receivers here. Registration is matched by the unregister
        // in onStop and the re-register in onRestart.
        Initialize(showToolbar)
    }

	/**
	 * Configures the action bar according to the toolbar setting, then registers receivers for
	 * non-launcher activities. If there is no support action bar, only the receivers are set up.
	 */
	private fun Initialize(toolbar: ToolbarStat)
	{
		val actionBar = supportActionBar
		if (actionBar != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				actionBar.elevation = 0f
			}

			when (toolbar)
			{
				ToolbarStat.SHOW_TOOLBAR ->
				{
					actionBar.setTitle(R.string.app_title)

					// eliminate vertical margins of the home icon
					try
					{
						// Clears the home icon's vertical margins. Any failure, such as a missing
						// view or layout params of another type, is ignored and the icon keeps its
						// margins.
						val homeImg = findViewById<ImageView>(android.R.id.home)
						val params = homeImg.layoutParams as FrameLayout.LayoutParams
						params.bottomMargin = 0
						params.topMargin = params.bottomMargin
						homeImg.layoutParams = params
					}
					catch (ignored: Exception)
					{
					}
				}
				ToolbarStat.SHOW_TOOLBAR_TAB_ONLY ->
				{
					actionBar.setDisplayShowHomeEnabled(false)
					actionBar.setDisplayShowTitleEnabled(false)
				}
				ToolbarStat.HIDE_TOOLBAR ->
				{
					actionBar.hide()
				}
			}
		}

		if (activityType != ActivityType.LAUNCHER)
		{
			val localBroadcastManager = LocalBroadcastManager.getInstance(this)
			localBroadcastManager.registerReceiver(alertReceiver, IntentFilter(ZApplication.ACTION_ALERT))
			localBroadcastManager.registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))
		}
	}

    /**
     * CheckTheme runs first so that a theme changed on another screen recreates this activity
     * before any further resume work is done.
     */
    override fun onResume()
    {
        if (activityType != ActivityType.HELP)
		{
			CheckTheme()
		}

		ZApplication.SetLocaleLegacy(this)

        super.onResume()

		ELog.Log(this.javaClass.simpleName + " onresum")

		// From here on, this instance is the alert target. Alerts broadcast while another
		// ZActivity was in front are not replayed here.
		activityIsVisible = true
		visibleActivities ++
		latestAlertReveiverId = alertReveiverId

        if (activityType != ActivityType.LAUNCHER && UserAccountManager.LoginDataAvailable())
        {
			// The flag is cleared before the sync check starts, so a second resume does not
			// trigger the check again.
			if ((applicationContext as ZApplication).wentToBackgroundMayNeedUpdate)
			{
				(applicationContext as ZApplication).wentToBackgroundMayNeedUpdate = false
				DatabaseManager.CheckSyncStat(handler = WeakReferenceHandler(BackgroundHandler))
			}

			// Posted to the main thread's Looper, so it runs after a 5000 ms delay. It still runs
			// if the activity has been paused or finished in the meantime.
			Handler().postDelayed({
				DatabaseManager.CheckForUpdate(handler = WeakReferenceHandler(BackgroundHandler))
				RatingDialog.AskForRatingIfPossible()
			}, 5000)

			UserAccountManager.CheckNewVersionAvailability()
        }

		(applicationContext as ZApplication).StopActivityTransitionTimer()
	}

    /**
     * activityIsVisible is cleared here. The transition timer started here is stopped by the next
     * ZActivity's onResume.
     */
    override fun onPause()
    {
        super.onPause()

		ELog.Log(this.javaClass.simpleName + " onpause")

        activityIsVisible = false

		(applicationContext as ZApplication).StartActivityTransitionTimer()
    }

    override fun onStop()
    {
        super.onStop()

		ELog.Log(this.javaClass.simpleName + " onstop")

        // The receivers are registered in Initialize from onCreate, unregistered here in onStop
        // and registered again in onRestart. Failures from unregistering are swallowed.
        if (activityType != ActivityType.LAUNCHER)
        {
			val localBroadcastManager = LocalBroadcastManager.getInstance(this)
			try{
				localBroadcastManager.unregisterReceiver(alertReceiver)
			}catch (e:Exception){}

			try{
				localBroadcastManager.unregisterReceiver(outOfSyncReceiver)
			}catch (e:Exception){}
        }
    }

    override fun onRestart()
    {
        super.onRestart()
        // onRestart only follows onStop, so this re-registration pairs with onStop's unregister.
        // The first start goes through Initialize instead, so the receivers are never registered
        // twice.
        if (activityType != ActivityType.LAUNCHER)
        {
			val localBroadcastManager = LocalBroadcastManager.getInstance(this)
			localBroadcastManager.registerReceiver(alertReceiver, IntentFilter(ZApplication.ACTION_ALERT))
			localBroadcastManager.registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))
        }
    }

    override fun onDestroy()
    {
        super.onDestroy()

		ELog.Log(this.javaClass.simpleName + " onDestroy")
    }

    override fun onSaveInstanceState(outState: Bundle?)
    {
        super.onSaveInstanceState(outState)
		ELog.Log(this.javaClass.simpleName + " onSaveInstanceState1")
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle)
    {
        super.onSaveInstanceState(outState, outPersistentState)
		ELog.Log(this.javaClass.simpleName + " onSaveInstanceState2")
    }

	/**
	 * Wraps the base context with the app locale before anything else uses it, so resources
	 * resolved during onCreate already use that locale.
	 */
	override fun attachBaseContext(base: Context)
	{
		super.attachBaseContext(ZApplication.SetLocale(base))
	}

    //------------------------------------------- Style -----------------------------------------------
    fun GetTheme(): Int
    {
        // Maps the stored preference, a numeric string, to a style id from the AppThemes typed
        // array. For example, pref "5" with a three-entry array falls back to the default index.
        // Integer.parseInt throws on a non-numeric value.
        val prefs = SettingsManager.userPreferences
        val themeSelected = prefs.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme))

		var selectedIndex = Integer.parseInt(themeSelected)
		val ta = resources.obtainTypedArray(R.array.AppThemes)

		if (selectedIndex >= ta.length()){
			selectedIndex = Integer.parseInt(resources.getString(R.string.defaultAppTheme))
		}

		// Guards against a default index that is itself out of range. The result 0 tells SetTheme
		// to keep the manifest theme.
		val resourceID = if (selectedIndex < ta.length()) ta.getResourceId(selectedIndex, 0) else 0

		// The typed array is recycled before returning, so it must not be used after this line.
		ta.recycle()

		return resourceID
    }

    private fun SetTheme()
    {
        val prefs = SettingsManager.userPreferences
        val theme = prefs.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme))
        // Stores the index before applying it, so CheckTheme in onResume can tell whether the
        // preference has changed since creation.
        lastSelectedTheme = Integer.parseInt(theme)

        val resourceID = GetTheme()

        if (resourceID > 0)
        {
            setTheme(resourceID)
        }
    }

    private fun CheckTheme()
    {
        val prefs = SettingsManager.userPreferences
        val theme = prefs.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme))

        val selectedId = Integer.parseInt(theme)
        // A changed preference recreates the activity. That runs onCreate again, where SetTheme
        // applies and stores the new index.
        if (lastSelectedTheme != selectedId)
        {
            recreate()
        }
    }

    /**
     * Must be called after the content view is set, since it looks up R.id.toolbar and the
     * toolbar_* child ids in the current layout. It scales each of them once, so a second call
     * would scale them again.
     */
    protected fun InitializeToolbar()
    {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        ScaleParams(toolbar, S_HEIGHT)
        ScaleParams(R.id.toolbar_title, S_TEXT_SIZE)
        ScaleParams(R.id.toolbar_left_text, S_TEXT_SIZE or S_MARGIN or S_PADDING)
        ScaleParams(R.id.toolbar_left_text2, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.toolbar_left_button, S_WIDTH or S_PADDING)
        ScaleParams(R.id.toolbar_left_button2, S_WIDTH or S_PADDING)
        ScaleParams(R.id.toolbar_right_text, S_TEXT_SIZE or S_MARGIN or S_PADDING)
        ScaleParams(R.id.toolbar_right_button, S_WIDTH or S_PADDING)
        ScaleParams(R.id.toolbar_right_button2, S_WIDTH or S_PADDING)

        toolbar.findViewById<TextView>(R.id.toolbar_title).includeFontPadding = false
        toolbar.findViewById<TextView>(R.id.toolbar_right_text).includeFontPadding = false
        toolbar.findViewById<TextView>(R.id.toolbar_left_text).includeFontPadding = false
        toolbar.findViewById<TextView>(R.id.toolbar_left_text2).includeFontPadding = false

        toolbar.setPadding(0, 0, 0, 0)
        toolbar.setContentInsetsAbsolute(0, 0)

        val actionBar = supportActionBar
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    fun GetThemeColor(@AttrRes attrId: Int): Int
    {
        return Companion.GetThemeColor(this, attrId)
    }

    fun GetSelectableItemBackground(): Int
    {
        val typedValue = TypedValue()
        this.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        return typedValue.resourceId
    }

    fun ProcessGetCollection(message: Message?, idx: IntArray?, progLayout: View, progStat: TextView, btnRetry: View, txtContactUs: View): Pair<PartCommon?, Array<Pair<Int, String>>?>
    {
        var commonPart: PartCommon? = null
        // The list starts empty and is never null, so the returned array is empty rather than null
        // when nothing is parsed.
        var slugs: MutableList<Pair<Int, String>>? = mutableListOf()

        if (message != null)
        {
            if (message.what != MessageType.COLLECTION.ordinal)
            {
                ELog.Log(this.javaClass.simpleName + " " + "ProcessGetCollection database manager return another message type: " + message.what)
            }
            else
            {
                var gotException = false
                if (message.obj != null)
                {
                    try
                    {
                        var part = (message.obj) as PartCommon
                        slugs?.add(Pair(part.id, part.slug))
						// idx is a path through the child tree. For example, [2, 0] visits the
						// root, then the root's child 2, then that child's child 0, and returns
						// three slug pairs with the last node as commonPart.
						if(idx != null)
						{
							for (i in idx)
							{
								// A null children list, an index out of range or a child of
								// another type throws. The exception is caught below, and the
								// slugs collected before the failure remain in the result.
								part = part.children!![i] as PartCommon
								slugs?.add(Pair(part.id, part.slug))

							}
							commonPart = part
						}
						else
						{
							commonPart = part
						}
                    }
                    catch (exp: Exception)
                    {
                        gotException = true

                        ELog.Log("***** " + this.javaClass.simpleName + " ProcessGetCollection error ******")
                        ELog.Log(EelException.GetErrorInfo(exp))
                    }
                }

                // Failure handling switches the loading view to an error state: the progress
                // layout is hidden and the status text is shown with a message.
                if (message.obj == null || gotException)
                {
                    if (gotException)
                    {
						progStat.text = resources.getString(R.string.unknownError)
						txtContactUs.visibility = View.VISIBLE
                    }
                    else
                    {
                        ELog.Log(this.javaClass.simpleName + " ProcessGetCollection database manager return null part")

                        // arg1 carries a DatabaseManager.Errors ordinal. A connection error offers
                        // the retry button, and any other error points the user to contact us.
                        if (message.arg1 == DatabaseManager.Errors.SERVER_CONNECTION.ordinal)
                        {
							progStat.text = resources.getString(R.string.noServerConnection)
							btnRetry.visibility = View.VISIBLE
                        }
                        else
                        {
							progStat.text = resources.getString(R.string.serverBadResponse)
							txtContactUs.visibility = View.VISIBLE
                        }
                    }

					progLayout.visibility = View.GONE
					progStat.visibility = View.VISIBLE
                }
            }
        }
		return Pair(commonPart, slugs?.toTypedArray())
	}

    fun ProcessGetWord(message: Message?): Pair<Int, WordLeitnerPack?>?
    {
        return Companion.ProcessGetWord(this, message)
    }

    /**
     * All date comparisons use a fixed time zone and start-of-day millis, so StatisticsData.date
     * must hold midnight values in that same zone to match today or yesterday.
     */
    fun CalculateWordIndexAndStreak(statistics: ArrayList<StatisticsData>, indexTxt: TextView?, streakTxt: TextView?)
    {
        // todo make sure this dates are right

        val dtDate = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()

        if (indexTxt != null)
        {
            // The "last" value is the first entry's count, but only if that entry is dated today
            // or yesterday. Otherwise it is 0, and a negative count is clamped to 0.
            val last = if (statistics.size > 0)
            {
                if (statistics[0].date == dtDate.millis || statistics[0].date == dtDate.minusDays(1).millis) max(0.0, statistics[0].getWordCount(StatisticsData.INDEX_WCY2W))
                else 0.0
            }
            else 0.0

            val lastStr = String.format(ZApplication.GetLocale(), "%.2f", last)

            var avg = 0.0
            statistics.forEach { avg += it.getWordCount(StatisticsData.INDEX_WCY2W) }

            // The number of decimals shrinks as the sum grows: 7.5 shows as "7.50", 42.37 as
            // "42.4" and 150.2 as "150".
            val stringFormat = if (avg < 10)
            {
                "%.2f"
            }
            else if (avg < 100)
            {
                "%.1f"
            }
            else
            {
                "%.0f"
            }

            val avgStr = String.format(ZApplication.GetLocale(), stringFormat, avg)

			// Two lines: the summed count, then a marker character followed by the last value.
			var spn: CharSequence = avgStr + "\n" + '\u25B2' + lastStr

            spn = SpannableString(spn)

            val accentColor = GetThemeColor(R.attr.colorAccent)
            // The colored range starts one past the newline. With avgStr "7.50" (length 4) it runs
            // from index 5 to the end, coloring the marker and the last value.
            spn.setSpan(ForegroundColorSpan(accentColor), (avgStr.length) + 1, spn.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

			indexTxt.text = spn
        }

        if (streakTxt != null)
        {
            // A day counts toward the streak only if its listenSum reaches this daily goal.
            val minDaily = DatabaseManager.GetStudyDurationGoal()

            var streak = 0

            var blinking = true

            var dtDateTmp = dtDate
            var j = 0
            // Entries dated after today are skipped. dtDateTmp walks back one day for each step,
            // and j counts non-qualifying days across all entries.
            statistics.forEach {
                if (it.date <= dtDate.millis)
                {
                    val dt = DateTime(it.date, DateTimeZone.forID("Asia/Tehran"))
                    // Number of days between this entry and the day the walk has reached. Each
                    // extra day is a gap that uses up the allowance.
                    val dayCount = Days.daysBetween(dt.toLocalDate(), dtDateTmp.toLocalDate())
                    // Traced example: only yesterday meets the goal. dayCount is 1, so i=1 raises
                    // j to 1, which is not above the allowance of 1. Then i=0 makes streak 1.
                    // blinking stays true because today was not reached, so the streak flashes.
                    for (i in dayCount.days downTo 0)
                    {
                        // Meeting the goal today clears blinking. After that the gap allowance
                        // drops from 1 to 0.
                        if (i == 0 && it.listenSum >= minDaily)
                        {
                            streak++
                            if (it.date == dtDate.millis) blinking = false
                        }
                        else
                        {
                            // The break leaves only the day loop for this entry. Later entries are
                            // still visited.
                            j++
                            if (j > if (blinking) 1 else 0) break
                        }
                        dtDateTmp = dtDateTmp.minusDays(1)
                    }
                }
            }

			streakTxt.text = String.format(ZApplication.GetLocale(), "%d", streak)
			// A streak that does not yet include today blinks as a prompt, using an infinite fade
			// between transparent and opaque. Otherwise any running animation is removed.
			if (streak > 0 && blinking)
			{
				//alpha animation
				val anim = AlphaAnimation(0.0f, 1.0f)
				anim.duration = 500
				anim.interpolator = AnticipateOvershootInterpolator()
				anim.repeatMode = Animation.REVERSE
				anim.repeatCount = Animation.INFINITE

				streakTxt.startAnimation(anim)
			}
			else
			{
				streakTxt.clearAnimation()
			}
        }
    }

    fun GetNetworkStat(): Boolean
    {
        return Companion.GetNetworkStat(this)
    }

    fun GetFont(): Typeface
    {
        // The font is loaded on first call even for non-Farsi locales, but it is returned only
        // when ZApplication.isFarsi is true.
        if (font == null) font = Typeface.createFromAsset(assets, "fonts/IRANSansMobile.ttf")
        return if (ZApplication.isFarsi) font!! else Typeface.SANS_SERIF
    }

    /**
     * Builds a full-screen loading view: a 70% opaque white overlay, a centered spinner and a
     * hidden centered status text. Each child gets a prog_* id so callers can find it after adding
     * the layout.
     */
    fun GetProgressLayout(): RelativeLayout
    {
		val context = this@ZActivity

		val retValue = RelativeLayout(context)
		retValue.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		)

		val overlay = View(context)
		overlay.layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		)
		overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.EELWhite))
		overlay.alpha = 0.7f
		overlay.id = R.id.prog_progOverlay
		retValue.addView(overlay)

		val progBar = ProgressBar(context)
		progBar.id = R.id.prog_prog
		val lprog = RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
        lprog.addRule(RelativeLayout.CENTER_IN_PARENT)
        retValue.addView(progBar, lprog)

        val progTxt = TextView(context)
        progTxt.id = R.id.prog_progStat
        progTxt.setPadding(30, 0, 30, 0)
        progTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.text_size_m))
        // The status TextView starts hidden; it is shown only when a load fails and an
        // error message is written into it.
        progTxt.gravity = Gravity.CENTER
        progTxt.visibility = View.GONE
        val lparams = RelativeLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT)
        retValue.addView(progTxt, lparams)

        // Scaling runs after the child is added, so the 30 px side padding and the text size are
        // scaled by the current factors.
        ScaleParams(progTxt, S_TEXT_SIZE or S_PADDING)
        return retValue
    }

    fun GetTextScale(): Float
    {
        return GetTextScale(SF_AUTO)
    }

    /**
     * Chooses psx only for SF_X, psy for SF_Y and psm for any other value, including SF_AUTO. The
     * chosen factor is then multiplied by 0.8.
     */
    fun GetTextScale(arg: Long): Float
    {
        var scale = ZApplication.psx
        val scaleY = ZApplication.psy
        val scaleM = ZApplication.psm

        if (arg != SF_X) scale = scaleM
        if (arg == SF_Y) scale = scaleY

        return if (ZApplication.isFarsi) scale * 0.8f else scale * 0.8f
    }

    fun ScaleParams(viewId: Int, arg: Long)
    {
        val view = findViewById<View>(viewId)
        ScaleParams(view, arg)
    }

    fun ScaleParams(view: View, arg: Long)
    {
        ScaleParams(view, arg, SF_AUTO)
    }

    /**
     * Applies each flagged property in place by multiplying the current value, so calling it twice
     * on one view compounds the scale.
     */
    fun ScaleParams(view: View, arg: Long, forceArg: Long = SF_AUTO)
    {
        var scaleX = ZApplication.psx
        var scaleY = ZApplication.psy
        var scaleM = ZApplication.psm

        // At most one of these three overrides matches, since the forceArg values differ.
        if (forceArg == SF_X)
        {
            scaleM = scaleX
            scaleY = scaleX
        }

        if (forceArg == SF_Y)
        {
            scaleM = scaleY
            scaleX = scaleY
        }

        if (forceArg == SF_M)
        {
            scaleX = scaleM
            scaleY = scaleM
        }

        // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are left
        // unchanged. A height of 48 px with scaleY 1.5 becomes 72.
        if ((arg and S_HEIGHT) > 0)
        {
            if (view.layoutParams.height > 0)
                view.layoutParams.height = (view.layoutParams.height * scaleY).toInt()
        }

        if ((arg and S_WIDTH) > 0)
        {
            if (view.layoutParams.width > 0)
                view.layoutParams.width = (view.layoutParams.width * scaleX).toInt()
        }

        // S_HEIGHT and S_HEIGHT_M are tested independently. If a caller sets both, the height is
        // multiplied by both factors.
        if ((arg and S_HEIGHT_M) > 0)
        {
            if (view.layoutParams.height > 0)
                view.layoutParams.height = (view.layoutParams.height * scaleM).toInt()
        }

        if ((arg and S_WIDTH_M) > 0)
        {
            if (view.layoutParams.width > 0)
                view.layoutParams.width = (view.layoutParams.width * scaleM).toInt()
        }

        // Vertical padding uses scaleY and horizontal padding uses scaleX. Relative padding, where
        // it is in use, keeps start and end rather than left and right.
        if ((arg and S_PADDING) > 0)
        {
            val paddingBottom = (view.paddingBottom * scaleY).toInt()
            val paddingTop = (view.paddingTop * scaleY).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view.isPaddingRelative)
            {
                val paddingEnd = (view.paddingEnd * scaleX).toInt()
                val paddingStart = (view.paddingStart * scaleX).toInt()
                view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
            }
            else
            {
                val paddingRight = (view.paddingRight * scaleX).toInt()
                val paddingLeft = (view.paddingLeft * scaleX).toInt()
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }

        // Text size is read in pixels and written back in pixels, so the multiplication is exact.
        // The font is replaced as well.
        if ((arg and S_TEXT_SIZE) > 0)
        {
            if (view is TextView)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * GetTextScale(forceArg))
                view.typeface = GetFont()
            }
            else if (view is EditText)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * GetTextScale(forceArg))
                view.typeface = GetFont()
            }
            else if (view is TextInputLayout)
            {
                view.typeface = GetFont()
            }
            else if (view is Button)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * GetTextScale(forceArg))
                view.typeface = GetFont()
            }
            else if (view is ToggleButton)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * GetTextScale(forceArg))
                view.typeface = GetFont()
            }
            else if (view is RadioButton)
            {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * GetTextScale(forceArg))
                view.typeface = GetFont()
            }
            else if (view is CircleProgressBar)
            {
                view.setTextSize(view.textSize*GetTextScale())
                view.bottomTextSize = view.bottomTextSize * GetTextScale(forceArg)
                view.setFont(GetFont())
            }
            else if (view is WebView){
                // The WebView's default font size is adjusted by the desdpi/dpi ratio and half the
                // auto text scale. For example, 16 with a ratio of 1 and a scale of 0.8 gives 6.4,
                // stored as 6.
                view.settings.defaultFontSize = (view.settings.defaultFontSize * ZApplication.desdpi / ZApplication.dpi * GetTextScale() / 2).toInt()
            }
        }

        if ((arg and S_MARGIN) > 0)
        {
			val params = view.layoutParams
            // S_MARGIN requires margin-capable layout params. Any other type throws
            // ClassCastException.
            val marginParams = params as ViewGroup.MarginLayoutParams

            marginParams.bottomMargin = (marginParams.bottomMargin * scaleY).toInt()
            marginParams.topMargin = (marginParams.topMargin * scaleY).toInt()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && marginParams.isMarginRelative)
            {
                marginParams.setMarginEnd((marginParams.marginEnd * scaleX).toInt())
                marginParams.setMarginStart((marginParams.marginStart * scaleX).toInt())
            }
            else
            {
                marginParams.rightMargin = (marginParams.rightMargin * scaleX).toInt()
                marginParams.leftMargin = (marginParams.leftMargin * scaleX).toInt()
            }
        }

        // S_PRG_THCK may only be passed for a CircleProgressBar, because the cast below throws for
        // any other view. All three thickness values use scaleM.
        if ((arg and S_PRG_THCK) > 0)
        {
            val progress = view as CircleProgressBar

            progress.progressThickness = progress.progressThickness * scaleM
            progress.progressBackgroundThickness = progress.progressBackgroundThickness * scaleM
            progress.progressBackgroundStrokeThickness = progress.progressBackgroundStrokeThickness * scaleM
        }
    }

    fun ShowAppUpdateDialog(minimumViolation: Boolean, updateUrl: String)
    {
        // Offers the store page, an in-app update with updateUrl, or later. When minimumViolation
        // is set, the dialog cannot be canceled and any dismissal, including choosing later, exits
        // the process.
        val md = MaterialDialog.Builder(this)
                .content(R.string.newVersionAvailable)
                .positiveText(R.string.updateByMarket)
                .onPositive { _, _ ->

                    try
                    {
                        // Opens the app's own store page through the market scheme. If no app
                        // handles it, a toast is shown instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                    catch (e: ActivityNotFoundException)
                    {
                        Toast.makeText(this@ZActivity, R.string.noMarket, Toast.LENGTH_LONG).show()
                    }
                }
                .negativeText(R.string.updateByApp)
                .onNegative { _, _ -> UserAccountManager.UpdateApp(this@ZActivity, updateUrl) }
                .neutralText(R.string.later)
                .cancelable(!minimumViolation)
                .dismissListener { if (minimumViolation) System.exit(0) }
				.show()
    }

    private fun OnOutOfSync()
    {

    }
}
