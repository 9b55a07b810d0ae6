/*
 * Receives push data messages, takes an alert title and body out of a JSON payload nested inside
 * the "message" entry, and posts them as a high-priority expandable notification that opens the
 * splash screen when tapped. onMessageReceived parses the payload and passes the alert text and
 * the "aps" object to sendNotificationText, which builds and posts the notification on the
 * ANDROID_CHANNEL_ID channel. On Android 8.0 and later that channel has to be registered through
 * createChannels first, or the system does not show the notification. Parsing or posting errors
 * are printed and swallowed, so a malformed payload produces no notification.
 */
package service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import net.obtavel.edubook.MyApplication.Companion.appContext
import net.obtavel.edubook.R
import net.obtavel.edubook.SplashscreenActivity
import org.json.JSONObject

@SuppressLint("Registered")
class MyFirebaseMessagingService : FirebaseMessagingService() {
    internal var builder: NotificationCompat.Builder? = null

    /**
     * Looks the manager up through the shared application context, so appContext must be set
     * before this runs or the non-null assertion throws.
     */
    private fun getManager(): NotificationManager {
        return appContext!!
          .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.e("NEW_TOKEN", refreshedToken)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            // The data map becomes a JSON object whose "message" entry is itself JSON text, which
            // is parsed again below. For example {"message":
            // "{\"aps\":{\"alert\":{\"title\":\"Hi\",\"body\":\"New book\"}}}"} yields the title
            // Hi and the body New book. A missing "message" throws and ends in the catch.
            val message = JSONObject(data).getString("message")

            Log.d("Push Notification Date:", Date().toString())
            Log.d("Push Notification Data:", message)

            val jsonNotify = JSONObject(message).getJSONObject("aps")

            // optJSONObject returns null when "alert" is absent, so the chained call throws and
            // the catch drops the message.
            val alertMsg = jsonNotify.optJSONObject("alert").optString("body")
            val type = jsonNotify.optString("type")
            sendNotificationText(alertMsg, type, jsonNotify)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private var mNotificationManager: NotificationManager? = null

    private fun sendNotificationText(alertMsg: String, type: String, jsonObj: JSONObject) {
        try {

            mNotificationManager = (getSystemService(Context
              .NOTIFICATION_SERVICE)) as NotificationManager

            val wearableExtender = NotificationCompat.WearableExtender()
              .setHintShowBackgroundOnly(true)


            val alertobj = jsonObj.optJSONObject("alert")

            // Uses the alert's "title" when it has one, and otherwise the app name.
            val notificationTitle = alertobj.optString("title", appContext!!.getString(R.string.app_name))
            val mBuilder = NotificationCompat.Builder(
              this,
              ANDROID_CHANNEL_ID)
              .setContentTitle(notificationTitle)
              .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
              .setLights(ContextCompat.getColor(appContext!!, R.color.colorPrimary), 300, 300)
              .setLargeIcon(BitmapFactory.decodeResource(appContext!!.resources, R.mipmap.ic_launcher))
              .setSmallIcon(R.mipmap.ic_launcher)
              .setStyle(
                NotificationCompat.BigTextStyle()
                  .bigText(alertMsg)
              ).setAutoCancel(true)
              .setTicker(
                "Notification from " + appContext!!.getString(R.string
                  .app_name)
              )
              .extend(wearableExtender)
              .setContentText(alertMsg)
              .setColor(ContextCompat.getColor(appContext!!, R.color.colorPrimary))

            // The priority is a PRIORITY_ constant on every version, not an importance constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Priority only takes effect below Android 8.0. From 8.0 on, the channel's
                // importance decides how the notification interrupts the user.
                mBuilder.priority = NotificationCompat.PRIORITY_HIGH
            } else {
                mBuilder.priority = Notification.PRIORITY_HIGH


            }
            val notificationIntent = Intent(this, SplashscreenActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent, which is updated in place instead of being duplicated.
            val pendingIntent =
              PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            mBuilder.setContentIntent(pendingIntent)

            val notification = mBuilder.build()

            // Truncating the millisecond clock to Int gives most notifications distinct IDs, so
            // they stack instead of replacing each other. Two notifications posted in the same
            // millisecond share an ID, and the later one replaces the earlier.
            mNotificationManager?.notify(System.currentTimeMillis().toInt(), notification)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Plays the user's default notification sound once, and any failure is printed and ignored.
     */
    private fun playNotificationTone() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers the channel that every notification built above is posted to. Registering an
     * existing ID again leaves its importance, light and vibration settings unchanged.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun createChannels() {

        // create android channel
        val androidChannel = NotificationChannel(ANDROID_CHANNEL_ID,
          "EduBook", NotificationManager.IMPORTANCE_DEFAULT)
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true)
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        androidChannel.lightColor = Color.RED
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        getManager().createNotificationChannel(androidChannel)

    }

    companion object {
        private val TAG = "MyFirebaseMsgService"
        /**
         * Links the builder to the channel. Changing this value creates a new channel on the next
         * registration and leaves the old channel registered on devices.
         */
        val ANDROID_CHANNEL_ID = "net.obtavel.edubook.ANDROID"

    }


}
