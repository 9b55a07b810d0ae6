/*
 * Tests the shelf's download, progress, open, delete and app-close behaviour end to end. Each test
 * signs in through AppTest, drives the shelf rows and the details dialog, and then runs
 * DownloadService itself with the intent the app started. Book state is read from the shelf's
 * in-memory books list and from DbSqlHelper, and files are checked under filesDir; the waits show
 * status 2 while downloading, 1 once downloaded and 0 after a reset or cancel. slowDownloads
 * points the S3 endpoint system property at a local HttpServer that trickles bytes, and restoreS3
 * points it back at StandInServer after every test. progress sends hand-built MESSAGE_PROGRESS
 * broadcasts, so the shelf's reaction can be checked without a real download.
 */
package net.obtavel.edubook

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import helper.DbSqlHelper
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import model.Book
import model.Download
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import service.ClosingService
import service.DownloadService
import standin.StandInServer

class BookTest : AppTest() {
    /**
     * Lazy, so the helper is built on first use inside a test, after startApp has set up the
     * application.
     */
    private val db by lazy { DbSqlHelper(app) }
    /**
     * A getter rather than a stored value, so each read shadows the NotificationManager of the
     * current test's application.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Both fields are volatile because the server's handler threads read them while the test
     * thread changes them. A handler loop stops as soon as slowS3 no longer refers to its own
     * server.
     */
    @Volatile private var slowS3: HttpServer? = null
    @Volatile private var fastS3 = false

    /**
     * Runs after every test, whether or not slowDownloads was used. The endpoint property goes
     * back to the address string that StandInServer.start() returns.
     */
    @After
    fun restoreS3() {
        // Stopping the server and clearing slowS3 also ends any handler that is still writing,
        // because its loop checks slowS3 === server.
        slowS3?.stop(0)
        slowS3 = null
        System.setProperty("edubook.s3.endpoint", StandInServer.start())
    }

