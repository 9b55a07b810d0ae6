/*
 * Tests parental control: linking a parent account from settings, authenticating as the parent to
 * reach the control screen, and saving its switches. Stored settings are read back with getData as
 * the JSON text kept under data_parental_control. alert reads and dismisses an alert, authenticate
 * fills in the password dialog found by its fragment tag, and toast waits until the latest toast
 * has a given text.
 */
package net.obtavel.edubook

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import model.ParentalControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import utils.getData
import utils.setData

class ParentalControlTest : AppTest() {

    /**
     * Cast to String because the stored value is the JSON text of a ParentalControl.
     */
    private fun stored(): ParentalControl =
        Gson().fromJson(getData(app, "data_parental_control") as String, ParentalControl::class.java)

    /**
     * Returns the message and dismisses the alert, then waits until none is shown, so a later call
     * cannot read the same dialog.
     */
    private fun alert(): String {
        return dialogMessage().also {
            assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button3).performClick())
            waitFor("the alert to close") { shownDialog() == null }
        }
    }

    /** Types the parent's password in the auth dialog the screen shows under this tag and confirms. */
    private fun authenticate(screen: AppCompatActivity, tag: String, password: String) {
        // Waits for the fragment's view, because the dialog only appears once the looper has run
        // its fragment transaction.
        waitFor("the auth dialog") { screen.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val view = (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        view.findViewById<EditText>(R.id.editPassword).setText(password)
        assertTrue(view.findViewById<View>(R.id.positiveButton).performClick())
    }

    /**
     * Compares against the resolved string, so it passes whether the toast was built from the
     * resource id or from its text.
     */
    private fun toast(text: Int) = waitFor("toast ${app.getString(text)}") {
        ShadowToast.getTextOfLatestToast() == app.getString(text)
    }

    @Test
    fun linkParentAccountFromSettings() {
        signIn()
        click(launch<SettingsActivity>(), R.id.linearParentControl)
        val form = launch<SetParentAccountActivity>(nextActivityOf(SetParentAccountActivity::class.java))
        click(form, R.id.BtnRegister)
        for (id in listOf(R.id.txtUsernameError, R.id.txtPasswordError, R.id.txtLoggedInPasswordError)) {
            val error = form.findViewById<TextView>(id)
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(app.getString(R.string.required_field), error.text.toString())
        }
        // Fills all three fields before each submit, so every attempt differs from the last in one
        // field only.
        fun register(parent: String, password: String, own: String) {
            type(form, R.id.editUsername, parent)
            type(form, R.id.editPassword, password)
            type(form, R.id.editLoggedInPassword, own)
            click(form, R.id.BtnRegister)
        }
        register("mom", "mom12345", "wrong")
        assertEquals(app.getString(R.string.current_user_password_incorrect), alert())
        register("mom", "wrong", "reader123")
        assertEquals(app.getString(R.string.parent_account_incorrect), alert())
        register("mom", "mom12345", "reader123")
        nextActivityOf(ParentalControlSettingsActivity::class.java)
        assertEquals("mom", stored().parentUsername)
        assertTrue(stored().isParentControlEnabled)
    }

    @Test
    fun parentLoginFromSettings() {
        signIn("lina", "lina1234")
        val settings = launch<SettingsActivity>()
        // For both a reachable and an unreachable server, the dialog is dismissed right after a
        // correct confirm, and no activity may start within 1.5 s.
        for (reachable in listOf(true, false)) {
            StandInServer.setReachable(reachable)
            click(settings, R.id.linearParentControl)
            authenticate(settings, "SettingsActivity", "mom12345")
            (settings.supportFragmentManager.findFragmentByTag("SettingsActivity") as DialogFragment).dismissNow()
            assertNull(nextActivity(1500))
        }
        // With the server reachable and the dialog left open, a wrong password shows the incorrect
        // toast and opens nothing, while the right one opens the control settings.
        StandInServer.setReachable(true)
        click(settings, R.id.linearParentControl)
        authenticate(settings, "SettingsActivity", "wrong")
        toast(R.string.parent_account_incorrect)
        assertNull(nextActivity(500))
        authenticate(settings, "SettingsActivity", "mom12345")
        nextActivityOf(ParentalControlSettingsActivity::class.java)

        // With the stored parent set to another account, signing in as that account is refused
        // with the not-match toast.
        setData(app, "data_parental_control", ParentalControl().apply { parentUsername = "dad" }.toJSON())
        click(settings, R.id.linearParentControl)
        authenticate(settings, "SettingsActivity", "dad12345")
        toast(R.string.parent_account_not_match)
    }

    @Test
    fun saveParentalControlSettings() {
        signIn("lina", "lina1234")
        val screen = launch<ParentalControlSettingsActivity>()
        val control = screen.findViewById<Switch>(R.id.switchParentalControl)
        val signOut = screen.findViewById<Switch>(R.id.switchSignOut)
        // This user starts with control on, taken from the seeded data.
        assertTrue(control.isChecked)
        signOut.performClick()
        assertTrue(signOut.isChecked)
        control.performClick()
        assertFalse(signOut.isChecked)
        assertFalse(signOut.isEnabled)

        click(screen, R.id.BtnSave)
        authenticate(screen, "ParentalControlSettingsActivity", "mom12345")
        toast(R.string.parental_control_update_successfully)
        assertTrue(screen.isFinishing)
        assertFalse(stored().isParentControlEnabled)
        assertFalse(stored().isSignoutEnabled)
        assertEquals("mom", stored().parentUsername)
    }
}
