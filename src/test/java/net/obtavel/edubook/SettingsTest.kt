/*
 * Checks the settings menu, the settings screen and the language switch. The menu names the
 * signed-in user and, for a controlled user, the parent; its rows open their screens. Settings
 * show the version and the privacy page, and choosing Arabic restarts through the splash screen
 * with Arabic strings.
 */
package net.obtavel.edubook

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class SettingsTest : AppTest() {

    private fun text(view: View) = (view as TextView).text.toString()

    @Test
    fun settingsMenuShowsAccountAndOpensItsScreens() {
        signIn()
        val menu = launch<SettingsMenuActivity>()
        assertEquals(app.getString(R.string.logged_in_as) + " reader", text(menu.findViewById(R.id.txtLoggedInAs)))
        // No parent controls this user, so the line is hidden.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.txtControlledBy).visibility)
        click(menu, R.id.settingsRelativeLayout)
        nextActivityOf(SettingsActivity::class.java)
        click(menu, R.id.couponsRelativeLayout)
        nextActivityOf(ExchangeCouponsActivity::class.java)
        click(menu, R.id.txtContactUs)
        // The contact row opens a browser-style ACTION_VIEW intent instead of an app screen, so it
        // is read from the started-activity queue directly.
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://support.example/contact.html"), web.data)
    }

    @Test
    fun settingsMenuNamesTheControllingParent() {
        signIn("lina", "lina1234")
        val controlledBy = launch<SettingsMenuActivity>().findViewById<View>(R.id.txtControlledBy)
        assertEquals(View.VISIBLE, controlledBy.visibility)
        assertEquals(app.getString(R.string.controlled_by) + " mom", text(controlledBy))
    }

    @Test
    fun settingsShowVersionAndOpenPrivacyPolicy() {
        // Launched without signIn: the version and privacy link need no session.
        val settings = launch<SettingsActivity>()
        assertEquals("v1.0.5", text(settings.findViewById(R.id.txtAppVersion)))
        click(settings, R.id.linearPrivacy)
        val privacy = launch<PrivacyPolicyActivity>(nextActivityOf(PrivacyPolicyActivity::class.java))
        assertEquals("https://app-host.example/PrivacyPolicy",
            shadowOf(privacy.findViewById<WebView>(R.id.webPrivacyPolicy)).lastLoadedUrl)
    }

    @Test
    fun languageFromSettingsRestartsAppInArabic() {
        signIn()
        click(launch<SettingsActivity>(), R.id.BtnArabic)
        // The language button restarts at the splash screen, which then opens the shelf.
        launch<SplashscreenActivity>(nextActivityOf(SplashscreenActivity::class.java))
        val main = launch<MainActivity>(nextActivityOf(MainActivity::class.java))
        shadowOf(main).clickMenuItem(R.id.action_main)
        val menu = launch<SettingsMenuActivity>(nextActivityOf(SettingsMenuActivity::class.java))
        // The expected strings are resolved through an Arabic configuration context, so the test
        // holds whatever the translations say.
        val arabic = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale("ar")) })
        assertEquals(arabic.getString(R.string.logged_in_as) + " reader", text(menu.findViewById(R.id.txtLoggedInAs)))
        val settings = launch<SettingsActivity>()
        assertEquals(arabic.getString(R.string.settings), settings.supportActionBar!!.title)
    }
}