    /**
     * Full download path. After Get, the first book sits at status 3 until the service runs. The
     * progress receiver then sees only 2 followed by 1, the zip lands at filesDir/101.zip with its
     * path stored, and a long press followed by a confirm removes it again.
     */
    @Test
    fun getDownloadsBookOntoShelf() {
        val main = signIn()
        val service = get(main, 0)
        // Status 3 is the state get leaves before the download service has run.
        assertEquals(3, status(main, 0))
        val seen = ArrayList<Int>()
        // Records the shelf status at each progress broadcast. distinct collapses the many
        // readings of 2 during the transfer into a single entry.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(status(main, 0)) }
        }, IntentFilter(MainActivity.MESSAGE_PROGRESS))
        run(service)
        waitFor("the download") { status(main, 0) == 1 }
        // Progress broadcasts only ever show 2 and then 1, never 3 or 0.
        assertEquals(listOf(2, 1), seen.distinct())
        val zip = File(app.filesDir, "101.zip")
        assertEquals(zip.absolutePath, db.getBookById("101").path)
        assertTrue(zip.length() > 0)

        // A long press on the cover asks whether to decommission the coupons; button1, the
        // positive button, confirms it.
        assertTrue(item(main, 0).findViewById<View>(R.id.book_cover_imv).performLongClick())
        assertEquals(app.getString(R.string.decommissioned_coupons), dialogMessage())
        click(shownDialog()!!, android.R.id.button1)
        waitFor("the book reset") { status(main, 0) == 0 }
        assertFalse(zip.exists())
    }

    /**
     * Two slow downloads run at once. The first is cancelled from its notification action,
     * restarted, and cancelled again from the shelf's cancel icon. Throughout, the second stays at
     * status 2 until fastS3 lets it finish.
     */
    @Test
    fun cancelFromNotificationAndFromShelfStopsOnlyThatDownload() {
        slowDownloads()
        val main = signIn()
        run(get(main, 0))
        waitFor("the first download to run") { status(main, 0) == 2 }
        run(get(main, 1))
        waitFor("the second download to run") { status(main, 1) == 2 }
        // A local function that re-reads allNotifications on every call, so the check after the
        // cancel sees the notification's updated text.
        fun first() = notifications.allNotifications.single { text(it).contains("The Little Gardener") }
        // The notification has exactly one action; sending its PendingIntent cancels that download
        // only.
        first().actions.single().actionIntent.send()
        waitFor("the cancel from the notification") { status(main, 0) == 0 }
        assertEquals("Download Canceled (The Little Gardener)", text(first()))
        assertEquals(2, status(main, 1))

        run(get(main, 0))
        waitFor("the download to run again") { status(main, 0) == 2 }
        tap(main, 0, R.id.iv_cancel_download)
        waitFor("the cancel from the shelf") { status(main, 0) == 0 }
        // Cancelling from the shelf also deletes book 101's partial zip.
        assertFalse(File(app.filesDir, "101.zip").exists())
        // Lets the trickling server send the rest of the body, so the second download can
        // complete.
        fastS3 = true
        waitFor("the second download") { status(main, 1) == 1 }
    }

    /**
     * Drives the shelf with hand-made progress broadcasts. A percent such as 40 shows as status 2
     * with a "40%" label. -1 resets a book with no stored file and deletes its partial zip, but
     * leaves a book that already has a stored version at status 1 with its file kept. 100 stores
     * the path and clears hasNewVersion both in the list and in the database.
     */
    @Test
    fun progressBroadcastRules() {
        val zip101 = File(app.filesDir, "101.zip")
        val zip102 = File(app.filesDir, "102.zip")
        // Book 101 gets an existing file and a pending new version; book 102 has only a partial
        // zip and no stored path.
        val main = signInEditing {
            zip101.writeText("old version")
            zip102.writeText("partial")
            edit("101") { path = zip101.absolutePath; hasNewVersion = true }
        }
        progress("102", 40)
        assertEquals(2, status(main, 1))
        assertEquals("40%", item(main, 1).findViewById<TextView>(R.id.downloadProgress).text.toString())
        progress("102", -1)
        assertEquals(0, status(main, 1))
        assertFalse(zip102.exists())
        progress("101", -1)
        assertEquals(1, status(main, 0))
        assertTrue(zip101.exists())
        progress("101", 100)
        assertFalse(main.shelfView!!.books[0].hasNewVersion)
        assertFalse(db.getBookById("101").hasNewVersion)
        progress("102", 100)
        assertEquals(1, status(main, 1))
        assertEquals(zip102.absolutePath, db.getBookById("102").path)
    }

    /**
     * After a real download, tapping the cover opens WebviewActivity, which serves the book from
     * filesDir/books/101/index.html. An outside link is handed to an ACTION_VIEW intent, and
     * closing the reader deletes the unpacked folder and finishes the activity.
     */
    @Test
    fun coverOpensDownloadedBookInReader() {
        val main = signIn()
        run(get(main, 0))
        waitFor("the download") { status(main, 0) == 1 }
        tap(main, 0, R.id.book_cover_imv)
        val reader = launch<WebviewActivity>(nextActivityOf(WebviewActivity::class.java))
        val web = shadowOf(reader.findViewById<WebView>(R.id.mWebView))
        waitFor("the book's page") { web.lastLoadedUrl != null }
        // lastLoadedUrl is a file URL. Comparing canonical paths ignores relative segments and
        // symlinks.
        val page = File(web.lastLoadedUrl.removePrefix("file://"))
        assertEquals(File(app.filesDir, "books/101/index.html").canonicalPath, page.canonicalPath)
        assertTrue(page.readText().contains("The Little Gardener"))
        // A true result means the WebView does not load the link itself; the app starts an
        // activity for it instead, as the next line checks.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(reader.findViewById(R.id.mWebView), "https://example.org/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        click(reader, R.id.iVClose)
        assertFalse(File(app.filesDir, "books/101").exists())
        assertTrue(reader.isFinishing)
    }

    /**
     * Rules for opening a downloaded book. A book stored without a password gets one filled in
     * before the reader starts, and the intent's book carries the same value the database now
     * holds. A missing zip shows an alert, and each counted open raises currentCounter until the
     * fourth tap is refused at 3.
     */
    @Test
    fun openingRules() {
        val zip101 = File(app.filesDir, "101.zip")
        val zip102 = File(app.filesDir, "102.zip")
        val main = signInEditing {
            zip101.writeText("zip")
            zip102.writeText("zip")
            edit("101") { path = zip101.absolutePath; password = "cGFzcw==" }
            edit("102") { path = zip102.absolutePath; password = null }
        }
        tap(main, 1, R.id.book_cover_imv)
        val opened = Gson().fromJson(nextActivityOf(WebviewActivity::class.java).getStringExtra("book_object"), Book::class.java)
        assertTrue(opened.password!!.isNotBlank())
        assertEquals(opened.password, db.getBookById("102").password)
        assertEquals(0, db.getBookById("102").currentCounter)

        // With a network, opening 102 left its counter at 0. With none, every open of 101 below
        // raises currentCounter.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val moved = File(app.filesDir, "moved.zip")
        zip101.renameTo(moved)
        tap(main, 0, R.id.book_cover_imv)
        assertEquals(app.getString(R.string.book_file_doesnt_exist), dialogMessage())
        // button3 is the neutral button, which dismisses the alert.
        click(shownDialog()!!, android.R.id.button3)
        moved.renameTo(zip101)
        // Three opens are allowed, and each is stored at once, giving counts 1, 2 and 3.
        for (count in 1..3) {
            tap(main, 0, R.id.book_cover_imv)
            assertEquals(WebviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertEquals(count, db.getBookById("101").currentCounter)
        }
        // The fourth tap hits the limit, and the counter stays at 3.
        tap(main, 0, R.id.book_cover_imv)
        assertEquals(app.getString(R.string.reach_the_limit), dialogMessage())
        assertEquals(3, db.getBookById("101").currentCounter)
    }

    /**
     * A zip that cannot be read makes the reader show an alert and reset the book: path and
     * password cleared, status back to 0 and the file deleted. Dismissing the alert then finishes
     * the reader.
     */
    @Test
    fun unreadableZipResetsBook() {
        val zip = File(app.filesDir, "101.zip")
        val main = signInEditing {
            zip.writeText("not a zip")
            edit("101") { path = zip.absolutePath; password = "cGFzcw==" }
        }
        tap(main, 0, R.id.book_cover_imv)
        val reader = launch<WebviewActivity>(nextActivityOf(WebviewActivity::class.java))
        assertTrue(dialogMessage().isNotBlank())
        val book = db.getBookById("101")
        assertEquals(null, book.path)
        assertEquals(null, book.password)
        assertEquals(0, status(main, 0))
        assertFalse(zip.exists())
        click(shownDialog()!!, android.R.id.button3)
        waitFor("the reader to close") { reader.isFinishing }
    }

    /**
     * Calls ClosingService.onTaskRemoved as when the user swipes the app away. It must delete
     * filesDir/books, clear every notification and cancel the running download.
     */
    @Test
    fun swipingAppAwayWipesBooksAndCancelsDownloads() {
        slowDownloads()
        val main = signIn()
        // An unpacked folder for a book that is not downloading, so the check covers the whole
        // books directory.
        File(app.filesDir, "books/102").mkdirs()
        File(app.filesDir, "books/102/index.html").writeText("page")
        run(get(main, 0))
        waitFor("the download to run") { status(main, 0) == 2 }
        Robolectric.buildService(ClosingService::class.java).create().get().onTaskRemoved(Intent())
        assertFalse(File(app.filesDir, "books").exists())
        assertTrue(notifications.allNotifications.isEmpty())
        waitFor("the download cancelled") { status(main, 0) == 0 }
    }

    /** Signs in; change edits the books table before the shelf opens. */
    private fun signInEditing(change: DbSqlHelper.() -> Unit) = signIn { db.change() }

    /**
     * Reads the stored row, applies change to it, and writes it back through updateBook.
     */
    private fun DbSqlHelper.edit(id: String, change: Book.() -> Unit) = updateBook(getBookById(id).apply(change))

    /**
     * Status comes from the shelf's in-memory list, not from the database.
     */
    private fun status(main: MainActivity, position: Int) = main.shelfView!!.books[position].status

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Child views exist only for visible rows, so the position is offset by firstVisiblePosition;
     * a row off screen has no view.
     */
    private fun item(main: MainActivity, position: Int): View {
        val shelf = main.shelfView!!
        return shelf.getChildAt(position - shelf.firstVisiblePosition)
    }

    /**
     * Fails if the view is hidden, for example a cancel icon on a row that is not downloading,
     * instead of clicking it blindly.
     */
    private fun tap(main: MainActivity, position: Int, id: Int) {
        val view = item(main, position).findViewById<View>(id)
        assertTrue("item $position's view is shown", view.isShown)
        assertTrue(view.performClick())
    }

    /** Taps the book's title, then Get in its details; returns the download service the app starts. */
    private fun get(main: MainActivity, position: Int): Intent {
        tap(main, position, R.id.book_title)
        // A lambda, so each check looks the fragment up again while it is still being added and
        // shown.
        val details = { main.supportFragmentManager.findFragmentByTag("BookDetailsDialogFragment") as DialogFragment? }
        waitFor("the details") { details()?.dialog?.isShowing == true }
        assertTrue(details()!!.dialog!!.findViewById<View>(R.id.btnGet).performClick())
        var service: Intent? = null
        // nextStartedService removes one intent per call, so any other service started meanwhile
        // is skipped until DownloadService's intent appears.
        waitFor("the download service") {
            val started = shadowOf(app).nextStartedService
            if (started?.component?.className == DownloadService::class.java.name) service = started
            service != null
        }
        return service!!
    }

    private fun click(dialog: Dialog, id: Int) = assertTrue(dialog.findViewById<View>(id).performClick())

    private fun run(service: Intent) {
        // Builds the service with the app's own intent and starts it with flags 0 and start id 1,
        // the arguments the system would pass after startService.
        Robolectric.buildIntentService(DownloadService::class.java, service).create().startCommand(0, 1)
    }

    /**
     * Builds a Download by hand and sends it as the app's progress broadcast. It then idles the
     * main looper, so the shelf has handled the broadcast before the caller asserts.
     */
    private fun progress(bookId: String, percent: Int) {
        val download = Download().apply { this.bookId = bookId; progress = percent }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(MainActivity.MESSAGE_PROGRESS).putExtra("download", download))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Points the app's S3 at an endpoint that sends a book one byte every 20 ms, so a download keeps
     * running until fastS3 is set; then it sends the rest at once.
     */
    private fun slowDownloads() {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            x.sendResponseHeaders(200, 1_000_000)
            var left = 1_000_000
            // An IOException means the client closed the stream, as on a cancel; the exchange is
            // then simply closed.
            try {
                // The identity check ends this loop once restoreS3 has stopped or replaced the
                // server.
                while (slowS3 === server && left > 0) {
                    val size = if (fastS3) left else 1
                    x.responseBody.write(ByteArray(size))
                    x.responseBody.flush()
                    left -= size
                    if (!fastS3) Thread.sleep(20)
                }
            } catch (closed: IOException) {
            }
            x.close()
        }
        // A cached pool gives each concurrent download its own handler thread. The threads are
        // daemons, so a handler that is still trickling cannot keep the test JVM alive.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        slowS3 = server
        // Downloads started after this call fetch from this server, until restoreS3 resets the
        // property.
        System.setProperty("edubook.s3.endpoint", "http://127.0.0.1:${server.address.port}")
    }
}
