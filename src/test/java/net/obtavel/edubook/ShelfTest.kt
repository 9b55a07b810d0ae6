/*
 * Covers the shelf rows, their details dialog and menu, the bookstore link, deleting a downloaded
 * book, and DbSqlHelper's rules for merging books. Unlike BookTest's helper, item here waits for
 * the row view to exist, and details waits for the dialog fragment by tag. shelfWithDownloadedBook
 * seeds a zip plus a stored path and password for book 101 before the shelf opens, so that book
 * starts at status 1.
 */
package net.obtavel.edubook

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import fragment.BookDetailsDialogFragment
import helper.DbSqlHelper
import model.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File

class ShelfTest : AppTest() {

    private fun item(main: MainActivity, position: Int): View {
        val shelf = main.shelfView!!
        // Child views exist only for visible rows, so the position is offset by
        // firstVisiblePosition; the wait covers rows not yet laid out.
        waitFor("shelf item $position") { shelf.getChildAt(position - shelf.firstVisiblePosition) != null }
        return shelf.getChildAt(position - shelf.firstVisiblePosition)
    }

    private fun tapItem(main: MainActivity, position: Int, id: Int) = assertTrue(item(main, position).findViewById<View>(id).performClick())

    private fun details(main: MainActivity): DialogFragment {
        waitFor("book details") { main.supportFragmentManager.findFragmentByTag("BookDetailsDialogFragment") != null }
        return main.supportFragmentManager.findFragmentByTag("BookDetailsDialogFragment") as BookDetailsDialogFragment
    }

    @Test
    fun shelfShowsBooksOpensDetailsZoomAndMenus() {
        val main = signIn()
        // Rows keep the seeded order.
        val titles = (0 until 3).map { item(main, it).findViewById<TextView>(R.id.book_title).text.toString() }
        assertEquals(listOf("The Little Gardener", "Numbers Everywhere", "Stories of the Sea"), titles)

        tapItem(main, 1, R.id.book_title)
        val dialog = details(main).requireView()
        assertEquals("Numbers Everywhere", dialog.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertTrue(dialog.findViewById<View>(R.id.iVCover).performClick())
        val zoom = nextActivityOf(ImageZoomActivity::class.java)
        // The zoom screen receives the stored cover as its image_url extra and hides its progress
        // bar once the image has been handled.
        assertEquals(DbSqlHelper(app).getBookById("102").cover, zoom.getStringExtra("image_url"))
        val zoomed = launch<ImageZoomActivity>(zoom)
        waitFor("the zoomed cover") { zoomed.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        (details(main) as BookDetailsDialogFragment).run {
            setBook(DbSqlHelper(app).getBookById("102").apply { cover = "" })
            onConfigurationChanged(Configuration(app.resources.configuration))
        }

        shadowOf(main).clickMenuItem(R.id.action_main)
        nextActivityOf(SettingsMenuActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_add)
        nextActivityOf(ExchangeCouponsActivity::class.java)
    }

    @Test
    fun bookstoreOpensServerLink() {
        val main = signIn()
        shadowOf(main).clickMenuItem(R.id.action_bookstore)
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the non-null one is kept in
        // started.
        waitFor("the store link") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        // The store link is the server's base address followed by /store.
        assertEquals(Uri.parse(StandInServer.start() + "/store"), started!!.data)
    }

    /** Signs in and opens the shelf with book 101 downloaded (a zip in filesDir, path and password stored). */
    private fun shelfWithDownloadedBook(vararg more: Book): Pair<MainActivity, File> {
        val zip = File(app.filesDir, "101.zip")
        val main = signIn {
            val db = DbSqlHelper(app)
            // Extra books are added before the shelf opens, so they appear as rows after the
            // seeded ones.
            more.forEach { db.addBook(it) }
            zip.writeText("zip")
            db.updateBook(db.getBookById("101").apply { path = zip.absolutePath; password = "cGFzcw==" })
        }
        return Pair(main, zip)
    }

    @Test
    fun deleteDownloadedBookReleasesItsCoupon() {
        val (main, zip) = shelfWithDownloadedBook()
        assertEquals(1, main.shelfView!!.books[0].status)
        // Delete in the details dialog asks first; button2, the negative answer, keeps the zip.
        tapItem(main, 0, R.id.book_title)
        assertTrue(details(main).requireView().findViewById<View>(R.id.iVDelete).performClick())
        assertEquals(app.getString(R.string.decommissioned_coupons), dialogMessage())
        assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button2).performClick())
        waitFor("the confirm to close") { shownDialog() == null }
        assertTrue(zip.exists())

        // A long press on the cover, confirmed with button1, resets the book: file gone, path
        // empty, password null and Get shown again.
        assertTrue(item(main, 0).findViewById<View>(R.id.book_cover_imv).performLongClick())
        assertEquals(app.getString(R.string.decommissioned_coupons), dialogMessage())
        assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button1).performClick())
        waitFor("the book reset") { main.shelfView!!.books[0].status == 0 }
        assertFalse(zip.exists())
        val stored = DbSqlHelper(app).getBookById("101")
        assertTrue(stored.path.isNullOrEmpty())
        assertNull(stored.password)
        waitFor("the Get button") { item(main, 0).findViewById<View>(R.id.book_download).visibility == View.VISIBLE }
    }

    @Test
    fun deleteRefusedWhileAnotherBookOfTheCouponDownloads() {
        val third = Book().apply { id = "107"; title = "Third"; coupon = "WELCOME-2024" }
        val (main, zip) = shelfWithDownloadedBook(third)
        for (downloading in listOf(1, 3)) {
            main.shelfView!!.books[downloading].status = 2
            assertTrue(item(main, 0).findViewById<View>(R.id.book_cover_imv).performLongClick())
            assertEquals(app.getString(R.string.book_being_downloaded), dialogMessage())
            assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button3).performClick())
            waitFor("the alert to close") { shownDialog() == null }
        }
        assertTrue(zip.exists())
        assertEquals(zip.absolutePath, DbSqlHelper(app).getBookById("101").path)
        assertEquals(1, main.shelfView!!.books[0].status)
        assertTrue(item(main, 0).findViewById<View>(R.id.book_download).visibility != View.VISIBLE)
    }

    @Test
    fun addBookKeepsLocalFieldsOfStoredBook() {
        val db = DbSqlHelper(app)
        db.addBook(Book().apply { id = "1"; title = "Old" })
        db.updateBook(db.getBookById("1").apply { path = "/books/1.zip"; password = "pw"; currentCounter = 2 })
        db.addBook(Book().apply { id = "1"; title = "New"; hasNewVersion = true })
        db.addBook(Book().apply { id = "2"; title = "Other"; path = "/p"; password = "q" })
        val kept = db.getBookById("1")
        assertEquals(listOf("New", "/books/1.zip", "pw", 2, true),
            listOf(kept.title, kept.path, kept.password, kept.currentCounter, kept.hasNewVersion))
        // Both ids are listed once, 1 before 2, even though id 1 was added twice.
        assertEquals(listOf("1", "2"), db.getAllBooksId())
        assertEquals("/p", db.getBookById("2").path)
        db.deleteBook("1")
        assertEquals(listOf("2"), db.getAllBooksId())
        // truncateAllTables leaves allbooks empty.
        db.truncateAllTables()
        assertTrue(db.allbooks.isEmpty())
    }
}
