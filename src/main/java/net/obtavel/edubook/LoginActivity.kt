/*
 * Runs the login screen, in one of two modes chosen by the "session_expired" intent extra: a
 * normal sign-in, or a re-enter-password mode that locks the stored username and hides sign-up.
 * Both sign-in buttons go through validateData, then loginUserTask. That sends username, password
 * and stored push id to ServiceClient, saves the returned user, parental control and books to
 * key-value storage and DbSqlHelper, and replaces the task with MainActivity. Language buttons
 * save the choice and relaunch this activity, passing the typed credentials as extras that
 * onCreate puts back. Logout checks parental control, calls the logout service, wipes local data
 * and the books folder, then restarts at the splash screen.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import connection.ResponseCallback
import connection.Responses.ResponseInit
import connection.Responses.ResponseServer
import connection.ServiceClient

import custom.DelayedProgressDialog

import helper.AlertsHelper
import helper.DbSqlHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.File

import model.ParentalControl

import utils.changeLanglayout
import utils.cancelDownload
import utils.clearAllData
import utils.clearDataKey
import utils.extractText
import utils.getData
import utils.handleServerErrors
import utils.hideKeyboard
import utils.listToJsonString
import utils.openWebPage
import utils.setData
import utils.setError

class LoginActivity : AppCompatActivity() {

    /**
     * Replaced with a new dialog on every login or logout request; the callbacks cancel whichever
     * instance is current, so only one request's dialog is tracked at a time.
     */
    private var progressDialog: DelayedProgressDialog? = null
    /**
     * Assigned in onCreate before any listener can fire; login inserts books into it and logout
     * truncates all its tables.
     */
    private lateinit var dbHandler: DbSqlHelper
    /**
     * Set only in session-expired mode when stored JSON exists; otherwise stays null, which the
     * logout button treats the same as having no parent username.
     */
    private var parentControl: ParentalControl? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_login)
        dbHandler = DbSqlHelper(this)

        if (intent.hasExtra("session_expired")) {
            // The nullable cast tolerates a missing key, but appContext!! throws if the
            // application context was never set.
            val username = getData(MyApplication.appContext!!, "data_username") as String?
            findViewById<EditText>(R.id.editUsername).setText(username)
            findViewById<EditText>(R.id.editUsername).isEnabled = false
            findViewById<EditText>(R.id.editUsername).isFocusable = false

            findViewById<LinearLayout>(R.id.expiredSectionLinear).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.txtLoginSection).visibility = View.GONE
            findViewById<TextView>(R.id.txtSignUpBtn).visibility = View.GONE
            findViewById<TextView>(R.id.txtHeaderTitle).text =
                getString(R.string.re_enter_password)

            // Reads the JSON that loginUserTask saved under "data_parental_control" on the last
            // successful login.
            val parentString =
                getData(MyApplication.appContext!!, "data_parental_control") as String?
            if (!TextUtils.isEmpty(parentString)) {
                parentControl = Gson().fromJson(
                    parentString,
                    ParentalControl::class.java
                )
            }
        } else {
            findViewById<LinearLayout>(R.id.expiredSectionLinear).visibility = View.GONE
            findViewById<LinearLayout>(R.id.txtLoginSection).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtSignUpBtn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtHeaderTitle).text = getString(R.string.app_name)
        }


        // Both buttons share one validation and login path, so either mode's layout reaches the
        // same request.
        findViewById<Button>(R.id.BtnSignin).setOnClickListener {
            validateData()
        }

        findViewById<Button>(R.id.BtnLogin).setOnClickListener {
            validateData()
        }

        // Each language button activates only itself, then changeLang restarts the screen.
        findViewById<Button>(R.id.BtnEnglish).setOnClickListener {
            findViewById<Button>(R.id.BtnEnglish).isActivated = true
            findViewById<Button>(R.id.BtnFrench).isActivated = false
            findViewById<Button>(R.id.BtnArabic).isActivated = false

            changeLang("en")
        }

        findViewById<Button>(R.id.BtnArabic).setOnClickListener {
            findViewById<Button>(R.id.BtnArabic).isActivated = true
            findViewById<Button>(R.id.BtnEnglish).isActivated = false
            findViewById<Button>(R.id.BtnFrench).isActivated = false

            changeLang("ar")
        }

        findViewById<Button>(R.id.BtnFrench).setOnClickListener {
            findViewById<Button>(R.id.BtnFrench).isActivated = true
            findViewById<Button>(R.id.BtnEnglish).isActivated = false
            findViewById<Button>(R.id.BtnArabic).isActivated = false

            changeLang("fr")
        }

        findViewById<TextView>(R.id.txtSignUpBtn).setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<TextView>(R.id.txtContactUs).setOnClickListener {
            openWebPage("https://support.example/contact.html", this)
        }

        findViewById<Button>(R.id.BtnLogout).setOnClickListener {
            // A null parentControl also lands here through the safe call, so this branch needs no
            // parent checks.
            if (parentControl?.parentUsername.isNullOrEmpty()) {
                AlertsHelper.dialogWithCancel(this,
                    getString(R.string.log_out),
                    getString(R.string.are_u_sure_logout),
                    {},
                    {
                        logOut()
                    }
                )
            } else if (parentControl?.isParentControlEnabled!!) {
                // With parental control on, the parent's sign-out switch decides; with it off,
                // nothing restricts signing out.
                if (!parentControl?.isSignoutEnabled!!) {
                    AlertsHelper.showAlert(
                        this,
                        getString(R.string.ok),
                        getString(R.string.signout_disabled, parentControl?.parentUsername)
                    )
                } else {
                    AlertsHelper.dialogWithCancel(this,
                        getString(R.string.log_out),
                        getString(R.string.are_u_sure_logout),
                        {},
                        {
                            logOut()
                        }
                    )
                }
            } else {
                AlertsHelper.dialogWithCancel(this,
                    getString(R.string.log_out),
                    getString(R.string.are_u_sure_logout),
                    {},
                    {
                        logOut()
                    }
                )
            }
        }

        // The non-null cast throws if "default_language" was never stored; a value other than en,
        // ar or fr leaves no language button activated.
        when (getData(this, "default_language") as String) {
            "en" -> {
                findViewById<Button>(R.id.BtnEnglish).isActivated = true
            }
            "ar" -> {
                findViewById<Button>(R.id.BtnArabic).isActivated = true
            }
            "fr" -> {
                findViewById<Button>(R.id.BtnFrench).isActivated = true
            }
        }

        // These extras come from changeLang. They are applied after the session-expired setup, so
        // a restarted screen shows what the user had typed.
        if (intent.hasExtra("username")) {
            findViewById<EditText>(R.id.editUsername).setText(intent.getStringExtra("username"))
        }

        if (intent.hasExtra("password")) {
            findViewById<EditText>(R.id.editPassword).setText(intent.getStringExtra("password"))
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Saves the language, then relaunches with CLEAR_TASK | NEW_TASK, which removes this instance
     * without a finish call. Example: typing "ali" and "secret" and tapping French stores "fr";
     * the new instance fills both fields from the extras and activates the French button from the
     * stored value.
     */
    private fun changeLang(language: String) {
        setData(this, "default_language", language)

        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra("username", findViewById<EditText>(R.id.editUsername).extractText())
        i.putExtra("password", findViewById<EditText>(R.id.editPassword).extractText())
        startActivity(i)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Both error labels are reset first so messages from an earlier attempt disappear. Each field
     * is checked on its own, so both errors can show together. Example: empty username and filled
     * password shows only the username error and sends no request.
     */
    private fun validateData() {

        var success = true

        findViewById<TextView>(R.id.txtEmailError)?.setError("", false)
        findViewById<TextView>(R.id.txtPasswordError)?.setError("", false)
        findViewById<TextView>(R.id.txtEmailError)?.visibility = View.GONE
        findViewById<TextView>(R.id.txtPasswordError)?.visibility = View.GONE

        if (findViewById<EditText>(R.id.editUsername).extractText().isEmpty()) {
            findViewById<TextView>(R.id.txtEmailError)?.setError(
                getString(R.string.required_field),
                true
            )
            findViewById<TextView>(R.id.txtEmailError)?.visibility = View.VISIBLE
            success = false
        }
        if (findViewById<EditText>(R.id.editPassword).extractText().isEmpty()) {
            findViewById<TextView>(R.id.txtPasswordError)?.setError(
                getString(R.string.required_field),
                true
            )
            findViewById<TextView>(R.id.txtPasswordError)?.visibility = View.VISIBLE
            success = false
        }
        if (success) {
            loginUserTask(
                findViewById<EditText>(R.id.editUsername).extractText(),
                findViewById<EditText>(R.id.editPassword).extractText()
            )
        }
    }

    /**
     * Shows a "please wait" dialog, then asks the server to log out. Local data is cleared only
     * after the server reports success.
     */
    fun logOut() {

        progressDialog = DelayedProgressDialog()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, "LoginActivity")

        val postData = ContentValues()
        // The logout request sends no fields.
        ServiceClient.logoutCall(postData, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                val response = result as ResponseServer<Any>
                // The pair gives whether the response failed and whether this screen should show a
                // dialog for it; an error with showError false ends silently.
                val (error, showError) = handleServerErrors(
                    this@LoginActivity,
                    response
                )
                if (error) {
                    if (showError) {
                        // Retrying calls logOut again, which creates a fresh progress dialog.
                        AlertsHelper.dialogConnectionError(
                            this@LoginActivity,
                            { },
                            {
                                logOut()
                            }
                        )
                    }
                } else {
                    // Runs in this order: cancel downloads, empty database tables, clear stored
                    // key-values, then delete downloaded books, leaving nothing from the account
                    // on the device.
                    cancelDownload(this@LoginActivity)
                    dbHandler.truncateAllTables()
                    clearAllData(this@LoginActivity)
                    // Books live under filesDir/books/; deleteRecursively removes the folder and
                    // everything in it.
                    val bookFolder = File(filesDir.toString() + "/books/")
                    if (bookFolder.exists()) {
                        bookFolder.deleteRecursively()
                    }

                    val i = Intent(this@LoginActivity, SplashscreenActivity::class.java)
                    // Clearing the task stops Back from returning to the logged-in screens.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                }

            }

            // Unlike a login failure, dismissing this dialog finishes the activity, while retrying
            // reissues the logout.
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(
                    this@LoginActivity,
                    {
                        this@LoginActivity.finish()
                    },
                    {
                        logOut()
                    }
                )
            }
        })
    }

    /**
     * Called only after validateData has confirmed both fields are non-empty; a retry passes the
     * same values back in.
     */
    fun loginUserTask(username: String, password: String) {

        // Hides the keyboard before the progress dialog appears.
        hideKeyboard(findViewById<EditText>(R.id.editPassword))

        progressDialog = DelayedProgressDialog()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, "LoginActivity")

        // Push id may be absent; it is then sent as a null value in the post data.
        val pushId = getData(this, "push_id") as String?

        val postData = ContentValues()
        postData.put("username", username)
        postData.put("password", password)
        postData.put("push_id", pushId)
        ServiceClient.userLoginCall(postData, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                val response = result as ResponseServer<ResponseInit>

                val (error, showError) = handleServerErrors(
                    this@LoginActivity,
                    response
                )
                if (error) {
                    if (showError) {
                        // Status 1001 is reported as wrong credentials
                        if (response.statusCode != 1001) {
                            // Any other shown error offers a retry with the same username and
                            // password.
                            AlertsHelper.dialogConnectionError(
                                this@LoginActivity,
                                { },
                                {
                                    loginUserTask(username, password)
                                }
                            )
                        } else {
                            AlertsHelper.showAlert(
                                this@LoginActivity,
                                getString(R.string.ok),
                                getString(R.string.wrong_email_password)
                            )
                        }
                    }
                } else {

                    // Clears the expired-session marker so later screens treat the session as
                    // fresh.
                    clearDataKey(this@LoginActivity, "is_session_expired")
                    val data = response.data

                    val userString = data?.user?.toJSON()
                    // These stored strings are what onCreate reads back in session-expired mode
                    // and what logout's clearAllData removes.
                    setData(this@LoginActivity, "data_user", userString.toString())

                    val parentString = data?.parentalControl?.toJSON()
                    setData(this@LoginActivity, "data_parental_control", parentString.toString())

                    val booksString = data?.books?.listToJsonString()
                    setData(this@LoginActivity, "data_books", booksString)
                    // "is_logged_in" and "data_username" are written after the response data, so
                    // the stored username is always the one just accepted.
                    setData(this@LoginActivity, "is_logged_in", "1")
                    setData(this@LoginActivity, "data_username", username)

                    // Each returned book is also inserted as a database row, alongside the JSON
                    // list saved above.
                    data?.books?.forEach {
                        dbHandler.addBook(it)
                    }

                    val mainIntent = Intent(this@LoginActivity, MainActivity::class.java)
                    // Clearing the task drops this screen and anything below it, so MainActivity
                    // becomes the root.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(mainIntent)
                    finish()
                }
            }

            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                // Connection failures offer a retry with the same credentials; dismissing leaves
                // the user on the login form.
                AlertsHelper.dialogConnectionError(this@LoginActivity, {

                }, {
                    loginUserTask(username, password)
                })
            }
        })
    }
}
