package com.talvelio.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.manage.SettingsManager
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
            server = StubServer.start(8765)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /** Runs the main looper until [done] holds; network and database work runs on other threads. */
    fun settle(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Stores the identity that LoginActivity stores after a log-in (the seeded demo account). */
    fun logIn(email: String = "demo@example.com", username: String = "demo", pwd: String = "demo1234") {
        SettingsManager.appPreferences.edit().putString("username", username).putString("email", email).putString("pwd", pwd).commit()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Creates the activity that [from] started last, as the system would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started by " + from.javaClass.simpleName)
        return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }
}
