/*
 * Displays a downloaded book, stored as a zip archive, in a full-screen WebView. onCreate reads
 * the Book from a JSON intent extra, configures the WebView, and starts the nested AsyncTask. The
 * task unzips the archive into filesDir/books/<id> off the main thread and reports through
 * ExtractListener: onStart before the work, then onFinish or onError on the UI thread. On success
 * the extracted index.html is loaded. On failure the book's path and password are cleared in the
 * database, a progress broadcast is sent, and an alert closes the activity.
 */
package net.obtavel.edubook

import android.annotation.TargetApi
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import custom.DelayedProgressDialog

import helper.AlertsHelper
import helper.DbSqlHelper
import helper.MyWebChromeClient

import java.io.File

import kotlinx.android.synthetic.main.activity_webview.*

import model.Book
import model.Download

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException

import service.ClosingService

/**
 * Covers the deprecated AsyncTask and the single-URL shouldOverrideUrlLoading overload used below.
 */
@Suppress("DEPRECATION")
class WebviewActivity : AppCompatActivity(), MyWebChromeClient.ProgressListener {

    lateinit var dbHandler: DbSqlHelper
    var mBookObj: Book? = null
    /**
     * Set only when the intent carries a book; the close button deletes this folder.
     */
    private var bookFullPath: String? = null
    /**
     * Created in the task's onStart and cancelled on finish or error; the null-safe calls matter
     * because the catch blocks can run before it exists.
     */
    var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the book's pages out of screenshots and blanks them in the recent-apps
        // view.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_webview)
        supportActionBar?.hide()


        if (intent.hasExtra("book_object"))
        {
            // Without the book_object extra, mBookObj stays null and no path is built.
            mBookObj = Gson().fromJson(intent.getStringExtra("book_object"), Book::class.java)

            // For a book with id 7 this is <filesDir>/books/7, the same folder the task builds
            // from its destination plus the id.
            bookFullPath = "${this.filesDir}/books/${mBookObj?.id}"
        }

        dbHandler = DbSqlHelper(this@WebviewActivity)

        startService(Intent(this@WebviewActivity, ClosingService::class.java))


