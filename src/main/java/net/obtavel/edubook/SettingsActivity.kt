/*
 * Settings screen that shows the app version, opens the privacy policy, guards the parental
 * control settings and switches between three languages. Parental control data is stored as JSON
 * and parsed into parentControl whenever the row is tapped and on every resume. If no parent
 * username is stored, the user is sent to create a parent account. Otherwise a credentials dialog
 * opens, and its positive button leads to the parental control settings. Choosing a different
 * language saves it and restarts the app from the splash screen in a fresh task.
 */
package net.obtavel.edubook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import fragment.AuthParentControlDialogFragment

import kotlinx.android.synthetic.main.activity_settings.*

import model.ParentalControl

import utils.changeLanglayout
import utils.getAppVersion
import utils.getData
import utils.setData

class SettingsActivity : AppCompatActivity() {
    /**
     * Last parsed parental control record. It stays null until non-empty stored data has been
     * read, and both the click handler and onResume overwrite it.
     */
    private var parentControl: ParentalControl? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        changeLanglayout(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.settings))
        toolbar.setNavigationOnClickListener {
            finish()
        }
        txtAppVersion.text = "v${getAppVersion()}"

        linearPrivacy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        linearParentControl.setOnClickListener {
            // When nothing is stored under this key (null or empty), tapping the row does nothing
            // at all.
            val readData = getData(MyApplication.appContext!!, "data_parental_control") as String?

            if (!TextUtils.isEmpty(readData)) {
                parentControl = Gson().fromJson(readData, ParentalControl::class.java)

                // No parent account yet: create one, otherwise ask for the parent credentials first
                if (parentControl?.parentUsername.isNullOrEmpty()) {
                    startActivity(Intent(this, SetParentAccountActivity::class.java))
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }else{
                    val authDialogFragment = AuthParentControlDialogFragment()
                    authDialogFragment.show(supportFragmentManager, "SettingsActivity")
                    authDialogFragment.setOnDialogButtonClicked(object:AuthParentControlDialogFragment.OnDialogButtonClicked{
                        override fun onPositiveButtonClicked(parentUsername:String, parentPassword:String) {
                            startActivity(Intent(this@SettingsActivity, ParentalControlSettingsActivity::class.java))
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }

                    })
                }
            }
        }

        // Read once at creation. Any value other than "ar" or "fr", including no stored value,
        // highlights English.
        val currentLanguage = getData(this, "default_language")

        // languages
        if(currentLanguage == "ar"){
            BtnArabic.isActivated = true
        }else if(currentLanguage == "fr"){
            BtnFrench.isActivated = true
        }else{
            BtnEnglish.isActivated = true
        }




        // onclick listener to every button
        BtnEnglish.setOnClickListener {
            BtnEnglish.isActivated = true
            BtnFrench.isActivated = false
            BtnArabic.isActivated = false
            if(currentLanguage != "en"){
                changeLang("en")
            }
        }


        BtnArabic.setOnClickListener {
            BtnArabic.isActivated = true
            BtnEnglish.isActivated = false
            BtnFrench.isActivated = false
            if(currentLanguage != "ar"){
                changeLang("ar")
            }
        }

        BtnFrench.setOnClickListener {
            BtnFrench.isActivated = true
            BtnEnglish.isActivated = false
            BtnArabic.isActivated = false
            if(currentLanguage != "fr"){
                changeLang("fr")
            }
        }

    }
    override fun onResume() {
        super.onResume()

        // Re-reading on resume picks up an account just created in SetParentAccountActivity. Empty
        // data leaves the previous value in place.
        val readData = getData(MyApplication.appContext!!, "data_parental_control") as String?

        if (!TextUtils.isEmpty(readData)) {
            parentControl = Gson().fromJson(readData, ParentalControl::class.java)
        }
    }

    /**
     * The language is saved before the restart so the relaunched flow reads the new value.
     * NEW_TASK with CLEAR_TASK removes this and the other activities in the task, so Back cannot
     * return to screens in the old language.
     */
    private fun changeLang(lang: String) {
        setData(this, "default_language", lang)
        val intent = Intent(this, SplashscreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
