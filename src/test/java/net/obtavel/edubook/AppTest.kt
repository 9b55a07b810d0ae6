package net.obtavel.edubook

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * Base of the app's tests: the stand-in server (stubs/) with fresh seed data, and the app set up
 * as at process start; helpers drive screens as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * RuntimeEnvironment holds the Application only while a test runs, so this is read each time
     * rather than kept.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // start() is also called later by tests to read the server's base URL, so it has to be
        // callable more than once; reset() restores the seed data so no test sees another test's
        // changes.
        StandInServer.start()
        StandInServer.reset()
        // Sets up FirebaseInitProvider under the app's authority, so Firebase is initialised
        // before any activity, as at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "net.obtavel.edubook.firebaseinitprovider")
    }

    @After
    fun clearFirebase() {
        // Firebase keeps its instances in static state that outlives a test in the same JVM.
        // Clearing it lets the next test's provider setup initialise Firebase again.
        FirebaseInstanceId.clearInstancesForTest()
        FirebaseApp.clearInstancesForTest()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T = AppStart.launch(intent) as T

    inline fun <reified T : Activity> launch(): T = launch(Intent(app, T::class.java))

    /** Idles the main looper until the condition holds; fails the test after 20 s. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // The deadline uses real time because idling the looper only moves Robolectric's clock.
        // The sleep lets background threads such as downloads and HTTP calls progress between
        // passes.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The next activity the app starts, or null when it starts none within quietMillis. */
    fun nextActivity(quietMillis: Long = 3000): Intent? = AppStart.nextStarted(app, quietMillis)

    fun nextActivityOf(type: Class<*>): Intent {
        val intent = nextActivity(20_000)
        // A null intent or component compares unequal, so this fails with the message before
        // intent!! can throw.
        assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
        return intent!!
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    /** Logs in through the login screen and returns the shelf it opens, after beforeShelf has run. */
    fun signIn(username: String = "reader", password: String = "reader123", beforeShelf: () -> Unit = {}): MainActivity {
        val login = launch<LoginActivity>()
        type(login, R.id.editUsername, username)
        type(login, R.id.editPassword, password)
        click(login, R.id.BtnSignin)
        // beforeShelf runs after the login has chosen the shelf but before MainActivity is
        // created, so database edits made there are what the shelf loads.
        val shelf = nextActivityOf(MainActivity::class.java)
        beforeShelf()
        return launch(shelf)
    }

    /** The message of the dialog shown last, waiting for one to show. */
    fun dialogMessage(): String {
        waitFor("an alert") { shownDialog()?.findViewById<TextView>(android.R.id.message) != null }
        return shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
    }

    /**
     * getLatestDialog still returns a dismissed dialog; the isShowing filter makes null mean that
     * no dialog is up.
     */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
