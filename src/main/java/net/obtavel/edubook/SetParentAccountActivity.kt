/*
 * Collects a parent account's username and password plus the signed-in user's own password, then
 * sends them to the server to set up parental control. validateData clears the three error labels
 * and flags each empty field. It calls setParentAccTask only when all three fields are filled.
 * setParentAccTask shows a progress dialog and posts the values through ServiceClient. On success
 * it stores the returned parental-control data and opens the settings screen, and on error it
 * shows an alert or a retry dialog that reruns the same call with the same values.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import connection.ResponseCallback
import connection.ServiceClient
import connection.Responses.ResponseParentControl
import connection.Responses.ResponseServer
import custom.DelayedProgressDialog
import helper.AlertsHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import utils.extractText
import utils.handleServerErrors
import utils.hideKeyboard
import utils.changeLanglayout
import utils.setData
import utils.setError

class SetParentAccountActivity : AppCompatActivity() {
    /**
     * setParentAccTask replaces this with a new dialog on every call, retries included, and the
     * callbacks cancel whichever dialog is current when they run.
     */
    var progressDialog: DelayedProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_set_parent_account)
        findViewById<ImageView>(R.id.iVClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.BtnRegister).setOnClickListener { validateData() }
    }

    /**
     * Checks all three fields before deciding, so every empty field shows its error at once rather
     * than only the first one.
     */
    private fun validateData() {
        var valid = true

        // Calls setError with false on all three labels first, which clears what a previous
        // attempt showed, so only the fields empty right now get flagged below.
        findViewById<TextView>(R.id.txtUsernameError)?.let {
            setError(
                it,
                getString(R.string.required_field),
                false
            )
        }
        findViewById<TextView>(R.id.txtPasswordError)?.let {
            setError(
                it,
                getString(R.string.required_field),
                false
            )
        }
        findViewById<TextView>(R.id.txtLoggedInPasswordError)?.let {
            setError(
                it,
                getString(R.string.required_field),
                false
            )
        }

        // For example, a filled username with both passwords empty leaves valid false, flags two
        // labels and sends no request.
        if (extractText(findViewById(R.id.editUsername)).isEmpty()) {
            findViewById<TextView>(R.id.txtUsernameError)?.let {
                setError(
                    it,
                    getString(R.string.required_field),
                    true
                )
            }
            valid = false
        }

        if (extractText(findViewById(R.id.editPassword)).isEmpty()) {
            findViewById<TextView>(R.id.txtPasswordError)?.let {
                setError(
                    it,
                    getString(R.string.required_field),
                    true
                )
            }
            valid = false
        }

        if (extractText(findViewById(R.id.editLoggedInPassword)).isEmpty()) {
            findViewById<TextView>(R.id.txtLoggedInPasswordError)?.let {
                setError(
                    it,
                    getString(R.string.required_field),
                    true
                )
            }
            valid = false
        }

        // The values passed here are the ones the retry closures in setParentAccTask capture and
        // resend.
        if (valid) {
            setParentAccTask(
                extractText(findViewById(R.id.editUsername)),
                extractText(findViewById(R.id.editPassword)),
                extractText(findViewById(R.id.editLoggedInPassword))
            )
        }
    }


    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }


    fun setParentAccTask(
        parentUsername: String,
        parentPassword: String,
        loggedinPassword: String
    ) {

        hideKeyboard(findViewById(R.id.editPassword))
        progressDialog = DelayedProgressDialog()

        // The message goes in as the dialog_message fragment argument and is set before show()
        // adds the dialog.
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog!!.arguments = bundle
        progressDialog!!.show(supportFragmentManager, SetParentAccountActivity::class.java.simpleName)

        // These three keys name the request fields sent to setParentControlCall.
        val data = ContentValues()
        data.put("parent_username", parentUsername)
        data.put("parent_password", parentPassword)
        data.put("logged_in_userpassword", loggedinPassword)

        ServiceClient.setParentControlCall(
            data,
            object : ResponseCallback {
                override fun onSuccess(result: Any?) {

                    progressDialog?.cancel()
                    val response = result as ResponseServer<ResponseParentControl>

                    // The first value tells whether handleServerErrors treated the response as an
                    // error, the second whether this screen still has to report it. An error that
                    // handleServerErrors already dealt with gets no further action here.
                    val (error, showError) = handleServerErrors(this@SetParentAccountActivity, response)

                    if (error) {
                        if (showError) {
                            // Status 1012 shows the current-password message and 1013 the
                            // parent-account message, each with only an OK button. Any other
                            // status gets the connection-error dialog with a retry.
                            if (response.statusCode != null && response.statusCode == 1012) {
                                AlertsHelper.showAlert(this@SetParentAccountActivity,getString(R.string.ok),getString(R.string.current_user_password_incorrect))
                            } else if (response.statusCode != null && response.statusCode == 1013) {
                                AlertsHelper.showAlert(this@SetParentAccountActivity,getString(R.string.ok),getString(R.string.parent_account_incorrect))
                            } else {
                                // The empty first action only closes the dialog, and the second
                                // reruns the whole task with the captured values.
                                AlertsHelper.dialogConnectionError(this@SetParentAccountActivity, {}, {
                                    setParentAccTask(
                                        parentUsername,
                                        parentPassword,
                                        loggedinPassword
                                    )
                                })
                            }
                        }
                    } else {

                        // When data or parentalControl is null, the safe calls yield null and
                        // toString() turns it into the text "null", which is what gets saved.
                        val stringData = response.data?.parentalControl?.toJSON().toString()
                        // Saved under data_parental_control before the settings screen is started.
                        setData(
                            this@SetParentAccountActivity,
                            "data_parental_control",
                            stringData
                        );

                        startActivity(Intent(this@SetParentAccountActivity, ParentalControlSettingsActivity::class.java))
                        // Finishing removes this form from the back stack, so going back from the
                        // settings screen does not return to it.
                        finish()
                    }

                }

                // The failure result is not inspected, so every failure gets the same
                // connection-error dialog with a retry using the same values.
                override fun onFailure(result: Any?) {
                    progressDialog?.cancel()
                    AlertsHelper.dialogConnectionError(
                        this@SetParentAccountActivity,
                        {},
                        { setParentAccTask(parentUsername, parentPassword, loggedinPassword) })
                }
            }
        )
    }
}
