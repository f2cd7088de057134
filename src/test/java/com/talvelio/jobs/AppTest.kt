package com.talvelio.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.manage.SettingsManager
import com.talvelio.common.AudioPlayerService
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Runs the app under Robolectric against the stand-in server, which each test class starts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // A phone's runtime always has a default handler for uncaught exceptions.
            if (Thread.getDefaultUncaughtExceptionHandler() == null)
                Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
            // Test classes of other JVMs may hold the port for a while: wait for it (up to 15 minutes).
            val end = System.currentTimeMillis() + 900_000
            // The server is retried on port 8765 every 500ms until the deadline, then the
            // BindException is thrown.
            while (true) try { server = StubServer.start(8765); break } catch (e: java.net.BindException) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(500) }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /** Runs the main looper until [done] holds; network and database work runs on other threads. */
    fun settle(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Drains the main looper, then sleeps 20ms so other threads can post. With the default
            // done, this runs the full timeout and returns false.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** As settle, with the device clock running as on a phone (delayed posts, media positions). */
    fun live(timeoutMs: Long = 20000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // The clock moves forward by the real time since the last pass, so delayed posts come
            // due as they would on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Stores the identity that LoginActivity stores after a log-in (the seeded demo account). */
    fun logIn(email: String = "demo@example.com", username: String = "demo", pwd: String = "demo1234") {
        SettingsManager.appPreferences.edit().putString("username", username).putString("email", email).putString("pwd", pwd).commit()
    }

    /** Runs [block] while the server is down (it answers 503) or, given a [body], answers every call with that bad body. */
    fun <T> serverDown(body: String? = null, block: () -> T): T {
        server.answerAll(if (body == null) 503 else 200, body ?: "down")
        // Normal answers come back even when block throws.
        try { return block() } finally { server.answerAll(0, null) }
    }

    /** The rows of [list], laid out tall enough for all of them, as a scroll would bring them in. */
    fun laidOut(list: RecyclerView): List<View> {
        // Exactly 1000x6000, so rows that would need a scroll are laid out as well.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Lays [act] out as a phone's frame (1080x1920). */
    fun frame(act: Activity) = act.window.decorView.apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }

    /** Binds the app's audio service for the activities that bind it (player, Leitner), as the system would. */
    fun bindAudioService() {
        val app = RuntimeEnvironment.getApplication()
        val bind = Intent(app, AudioPlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, AudioPlayerService::class.java),
            Robolectric.setupService(AudioPlayerService::class.java).onBind(bind))
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Creates the activity that [from] started last, as the system would. */
    fun next(from: Activity): Activity {
        // Throws when nothing was started. Each call takes the next started intent off the queue.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started by " + from.javaClass.simpleName)
        return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }
}
