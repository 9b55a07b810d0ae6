/*
 * Forwards each page-load progress value from the WebView, after the platform's own handling, to
 * the ProgressListener given at construction.
 */
package helper

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands the page's load progress (0 to 100) to the listener.
 */
class MyWebChromeClient(private val listener: ProgressListener) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener.onUpdateProgress(newProgress)
    }

    interface ProgressListener {
        fun onUpdateProgress(progressValue: Int)
    }
}
