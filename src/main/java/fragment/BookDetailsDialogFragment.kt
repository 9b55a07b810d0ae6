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

    private var onItemClickListener: OnItemClickListener? = null

    private var shletfViewIndex: Int = 0

    private var mBook: Book? = null

    private var iVCover: ImageView? = null

    private var btnGet: ImageView? = null

    private var IvDelete: ImageView? = null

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

    private var viewParing: View? = null

    private var IvClose: ImageView? = null

    private var linearRental: LinearLayout? = null

    private var linearIsbn: LinearLayout? = null

    private var linearWhatsNew: LinearLayout? = null

    private var linearUpdateDate: LinearLayout? = null

    interface OnItemClickListener {
        fun onCloseInfo(book: Book?, index: Int)
        fun onDownloadInfoClick(book: Book?, index: Int)
        fun onDeleteBook(book: Book?, index: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is frameless and uses the app theme, so the layout supplies its own header
        // and close button.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (savedInstanceState != null) {
            // Restores the state that onSaveInstanceState wrote, so a recreated dialog keeps the
            // same book and shelf position. The Gson round trip depends on Book.toJSON producing
            // JSON that Gson can read back into Book.
            shletfViewIndex = savedInstanceState.getInt("shelf_index")
            mBook = Gson().fromJson(savedInstanceState.getString("book_object"), Book::class.java)
        }
        viewParing = inflater.inflate(R.layout.fragment_dialog_book_details, container, false)
        // Only the close button, the actions, and back dismiss the dialog. Touching outside it
        // does not.
        dialog?.setCanceledOnTouchOutside(false)
        linearIsbn = viewParing?.findViewById<View>(R.id.linearIsbn) as LinearLayout
        linearWhatsNew = viewParing?.findViewById<View>(R.id.linearWhatsNew) as LinearLayout
        linearUpdateDate = viewParing?.findViewById<View>(R.id.linearUpdateDate) as LinearLayout
        linearRental = viewParing?.findViewById<View>(R.id.linearRental) as LinearLayout
        IvDelete = viewParing?.findViewById<View>(R.id.iVDelete) as ImageView
        btnGet = viewParing?.findViewById<View>(R.id.btnGet) as ImageView
        IvClose = viewParing?.findViewById<View>(R.id.iVClose) as ImageView
        iVCover = viewParing?.findViewById<View>(R.id.iVCover) as ImageView
        txtTitle = viewParing?.findViewById<View>(R.id.txtTitle) as TextView
        txtPublicationDate = viewParing?.findViewById<View>(R.id.txtPublicationDate) as TextView
        txtisbn = viewParing?.findViewById<View>(R.id.txtisbn) as TextView
        txtReleaseNote = viewParing?.findViewById<View>(R.id.txtReleaseNote) as TextView
        txtDescription = viewParing?.findViewById<View>(R.id.txtDescription) as TextView
        txtHeaderTitle = viewParing?.findViewById<View>(R.id.txtHeaderTitle) as TextView
        txtVoucher = viewParing?.findViewById<View>(R.id.txtVoucher) as TextView
        txtDate = viewParing?.findViewById<View>(R.id.txtDate) as TextView
        labelDate = viewParing?.findViewById<View>(R.id.labelDate) as TextView
        txtCurrentVersion = viewParing?.findViewById<View>(R.id.txtCurrentVersion) as TextView
        txtSize = viewParing?.findViewById<View>(R.id.txtSize) as TextView
        txtVersion = viewParing?.findViewById<View>(R.id.txtVersion) as TextView
        txtPublisherName = viewParing?.findViewById<View>(R.id.txtPublisherName) as TextView
        txtDateofUpdate = viewParing?.findViewById<View>(R.id.txtDateofUpdate) as TextView
        txtAuthor = viewParing?.findViewById<View>(R.id.txtAuthor) as TextView
        txtRentalValidTill = viewParing?.findViewById<View>(R.id.txtRentalValidTill) as TextView
        txtNbDownloads = viewParing?.findViewById<View>(R.id.txtNbDownloads) as TextView

        IvClose?.setOnClickListener {
            onItemClickListener?.onCloseInfo(mBook, shletfViewIndex)
            // dismiss(), unlike cancel(), does not fire onCancel, so listeners see the close once.
            dialog?.dismiss()
        }
        btnGet?.setOnClickListener {
            onItemClickListener?.onDownloadInfoClick(mBook, shletfViewIndex)
            // cancel() leads to onCancel, so onCloseInfo is delivered after onDownloadInfoClick.
            dialog?.cancel()
        }
        iVCover?.setOnClickListener {
            val intent = Intent(activity, ImageZoomActivity::class.java)
            intent.putExtra("image_url", mBook?.cover)
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        IvDelete?.setOnClickListener {
            onItemClickListener?.onDeleteBook(mBook, shletfViewIndex)
            // cancel() leads to onCancel, so onCloseInfo is delivered after onDeleteBook.
            dialog?.cancel()
        }
        // The cover is loaded only when a URL exists. Otherwise the ImageView keeps its layout
        // default.
        if (!mBook?.cover.isNullOrEmpty()) {
            Picasso.with(activity)
                    .load(mBook?.cover)
                    .placeholder(R.drawable.grey)
                    .transform(RoundedCornerTransformation(20, RoundedCornerTransformation.Corners.ALL))
                    .into(iVCover)


        }
        if (mBook?.path.isNullOrEmpty()) {
            btnGet?.visibility = View.VISIBLE
        } else {
            // This branch runs only when path is non-empty, and the !! throws if hasNewVersion is
            // null. The button stays visible while the book has no path, or while a newer version
            // exists.
            if (mBook!!.hasNewVersion!!) {
                btnGet?.visibility = View.VISIBLE
            } else {
                btnGet?.visibility = View.GONE
            }
        }

        txtTitle?.text = mBook?.title
        txtHeaderTitle?.text = mBook?.title
        txtSize?.text = mBook?.size
        txtVersion?.text = "" + mBook?.version
        txtAuthor?.text = mBook?.author
        txtPublisherName?.text = mBook?.publisher
        txtNbDownloads?.text = mBook?.numberOfDownloads
        txtDescription?.text = mBook?.description
        txtVoucher?.text = mBook?.coupon

        val date = SimpleDateFormat("dd MMM yyyy")
        // Dates are stored as epoch seconds and Date expects milliseconds, so multiply by 1000.
        // For example, 1500000000 becomes 1500000000000 ms. The !! throws if there is no book or
        // no publishingDate.
        val netDate = Date(mBook?.publishingDate!!.toLong() * 1000)
        txtPublicationDate?.text = date.format(netDate)

        // A zero updateDate means the book was never updated, and the row keeps its layout
        // visibility. A null book also passes this test, because null != 0, but it has already
        // failed at the publishing date.
        if (mBook?.updateDate != 0) {
            val updateDate = Date(mBook?.updateDate!!.toLong() * 1000)
            txtDateofUpdate?.text = date.format(updateDate)
            linearUpdateDate?.visibility = View.VISIBLE
        }

        if (!mBook?.isbn.isNullOrEmpty()) {
            txtisbn?.text = mBook?.isbn
            linearIsbn?.visibility = View.VISIBLE
        }

        if (!mBook?.releaseNote.isNullOrEmpty()) {
            txtCurrentVersion?.text = "" + mBook?.version
            txtReleaseNote?.text = mBook?.releaseNote
            linearWhatsNew?.visibility = View.VISIBLE
        }

        // Epoch seconds are converted to milliseconds here too. The date shown is either the
        // purchase date or the rental start date, depending on isBought below.
        val netTransactionDate = Date(mBook?.transactionStartDate!!.toLong() * 1000)
        txtDate?.text = date.format(netTransactionDate)

        // Any value other than 1 is treated as a rental. That requires rentalEndDate to be
        // non-null, or the !! below throws.
        if (mBook?.isBought == 1) {
            labelDate?.text = activity?.getString(R.string.purchase_date)
            linearRental?.visibility = View.GONE
        } else {
            labelDate?.text = activity?.getString(R.string.rental_date)
            linearRental?.visibility = View.VISIBLE

            val endDate = Date(mBook?.rentalEndDate!!.toLong() * 1000)
            txtRentalValidTill?.text = date.format(endDate)
        }

        return viewParing
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement OnItemClickListener or attach fails. This replaces
            // any listener set earlier through setOnItemClickListener.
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
        // The book is saved as JSON because Book is stored here as a string rather than as a
        // Parcelable. A null book saves a null string.
        outState.putString("book_object", mBook?.toJSON())
        outState.putInt("shelf_index", shletfViewIndex)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // STYLE_NO_FRAME by itself does not give full screen. The window is stretched in
            // onStart, once the dialog window exists.
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            dialog.window?.setWindowAnimations(R.style.dialog_animation_fade)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (viewParing != null) {
            (viewParing?.parent as ViewGroup).removeView(viewParing)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // This covers back presses and programmatic cancel(), so the listener always learns that
        // the dialog closed.
        onItemClickListener?.onCloseInfo(mBook, shletfViewIndex)
    }

    /**
     * The dialog is added with commitAllowingStateLoss so showing it after state has been saved
     * does not crash. An IllegalStateException is swallowed, and the dialog then does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }

    }

    fun setOnItemClickListener(_onItemClickListener: OnItemClickListener) {
        onItemClickListener = _onItemClickListener
    }


    /**
     * setBook must be called before the dialog is shown, because onCreateView dereferences the
     * book's dates with !!.
     */
    fun setBook(_mBook: Book) {
        mBook = _mBook
    }

    fun setShelfViewIndex(_index: Int) {
        shletfViewIndex = _index
    }
}
