/*
 * Shows a full-screen dialog with the details of one book and reports the user's choices back to
 * the hosting activity. The caller passes in the book and its shelf position through setBook and
 * setShelfViewIndex before show. onCreateView then fills every text, date and image from that
 * book. onSaveInstanceState stores the book as JSON and the index as an int, so a recreated
 * fragment can rebuild the same screen. Close, download and delete taps reach the
 * OnItemClickListener with that book and index, and any cancel of the dialog also reports a close.
 */
package fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import custom.RoundedCornerTransformation

import java.text.SimpleDateFormat
import java.util.Date

import model.Book

import net.obtavel.edubook.ImageZoomActivity
import net.obtavel.edubook.R

class BookDetailsDialogFragment : DialogFragment() {
    private var txtTitle: TextView? = null

    private var txtHeaderTitle: TextView? = null

    private var txtPublicationDate: TextView? = null

    private var txtisbn: TextView? = null

    private var txtReleaseNote: TextView? = null

    private var txtCurrentVersion: TextView? = null

    private var txtDescription: TextView? = null

    /**
     * onAttach sets this from the activity and replaces any listener passed earlier through
     * setOnItemClickListener, so only a call made after attaching lasts.
     */
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Passed back unchanged in every listener call, and stays 0 if it is never set.
     */
    private var shelfViewIndex: Int = 0

    /**
     * Every value shown comes from this book. onCreateView reads publishingDate and
     * transactionStartDate with !!, so the book and those fields must be non-null by then or it
     * throws.
     */
    private var mBook: Book? = null

    private var iVCover: ImageView? = null

    private var btnGet: ImageView? = null

    private var iVDelete: ImageView? = null

    private var txtSize: TextView? = null

    private var txtVersion: TextView? = null

    private var txtPublisherName: TextView? = null

    private var txtDateofUpdate: TextView? = null

    private var txtAuthor: TextView? = null

    private var txtNbDownloads: TextView? = null

    private var txtVoucher: TextView? = null

    private var txtDate: TextView? = null

    private var txtRentalValidTill: TextView? = null

    private var labelDate: TextView? = null

    /**
     * Kept so that onDestroy can detach the inflated layout from its parent.
     */
    private var rootView: View? = null

    private var iVClose: ImageView? = null

    private var linearRental: LinearLayout? = null

    private var linearIsbn: LinearLayout? = null

    private var linearWhatsNew: LinearLayout? = null

    private var linearUpdateDate: LinearLayout? = null

