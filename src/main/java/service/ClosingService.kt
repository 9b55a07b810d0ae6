/*
 * When the app's task is removed from recents, deletes the books folder in internal storage,
 * cancels downloads through cancelDownload, clears every notification the app has posted and stops
 * this service.
 */
package service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import utils.cancelDownload

class ClosingService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // deleteRecursively removes the folder together with everything inside it, and the
        // existence check skips this when no books were ever stored.
        val parentFolder = File(filesDir.toString() + "/books/")
        if (parentFolder.exists()) {
            parentFolder.deleteRecursively()
        }
        Log.d("TAG", "app closed ------")
        cancelDownload(applicationContext)
        val nm = applicationContext
          .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()
        stopSelf()
    }

}
