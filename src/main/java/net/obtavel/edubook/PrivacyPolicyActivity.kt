/*
 * Shows the privacy policy by loading a remote page in a WebView with JavaScript on. The toolbar's
 * back arrow finishes the activity. A WebViewClient swaps the WebView and a progress layout: the
 * layout shows while each page loads, and the WebView returns when loading finishes. A certificate
 * error brings up a dialog in which every choice cancels the load.
 */
package net.obtavel.edubook

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import helper.AlertsHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import utils.changeLanglayout

class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        changeLanglayout(this)

        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow enabled here is handled by the toolbar listener below, which finishes this
        // activity.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.title =
            getString(R.string.privacy_policy)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }



        // Starts with the page shown and the progress layout hidden, and onPageStarted swaps them
        // as soon as loading begins.
        findViewById<LinearLayout>(R.id.linearProgress).visibility = View.GONE
        findViewById<WebView>(R.id.webPrivacyPolicy).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.displayZoomControls = false
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.javaScriptEnabled = true
        // Together with useWideViewPort, overview mode lays the page out at its viewport width and
        // zooms it out to fit the screen when it loads.
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webPrivacyPolicy).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webPrivacyPolicy).setWebChromeClient(WebChromeClient())

        findViewById<WebView>(R.id.webPrivacyPolicy).loadUrl("https://app-host.example/PrivacyPolicy")

        findViewById<WebView>(R.id.webPrivacyPolicy).webViewClient = object : WebViewClient() {
            // Covers the WebView with the progress layout for every page load in this WebView,
            // until onPageFinished swaps them back.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<WebView>(R.id.webPrivacyPolicy).visibility = View.GONE
                findViewById<LinearLayout>(R.id.linearProgress).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                findViewById<WebView>(R.id.webPrivacyPolicy).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.linearProgress).visibility = View.GONE
            }

            // Both the confirm and the cancel callbacks call handler.cancel(), so the button the
            // user picks only closes the dialog.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // An invalid certificate never lets the page load
                AlertsHelper.dialogWithCancel(this@PrivacyPolicyActivity,
                    getString(R.string.continue_btn),
                    "Invalid SSL certification",
                    { handler.cancel() },
                    { handler.cancel() })
            }

        }

    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
     * views, and the non-null assertion throws if newBase is null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
