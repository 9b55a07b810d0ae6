/*
 * Lets the user enter a coupon code, checks it is not empty, and sends it to the server through
 * ServiceClient while a progress dialog is shown. On success, each returned book is stored in the
 * local database and broadcast under MainActivity.UPDATE_BOOKS, then a confirmation alert closes
 * the screen. Known error status codes get their own alerts, while other errors and failed calls
 * offer a retry that runs exchangeCouponTask again with the same coupon. dbHandler is set in
 * onCreate, before any request can start.
 */
package net.obtavel.edubook

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import connection.ResponseCallback
import connection.Responses.ResponseBooks
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import helper.AlertsHelper
import helper.DbSqlHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_exchange_coupons.*
import utils.changeLanglayout
import utils.extractText
import utils.handleServerErrors
import utils.setError

class ExchangeCouponsActivity : AppCompatActivity() {
    /**
     * Created in onCreate and used only by the success callback to store returned books.
     */
    private lateinit var dbHandler:DbSqlHelper

    /**
     * Replaced on every request and cancelled in both callbacks, so the dialog closes whatever the
     * outcome.
     */
    private var progressDialog: DelayedProgressDialog?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_exchange_coupons)
        changeLanglayout(this)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title=getString(R.string.exchange_coupon)

        toolbar.setNavigationOnClickListener { finish() }
        dbHandler= DbSqlHelper(this)

        // The button is the only way into the request flow, and validation always runs first.
        btnExchangeCoupon.setOnClickListener { validateData() }
    }

    /**
     * Wrapping the base context lets ViewPump take part in view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Clears any earlier error first, so a message from a previous try does not stay after the
     * input is corrected; empty input shows the required-field error and sends nothing.
     */
    private fun validateData() {
        var allvalid = true
        if (txtError != null)setError(txtError,"",false)
        if (txtError != null) txtError.visibility=View.GONE
        if (editCoupon.extractText().isNotEmpty()) {
        } else {
            allvalid = false
            if (txtError != null) setError(txtError,getString(R.string.required_field),true)
            if (txtError != null)  txtError.visibility=View.VISIBLE
        }
        if (allvalid) {
            exchangeCouponTask(editCoupon.extractText())
        }
    }

    /**
     * Also called again by the retry actions below; each call opens a new progress dialog and
     * sends a new request.
     */
    fun exchangeCouponTask(coupon: String)
    {
        progressDialog= DelayedProgressDialog()
        val args=Bundle()
        // The dialog gets its message through the fragment's arguments, under the key
        // dialog_message.
        args.putString("dialog_message",getString(R.string.please_wait))
        progressDialog?.arguments=args
        progressDialog?.show(supportFragmentManager,"ExchangeCouponsActivity")
        val values = ContentValues()
        // The request body holds a single pair, keyed coupon.
        values.put("coupon",coupon)
        ServiceClient.exchangeCouponCall(values, object: ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                val response = result as ResponseServer<ResponseBooks>
                // Returns two flags: whether the response is an error, and whether this screen
                // should show an alert for it; when the second is false, nothing is shown.
                val (error, showError) = handleServerErrors(this@ExchangeCouponsActivity, response)

                // An error response carries a status code to report; the books in the payload are
                // used only when there is no error.
                if (error) {
                    if (showError) {
                        when {
                            (response.statusCode == 1004) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.invalid_coupon))
                            (response.statusCode == 1002) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.coupon_already_exchanged))

                            (response.statusCode == 1003) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.expired_coupons))

                            (response.statusCode == 1006) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.content_available_on_windows))

                            (response.statusCode == 1007) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.voucher_belongs_another_user))

                            (response.statusCode == 1008) -> AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.ok),getString(R.string.coupon_exchanged))

                            (response.statusCode == 1011) -> {
                                // the message carries the exchange date in epoch seconds
                                val formatter = SimpleDateFormat("dd/MMM/yyyy")
                                // The seconds are multiplied by 1000 to get milliseconds for Date,
                                // so a message of 60 becomes 60000.
                                val date = formatter.format(response.message?.toLong()?.times(1000)?.let { Date(it) })
                                AlertsHelper.showAlert(this@ExchangeCouponsActivity, getString(R.string.ok), getString(R.string.voucher_exchange_date_not_reached,date))
                            }

                            else -> AlertsHelper.dialogConnectionError(this@ExchangeCouponsActivity, {}, { exchangeCouponTask(coupon)})
                        }
                    }
                }
                else {
                    val data = response.data
                    // If there are no books, nothing is stored, but the success alert is still
                    // shown.
                    if (data?.books != null)
                    {
                        for(book in data.books!!)
                        {
                            dbHandler.addBook(book)
                            // One broadcast is sent per stored book, from the UI thread, with the
                            // book's JSON under book_object.
                            runOnUiThread {
                                val intent = Intent()
                                intent.action = MainActivity.UPDATE_BOOKS
                                intent.putExtra("book_object",book.toJSON())
                                sendBroadcast(intent)
                            }
                        }
                    }
                    // Pressing the alert's button closes the activity.
                    AlertsHelper.showAlert(this@ExchangeCouponsActivity,getString(R.string.valid_coupon),getString(R.string.ok),DialogInterface.OnClickListener { dialog, which -> finish() })

                }
            }

            // A failed call gets the same retry dialog as an unknown error status.
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(this@ExchangeCouponsActivity,{},{exchangeCouponTask(coupon)})
            }

        })
    }
}
