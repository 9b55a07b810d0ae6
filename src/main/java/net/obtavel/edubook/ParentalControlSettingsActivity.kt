/*
 * Lets a user turn parental control and its sign-out option on or off, then saves both on the
 * server once a parent signs in. The settings are read as cached JSON into a ParentalControl
 * object, and the switch listeners edit that object in place. Save opens an auth dialog, and its
 * positive button passes the parent's credentials and the current flags to updateTask. On success
 * the server's copy replaces the cached settings and the screen closes; on errors an alert or a
 * retry dialog is shown.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseParentControl
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import fragment.AuthParentControlDialogFragment
import helper.AlertsHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_parental_control_settings.*
import model.ParentalControl
import utils.getData
import utils.handleServerErrors
import utils.setData
import androidx.appcompat.app.AppCompatActivity

class ParentalControlSettingsActivity : AppCompatActivity() {

    /**
     * A new dialog is created on each updateTask call, and both callbacks cancel it before showing
     * any result.
     */
    var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental_control_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title =  getString(R.string.parent_control)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Expects the settings as a JSON string under this key, the same key updateTask writes
        // back to after a successful save.
        val parentalControlJSON : String = getData(MyApplication.appContext!!,"data_parental_control") as String
        val parentalControl = Gson().fromJson(parentalControlJSON,ParentalControl::class.java)
        // Each switch is seeded before its listener is attached, so these initial assignments do
        // not run the listeners.
        switchParentalControl.isChecked = parentalControl.isParentControlEnabled
        switchParentalControl.setOnCheckedChangeListener { _, isChecked ->
            parentalControl.isParentControlEnabled = isChecked
            // Turning parental control off forces sign-out off and locks its switch, so sign-out
            // can only be on while parental control is on. Setting isChecked here also runs the
            // sign-out listener, which writes false as well.
            if(!isChecked) {
                switchSignOut.isChecked = false
                switchSignOut.isEnabled = false
                parentalControl.isSignoutEnabled = false
            }
            else {
                switchSignOut.isEnabled = true
            }
        }
        switchSignOut.isChecked = parentalControl.isSignoutEnabled
        // Applies the same rule as the listener above to the initial state: sign-out is editable
        // only if parental control starts enabled.
        switchSignOut.isEnabled = parentalControl.isParentControlEnabled
        switchSignOut.setOnCheckedChangeListener { _, isChecked ->
            parentalControl.isSignoutEnabled = isChecked
        }
        // Nothing is sent when Save is pressed; the flags are read from parentalControl only when
        // the dialog's positive button fires.
        BtnSave.setOnClickListener {
            val editParentalControlDialogFragment = AuthParentControlDialogFragment()
            editParentalControlDialogFragment.show(supportFragmentManager, ParentalControlSettingsActivity::class.java.simpleName)
            editParentalControlDialogFragment.setOnDialogButtonClicked(object: AuthParentControlDialogFragment.OnDialogButtonClicked{
                override fun onPositiveButtonClicked(parentUsername: String, parentPassword: String) {
                    updateTask(parentUsername,parentPassword,parentalControl.isParentControlEnabled,parentalControl.isSignoutEnabled)
                }
            })
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


    /**
     * Each retry calls this method again with the same arguments, which creates and shows a fresh
     * progress dialog.
     */
    fun updateTask(parentUsername: String, parentPassword: String,isParentalControlEnabled : Boolean, isSignOutEnabled : Boolean ) {
        progressDialog = DelayedProgressDialog()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, ParentalControlSettingsActivity::class.java.simpleName)

        val params = ContentValues()
        params.put("parent_username", parentUsername)
        params.put("parent_password", parentPassword)
        params.put("is_parental_control_enabled", isParentalControlEnabled)
        params.put("is_signout_enabled", isSignOutEnabled)
        ServiceClient.updateParentControlCall(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                // The callback's result is untyped, and this cast expects a server response
                // wrapping parent-control data.
                val response = result as ResponseServer<ResponseParentControl>
                // Returns a pair: whether the response is an error and whether this screen should
                // show it. An error with showError false ends silently and leaves the screen open.
                val (error, showError) = handleServerErrors(this@ParentalControlSettingsActivity, response)
                if (error) {
                    if (showError) {
                        // Status 1013 shows the parent_account_incorrect message and 1014 shows
                        // parent_account_not_match. Any other shown error offers a retry.
                        if(response.statusCode != null &&  response.statusCode == 1013 ) {
                            AlertsHelper.showAlert(this@ParentalControlSettingsActivity,getString(R.string.ok),getString(R.string.parent_account_incorrect))
                        }
                        else if(response.statusCode != null &&  response.statusCode == 1014 ) {
                            AlertsHelper.showAlert(this@ParentalControlSettingsActivity,getString(R.string.ok),getString(R.string.parent_account_not_match))
                        }
                        else {
                            AlertsHelper.dialogConnectionError(
                                this@ParentalControlSettingsActivity,
                                {},
                                {
                                    updateTask(parentUsername, parentPassword,isParentalControlEnabled,isSignOutEnabled)
                                })
                        }
                    }
                } else {
                    // The server's copy replaces the cached settings so the next screen reads what
                    // was actually saved; with no parentalControl in the response the cached copy
                    // stays.
                    response.data?.parentalControl?.toJSON()?.let {
                        setData(this@ParentalControlSettingsActivity, "data_parental_control", it)
                    }
                    AlertsHelper.showToast(
                        this@ParentalControlSettingsActivity,
                        getString(R.string.parental_control_update_successfully)
                    )
                    // The screen closes only on success, so after any failure the switches keep
                    // the user's edits for another attempt.
                    finish()
                }
            }

            // Every failure offers a retry with the same credentials and flags; the first lambda
            // does nothing.
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(
                    this@ParentalControlSettingsActivity,
                    {},
                    {
                        updateTask(parentUsername, parentPassword,isParentalControlEnabled,isSignOutEnabled)
                    }
                )
            }
        })
    }
}
