/*
 * Tests the coupon exchange screen. A valid code adds its book to the database and to the open
 * shelf, and each rejected code shows its own alert text. exchange types and sends a code and
 * returns the alert's message, leaving the dismissal to the caller.
 */
package net.obtavel.edubook

import android.view.View
import android.widget.TextView
import helper.DbSqlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import service.DownloadService
import java.text.SimpleDateFormat
import java.util.Date

class CouponTest : AppTest() {

    /** Types the code, sends it, and returns the alert's text. */
    private fun exchange(screen: ExchangeCouponsActivity, code: String): String {
        type(screen, R.id.editCoupon, code)
        click(screen, R.id.btnExchangeCoupon)
        return dialogMessage()
    }

    /**
     * After the exchange, book 103 is the fourth shelf row (index 3). Starting its download
     * through onDownloadInfoClick and then long-pressing it must still offer the coupon
     * decommission, and confirming resets it to status 0.
     */
    @Test
    fun freshCouponAddsItsBookToTheShelf() {
        val main = signIn()
        val screen = launch<ExchangeCouponsActivity>()
        // button3, the neutral button, closes the alert, and the screen then finishes.
        assertEquals(app.getString(R.string.valid_coupon), exchange(screen, "FRESH-ONE"))
        assertEquals("Atlas of Rivers", DbSqlHelper(app).getBookById("103").title)
        waitFor("the book on the shelf") { main.shelfView!!.books.any { it.id == "103" } }
        assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button3).performClick())
        waitFor("the screen to close") { screen.isFinishing }

        main.onDownloadInfoClick(DbSqlHelper(app).getBookById("103"), 3)
        waitFor("the download service") { shadowOf(app).nextStartedService?.component?.className == DownloadService::class.java.name }
        main.onBookLongClicked(3, main.shelfView!!.books[3])
        assertEquals(app.getString(R.string.decommissioned_coupons), dialogMessage())
        assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button1).performClick())
        waitFor("the book reset") { main.shelfView!!.books[3].status == 0 }
    }

    @Test
    fun couponErrorsShowTheirAlerts() {
        // Taken just before sign-in so the expected date can be bracketed; see startDates below.
        val seeded = System.currentTimeMillis() - 5_000
        signIn()
        val screen = launch<ExchangeCouponsActivity>()
        click(screen, R.id.btnExchangeCoupon)
        val error = screen.findViewById<TextView>(R.id.txtError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.required_field), error.text.toString())

        // Each alert is dismissed and waited out, so the next exchange reads a fresh dialog
        // instead of the previous one.
        val alerts = listOf("WELCOME-2024", "EXPIRED-2020", "NO-SUCH-CODE", "WINDOWS-ONLY", "FOR-SAMI", "USED-BY-SAMI", "NOT-YET")
            .map { code ->
                exchange(screen, code).also {
                    assertTrue(shownDialog()!!.findViewById<View>(android.R.id.button3).performClick())
                    waitFor("the alert to close") { shownDialog() == null }
                }
            }
        // Two candidate dates, from just before sign-in and from now, each plus 10 days (10 ×
        // 86,400,000 ms). The last alert must match one of them, so the check holds even if the
        // day changes during the test.
        val startDates = listOf(seeded, System.currentTimeMillis()).map {
            app.getString(R.string.voucher_exchange_date_not_reached,
                SimpleDateFormat("dd/MMM/yyyy").format(Date(it + 10 * 86_400_000L)))
        }
        // The first six codes map, in order, to fixed strings; the last code's message embeds a
        // date and is checked separately.
        assertEquals(listOf(R.string.coupon_already_exchanged, R.string.expired_coupons, R.string.invalid_coupon,
            R.string.content_available_on_windows, R.string.voucher_belongs_another_user, R.string.coupon_exchanged)
            .map { app.getString(it) }, alerts.dropLast(1))
        assertTrue(alerts.last(), alerts.last() in startDates)
        // Sending a non-empty code hides the required-field error again.
        assertEquals(View.GONE, error.visibility)
    }
}
