/*
 * Shows the settings menu, which opens the settings and coupon screens, opens a contact web page,
 * shows the logged-in username and handles signing out. Parental control data stored as JSON is
 * parsed into parentControl in onCreate and again in onResume. That shared field decides whether
 * sign-out is allowed and whether the "controlled by" label is shown. Signing out asks the server
 * first and wipes local data only on an error-free response. It then restarts the app at the
 * splash screen in a fresh task.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import connection.ResponseCallback
import connection.Responses.ResponseServer
import connection.ServiceClient

import custom.DelayedProgressDialog

import helper.AlertsHelper
import helper.DbSqlHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import model.ParentalControl

import utils.cancelDownload
import utils.changeLanglayout
import utils.clearAllData
import utils.getData
import utils.handleServerErrors
import utils.openWebPage

import java.io.File

class SettingsMenuActivity : AppCompatActivity() {

    /**
     * Stays null until non-empty parental JSON is found; an empty stored value later does not
     * clear an earlier parsed object, because only non-empty data overwrites it.
     */
    private var parentControl: ParentalControl? = null
    /**
     * Created at the end of onCreate; logOut uses it through a safe call, so table truncation is
     * skipped if it is still null.
     */
    private var dbHandler: DbSqlHelper? = null

    /**
     * Replaced with a new dialog on every logOut call, including retries, and cancelled in both
     * the success and failure callbacks.
     */
    private var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_settings_menu)

        // The cast requires the stored value to be a String; when it is empty, parentControl stays
        // null and sign-out only needs the user's confirmation.
        val parentalData: String =
            getData(MyApplication.appContext!!, "data_parental_control") as String
        if (!TextUtils.isEmpty(parentalData)) {
            parentControl = Gson().fromJson(
                parentalData,
                ParentalControl::class.java
            )
        }

        val closeMenuRl: RelativeLayout = findViewById(R.id.closeMenuRelativeLayout)
        closeMenuRl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }

        })

        val settingsRL: LinearLayout = findViewById(R.id.settingsRelativeLayout)
        settingsRL.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val i = Intent(
                    this@SettingsMenuActivity,
                    SettingsActivity::class.java
                )
                startActivity(i)
            }

        })

        val couponsRL: LinearLayout = findViewById(R.id.couponsRelativeLayout)
        couponsRL.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val i = Intent(
                    this@SettingsMenuActivity,
                    ExchangeCouponsActivity::class.java
                )
                startActivity(i)
            }

        })

        val signOutRl: LinearLayout = findViewById(R.id.signOutRelativeLayout)
        signOutRl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Without a parent account the user may always sign out after confirming
                if (parentControl?.parentUsername.isNullOrEmpty()) {
                    AlertsHelper.dialogWithCancel(
                        this@SettingsMenuActivity,
                        getString(R.string.log_out),
                        getString(R.string.are_u_sure_logout),
                        {},
                        {
                            logOut()
                        }
                    )
                } else {
                    // Reaching this branch means parentUsername is non-empty, so parentControl is
                    // non-null here and the !! cannot throw on a null parentControl.
                    // With parental control on, the parent's sign-out switch decides; with it off,
                    // nothing restricts signing out.
                    if (parentControl?.isParentControlEnabled!!) {
                        // A disabled switch blocks sign-out completely: an OK-only alert naming
                        // the parent is shown instead of the confirmation dialog.
                        if (!parentControl?.isSignoutEnabled!!) {
                            AlertsHelper.showAlert(
                                this@SettingsMenuActivity,
                                getString(R.string.ok),
                                getString(
                                    R.string.signout_disabled,
                                    parentControl?.parentUsername
                                )
                            )
                        } else {
                            AlertsHelper.dialogWithCancel(
                                this@SettingsMenuActivity,
                                getString(R.string.log_out),
                                getString(R.string.are_u_sure_logout),
                                {},
                                {
                                    logOut()
                                }
                            )
                        }
                    } else {
                        AlertsHelper.dialogWithCancel(
                            this@SettingsMenuActivity,
                            getString(R.string.log_out),
                            getString(R.string.are_u_sure_logout),
                            {},
                            {
                                logOut()
                            }
                        )
                    }
                }

            }

        })

        val contactUsTxt: TextView = findViewById(R.id.txtContactUs)
        contactUsTxt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                openWebPage(
                    "https://support.example/contact.html",
                    this@SettingsMenuActivity
                )
            }

        })

        // Same String requirement as the parental data; the result is appended after the "logged
        // in as" text, e.g. a stored "anna" gives that label, a space, then "anna".
        val username: String =
            getData(MyApplication.appContext!!, "data_username") as String

        val usernameTitle: TextView = findViewById(R.id.txtLoggedInAs)
        usernameTitle.text = getString(R.string.logged_in_as) + " " + username

        // Only logOut uses the handler, and logOut can only run from a click after onCreate has
        // finished, so creating it last is enough.
        dbHandler = DbSqlHelper(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        // Re-parsed on each resume so the label below and the sign-out checks use the most
        // recently stored parental settings.
        val parentalData: String =
            getData(MyApplication.appContext!!, "data_parental_control") as String
        if (!TextUtils.isEmpty(parentalData)) {
            parentControl = Gson().fromJson(
                parentalData,
                ParentalControl::class.java
            )

        }

        // With no parent username the label is hidden; otherwise it reads the "controlled by"
        // text, a space and the parent's name.
        if (parentControl?.parentUsername.isNullOrEmpty()) {

            val txtControlledBy: TextView = findViewById(R.id.txtControlledBy)
            txtControlledBy.visibility = View.GONE
        } else {
            val txtControlledBy: TextView = findViewById(R.id.txtControlledBy)
            txtControlledBy.visibility = View.VISIBLE
            txtControlledBy.text =
                getString(R.string.controlled_by) + " " + parentControl?.parentUsername
        }
    }

    /**
     * Shows a progress dialog, sends the logout request and, on success, clears everything local;
     * each retry path calls this method again from the start.
     */
    fun logOut() {
        progressDialog = DelayedProgressDialog()
        val progargs: Bundle = Bundle()
        progargs.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.setArguments(progargs)
        progressDialog?.show(supportFragmentManager, "SettingsMenuActivity")

        // The logout request is sent with an empty body.
        val postBody: ContentValues = ContentValues()
        ServiceClient.logoutCall(postBody, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                // Unchecked cast: the callback's result is assumed to be a ResponseServer, and any
                // other type throws here.
                val response: ResponseServer<Any> = result as ResponseServer<Any>
                // handleServerErrors returns a pair: whether the response carried errors, and
                // whether this screen has to report them with a retry dialog.
                val (error, showError) = handleServerErrors(
                    this@SettingsMenuActivity,
                    response
                )
                // When an error needs no dialog, nothing else happens: the progress dialog is
                // already cancelled and the user stays on this menu, still signed in locally.
                if (error) {
                    if (showError) {
                        AlertsHelper.dialogConnectionError(
                            this@SettingsMenuActivity,
                            {

                            },
                            {
                                // Retry runs the whole flow again, including a new progress dialog
                                // and a new server call.
                                logOut()
                            })
                    }
                } else {

                    // Wipe all local user data and downloaded books before restarting
                    cancelDownload(this@SettingsMenuActivity)
                    // Downloads are cancelled first, then database tables and stored data are
                    // cleared, and finally the downloaded books folder is removed.
                    dbHandler?.truncateAllTables()
                    clearAllData(this@SettingsMenuActivity)

                    val folder: File =
                        File(filesDir.toString() + "/books/")
                    if (folder.exists()) {
                        folder.deleteRecursively()
                    }

                    val intent = Intent(this@SettingsMenuActivity, SplashscreenActivity::class.java)
                    // Together with NEW_TASK, this flag removes every activity in the current
                    // task, so Back cannot return to signed-in screens after the splash screen
                    // opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                    // Finishing here, after starting the splash screen, closes this menu so only
                    // the new task remains.
                    finish()

                }
            }

            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                // A failed request leaves all local data in place; one dialog choice closes this
                // menu and the other retries logOut.
                AlertsHelper.dialogConnectionError(
                    this@SettingsMenuActivity,
                    {
                        finish()
                    },
                    {
                        logOut()
                    })
            }

        })
    }

}
