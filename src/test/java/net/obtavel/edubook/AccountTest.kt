/*
 * Robolectric tests of the account flows: sign-in, sign-up, switching language, sign-out, parental
 * control over sign-out, and the reaction to each server status code. Each test drives real
 * activities through inherited helpers such as launch, type, click, waitFor and nextActivityOf.
 * Outcomes are checked in three places: what the screens and dialogs show, the settings read back
 * through getData, and the books DbSqlHelper holds. A request counts as not sent when no activity
 * starts and no dialog shows within a wait, and StandInServer.reset() is used to make a stored
 * session unknown to the server.
 */
package net.obtavel.edubook

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import connection.Responses.ResponseServer
import helper.DbSqlHelper
import model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import utils.getData
import utils.getDateFromString
import utils.handleServerErrors
import utils.setData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AccountTest : AppTest() {

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun shows(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A key that was never set or has been removed reads as null, which the sign-out and error
     * tests rely on.
     */
    private fun stored(key: String) = getData(app, key) as String?

    private fun inLanguage(language: String, id: Int): String = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale(language)) }).getString(id)

    /**
     * The only signs of a request are a new activity or a dialog, so the check waits up to 1500 ms
     * for either and expects neither.
     */
    private fun assertNothingSent() {
        assertNull(nextActivity(1500))
        assertNull(shownDialog())
    }

    /**
     * Fills every field the local checks require, with the confirmation equal to the password.
     * Email, birthdate and gender are left out, so later tests can show they are optional for
     * sending.
     */
    private fun fillSignup(signup: Activity, username: String, password: String) {
        type(signup, R.id.editUsername, username)
        type(signup, R.id.editPassword, password)
        type(signup, R.id.editConfirmPassword, password)
        type(signup, R.id.editFirstname, "Kid")
        type(signup, R.id.editMiddlename, "Sam")
        type(signup, R.id.editLastname, "Tester")
    }

    @Test
    fun logInStoresAccountAndBooksAndOpensShelf() {
        signIn()
        assertEquals("1", stored("is_logged_in"))
        assertEquals("reader", stored("data_username"))
        assertFalse(Gson().fromJson(stored("data_user"), User::class.java).token.isNullOrEmpty())
        // Books come back in rowid order, so this also checks the order in which login stored
        // them.
        assertEquals(listOf("101", "102", "104"), DbSqlHelper(app).allbooks.map { it.id })
    }

    @Test
    fun logInRejectsEmptyFieldsLocallyAndWrongCredentials() {
        val login = launch<LoginActivity>()
        click(login, R.id.BtnSignin)
        for (error in listOf(R.id.txtEmailError, R.id.txtPasswordError)) {
            assertTrue(shows(login, error))
            assertEquals(app.getString(R.string.required_field), text(login, error))
        }
        assertNothingSent()

        type(login, R.id.editUsername, "reader")
        type(login, R.id.editPassword, "wrong-pass")
        click(login, R.id.BtnSignin)
        assertEquals(app.getString(R.string.wrong_email_password), dialogMessage())
        // A wrong password is a server answer, not a field error, so the red field messages from
        // the first click must be gone.
        assertFalse(shows(login, R.id.txtEmailError) || shows(login, R.id.txtPasswordError))
        assertNull(stored("is_logged_in"))
        assertNull(nextActivity(500))
    }

    @Test
    fun signUpReplacesOldAccountAndOpensShelf() {
        signIn()
        // A file from the previous account, so the test can check that sign-up removes it.
        val oldBook = File(app.filesDir, "books/101/index.html").apply { parentFile!!.mkdirs(); writeText("x") }
        val login = launch<LoginActivity>()
        click(login, R.id.txtSignUpBtn)
        val signup = launch<SignupActivity>(nextActivityOf(SignupActivity::class.java))
        fillSignup(signup, "newkid", "kid12345")
        type(signup, R.id.editEmail, "kid@example.com")

        click(signup, R.id.editBirthdate)
        // A dialog fragment's view exists only once its transaction has run, so the test polls for
        // it instead of reading it at once.
        waitFor("the date picker") { signup.supportFragmentManager.findFragmentByTag("DatePickerDialogFragment")?.view != null }
        val picker = (signup.supportFragmentManager.findFragmentByTag("DatePickerDialogFragment") as DialogFragment).requireView()
        // DatePicker months count from 0, so month 4 is May and the field reads 03/05/2011.
        picker.findViewById<DatePicker>(R.id.datePicker).updateDate(2011, 4, 3)
        assertTrue(picker.findViewById<View>(R.id.positiveButton).performClick())
        assertEquals("03/05/2011", text(signup, R.id.editBirthdate))

        click(signup, R.id.editGender)
        waitFor("the gender chooser") { shownDialog() is AlertDialog }
        (shownDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals(app.getString(R.string.female), text(signup, R.id.editGender))

        click(signup, R.id.BtnSignup)
        launch<MainActivity>(nextActivityOf(MainActivity::class.java))
        assertEquals("newkid", stored("data_username"))
        assertEquals("1", stored("is_logged_in"))
        assertFalse(Gson().fromJson(stored("data_user"), User::class.java).token.isNullOrEmpty())
        // The new account starts with no books: the old account's rows and files are both gone.
        assertTrue(DbSqlHelper(app).allbooks.isEmpty())
        assertFalse(oldBook.exists())
    }

    @Test
    fun birthdatePickerStillPicksAfterTheScreenIsRecreated() {
        // The controller is kept so that recreate() can rebuild the same screen.
        val screen = Robolectric.buildActivity(SignupActivity::class.java).setup()
        click(screen.get(), R.id.editBirthdate)
        fun picker() = screen.get().supportFragmentManager.findFragmentByTag("DatePickerDialogFragment")?.view
        waitFor("the date picker") { picker() != null }
        // recreate destroys and rebuilds the activity; the picker must come back under the same
        // tag and still write into the new screen.
        screen.recreate()
        waitFor("the recreated date picker") { picker() != null }
        assertTrue(picker()!!.findViewById<View>(R.id.positiveButton).performClick())
        // No date was moved, so confirming picks today's date in the dd/MM/yyyy format.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date()), text(screen.get(), R.id.editBirthdate))
        // A null date string parses to null rather than throwing.
        assertNull(getDateFromString(SimpleDateFormat("dd/MM/yyyy"), null))
    }

    @Test
    fun signUpFieldRulesBlockTheRequest() {
        val signup = launch<SignupActivity>()
        click(signup, R.id.BtnSignup)
        val required = listOf(R.id.txtUsernameError, R.id.txtPasswordError, R.id.txtFirstnameError,
            R.id.txtMiddlenameError, R.id.txtLastnameError)
        for (error in required) {
            assertTrue(shows(signup, error))
            assertEquals(app.getString(R.string.required_field), text(signup, error))
        }
        // With both passwords empty they match, and an empty email is not checked, so neither of
        // these errors shows.
        assertFalse(shows(signup, R.id.txtEmailError) || shows(signup, R.id.txtConfirmPasswordError))

        // Each value breaks one rule: the username's format, a confirmation that differs by one
        // character, and an email with no domain suffix.
        fillSignup(signup, "1kid", "kid12345")
        type(signup, R.id.editConfirmPassword, "kid12346")
        type(signup, R.id.editEmail, "kid@example")
        click(signup, R.id.BtnSignup)
        assertEquals(app.getString(R.string.invalid_format), text(signup, R.id.txtUsernameError))
        assertEquals(app.getString(R.string.password_not_match), text(signup, R.id.txtConfirmPasswordError))
        assertEquals(app.getString(R.string.invalid_email), text(signup, R.id.txtEmailError))
        assertTrue(listOf(R.id.txtUsernameError, R.id.txtConfirmPasswordError, R.id.txtEmailError).all { shows(signup, it) })
        // The other required fields are now filled and must lose their stale errors; the username
        // is skipped because it still shows invalid_format.
        for (fixed in required.drop(1)) {
            assertFalse("stale ${app.resources.getResourceEntryName(fixed)}", shows(signup, fixed))
        }
        assertNothingSent()
    }

    @Test
    fun signUpShowsServerRejections() {
        val signup = launch<SignupActivity>()
        // These values pass the local checks, so the request reaches the server, which rejects the
        // username as already used.
        fillSignup(signup, "reader", "kid12345")
        click(signup, R.id.BtnSignup)
        assertEquals(app.getString(R.string.username_already_used), dialogMessage())
        // Dismissed so that the next dialogMessage reads the new dialog, not this one.
        shownDialog()!!.dismiss()

        // nodigits also passes the local checks; the server answers with rules_not_met.
        fillSignup(signup, "newkid", "nodigits")
        click(signup, R.id.BtnSignup)
        assertEquals(app.getString(R.string.rules_not_met), dialogMessage())
        assertNull(stored("is_logged_in"))
        assertNull(nextActivity(500))
    }

    @Test
    fun languageFromLoginScreenRestartsItInFrenchKeepingTypedText() {
        val login = launch<LoginActivity>()
        type(login, R.id.editUsername, "reader")
        type(login, R.id.editPassword, "reader123")
        // The language button restarts LoginActivity, which must come back in French with the
        // typed text kept and the French button marked active.
        click(login, R.id.BtnFrench)
        val french = launch<LoginActivity>(nextActivityOf(LoginActivity::class.java))
        assertEquals(inLanguage("fr", R.string.sign_in), text(french, R.id.BtnSignin))
        assertEquals(inLanguage("fr", R.string.no_account_sign_up), text(french, R.id.txtSignUpBtn))
        assertEquals("reader", text(french, R.id.editUsername))
        assertEquals("reader123", text(french, R.id.editPassword))
        assertTrue(french.findViewById<View>(R.id.BtnFrench).isActivated)
    }

    @Test
    fun signOutFromSettingsMenuAndFromExpiredSessionEndsSessionAndWipesData() {
        signIn()
        // A book folder on disk, so the test can check that sign-out removes the whole books
        // directory, not only this book.
        val bookFolder = File(app.filesDir, "books/101").apply { mkdirs(); resolve("index.html").writeText("x") }
        val menu = launch<SettingsMenuActivity>()
        click(menu, R.id.signOutRelativeLayout)
        assertEquals(app.getString(R.string.are_u_sure_logout), dialogMessage())
        assertTrue((shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick())
        nextActivityOf(SplashscreenActivity::class.java)
        assertNull(stored("is_logged_in"))
        assertNull(stored("data_user"))
        assertTrue(DbSqlHelper(app).allbooks.isEmpty())
        assertFalse(bookFolder.parentFile!!.exists())

        signIn()
        // After reset the server no longer knows the stored token, so the splash sends the user to
        // the login screen marked session_expired.
        StandInServer.reset()
        launch<SplashscreenActivity>()
        val expired = launch<LoginActivity>(nextActivityOf(LoginActivity::class.java))
        assertTrue(expired.intent.hasExtra("session_expired"))
        click(expired, R.id.BtnLogout)
        assertEquals(app.getString(R.string.are_u_sure_logout), dialogMessage())
        assertTrue((shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick())
        launch<SplashscreenActivity>(nextActivityOf(SplashscreenActivity::class.java))
        // Once signed out, the splash opens a plain login screen without the session_expired
        // extra.
        assertFalse(nextActivityOf(LoginActivity::class.java).hasExtra("session_expired"))
        assertNull(stored("data_user"))
        assertNull(stored("is_session_expired"))
        assertTrue(DbSqlHelper(app).allbooks.isEmpty())
    }

    @Test
    fun signOutFollowsParentalControlOnMenuAndReEnterPasswordScreen() {
        setData(app, "data_username", "reader")
        val confirm = app.getString(R.string.are_u_sure_logout)
        val refused = app.getString(R.string.signout_disabled, "mom")
        // Sign-out is refused, naming the parent, only when parental control is enabled and
        // sign-out is disabled; a disabled flag alone, with control off, still allows it.
        val cases = listOf(
            """{"parent_username":null,"is_parent_control_enabled":false,"is_signout_enabled":false}""" to confirm,
            """{"parent_username":"mom","is_parent_control_enabled":true,"is_signout_enabled":true}""" to confirm,
            """{"parent_username":"mom","is_parent_control_enabled":true,"is_signout_enabled":false}""" to refused,
            """{"parent_username":"mom","is_parent_control_enabled":false,"is_signout_enabled":false}""" to confirm)
        // Each case is checked both from the settings menu and from the re-enter-password login
        // screen.
        for ((parental, expected) in cases) {
            setData(app, "data_parental_control", parental)
            click(launch<SettingsMenuActivity>(), R.id.signOutRelativeLayout)
            assertEquals("menu, $parental", expected, dialogMessage())
            shownDialog()!!.dismiss()
            val login = launch<LoginActivity>(Intent(app, LoginActivity::class.java).putExtra("session_expired", "1"))
            click(login, R.id.BtnLogout)
            assertEquals("login, $parental", expected, dialogMessage())
            shownDialog()!!.dismiss()
        }
    }

    @Test
    fun handleServerErrorsReactsToEachStatus() {
        val main = signIn()
        // Wraps a bare status code in a ResponseServer, so each branch of handleServerErrors is
        // reached without the server.
        fun handle(status: Int) = handleServerErrors(main, ResponseServer<Any>().apply { statusCode = status })
        fun assertAlert(message: Int) {
            assertEquals(app.getString(message), dialogMessage())
            shownDialog()!!.dismiss()
        }
        // 200 returns false to false, and 1001 returns true to true with no dialog; every other
        // status below returns true to false.
        assertEquals(false to false, handle(200))
        assertEquals(true to true, handle(1001))
        assertNull(shownDialog())
        assertEquals(true to false, handle(400))
        assertAlert(R.string.server_problem)
        assertEquals(true to false, handle(403))
        assertAlert(R.string.unauthorized)
        assertEquals(true to false, handle(405))
        assertAlert(R.string.force_update_message)

        // 402 shows a toast, clears the token but keeps the user id, marks the session expired,
        // clears is_logged_in and opens the login screen with session_expired.
        assertEquals(true to false, handle(402))
        assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast())
        val user = Gson().fromJson(stored("data_user"), User::class.java)
        assertNull(user.token)
        assertFalse(user.id.isNullOrEmpty())
        assertEquals("1", stored("is_session_expired"))
        assertNull(stored("is_logged_in"))
        assertTrue(nextActivityOf(LoginActivity::class.java).hasExtra("session_expired"))

        // 401 shows the inactive_user alert, and its neutral button returns to the splash with the
        // username removed.
        assertEquals(true to false, handle(401))
        assertEquals(app.getString(R.string.inactive_user), dialogMessage())
        assertTrue((shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick())
        nextActivityOf(SplashscreenActivity::class.java)
        assertNull(stored("data_username"))
    }

    @Test
    fun tokenUnknownToServerLeadsToReEnterPasswordLogin() {
        signIn()
        StandInServer.reset()
        launch<SplashscreenActivity>()
        val login = launch<LoginActivity>(nextActivityOf(LoginActivity::class.java))
        // The expired-session layout shows only the password section: the username is filled in
        // and locked, and the sign-up link is hidden.
        assertTrue(shows(login, R.id.expiredSectionLinear))
        assertFalse(shows(login, R.id.txtLoginSection) || shows(login, R.id.txtSignUpBtn))
        assertEquals(app.getString(R.string.re_enter_password), text(login, R.id.txtHeaderTitle))
        assertEquals("reader", text(login, R.id.editUsername))
        assertFalse(login.findViewById<EditText>(R.id.editUsername).isEnabled)

        type(login, R.id.editPassword, "reader123")
        // BtnLogin is the sign-in button of the expired-session section; success clears
        // is_session_expired and sets is_logged_in again.
        click(login, R.id.BtnLogin)
        nextActivityOf(MainActivity::class.java)
        assertNull(stored("is_session_expired"))
        assertEquals("1", stored("is_logged_in"))
    }
}
