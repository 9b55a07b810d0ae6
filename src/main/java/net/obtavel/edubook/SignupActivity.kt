/*
 * Runs the signup screen: it collects account fields, checks them locally, and sends them with the
 * Firebase push token to the server through ServiceClient. Birthdate and gender cannot be typed; a
 * date picker fragment and a list dialog fill them. validateData marks every failing field and
 * calls signUpTask only when all checks pass. On success the callback wipes earlier local data,
 * stores the returned user, parental-control and book data, and opens MainActivity on a fresh
 * task. Server and connection errors show alerts, and some of them offer a retry that calls
 * signUpTask again with the same values.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import connection.ResponseCallback
import connection.ServiceClient
import connection.Responses.ResponseInit
import connection.Responses.ResponseServer
import custom.DelayedProgressDialog
import fragment.DatePickerDialogFragment
import helper.AlertsHelper
import helper.DbSqlHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_signup.*
import utils.changeLanglayout
import utils.clearAllData
import utils.extractText
import utils.handleServerErrors
import utils.hideKeyboard
import utils.listToJsonString
import utils.setData
import utils.setError
import utils.validateEmail
import utils.validateUsername

class SignupActivity : AppCompatActivity() {

    /**
     * Last date the picker returned. While it is empty the birthdate click handler opens the
     * picker on today's date instead.
     */
    var dob = ""
    lateinit var dbHandler: DbSqlHelper
    var progressDialog : DelayedProgressDialog? = null
    /**
     * Filled asynchronously by the Firebase token listener. signUpTask sends whatever this holds
     * at that moment, which is still the initial value if the token has not arrived yet.
     */
    var pushId = ""

    /**
     * Kept in a field so the same listener can go both to a newly opened picker and to one the
     * fragment manager restored after recreation.
     */
    private val onBirthdatePicked = object : DatePickerDialogFragment.OnDialogButtonClicked {
        override fun onPositiveButtonClicked(date : String) {
            dob = date
            this@SignupActivity.editBirthdate.setText(date)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_signup)
        dbHandler = DbSqlHelper(this)
        // The listener is scoped to this activity, so the Tasks API drops it when the activity
        // stops. A failed token request is ignored and leaves pushId unchanged.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this, OnSuccessListener{
            pushId = it.token
        })
        // No input type with focus off keeps the keyboard from opening; both fields are filled only
        // through their dialogs.
        editBirthdate.inputType = InputType.TYPE_NULL
        editBirthdate.isClickable = true
        editBirthdate.isFocusable = false
        editGender.inputType = InputType.TYPE_NULL
        editGender.isClickable = true
        editGender.isFocusable = false
        editBirthdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Today is formatted as two-digit day, two-digit month and four-digit year,
                // separated by slashes.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                val calendar = Calendar.getInstance()
                val currentDate = if(dob.isEmpty()) dateFormat.format(calendar.time) else dob

                DatePickerDialogFragment().run {
                    setDate(currentDate)
                    show(supportFragmentManager, "DatePickerDialogFragment")
                    // Attaching the listener after show() still works because the dialog only
                    // calls it when a date is confirmed.
                    setOnDialogButtonClicked(onBirthdatePicked)
                }
            }
        })
        // A picker the system recreated with this screen gets its listener back.
        (supportFragmentManager.findFragmentByTag("DatePickerDialogFragment") as DatePickerDialogFragment?)
            ?.setOnDialogButtonClicked(onBirthdatePicked)

        editGender.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The callback receives the localized label of the tapped item, and that label is
                // what later goes to the server as gender.
                selectGender{
                    gender ->
                    editGender.setText(gender)
                }
            }
        })

        iVClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        BtnSignup.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                validateData()
            }
        })

    }

    /**
     * Every label is first set with the flag false, then each check sets its own label with true.
     * All checks run without stopping, so every failing field is marked in one pass.
     */
    private fun validateData(){
        var valid = true

        txtUsernameError?.let{
            setError(it, getString(R.string.required_field), false)
        }
        txtPasswordError?.let{
            setError(it, getString(R.string.required_field), false)
        }
        txtConfirmPasswordError?.let{
            setError(it, getString(R.string.password_not_match), false)
        }
        txtEmailError?.let{
            setError(it, getString(R.string.invalid_email), false)
        }
        txtFirstnameError?.let{
            setError(it, getString(R.string.required_field), false)
        }
        txtMiddlenameError?.let{
            setError(it, getString(R.string.required_field), false)
        }
        txtLastnameError?.let{
            setError(it, getString(R.string.required_field), false)
        }

        if(editUsername.extractText().isEmpty()) {
            valid = false
            txtUsernameError?.let{
                setError(it, getString(R.string.required_field), true)
            }
        }
        else if(!editUsername.validateUsername()) {
            valid = false
            txtUsernameError?.let{
                setError(it, getString(R.string.invalid_format), true)
            }
        }

        if(editPassword.extractText().isEmpty()) {
            valid = false
            txtPasswordError?.let{
                setError(it, getString(R.string.required_field), true)
            }
        }
        else{
            // The confirmation is compared only when a password was entered, and a mismatch is
            // reported on the confirmation label. For example, "abc" against "abd" fails, while an
            // empty password shows only the required-field error.
            var confirmPassword = editConfirmPassword.extractText()
            var password = editPassword.extractText()
            if(confirmPassword != password) {
                valid = false
                txtConfirmPasswordError?.let{
                    setError(it, getString(R.string.password_not_match), true)
                }
            }
        }
        if(editFirstname.extractText().isEmpty()) {
            valid = false
            txtFirstnameError?.let{
                setError(it, getString(R.string.required_field), true)
            }
        }
        if(editMiddlename.extractText().isEmpty()) {
            valid = false
            txtMiddlenameError?.let{
                setError(it, getString(R.string.required_field), true)
            }
        }
        if(editLastname.extractText().isEmpty()) {
            valid = false
            txtLastnameError?.let{
                setError(it, getString(R.string.required_field), true)
            }
        }
        // Email is optional: an empty field passes, and only a non-empty one must pass
        // validateEmail.
        if(editEmail.extractText().isNotEmpty()) {
            if(!editEmail.validateEmail()) {
                valid = false
                txtEmailError?.let{
                    setError(it, getString(R.string.invalid_email), true)
                }
            }
        }
        if(valid) {
            // Gender and birthdate are not checked and are sent as whatever their fields hold. The
            // arguments follow signUpTask's order, with last name before middle name.
            signUpTask(editUsername.extractText(),
                        editPassword.extractText(),
                        editFirstname.extractText(),
                        editLastname.extractText(),
                        editMiddlename.extractText(),
                        editEmail.extractText(),
                        editGender.extractText(),
                        editBirthdate.extractText()
            )
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Two fixed choices, male then female, each read from string resources. Tapping an item passes
     * that item's text to the callback.
     */
    fun selectGender(genderSelected: (String) -> Unit){
        var genders = arrayOf<CharSequence>(getString(R.string.male), getString(R.string.female))
        var dialog = AlertDialog.Builder(this).apply {
            this.setItems(genders) { dialog, index ->
                genderSelected(genders[index].toString())
            }
        }.create()

        dialog.show()
    }

    fun signUpTask(username : String,
                   password : String,
                   fname : String,
                   lname : String,
                   middlename : String,
                   email : String,
                   gender : String,
                   birthdate : String){

        hideKeyboard(editPassword)
        // A new dialog is created on every call, including retries, and kept in the field so both
        // callbacks can cancel it.
        progressDialog = DelayedProgressDialog()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, "SignupActivity")

        // Key-value pairs handed to ServiceClient.userSignupCall.
        var params = ContentValues()
        params.put("username",username)
        params.put("password", password)
        params.put("firstName", fname)
        params.put("lastName", lname)
        params.put("email", email)
        params.put("gender", gender)
        params.put("birthdate", birthdate)
        params.put("middleName", middlename)
        params.put("push_id",pushId)

        ServiceClient.userSignupCall(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                // The callback gets an untyped result, which is cast to the signup response shape
                // here.
                val response = result as ResponseServer<ResponseInit>
                // From the branching below: first false means success. First and second both true
                // means this screen shows the message itself. First true with second false leads
                // to nothing more here.
                val res = handleServerErrors(this@SignupActivity, response)

                if(res.first) {
                    if(res.second) {
                        // The alert text ties 1009 to a username already in use and 1010 to rules
                        // that were not met.
                        if(response.statusCode == 1009) {
                            AlertsHelper.showAlert(
                                this@SignupActivity,
                                getString(R.string.ok),
                                getString(R.string.username_already_used)
                            )
                        }
                        else if(response.statusCode == 1010){
                            AlertsHelper.showAlert(
                                this@SignupActivity,
                                getString(R.string.ok),
                                getString(R.string.rules_not_met)
                            )
                        }
                        else{
                            // Any other error code gets the connection-error dialog. Its first
                            // action does nothing, and its second resends the same values through
                            // signUpTask, which opens a new progress dialog.
                            AlertsHelper.dialogConnectionError(this@SignupActivity, { },
                                {
                                    signUpTask(username,
                                                password,
                                                fname,
                                                lname,
                                                middlename,
                                                email,
                                                gender,
                                                birthdate)
                                }
                            )
                        }
                    }
                }
                else{

                    // Tables, stored preferences and downloaded books are cleared before the new
                    // account's data is written, so nothing from an earlier account stays mixed
                    // with it.
                    dbHandler.truncateAllTables()
                    clearAllData(this@SignupActivity)
                    val f : File = File(this@SignupActivity.filesDir.toString() + "/books/")
                    if(f.exists()) f.deleteRecursively()

                    val init = response.data

                    // Calling toString() on a null result of the safe-call chain gives the text
                    // "null", so a missing user or parental-control object is stored as that
                    // string.
                    setData(this@SignupActivity,"data_user", init?.user?.toJSON().toString())
                    setData(this@SignupActivity,"data_parental_control", init?.parentalControl?.toJSON().toString())
                    // If the response has no books, null is passed to setData for this key.
                    setData(this@SignupActivity , "data_books", init?.books?.let { listToJsonString(it) })
                    // Stored as the text "1", together with the username and push token used for
                    // this signup.
                    setData(this@SignupActivity , "is_logged_in" , "1")
                    setData(this@SignupActivity , "data_username" , username)
                    setData(this@SignupActivity, "push_id",pushId)

                    val books = init?.books

                    // Each returned book is also inserted into the database that was just
                    // truncated.
                    books?.forEach{book -> dbHandler.addBook(book)}

                    Intent(this@SignupActivity, MainActivity::class.java).apply{
                        // NEW_TASK together with CLEAR_TASK removes this screen and the ones
                        // behind it, so Back from the main screen does not return to signup.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(this)
                    }
                    finish()
                }
            }

            // A failed call, as opposed to an error response, offers the same do-nothing or retry
            // choice with the original values.
            override fun onFailure(result : Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(this@SignupActivity, { },
                    {
                        signUpTask(username,
                                    password,
                                    fname,
                                    lname,
                                    middlename,
                                    email,
                                    gender,
                                    birthdate)
                    })
            }
        })
    }
}
