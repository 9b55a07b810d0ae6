package helper

import android.content.Context
import android.net.ConnectivityManager
import net.obtavel.edubook.MyApplication

/**
 * Tells the caller, on the caller's thread, whether the device has a connected network.
 */
class InternetCheck(onResult: (Boolean) -> Unit) {
    init {
        val connectivityManager =
            MyApplication.appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives false. This runs in init, so onResult has been called before the
        // constructor returns.
        onResult(connectivityManager.activeNetworkInfo?.isConnected == true)
    }
}
