/*
 * Sets up the app once per process and holds app-wide static state. onCreate calls Initialize,
 * which records context, version and app name/number, installs the crash handler, Crashlytics and
 * the log, and unless called for the common module also applies the locale, opens databases, syncs
 * settings, creates notification channels and derives screen scale factors against a 720x1134, 320
 * dpi design. StartActivityTransitionTimer and StopActivityTransitionTimer are meant to be paired:
 * they keep a session count and raise wentToBackgroundMayNeedUpdate one second after the count
 * drops to zero. The locale methods share one cached Locale.
 */
package com.talvelio.common.util

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.BuildConfig
import com.talvelio.common.R
import io.fabric.sdk.android.Fabric
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class ZApplication : Application() {
    private var activityTransitionTimer: Timer? = null
    private var activityTransitionTimerTask: TimerTask? = null
    /**
     * Net count of Stop minus Start calls; it can go negative if Start is called more often than
     * Stop.
     */
    var numberOfActiveSessions: Int = 0
        private set
    /**
     * Starts true and is set true by the timer task; nothing in this class sets it false.
     */
    var wentToBackgroundMayNeedUpdate: Boolean = true

    override fun onCreate() {
        super.onCreate()
        Initialize(this)
    }

    override fun onLowMemory() {
        ELog.Log("on low memory")
        super.onLowMemory()
    }

    override fun onTrimMemory(i: Int) {
        ELog.Log("on trim memory $i")
        super.onTrimMemory(i)
    }

    private val MAX_ACTIVITY_TRANSITION_TIME = 1000L

    /**
     * Example: after two Stop calls the count is 2; one Start leaves 1 and schedules nothing, and
     * a second Start reaches 0 and schedules the task 1000 ms later. A Stop within that second
     * cancels it, so the flag stays unchanged.
     */
    fun StartActivityTransitionTimer() {
        this.numberOfActiveSessions--
        if (this.numberOfActiveSessions <= 0) {
            this.activityTransitionTimer = Timer()
            this.activityTransitionTimer?.let {
                this.activityTransitionTimerTask = object : TimerTask() {
                    override fun run() {
                        wentToBackgroundMayNeedUpdate = true
                    }
                }
                it.schedule(this.activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME)
            }
        }
    }

    /**
     * Before any Start call both references are null and the cancel calls do nothing. A cancelled
     * Timer cannot be reused, which is why Start builds a new one each time.
     */
    fun StopActivityTransitionTimer() {
        this.numberOfActiveSessions++
        this.activityTransitionTimerTask?.cancel()
        this.activityTransitionTimer?.cancel()
    }

    companion object {
        /**
         * Captured once when the companion object loads, before Initialize replaces it, so
         * EelException wraps the handler that was in place at that moment.
         */
        private val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        private var initialized = false
        lateinit var appContext: Context
            private set
        lateinit var appLocaleContext: Context
            private set
        lateinit var apkVersion: String
            private set
        lateinit var appName: String
            private set
        var appNum = -1
            private set

        var isFarsi: Boolean = false
        private var locale: Locale? = null
        var displayX: Int = 0
        var displayY: Int = 0
        var dpi: Int = 0
        var density: Float = 0.toFloat()
        /**
         * Reference design size and density; the ps values scale pixels against 720x1134, and the
         * ds values scale density against 320 dpi.
         */
        val despx = 720f
        val despy = 1134f
        val desdpi = 320
        var psx: Float = 0.toFloat()
        var psy: Float = 0.toFloat()
        var psm: Float = 0.toFloat()
        var dsx: Float = 0.toFloat()
        var dsy: Float = 0.toFloat()
        var dsm: Float = 0.toFloat()

        // markets
        val MARKET_MAIN = "main"
        val MARKET_CAFE = "cafe"

        // languages
        private val LOCALE_FARSI = "fa"

        // languages' codes
        val CODE_TEST = "test"
        val CODE_EN = "en"

        // notification channels
        val NOTIFICATION_CHANNEL_MEDIA_PLAYER = "mediaPlayer"
        val NOTIFICATION_CHANNEL_DOWNLOAD = "download"

        // notification ids
        val NOTIFICATION_ID_MEDIA_PLAYER = 1
        val NOTIFICATION_ID_DOWNLOAD = 2

        // actions
        val ACTION_SYNC = "com.talvelio.action.sync"
        val ACTION_ALERT = "com.talvelio.action.alert"

        /**
         * Returns at once after a full run. The commonModule path stops before marking the run as
         * done, so a later call redoes every step above it.
         */
        fun Initialize(context: Context, commonModule: Boolean = false) {
            if (initialized)
                return

            appContext = context.applicationContext
            // Preset so apkVersion still holds a value if the package lookup throws.
            apkVersion = ""
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                apkVersion = pInfo.versionName
            } catch (e: Exception) {
            }

            appName = context.resources.getString(R.string.app_name)
            // Integer.parseInt throws NumberFormatException if app_num is not a plain integer.
            appNum = Integer.parseInt(context.resources.getString(R.string.app_num))

            // Turns off connection reuse for HttpURLConnection in the whole process.
            System.setProperty("http.keepAlive", "false")

            // uncaught exception handler
            Thread.setDefaultUncaughtExceptionHandler(EelException(defaultUncaughtExceptionHandler))

            // crashlytics
            Fabric.with(context, Crashlytics.Builder()
                    .core(CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build())
                    .build())

            // open log
            ELog.Open(context)

            // return if common module
            if (commonModule)
                // Exits before initialized is set, so a later call with commonModule false can
                // still run the full setup.
                return

            // initialized
            initialized = true

            // language
            appLocaleContext = SetLocale(appContext)

            // log
            ELog.Log("application started")
            ELog.Log("app name" + context.resources.getString(R.string.app_name))

            // open databases
            DatabaseManager.OpenDatabases()

            // sync settings
            SettingsManager.Sync()

            // create notification channels
            CreateNotificationChannels(appContext)

            // measure screen size
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay

            // getIdentifier returns 0 when the framework has no such dimen, leaving the height at
            // 0.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (resourceId > 0)
                statusBarHeight = context.resources.getDimensionPixelSize(resourceId)

            val resourceNavId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            var navBarHeight = 0
            if (resourceNavId > 0)
                navBarHeight = context.resources.getDimensionPixelSize(resourceNavId)

            val metrics = DisplayMetrics()

            display.getMetrics(metrics)
            val sizeX = metrics.widthPixels
            var sizeY = metrics.heightPixels

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics)
                val fullHeight = metrics.heightPixels
                // getRealMetrics gives the full height including system bars. Example: real 1920,
                // usable 1794, nav bar 126. The difference equals the nav bar, so the status bar
                // (say 63) is also subtracted, giving 1731. Any other difference leaves sizeY as
                // it is.
                if (fullHeight - sizeY == 0 || fullHeight - sizeY == navBarHeight)
                // only status bar
                    sizeY -= statusBarHeight
            } else
            // pre api 17
                sizeY -= statusBarHeight

            // Called again because getRealMetrics overwrote metrics, and dpi and density must come
            // from the normal metrics.
            display.getMetrics(metrics)
            dpi = metrics.densityDpi
            density = metrics.density

            // Taking min and max makes the result independent of orientation: the short side is
            // compared with 720 and the long side with 1134.
            val minSize = Math.min(sizeX, sizeY)
            val maxSize = Math.max(sizeX, sizeY)

            // calculating scale factors
            psx = minSize / despx
            psy = maxSize / despy
            // Example: 1080x1731 at 480 dpi gives psx 1.5, psy about 1.526, psm 1.5, and dsx, dsy
            // and dsm about 0.667.
            psm = Math.min(psx, psy)

            dsx = desdpi.toFloat() / metrics.densityDpi
            dsy = desdpi.toFloat() / metrics.densityDpi
            dsm = Math.min(dsx, dsy)

            displayX = minSize
            displayY = maxSize
        }

        /**
         * Get api url
         *
         * @param dir the path appended to the server address
         * @param public whether to use the http servers instead of the https ones
         * @return the url
         */
        @JvmOverloads
        fun GetApiUrl(dir: String, public: Boolean = false): String {
            // The public flag only picks which string array is used; the index is chosen below.
            val apiUrlsId = if (public) R.array.apiHttp else R.array.apiHttps
            // A test build defaults to entry 1 and, with developer options on, uses the stored
            // index; for example "2" picks the third URL. Other builds always use entry 0. A
            // non-numeric or out-of-range index throws.
            return if (CODE_TEST == BuildConfig.APP_CODE) {
                var devSelected = 1
                if (SettingsManager.userPreferences.getBoolean("pref_developer_options", false)) {
                    val tempStr = SettingsManager.userPreferences.getString("pref_devApiSelect", devSelected.toString())
                    devSelected = Integer.parseInt(tempStr)
                }
                appContext.resources.getStringArray(apiUrlsId)[devSelected] + dir
            } else
                appContext.resources.getStringArray(apiUrlsId)[0] + dir
        }

        /**
         * The first call builds the Locale and sets isFarsi; later calls return the cached Locale
         * without touching isFarsi.
         */
        fun GetLocale(): Locale {
            if (locale == null) {
                // language code fix
                var languageCode = LOCALE_FARSI
                if (languageCode == "ru")
                    languageCode = LOCALE_FARSI

                // get locale
                @Suppress("DEPRECATION")
                locale = Locale(languageCode.lowercase())

                // fix language id
                isFarsi = languageCode == LOCALE_FARSI
            }

            return locale!!
        }

        /**
         * Sets the JVM default locale and edits the Configuration object of c's resources. On API
         * 17+ it then works on a new configuration context, and on older versions on c itself. The
         * result becomes appLocaleContext in Initialize.
         */
        fun SetLocale(c: Context): ContextWrapper {
            GetLocale()
            var context = c

            // update locale
            val resources = context.resources
            val configuration = resources.configuration
            Locale.setDefault(locale!!)
            // update locale pre and post api 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                configuration.setLocale(locale!!)
            else
                configuration.locale = locale!!
            // update layout direction post api 17
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale!!)
                context = context.createConfigurationContext(configuration)
            }

            // update resources configuration
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)

            // Wrapping gives callers a ContextWrapper whose resources use the updated
            // configuration.
            return ContextWrapper(context)
        }

        /**
         * Changes the given context's resources in place instead of creating a new context. Any
         * exception is logged rather than thrown, so callers continue with the old locale.
         */
        fun SetLocaleLegacy(context: Context) {
            try {
                GetLocale()

                // update locale
                val resources = context.resources
                val configuration = resources.configuration
                Locale.setDefault(locale!!)
                // update locale pre and post api 24
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    configuration.setLocale(locale!!)
                else
                    @Suppress("DEPRECATION")
                    configuration.locale = locale!!
                // update layout direction
                configuration.setLayoutDirection(locale!!)
                // update resources configuration
                context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            } catch (e: Exception) {
                ELog.Log("*** set locale legacy failed ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }

        /**
         * Does nothing below API 26. Calling it again with the same ids does not change the
         * importance of channels that already exist.
         */
        fun CreateNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // notification manager
                val notificationManager = context.getSystemService(NotificationManager::class.java)

                // media player channel
                val mediaPlayerChannel = NotificationChannel(
                        NOTIFICATION_CHANNEL_MEDIA_PLAYER, "Media Player", NotificationManager.IMPORTANCE_LOW)
                // The media player notification is shown in full on the lock screen.
                mediaPlayerChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(mediaPlayerChannel)

                val downloadChannel = NotificationChannel(
                        NOTIFICATION_CHANNEL_DOWNLOAD, "Download", NotificationManager.IMPORTANCE_LOW)
                // Download notifications have their content hidden on a secure lock screen.
                downloadChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(downloadChannel)
            }
        }
    }
}
