package net.obtavel.edubook

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * The start: runs the app under Robolectric as a device would, against the stand-in server of
 * stubs/. MyApplication is created, the manifest's FirebaseInitProvider set up, SplashscreenActivity
 * launched, then each activity the app starts, printing every screen it reaches, until the app
 * starts nothing new. With -Dstart.username and -Dstart.password it types those on the login
 * screen and signs in. Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StandInServer.start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "net.obtavel.edubook.firebaseinitprovider")
        val app = RuntimeEnvironment.getApplication()
        // Each pass launches the intent that the previous screen started.
        var next: Intent? = Intent(app, SplashscreenActivity::class.java)
        var signedIn = false
        while (next != null) {
            val activity = launch(next)
            next = nextStarted(app)
            printScreen(activity)
            val username = System.getProperty("start.username")
            // Signs in at most once, and only after the login screen has settled with nothing else
            // started.
            if (next == null && activity is LoginActivity && username != null && !signedIn) {
                println("typing $username on the login screen")
                activity.findViewById<EditText>(R.id.editUsername).setText(username)
                activity.findViewById<EditText>(R.id.editPassword).setText(System.getProperty("start.password", ""))
                activity.findViewById<View>(R.id.BtnSignin).performClick()
                signedIn = true
                // Waits for what the sign-in starts; the loop then launches it.
                next = nextStarted(app)
                printScreen(activity)
            }
        }
        println("The app started nothing new: end of the start")
    }

    companion object {
        /** Launches the activity an intent names, as the system would, and idles its main looper. */
        fun launch(intent: Intent): Activity {
            // nextStarted returns only intents with a component, so the class name is always
            // present here.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs what the activity posted during create, start and resume.
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }

        /**
         * Idles the main looper until the app starts an activity, or nothing has come for
         * quietMillis; services the app starts are created on the way, as the system would.
         */
        fun nextStarted(app: Application, quietMillis: Long = 3000): Intent? {
            val deadline = System.currentTimeMillis() + quietMillis
            while (System.currentTimeMillis() < deadline) {
                // Advances the paused looper's clock in 10 ms steps so that delayed posts fire.
                // The sleep gives background threads real time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                shadowOf(app).nextStartedService?.let { service ->
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(service.component!!.className) as Class<android.app.Service>
                    // A started service is created and given one start command (flags 0, startId
                    // 1) so that its work runs.
                    Robolectric.buildService(type, service).create().startCommand(0, 1)
                }
                val started = shadowOf(app).nextStartedActivity
                // Intents without a component are skipped, because launch needs a class name.
                if (started?.component != null) return started
                Thread.sleep(10)
            }
            return null
        }

        fun printScreen(activity: Activity) {
            println("== ${activity.javaClass.simpleName}")
            println(visibleTexts(activity.window.decorView).joinToString(" | "))
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                println("   dialog: " + visibleTexts(dialog.window!!.decorView).joinToString(" | "))
            }
        }

        private fun visibleTexts(view: View): List<String> {
            // A hidden view hides its whole subtree.
            if (!view.isShown) return emptyList()
            // Checked before TextView, since an EditText is a TextView. An empty field shows its
            // hint, in brackets.
            if (view is EditText) return listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
            if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
            if (view is ViewGroup) return (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            return emptyList()
        }
    }
}
