/*
 * Asks for the parent's password and checks it with the server, using the parent username from
 * locally stored parental-control data. onCreateView loads that data and wires the buttons. The
 * positive button runs validateData, which calls authTask only when a password was typed. authTask
 * hides the form, sends the login request and, on success, replaces the stored data, notifies the
 * registered listener and closes the dialog. Server errors show a toast, and connection failures
 * offer a retry with the same credentials.
 */
package fragment

import android.content.ContentValues
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseParentControl
import connection.Responses.ResponseServer
import connection.ServiceClient
import helper.AlertsHelper
import model.ParentalControl
import net.obtavel.edubook.MyApplication
import net.obtavel.edubook.R
import utils.extractText
import utils.getData
import utils.handleServerErrors
import utils.hideKeyboard
import utils.setData
import utils.setError

class AuthParentControlDialogFragment : DialogFragment() {

    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null
    private var onDialogButtonClicked: OnDialogButtonClicked? = null
    private var txtPasswordError: TextView?=null
    private lateinit var editPassword: EditText
    private var authSectionLinear: LinearLayout?=null
    private var progress: ProgressBar?=null

    /**
     * This is parsed in onCreateView from the JSON stored under "data_parental_control"; its
     * parentUsername is the login username, so the user only types the password.
     */
    private lateinit var parentControl: ParentalControl


    override fun onCreateView (
        inflater : LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )  : View?
    {
        val view: View  = inflater.inflate(R.layout.fragment_dialog_authenticate_parent_control, container, false)

        positiveButton = view.findViewById(R.id.positiveButton)
        negativeButton = view.findViewById(R.id.negativeButton)
        txtPasswordError = view.findViewById(R.id.txtPasswordError)
        editPassword = view.findViewById(R.id.editPassword)
        authSectionLinear = view.findViewById(R.id.authSectionLinear)
        progress = view.findViewById(R.id.progress)

        positiveButton?.setOnClickListener {
            validateData()
        }
        negativeButton?.setOnClickListener {
            // Cancelling closes the dialog without calling the listener.
            dialog?.dismiss()
        }

        // Reading the stored data requires MyApplication.appContext to be set, or the !! throws.
        val storedParentalData = getData(MyApplication.appContext!!, "data_parental_control") as String?
        parentControl = Gson().fromJson(storedParentalData, ParentalControl::class.java)


        return view
    }
    private fun validateData(){
        // Each error view is first passed false to setError, and then the password one is passed
        // true only when the field is empty; the username error view is looked up, but no username
        // field is checked.
        val txtUsernameError: TextView? =view?.findViewById(R.id.txtUsernameError)
        var isValid = true
        if (txtUsernameError !=null)
        {
            val message = getString(R.string.required_field)
            setError(txtUsernameError,message,false)

        }
        txtPasswordError?.let { passwordError ->
            val message = getString(R.string.required_field)
            setError(passwordError,message,false)

        }

        if (extractText(editPassword).isEmpty())
        {
            isValid =false
            txtPasswordError?.let { passwordError ->
                val message = getString(R.string.required_field)
                setError(passwordError,message,true)
            }
        }



        if (isValid){
            val username= parentControl.parentUsername.toString()
            val password=extractText(editPassword)

            authTask(username, password)

        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Example: on a 1080 px wide screen, the dialog is 972 px wide.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun setOnDialogButtonClicked(onDialogButtonClicked: OnDialogButtonClicked) {
        this.onDialogButtonClicked = onDialogButtonClicked
    }

    /**
     * This receives the credentials once the server has accepted them.
     */
    interface OnDialogButtonClicked{
        fun onPositiveButtonClicked(username:String,password:String)
    }

    /**
     * While the request runs, the form is hidden behind the progress bar; both callbacks restore
     * the form before reporting anything.
     */
    fun authTask(parentUsername: String,parentPassword:String) {
        hideKeyboard(editPassword)
        progress?.visibility = View.VISIBLE
        authSectionLinear?.visibility = View.GONE
        val cv = ContentValues()
        cv.put("parent_username", parentUsername)
        cv.put("parent_password", parentPassword)

        ServiceClient.parentControlLoginCall(cv,object : ResponseCallback{
            override fun onSuccess(result: Any?) {
                // A response arriving after the dialog was closed and detached is dropped.
                val activity = activity ?: return
                progress?.visibility = View.GONE
                authSectionLinear?.visibility = View.VISIBLE

                // The callback delivers an untyped result, which is cast here to the
                // parent-control response.
                val response = result as ResponseServer<ResponseParentControl>
                // The pair says whether the reply is an error and whether this screen should
                // report it; if it is an error with showError false, nothing more is shown and the
                // dialog stays open.
                val (error, showError) = handleServerErrors(activity,response)

                if (error){
                    if(showError)
                    {
                        // 1013 and 1014 are the server's login codes handled with specific
                        // messages; any other status left to this screen falls back to the
                        // connection message.
                        if (response.statusCode!=null && response.statusCode==1013)
                        {
                            val message=getString(R.string.parent_account_incorrect)
                            AlertsHelper.showToast(activity,message)
                        }
                        else if (response.statusCode!=null && response.statusCode==1014)
                        {
                            val message=getString(R.string.parent_account_not_match)
                            AlertsHelper.showToast(activity,message)
                        }
                        else{
                            val message=getString(R.string.please_check_your_internet_connection)
                            AlertsHelper.showToast(activity,message)
                        }

                    }

                }
                else{
                    val parentalControlData= response.data?.parentalControl
                    // The refreshed parental data replaces the stored copy so the next dialog
                    // reads current values; a reply without it leaves the stored copy.
                    parentalControlData?.toJSON()?.let { setData(activity, "data_parental_control", it) }

                    // setOnDialogButtonClicked must have been called before a successful login,
                    // because the listener is dereferenced with !!.
                    onDialogButtonClicked!!.onPositiveButtonClicked(parentUsername,parentPassword)
                    dialog?.dismiss()
                }

            }

            override fun onFailure(result: Any?) {
                val activity = activity ?: return
               progress?.visibility = View.GONE
                authSectionLinear?.visibility = View.VISIBLE
                // The second callback retries with the same credentials, which hides the form
                // again until the new reply arrives.
                AlertsHelper.dialogConnectionError(activity, {

                }, {
                    authTask(parentUsername, parentPassword)

                })

            }

        })
    }
}
