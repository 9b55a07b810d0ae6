/*
 * Shows the user's books on a shelf, which onCreate fills from the local database, and turns shelf
 * taps into opening, downloading or decommissioning a book. Taps arrive through
 * ShelfView.BookListener and the details dialog's OnItemClickListener. A download runs
 * validateBookTask, then downloadBookTask, which sets the shelf entry to status 3 and starts
 * DownloadService. Progress returns as local MESSAGE_PROGRESS broadcasts, which move entries
 * between status 2, 1 and 0 and save the file path, while UPDATE_BOOKS broadcasts add books not
 * yet on the shelf. mLists caches database rows; shelfView.books holds the display state that each
 * handler edits before calling notifyAdapter.
 */
package net.obtavel.edubook

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.google.gson.Gson
import com.rilixtech.shelfview.ShelfBook
import com.rilixtech.shelfview.ShelfView
import connection.ResponseCallback
import connection.Responses.ResponseBooks
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import fragment.BookDetailsDialogFragment
import helper.AlertsHelper
import helper.AwsTransferUtilityHelper
import helper.DbSqlHelper
import helper.InternetCheck
import helper.LogHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.File
import model.Aws
import model.Book
import model.Download
import org.json.JSONObject
import service.ClosingService
import service.DownloadService
import utils.changeLanglayout
import utils.handleServerErrors
import utils.openWebPage

/**
 * Acts as the listener for both the shelf and the details dialog, so every user action on a book
 * comes back through the overrides below.
 */
