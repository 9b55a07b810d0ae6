/*
 * Decides where the app goes at launch. It reads a stored push token or asks Firebase Instance ID
 * for one, and then callStartScreen branches on the stored login flag. Without that flag it opens
 * LoginActivity. With it, runInitialize sends the token to the server, caches the user,
 * parental-control and book data, syncs the local book table and opens MainActivity. pushId is
 * shared between the token step and the request, so the token lookup has to finish before
 * callStartScreen runs.
 */
package net.obtavel.edubook

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import connection.ResponseCallback
import connection.Responses.ResponseInit
import connection.Responses.ResponseServer
import connection.ServiceClient

import helper.DbSqlHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import service.MyFirebaseMessagingService

import utils.getData
import utils.handleServerErrors
import utils.listToJsonString
import utils.setData

import androidx.appcompat.app.AppCompatActivity

class SplashscreenActivity : AppCompatActivity() {

    /**
     * Null until it is read from storage or returned by Firebase. If the token request fails, it
     * is sent to the server still empty or null.
     */
    private var pushId:String? =null
    /**
     * Assigned in onCreate before any path can reach runInitialize, which uses it for the book
     * sync.
     */
    private lateinit var dbHandler:DbSqlHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        supportActionBar?.hide()

        // Notification channels exist only from API 26, which is why the check is greater than N_MR1.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){
            val nServ = MyFirebaseMessagingService()
            nServ.createChannels()
        }
        dbHandler= DbSqlHelper(this)


        // When the stored token is missing or empty, callStartScreen is deferred until the
        // Firebase request succeeds or fails.
        pushId=getData(this,"push_id") as String?
        if(pushId=="" || pushId==null){

            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(this, object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(instanceIdResult: InstanceIdResult) {

                        pushId=instanceIdResult.token
                        setData(this@SplashscreenActivity,"push_id",pushId)

                        callStartScreen()
                    }
                })

            // Without this listener, a failed token request would leave the user on the splash
            // screen.
            FirebaseInstanceId.getInstance().instanceId
                .addOnFailureListener(object: OnFailureListener{
                    override fun onFailure(e: Exception) {
                        callStartScreen()
                    }
                })

        }else{
            callStartScreen()
        }


        // Runs on every launch, right after navigation is scheduled, and clears all of the app's
        // shown notifications.
        val mNotifyMgr: NotificationManager =  applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)  as NotificationManager
        mNotifyMgr.cancelAll()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context so that ViewPump's inflation interceptors apply to this activity's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun callStartScreen() {
        // Only a null login value sends the user to login; any stored value counts as logged in.
        if (getData(this,"is_logged_in") != null) {
            runInitialize()
        }else{
            val sessionExpired : String ?= getData(MyApplication.appContext!!,"is_session_expired") as String?
            val intent = Intent(this@SplashscreenActivity, LoginActivity::class.java)
            if(sessionExpired!=null && sessionExpired!=""){
                intent.putExtra("session_expired","1")
            }
            startActivity(intent)

            // Removes the splash screen from the back stack.
            finish()
        }
    }

    private fun runInitialize(){
        val params = ContentValues()
        params.put("push_id",pushId)

        ServiceClient.userInitializeCall(params,object: ResponseCallback{
            override fun onSuccess(result: Any?) {
                val res = result as ResponseServer<ResponseInit>

                // The first element of the returned pair reports whether there are server errors.
                // When it is true, nothing here stores data or navigates.
                val hasErrors = handleServerErrors(this@SplashscreenActivity,res)

                if (!hasErrors.first){

                    setData(this@SplashscreenActivity,"data_user",res.data?.user?.toJSON().toString())
                    setData(this@SplashscreenActivity,"data_parental_control",res.data?.parentalControl?.toJSON().toString())
                    setData(this@SplashscreenActivity,"data_books",res.data?.books?.listToJsonString())
                    setData(this@SplashscreenActivity,"is_logged_in","1")


//                    Books database Sync

                    val allBooksId  = dbHandler.getAllBooksId()

                    res.data?.books?.forEach{
                        dbHandler.addBook(it)
                    }

                    res.data?.books?.map { it.id }?.let { allBooksId.removeAll(it) }


                    allBooksId.forEach{
                        dbHandler.deleteBook(it)
                    }


                    val intent = Intent(this@SplashscreenActivity, MainActivity::class.java)
                    // Clearing the task makes MainActivity the only activity left.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                }
            }

            override fun onFailure(result: Any?) {

                // A failed request still opens MainActivity, marked with the "offline" extra.
                val intent = Intent(this@SplashscreenActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("offline","1")

                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()

            }
        })
    }

}