    /**
     * Each callback receives the book and shelf index this dialog was opened with, so the host can
     * find the item again.
     */
    interface OnItemClickListener {
        fun onCloseInfo(book: Book?, index: Int)
        fun onDownloadInfoClick(book: Book?, index: Int)
        fun onDeleteBook(book: Book?, index: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses no frame and the app theme, and onStart then stretches the window to fill the
        // screen.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On recreation the book is read back from the JSON that toJSON wrote in
        // onSaveInstanceState, so Book must round-trip through Gson for the restored screen to
        // match.
        if (savedInstanceState != null) {
            shelfViewIndex = savedInstanceState.getInt("shelf_index")
            mBook = Gson().fromJson(savedInstanceState.getString("book_object"), Book::class.java)
        }
        rootView = inflater.inflate(R.layout.fragment_dialog_book_details, container, false)
        // Taps outside the dialog are ignored, but the back key still cancels it, which reaches
        // onCancel.
        dialog?.setCanceledOnTouchOutside(false)
        linearIsbn = rootView?.findViewById<LinearLayout>(R.id.linearIsbn)
        linearWhatsNew = rootView?.findViewById<LinearLayout>(R.id.linearWhatsNew)
        linearUpdateDate = rootView?.findViewById<LinearLayout>(R.id.linearUpdateDate)
        linearRental = rootView?.findViewById<LinearLayout>(R.id.linearRental)
        iVDelete = rootView?.findViewById<ImageView>(R.id.iVDelete)
        btnGet = rootView?.findViewById<ImageView>(R.id.btnGet)
        iVClose = rootView?.findViewById<ImageView>(R.id.iVClose)
        iVCover = rootView?.findViewById<ImageView>(R.id.iVCover)
        txtTitle = rootView?.findViewById<TextView>(R.id.txtTitle)
        txtPublicationDate = rootView?.findViewById<TextView>(R.id.txtPublicationDate)
        txtisbn = rootView?.findViewById<TextView>(R.id.txtisbn)
        txtReleaseNote = rootView?.findViewById<TextView>(R.id.txtReleaseNote)
        txtDescription = rootView?.findViewById<TextView>(R.id.txtDescription)
        txtHeaderTitle = rootView?.findViewById<TextView>(R.id.txtHeaderTitle)
        txtVoucher = rootView?.findViewById<TextView>(R.id.txtVoucher)
        txtDate = rootView?.findViewById<TextView>(R.id.txtDate)
        labelDate = rootView?.findViewById<TextView>(R.id.labelDate)
        txtCurrentVersion = rootView?.findViewById<TextView>(R.id.txtCurrentVersion)
        txtSize = rootView?.findViewById<TextView>(R.id.txtSize)
        txtVersion = rootView?.findViewById<TextView>(R.id.txtVersion)
        txtPublisherName = rootView?.findViewById<TextView>(R.id.txtPublisherName)
        txtDateofUpdate = rootView?.findViewById<TextView>(R.id.txtDateofUpdate)
        txtAuthor = rootView?.findViewById<TextView>(R.id.txtAuthor)
        txtRentalValidTill = rootView?.findViewById<TextView>(R.id.txtRentalValidTill)
        txtNbDownloads = rootView?.findViewById<TextView>(R.id.txtNbDownloads)

        iVClose?.setOnClickListener {
            onItemClickListener?.onCloseInfo(mBook, shelfViewIndex)
            // dismiss(), unlike cancel(), does not fire onCancel, so listeners see the close once.
            dialog?.dismiss()
        }
        // cancel() fires onCancel, so the listener first gets onDownloadInfoClick and then
        // onCloseInfo. The delete handler below follows the same order.
        btnGet?.setOnClickListener {
            onItemClickListener?.onDownloadInfoClick(mBook, shelfViewIndex)
            dialog?.cancel()
        }
        iVCover?.setOnClickListener {
            // Opens the cover URL in ImageZoomActivity under the "image_url" extra, with a fade
            // between the two activities.
            val intent = Intent(activity, ImageZoomActivity::class.java)
            intent.putExtra("image_url", mBook?.cover)
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        iVDelete?.setOnClickListener {
            onItemClickListener?.onDeleteBook(mBook, shelfViewIndex)
            dialog?.cancel()
        }
        // With no cover URL, iVCover keeps whatever the layout gives it. Otherwise the grey
        // placeholder shows until the image loads with 20-px rounded corners.
        if (!mBook?.cover.isNullOrEmpty()) {
            Picasso.with(activity)
                    .load(mBook?.cover)
                    .placeholder(R.drawable.grey)
                    .transform(RoundedCornerTransformation(20, RoundedCornerTransformation.Corners.ALL))
                    .into(iVCover)


        }
        // The download button shows when the book has no local path, or when it has one and
        // hasNewVersion is true. hasNewVersion must be non-null whenever path is set.
        if (mBook?.path.isNullOrEmpty()) {
            btnGet?.visibility = View.VISIBLE
        } else {
            if (mBook!!.hasNewVersion!!) {
                btnGet?.visibility = View.VISIBLE
            } else {
                btnGet?.visibility = View.GONE
            }
        }

        txtTitle?.text = mBook?.title
        txtHeaderTitle?.text = mBook?.title
        txtSize?.text = mBook?.size
        // Prefixing "" turns the version into text, so a null version is shown as the word "null".
        txtVersion?.text = "" + mBook?.version
        txtAuthor?.text = mBook?.author
        txtPublisherName?.text = mBook?.publisher
        txtNbDownloads?.text = mBook?.numberOfDownloads
        txtDescription?.text = mBook?.description
        txtVoucher?.text = mBook?.coupon

        // Timestamps arrive in seconds and are multiplied by 1000 for Date, so 86400 becomes
        // 86400000 ms. The text uses the device's default locale and time zone.
        val date = SimpleDateFormat("dd MMM yyyy")
        val netDate = Date(mBook?.publishingDate!!.toLong() * 1000)
        txtPublicationDate?.text = date.format(netDate)

        // An updateDate of 0 skips the update row. This code only ever makes the row visible and
        // never hides it.
        if (mBook?.updateDate != 0) {
            val updateDate = Date(mBook?.updateDate!!.toLong() * 1000)
            txtDateofUpdate?.text = date.format(updateDate)
            linearUpdateDate?.visibility = View.VISIBLE
        }

        if (!mBook?.isbn.isNullOrEmpty()) {
            txtisbn?.text = mBook?.isbn
            linearIsbn?.visibility = View.VISIBLE
        }

        // The "what's new" row pairs the current version with the release note and appears only
        // when a note exists.
        if (!mBook?.releaseNote.isNullOrEmpty()) {
            txtCurrentVersion?.text = "" + mBook?.version
            txtReleaseNote?.text = mBook?.releaseNote
            linearWhatsNew?.visibility = View.VISIBLE
        }

        // Shown under whichever label the purchase check below picks, purchase date or rental
        // date.
        val netTransactionDate = Date(mBook?.transactionStartDate!!.toLong() * 1000)
        txtDate?.text = date.format(netTransactionDate)

        // Only isBought equal to 1 counts as a purchase. Any other value, null included, is
        // treated as a rental, which needs a non-null rentalEndDate for the valid-till date.
        if (mBook?.isBought == 1) {
            labelDate?.text = activity?.getString(R.string.purchase_date)
            linearRental?.visibility = View.GONE
        } else {
            labelDate?.text = activity?.getString(R.string.rental_date)
            linearRental?.visibility = View.VISIBLE

            val endDate = Date(mBook?.rentalEndDate!!.toLong() * 1000)
            txtRentalValidTill?.text = date.format(endDate)
        }

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnItemClickListener, or attaching fails with a
        // ClassCastException naming the activity.
        try {
            onItemClickListener = activity as OnItemClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnItemClickListener")
        }

    }

    /**
     * The cover is reloaded after a configuration change, which this fragment handles without
     * being recreated. As in onCreateView, only a book with a cover URL loads one, with the same
     * placeholder and 20-px rounded corners.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (!mBook?.cover.isNullOrEmpty())
            Picasso.with(activity)
                .load(mBook?.cover)
                .placeholder(R.drawable.grey)
                .transform(RoundedCornerTransformation(20, RoundedCornerTransformation.Corners.ALL))
                .into(iVCover)
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore at the top of onCreateView, so the "book_object" and
        // "shelf_index" keys must match there.
        outState.putString("book_object", mBook?.toJSON())
        outState.putInt("shelf_index", shelfViewIndex)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Fills the screen in both directions and fades in and out. This runs in onStart
            // because the dialog window exists by then.
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            dialog.window?.setWindowAnimations(R.style.dialog_animation_fade)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the inflated layout from its parent when the fragment is destroyed.
        if (rootView != null) {
            (rootView?.parent as ViewGroup).removeView(rootView)
        }
    }

    /**
     * Runs for back-key cancels and for the cancel() in the download and delete handlers, so each
     * of those paths ends with onCloseInfo.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onItemClickListener?.onCloseInfo(mBook, shelfViewIndex)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            // Committing with allowed state loss lets the dialog be added after the host has saved
            // its state. A swallowed IllegalStateException means nothing is shown and no callback
            // fires.
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }

    }

    fun setOnItemClickListener(_onItemClickListener: OnItemClickListener) {
        onItemClickListener = _onItemClickListener
    }


    /**
     * Must be called before show, because the view reads the book only once, in onCreateView.
     */
    fun setBook(_mBook: Book) {
        mBook = _mBook
    }

    fun setShelfViewIndex(_index: Int) {
        shelfViewIndex = _index
    }
}