class MainActivity : AppCompatActivity(),
    ShelfView.BookListener, BookDetailsDialogFragment.OnItemClickListener {

  val TAG = "MainActivity"
  //region Variables and Constants
     private val books: ArrayList<ShelfBook> = ArrayList()
     var shelfView: ShelfView?= null
     lateinit var dbHandler: DbSqlHelper
     /**
      * Set once a details dialog is opened and cleared by the dialog's download and close
      * callbacks; while it is true, title and download taps open no second dialog.
      */
     private var bookClicked = false
     var transferUtility: TransferUtility? = null
     /**
      * True while a validate or decommission request is in flight; onDownloadInfoClick starts no
      * new validation while it is set, which stops double taps from sending two requests.
      */
     var validatingBook: Boolean = false
  /**
   * Rows from dbHandler.allbooks, reloaded in onResume; lookups fall back to dbHandler.getBookById
   * when a book is missing from it.
   */
  var mLists: ArrayList<Book> = arrayListOf()
  /**
   * Replaced by each API call and cancelled in that call's callback, so it only refers to the most
   * recent request's dialog.
   */
  var progressDialog: DelayedProgressDialog? = null
  private var offlineMode = false
  //endregion

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    changeLanglayout(this)
    setContentView(R.layout.activity_main)
    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    // Both receivers are registered before the shelf is built and stay registered until onDestroy.
    registerReceiver()
    if (intent.hasExtra("offline")){
      offlineMode = true
    }
    // dbHandler is lateinit, so it has to be assigned here before any callback that queries the
    // database.
    dbHandler = DbSqlHelper(this)
    mLists = dbHandler.allbooks
    shelfView = findViewById<ShelfView>(R.id.shelfView)
    shelfView?.setBookListener(this)
    mLists.forEach{
      // A book counts as downloaded (1) only when its stored path is non-empty; that flag and a
      // progress of 0 go into createBookWithUrl.
      val downloaded: Int = if (it.path.isNullOrEmpty()) 0 else 1
      books.add(ShelfBook.createBookWithUrl(it.cover, it.id, it.title, it.path, it.coupon, downloaded, 0, it.hasNewVersion))
    }
    shelfView?.loadBooks(books)
    startService(Intent(this, ClosingService::class.java))
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Copies the shelf's current entries, including status and progress changed by the receivers,
    // into an ArrayList because putParcelableArrayList requires that type.
    outState.putParcelableArrayList("books", shelfView?.books?.let { ArrayList(it) })
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    // onRestoreInstanceState runs after onCreate, so the saved entries replace the shelf that was
    // just built from the database.
    if (savedInstanceState.containsKey("books")) {
      val books = savedInstanceState.getParcelableArrayList<ShelfBook>("books")
      shelfView?.loadBooks(books?.toMutableList())
    }
  }

  override fun onBookLongClicked(position: Int, book: ShelfBook?) {
    LogHelper.write(TAG, "onBookLongClicked called")
    deleteBook(book, position)
  }

  override fun onBookClicked(position: Int, book: ShelfBook?) {
    // Looks in the cached list first, then in the database; singleOrNull also gives null when two
    // cached rows share the id.
    var mBook = mLists.singleOrNull { it.id == book?.id }
      if (mBook == null){
        mBook = book?.id?.let { dbHandler.getBookById(it) }
      }
    // A book with no stored password is handed to getBookPasswordTask, which opens the reader on
    // success; only a book that already has one goes through the connectivity check. A null book
    // matches this branch and does nothing.
    if (mBook?.password.isNullOrBlank()){
      mBook?.let { getBookPasswordTask(it) }
    } else {
      InternetCheck { isConnected ->
        LogHelper.write("Connection", "Connection: $isConnected")
        // Online opens leave the counters alone; only offline opens are counted.
        if (isConnected) {
          val intent = Intent(this, WebviewActivity::class.java).apply {
            putExtra("book_object", mBook?.toJSON())
          }
          startActivity(intent)
        } else {
            // Offline, the book opens only while currentCounter is below offlineCounter. With a
            // limit of 3 and a counter of 2 it opens once more and the counter becomes 3, and
            // every later offline tap shows the limit alert.
            if (mBook?.currentCounter!! < mBook!!.offlineCounter){
              val file = File(mBook!!.path)
              if (file.exists()) {
                // The raised counter is written to the database before the reader starts, so the
                // count is kept whatever happens in the reader.
                mBook!!.currentCounter = (mBook!!.currentCounter!! + 1).apply {
                  LogHelper.write(this.toString())
                }
                dbHandler.updateBook(mBook!!)
                val intent = Intent(this, WebviewActivity::class.java).apply {
                  putExtra("book_object", mBook!!.toJSON())
                }
                startActivity(intent)
              } else {
                val ok = getString(R.string.ok)
                val message = getString(R.string.book_file_doesnt_exist)
                AlertsHelper.showAlert(this, ok, message)
              }
            } else {
              val ok = getString(R.string.ok)
              val message = getString(R.string.reach_the_limit)
              AlertsHelper.showAlert(this, ok, message)
            }
        }
      }
    }

  }

  override fun onCancelClicked(position: Int, book: ShelfBook?) {
    // Only an entry in status 2, which the progress receiver sets while data arrives, has a
    // transfer recorded for it; the helper looks the transfer up by book id.
    if (book?.status == 2){
      AwsTransferUtilityHelper.cancelTransferUtility(book.id)
    }
  }

  override fun onTitleClicked(position: Int, book: ShelfBook?) {
    // A tap is ignored while a details dialog is already open.
    if (!bookClicked) {
      openInfoPage(position, book)
    }
  }

  //region OnButtonClicks
  override fun onDownloadInfoClick(book: Book?, index: Int) {
    // Clears the flag so shelf taps can open a dialog again.
    bookClicked = false
    // Skips the request if a validation or decommission is still running.
    if (!validatingBook && book != null) {
      validateBookTask(book)
    }
  }

  override fun onCloseInfo(book: Book?, index: Int) {
    bookClicked = false
  }

  override fun onDeleteBook(mBook: Book?, shelfPosition: Int) {
    // single throws if no shelf entry, or more than one, has this id.
    val shelfBook = shelfView?.books?.single { it.id == mBook?.id }
      deleteBook(shelfBook, shelfPosition)
  }
  //endregion

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_main, menu);
    return super.onCreateOptionsMenu(menu)
  }

  override fun onResume() {
    super.onResume()
    // Refreshes the cache from the database every time the activity resumes; the shelf entries
    // themselves are not rebuilt.
    mLists = dbHandler.allbooks
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      R.id.action_main -> {
        val intent = Intent(this, SettingsMenuActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
         return true
      }
      R.id.action_bookstore -> {
        getBookStoreTask()
        return true
      }
      R.id.action_add -> {
        val intent = Intent(this, ExchangeCouponsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
         return true
      }
     else -> return false
    }
  }

  override fun onDownloadClicked(position: Int, book: ShelfBook?) {
    // Like a title tap, this opens the details dialog; the download itself only starts from that
    // dialog's download button.
    if (!bookClicked) {
      openInfoPage(position, book)
    }
  }

  override fun attachBaseContext(newBase: Context) {
    // ViewPump wraps the base context so that its interceptors apply to views inflated by this
    // activity.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
  }

  //region Custom Functions

  private fun deleteBook(book: ShelfBook?, position: Int){
    // Looks for a different book with the same coupon whose status is 2 (downloading, as set by
    // the progress receiver). If none is found, the coupon may be decommissioned. If one is found,
    // deletion is refused and the shelf is left as it is.
    val shelfBook = shelfView?.books?.firstOrNull { it.id != book?.id && it.coupon == book?.coupon && it.status == 2}
    if (shelfBook == null){
      val ok = getString(R.string.ok)
      val message = getString(R.string.decommissioned_coupons)
      // The decommission request is sent from the dialog's callback, not straight away.
      AlertsHelper.dialogWithCancel(this, ok, message, null) {
        // mLists may be stale for a book added by UPDATE_BOOKS, so the database is the fallback.
        val mBook = mLists.singleOrNull {it.id == book?.id } ?: dbHandler.getBookById(book?.id!!)
          decommissionBookTask(mBook)
      }
    } else {
      val ok = getString(R.string.ok)
      val message = getString(R.string.book_being_downloaded)
      AlertsHelper.showAlert(this, ok, message)
    }
  }

  /**
   * Progress broadcasts go through LocalBroadcastManager, while UPDATE_BOOKS uses a context
   * receiver marked not exported, so only senders inside this app can reach it.
   */
  private fun registerReceiver() {
    // get LocalBroadcastManager instance
    val localBroadcastManager = LocalBroadcastManager.getInstance(this)
    // Create filter for MESSAGE_PROGRESS event
    val messageFilter = IntentFilter()
    messageFilter.addAction(MESSAGE_PROGRESS)
    // registerReceiver for the MESSAGE_PROGRESS event
    localBroadcastManager.registerReceiver(downloadBroadcastReceiver, messageFilter)
    // For Update Books
    val updateBooksFilter = IntentFilter()
    updateBooksFilter.addAction(UPDATE_BOOKS)
    // registerReceiver for the UPDATE_BOOKS event
    ContextCompat.registerReceiver(this, updateBooksBroadcastReceiver, updateBooksFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  override fun onDestroy() {
    super.onDestroy()
    // unregister your broadcast receiver
    LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver)
    unregisterReceiver(updateBooksBroadcastReceiver)
  }

  /**
   * Action names that the two receivers below match on.
   */
  companion object {
    val MESSAGE_PROGRESS = "message_progress"
    val UPDATE_BOOKS = "update_books"
    val CANCEL_DOWNLOAD = "cancel_download"
  }

  private fun openInfoPage(position: Int, shelfBook: ShelfBook?) {
    // Only entries in status 0 or 1 open details; entries in status 2 or 3, set while a download
    // runs or is being started, are ignored.
    if ((shelfBook?.status == 1) || (shelfBook?.status == 0)) {
      // The dialog gets the database row rather than the shelf entry, so it sees the stored
      // password and path.
      val book = dbHandler.getBookById(shelfBook?.id!!)
      val dialog = BookDetailsDialogFragment()
      dialog.setBook(book)
      dialog.setShelfViewIndex(position)
      dialog.setOnItemClickListener(this)
      dialog.show(supportFragmentManager, "BookDetailsDialogFragment")
      bookClicked = true
    }
  }

  //region Broadcast Receiver
  /**
   * Handles download progress updates.
   */
  private val downloadBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == MESSAGE_PROGRESS) {
        // An intent without a download extra is dropped.
        val download = intent.getParcelableExtra<Download>("download") ?: return
        // Uses the same cache-then-database lookup as onBookClicked.
        val book = mLists.singleOrNull { it.id == download?.bookId } ?: download?.bookId?.let { dbHandler.getBookById(it) }
        // index is the entry's position on the shelf, or -1 when shelfView is null.
        val index = shelfView?.books?.single { it.id == book?.id }?.let { shelfView?.books?.indexOf(it)!! }?:-1
        // Progress 100 means finished and -1 means failed or cancelled; any other value is treated
        // as still running and passed to updateBookProgress.
        if (download.progress == 100) {
          if (index != -1) {
            shelfView?.books!![index].status = 1
            shelfView?.books!![index].hasNewVersion = false
            if (book != null){
              book.hasNewVersion = false
            }
              // Save bookpath to DB
            book?.path = File(filesDir, "${book?.id}.zip").absolutePath
            shelfView?.books!![index].path = book?.path
            if (book != null)
              dbHandler.updateBook(book)
          }
          // Drops the transfer id recorded while the download was running, so a later cancel finds
          // nothing to stop.
          AwsTransferUtilityHelper.removeFromHashMap(book?.id)
          LogHelper.write("File Download Complete")
        } else if (download.progress == -1) {
          // Download failed or cancelled
          if (index != -1) {
            shelfView!!.books[index].status = 0
            shelfView!!.books[index].progress = 0
          }
          // A book with no pending new version loses its partial file and stays at status 0. A
          // book with one keeps its old file and goes back to status 1, so it still opens.
          if (!book!!.hasNewVersion!!) {
            val file = File(filesDir, "${book.id!!}.zip")
            if (file.exists())
              file.delete()
          } else {
            shelfView?.books!![index].status = 1
          }
          AwsTransferUtilityHelper.removeFromHashMap(book.id)
          LogHelper.write("File Download Error/Cancel")
        } else {
          // Download in progress
          if (index != -1) {
            // Status 2 marks the entry as downloading; deleteBook and onCancelClicked both check
            // for it.
            shelfView?.books!![index].status = 2
            shelfView?.updateBookProgress(book?.id, download.progress)
            // The transfer id is recorded on every progress tick so that onCancelClicked can
            // cancel by book id.
            AwsTransferUtilityHelper.addToHashMap(book?.id, download.transferId)
          }
          val message = "Downloaded (%s/%s) MB".format(download.currentFileSize, download.totalFileSize) + " ${book?.title}"
          LogHelper.write(message)
        }
        // A single adapter refresh per broadcast covers all three branches.
        shelfView?.notifyAdapter()
      }
    }
  }

  private val updateBooksBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == UPDATE_BOOKS) {
        // The extra holds a Book as JSON, which Gson turns back into an object.
        val book: Book = Gson().fromJson(intent.getStringExtra("book_object"), Book::class.java)
        val shelfBook = shelfView?.books?.singleOrNull { it.id == book.id }
        // Only unknown ids are added, as not downloaded, with progress 0 and no new version; an
        // existing entry is left as it is, so repeated broadcasts add no duplicates.
        if (shelfBook == null){
          shelfView?.addBook(ShelfBook.createBookWithUrl(book.cover, book.id, book.title, book.path, book.coupon, 0, 0, false))
        }
      }
    }
  }
  //endregion

  //region API Calls
  fun getBookStoreTask(){
    // Each task creates a new dialog with the same wait message and shows it before sending its
    // request.
    progressDialog = DelayedProgressDialog()
    val args = Bundle()
    args.putString("dialog_message", getString(R.string.please_wait))
    progressDialog?.setArguments(args)
    progressDialog!!.show(supportFragmentManager, "MainActivity")
    val requestBody = ContentValues()
    ServiceClient.getBookStoreCall(requestBody, object : ResponseCallback {
      override fun onSuccess(result: Any?) {
        progressDialog?.cancel()
        val response = result as ResponseServer<*>
        // The first value of the pair decides whether the response is treated as a success.
        val (error, showError) = handleServerErrors(this@MainActivity, response)
        if (!error) {
          // data is serialised again with Gson and parsed as a JSONObject so that optString can
          // read keys, getting an empty string when a key is missing.
          val jsonObject = JSONObject(Gson().toJson(response.data, LinkedHashMap::class.java))
          val link = jsonObject.optString("link")
          // An empty or missing link opens nothing.
          if (link.isNotEmpty()){
            openWebPage(link, this@MainActivity)
          }
        }
      }

      override fun onFailure(result: Any?) {
        progressDialog?.cancel()
        // The second lambda repeats the whole call, including a new progress dialog.
        AlertsHelper.dialogConnectionError(this@MainActivity, {}, {
          getBookStoreTask()
        })
      }
    })
  }

  fun validateBookTask(book: Book){
    validatingBook = true
    progressDialog = DelayedProgressDialog()
    val args = Bundle()
    args.putString("dialog_message", getString(R.string.please_wait))
    progressDialog?.setArguments(args)
    progressDialog!!.show(supportFragmentManager, "MainActivity")
    val requestBody = ContentValues()
    requestBody.put("book_id", book.id)
    requestBody.put("coupon", book.coupon)
    ServiceClient.validateBook(requestBody, object : ResponseCallback{
      override fun onSuccess(result: Any?) {
        validatingBook = false
        progressDialog?.cancel()
        val response = result as ResponseServer<*>
        val (error, showError) = handleServerErrors(this@MainActivity, response)
        if (!error) {
          // A successful validation leads straight into downloadBookTask with the same book.
          downloadBookTask(book)
        } else {
          if (showError) {
            // Only codes 1002, 1003 and 1005 get an alert from this method; other codes show
            // nothing here.
            when(response.statusCode) {
              1002 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.coupon_already_exchanged)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1003 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.expired_coupons)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1005 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.book_not_found)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
            }
          }
        }
      }
      override fun onFailure(result: Any?) {
        validatingBook = false
        progressDialog?.cancel()
        AlertsHelper.dialogConnectionError(this@MainActivity, {}, {
          validateBookTask(book)
        })
      }
    })
  }

  fun getBookPasswordTask(book: Book){
    progressDialog = DelayedProgressDialog()
    val args = Bundle()
    args.putString("dialog_message", getString(R.string.please_wait))
    progressDialog?.setArguments(args)
    progressDialog!!.show(supportFragmentManager, "MainActivity")
    val requestBody = ContentValues()
    requestBody.put("book_id", book.id)
    ServiceClient.getBookPasswordCall(requestBody, object : ResponseCallback{
      override fun onSuccess(result: Any?) {
        validatingBook = false
        progressDialog?.cancel()
        val response = result as ResponseServer<*>
        val (error, showError) = handleServerErrors(this@MainActivity, response)
        if (!error) {
          val jsonObject = JSONObject(Gson().toJson(response.data, LinkedHashMap::class.java))
          // The fetched password is saved before the reader opens, so the next tap on this book
          // skips this request.
          book.password = jsonObject.optString("password")
          dbHandler.updateBook(book)
          val intent = Intent(this@MainActivity, WebviewActivity::class.java).apply {
            putExtra("book_object", book.toJSON())
          }
          startActivity(intent)
        } else {
          if (showError) {
            when(response.statusCode) {
              1005 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.book_not_found)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
            }
          }
        }
      }
      override fun onFailure(result: Any?) {
        progressDialog?.cancel()
        AlertsHelper.dialogConnectionError(this@MainActivity, {}, {
          getBookPasswordTask(book)
        })
      }
    })
  }

  fun downloadBookTask(book: Book){
    progressDialog = DelayedProgressDialog()
    val args = Bundle()
    args.putString("dialog_message", getString(R.string.please_wait))
    progressDialog?.setArguments(args)
    progressDialog!!.show(supportFragmentManager, "MainActivity")
    val requestBody = ContentValues()
    requestBody.put("coupon", book.coupon)
    requestBody.put("book_id", book.id)
    ServiceClient.downloadBookInfoCall(requestBody, object : ResponseCallback{
      override fun onSuccess(result: Any?) {
        progressDialog?.cancel()
        val response = result as ResponseServer<*>
        val (error, showError) = handleServerErrors(this@MainActivity, response)
        if (!error) {
          val jsonObject = JSONObject(Gson().toJson(response.data, LinkedHashMap::class.java))
          // The server sends the credentials, bucket and path Base64-encoded. A missing key
          // yields an empty string, which decodes to an empty value.
          val accessKey = String(Base64.decode(jsonObject.optString("accessKey"), Base64.DEFAULT))
          val secretKey = String(Base64.decode(jsonObject.optString("secretKey"), Base64.DEFAULT))
          val bucketName =
              String(Base64.decode(jsonObject.optString("bucketName"), Base64.DEFAULT))
          val bookPath = String(Base64.decode(jsonObject.optString("bookPath"), Base64.DEFAULT))
          // The cached copy is updated as well, because onBookClicked reads the password from
          // mLists first.
          val listBook = mLists.singleOrNull { it.id == book.id }
          val index = mLists.indexOf(listBook)
          book.password = jsonObject.optString("bookPassword")
          dbHandler.updateBook(book)
          if (index != -1)
            mLists[index].password = jsonObject.optString("bookPassword")
          val awsInfo = Aws(accessKey, secretKey, bucketName, bookPath)
          val downloadIntent = Intent(this@MainActivity, DownloadService::class.java)
          downloadIntent.putExtra("book_object", book.toJSON())
          downloadIntent.putExtra("aws_object", awsInfo.toJSON())
          // The transfer helper is set up with the decoded values before the service starts.
          transferUtility = AwsTransferUtilityHelper.getInstance(awsInfo, this@MainActivity)
          // takeIf turns indexOfFirst's -1 into null, so the service starts only when the book is
          // on the shelf. Status 3 then keeps openInfoPage from opening its dialog until progress
          // broadcasts arrive.
          val shelfViewIndex = shelfView?.books?.indexOfFirst { it.id == book.id }?.takeIf { it >= 0 }
          if (shelfViewIndex != null) {
            shelfView!!.books[shelfViewIndex].status = 3
            shelfView!!.notifyAdapter()
            startService(downloadIntent)
          }
        } else {
          // Failed to download this book
          if (showError) {
            // Codes 1004, 1002 and 1003 each map to their own alert string; other codes show
            // nothing here.
            when(response.statusCode) {
              1004 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.invalid_coupon)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1002 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.coupon_already_exchanged)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1003 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.expired_coupons)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
            }
          }
        }
      }
      override fun onFailure(result: Any?) {
        progressDialog?.cancel()
        AlertsHelper.dialogConnectionError(this@MainActivity, {}, {
          downloadBookTask(book)
        })
      }
    })
  }

  private fun decommissionBookTask(book: Book){
    validatingBook = true
    progressDialog = DelayedProgressDialog()
    val args = Bundle()
    args.putString("dialog_message", getString(R.string.please_wait))
    progressDialog?.setArguments(args)
    progressDialog!!.show(supportFragmentManager, "MainActivity")
    val requestBody = ContentValues()
    requestBody.put("book_id", book.id)
    requestBody.put("coupon", book.coupon)
    ServiceClient.decommissionCouponCall(requestBody, object : ResponseCallback{
      override fun onSuccess(result: Any?) {
        validatingBook = false
        progressDialog?.cancel()
        // The cast expects data to be a ResponseBooks, whose books list names the books to reset.
        val response = result as ResponseServer<ResponseBooks>
        val (error, showError) = handleServerErrors(this@MainActivity, response)
        if (!error) {
          response.data?.let {
            it.books?.forEach { b ->
              val shelfbook = shelfView?.books?.single { sb -> sb.id == b.id }
              val position = if (shelfbook != null) shelfView!!.books.indexOf(shelfbook) else -1
              // The local file is deleted using the shelf entry's path, before the row's path is
              // cleared.
              shelfbook?.path?.let { path -> File(path).apply { if (exists()) delete() } }
              // An empty path and a null password put the row back into the state that onCreate
              // maps to not downloaded, and make onBookClicked fetch the password again.
              b.path = ""
              b.password = null
              dbHandler.updateBook(b)
              // Resetting the entry to status 0 with progress 0 lets openInfoPage offer the book
              // for download again.
              shelfView!!.books[position].path = ""
              shelfView!!.books[position].status = 0
              shelfView!!.books[position].progress = 0
              shelfView!!.notifyAdapter()
            }
          }

        } else {
          // Failed to decommission this book
          if (showError) {
            when(response.statusCode) {
              1002 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.coupon_already_exchanged)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1003 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.expired_coupons)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
              1004 -> {
                val ok = getString(R.string.ok)
                val message = getString(R.string.invalid_coupon)
                AlertsHelper.showAlert(this@MainActivity, ok, message)
              }
            }
          }
        }
      }
      override fun onFailure(result: Any?) {
        // Cleared on failure as well, so a retry or a new download tap is not blocked.
        validatingBook = false
        progressDialog?.cancel()
        AlertsHelper.dialogConnectionError(this@MainActivity, {}, {
          decommissionBookTask(book)
        })
      }
    })
  }

  //endregion

  //endregion
}