        mWebView.settings.builtInZoomControls = true
        mWebView.settings.displayZoomControls = false
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.loadsImagesAutomatically = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.useWideViewPort = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.databaseEnabled = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only older platforms use this path; from KitKat on the setting has no effect.
            mWebView.settings.databasePath = "/data/data/" + mWebView.context.packageName + "/databases/"
        }
        // The chrome client is given this activity as its ProgressListener.
        mWebView.webChromeClient = MyWebChromeClient(this)
        mWebView.webViewClient = object : WebViewClient() {
            // Below Nougat the platform calls this overload instead of the request one.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // http and https links open in an external app through ACTION_VIEW, while other
                // URLs, such as the book's own file pages, load in this WebView. Returning true
                // means navigation happens only through these explicit calls.
                if (url.startsWith("http://") || url.startsWith("https://"))
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                else
                    view.loadUrl(url)
                return true
            }

            // This overload is only called on Nougat and above.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Same routing rule as the URL overload, applied to the request's URL.
                if(request.url.toString().startsWith("http://") || request.url.toString().startsWith("https://")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    startActivity(intent)
                }
                else
                    view.loadUrl(request.url.toString())

                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The bar is visible while a page loads and is hidden again in onPageFinished or
                // at 100 percent progress.
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Delegating to the default handler leaves the platform's default SSL-error
                // behaviour, which cancels the load.
                super.onReceivedSslError(view, handler, error)
            }

        }

        iVClose.setOnClickListener {
            // Delete HTML book from device memory before close
            val file = File(bookFullPath)
            if (file.exists())
                file.deleteRecursively()

            finish()
        }

        try {
            // The books root is passed as the destination, and the task appends the book id
            // itself.
            extractZip(mBookObj, "${filesDir}/books/" , object : ExtractListener {
                override fun onError(errorMessage: String) {
                    try {
                        progressDialog?.cancel()
                        // The cleared path and password are saved through updateBook, so the
                        // stored record no longer refers to the archive that failed to open.
                        mBookObj?.path = null
                        mBookObj?.password = null
                        dbHandler.updateBook(mBookObj!!)

                        val download = Download()
                        download.bookId = mBookObj?.id
                        // A progress of -1 for this book id is broadcast locally on MainActivity's
                        // MESSAGE_PROGRESS action.
                        download.progress = -1
                        val intent2 = Intent(MainActivity.MESSAGE_PROGRESS)
                        intent2.putExtra("download", download)
                        LocalBroadcastManager.getInstance(this@WebviewActivity).sendBroadcast(intent2)


                        AlertsHelper.showAlert(
                                this@WebviewActivity,
                                errorMessage,
                                getString(R.string.ok),
                                DialogInterface.OnClickListener { _, _ ->
                                    finish()
                                }
                        )
                    }
                    catch (e: Exception){
                        // If the recovery steps above throw, an alert is still shown, and its OK
                        // button finishes the activity.
                        AlertsHelper.showAlert(
                                this@WebviewActivity,
                                e.message!!,
                                getString(R.string.ok),
                                DialogInterface.OnClickListener { _, _ ->
                                    finish()
                                }
                        )
                    }
                }

                override fun onStart() {
                    progressDialog = DelayedProgressDialog()
                    val mArgs = Bundle()
                    mArgs.putString("dialog_message", getString(R.string.please_wait))
                    progressDialog?.arguments = mArgs
                    progressDialog?.show(supportFragmentManager, "MainActivity")
                }

                override fun onFinish(destination: String) {
                    progressDialog?.cancel()

                    mWebView.loadUrl("file:///$destination/index.html")
                }
            }).execute()
        }
        catch (e: ZipException)
        {
            // These catch blocks only see exceptions raised while the task is built or started.
            // Failures inside doInBackground come back as a message through onError.
            progressDialog?.cancel()
            AlertsHelper.showAlert(
                    this@WebviewActivity,
                    getString(R.string.error_occurred_when_extracting),
                    getString(R.string.ok),
                    DialogInterface.OnClickListener { _, _ ->
                        finish()
                    }
            )

            e.printStackTrace()
        }
        catch (e: Exception)
        {
            progressDialog?.cancel()
            AlertsHelper.showAlert(
                    this@WebviewActivity,
                    getString(R.string.error_occurred_when_extracting),
                    getString(R.string.ok),
                    DialogInterface.OnClickListener { _, _ ->
                        finish()
                    }
            )
        }
    }

    /**
     * Any value updates the bar, but only exactly 100 hides it.
     */
    override fun onUpdateProgress(progressValue: Int){
        progressBar.progress = progressValue
        if (progressValue == 100)
        {
            progressBar.visibility = View.GONE
        }
    }


    /**
     * Because super is not called, Back does nothing. The activity closes only through the close
     * button or an alert's OK button.
     */
    override fun onBackPressed() {
        // Disable use of back button
    }



    /**
     * A nested class rather than an inner one, so it reaches the activity only through the
     * listener it is given.
     */
    class extractZip : AsyncTask<Void, Void, String> {

        private var mBook: Book? = null
        private var destination: String? = null
        private var listener: ExtractListener? = null


        /**
         * This constructor leaves the book, destination and listener null.
         */
        constructor(){}

        constructor(
                _book: Book?,
                _destination: String,
                _listener: ExtractListener?
        ){
            mBook = _book
            destination = _destination
            listener = _listener
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // Runs on the main thread before doInBackground, so the listener can show UI here.
            listener?.onStart()
        }

        /**
         * Returns null on success, or the caught exception's message so that onPostExecute can
         * choose the callback.
         */
        override fun doInBackground(vararg params: Void?): String? {
            val file = File(mBook?.path)

            try {
                val zipFile = ZipFile(file)
                if (zipFile.isEncrypted)
                {
                    // The password is stored Base64-encoded, and the decoded bytes become a String
                    // in the platform's default charset.
                    val passwordBytes: ByteArray = Base64.decode(mBook?.password, Base64.DEFAULT)
                    zipFile.setPassword(String(passwordBytes))
                }

                // Check if destination folder exist, delete it
                val destFolder = File("${destination}/${mBook?.id}")
                // Any earlier extraction is removed first, so files from a previous copy of the
                // book cannot remain alongside the new ones.
                if (destFolder.exists()) destFolder.deleteRecursively()

                // Extract to destination folder
                zipFile.extractAll(destFolder.absolutePath)
            }
            catch (e: Exception)
            { return e.message }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // A null or empty result counts as success and passes the extracted folder to
            // onFinish; any other text is treated as an error message.
            if (result == null || result.isEmpty()){
                listener?.onFinish("$destination/${mBook?.id}")
            }
            else {
                listener?.onError(result)
            }

        }
    }

    /**
     * Callback contract for extractZip. onStart runs before the extraction, and exactly one of
     * onFinish or onError runs after it, all on the main thread.
     */
    interface ExtractListener{
        fun onStart()
        fun onFinish(destination: String)
        fun onError(errorMessage: String)
    }
}
