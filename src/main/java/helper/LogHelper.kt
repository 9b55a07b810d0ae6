/*
 * Debug-level Logcat writer; without a tag, lines go under EduBook.
 */
package helper

import android.util.Log

object LogHelper {
    private const val TAG = "EduBook"

    fun write(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun write(msg: String) {
        write(TAG, msg)
    }
}
