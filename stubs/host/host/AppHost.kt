// The start: a stand-in for the phone that hosts the app, played by Robolectric. It starts the
// stand-in server, then the app as a phone would (the manifest's application, then
// LauncherActivity), follows each activity that the app starts, and writes each screen as a PNG
// with its visible texts into target/screens. With -Dhost.signup=<name> it signs that user up on
// the login screen, as a person would, and follows on to the home screen.
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's display: on Robolectric's default 320x470 mdpi one the app's own scaling shrinks labels.
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {

    private val out = File(System.getProperty("host.out", "target/screens")).apply { mkdirs() }
    private var shot = 0

    @Test
    fun start() {
        // Each open activity, with the intent it was started for a result with (null: none).
        val stack = arrayListOf<Pair<Activity, Intent?>>(
            Robolectric.buildActivity(com.talvelio.zbook.LauncherActivity::class.java).setup().get() to null)
        var signup = System.getProperty("host.signup")?.takeIf { it.isNotBlank() }
        // Unlike a phone, this host follows at most 16 screens and then stops.
        for (step in 0 until 16) {
            settle()
            val (activity, forResult) = stack.last()
            if (!activity.isFinishing) write(activity)
            if (signup != null && activity is com.talvelio.common.LoginActivity) {
                signUp(activity, signup)
                signup = null
                continue
            }
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next != null) {
                val type = Class.forName(next.intent.component!!.className).asSubclass(Activity::class.java)
                stack.add(Robolectric.buildActivity(type, next.intent).setup().get() to (if (next.requestCode >= 0) next.intent else null))
            } else if (activity.isFinishing && stack.size > 1) {
                stack.removeAt(stack.size - 1)
                // A finished activity hands its result back, as the system would.
                if (forResult != null)
                    shadowOf(stack.last().first).receiveResult(forResult, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            } else break
        }
    }

    private fun signUp(login: com.talvelio.common.LoginActivity, name: String) {
        // The sign-up form is LoginActivity's first screen (auth_signup_activity).
        login.findViewById<TextView>(com.talvelio.common.R.id.username).text = name
        login.findViewById<TextView>(com.talvelio.common.R.id.email).text = "$name@example.com"
        login.findViewById<TextView>(com.talvelio.common.R.id.reemail).text = "$name@example.com"
        login.findViewById<TextView>(com.talvelio.common.R.id.password).text = "secret-$name"
        login.findViewById<View>(com.talvelio.common.R.id.radioButtonNo).performClick()
        // the frames that float the hints above the typed text, as on a phone
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        write(login)
        login.findViewById<View>(com.talvelio.common.R.id.signup).performClick()
        settle()
    }

    private fun settle() {
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun write(activity: Activity) {
        val root = activity.window.decorView
        val name = String.format(java.util.Locale.ROOT, "%02d-%s", ++shot, activity.javaClass.simpleName)
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        collect(root, texts)
        File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
        println("screen $name: " + texts.joinToString(" | "))
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // A phone's runtime always has a default handler for uncaught exceptions; so does this host.
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in " + t.name); e.printStackTrace() }
            val server = StubServer.start(8765)
            val result = try { JUnitCore.runClasses(AppHost::class.java) } finally { server.stop() }
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
