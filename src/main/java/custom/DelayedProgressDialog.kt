/*
 * Shows a non-cancelable progress dialog only if it is still wanted after a short delay, and keeps
 * it up for a minimum time once shown. show() stamps a start time and schedules the fragment add,
 * and cancel() stamps a stop time that the scheduled add checks before showing.
 */
package custom

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.obtavel.edubook.R

class DelayedProgressDialog : DialogFragment() {

    private var progressText: TextView? = null
    private var mProgressBar: ProgressBar? = null
    private var mStartMillisecond: Long = 0
    /**
     * show() sets this to Long.MAX_VALUE so the pending add goes ahead; cancel() stamps the
     * current time here, so the check in the pending add fails.
     */
    private var mStopMillisecond: Long = 0
    private var startedShowing: Boolean = false

    companion object {
        private var DELAY_MILLISECOND = 150

        private var SHOW_MIN_MILLISECOND = 100
    }

    override  fun onCreateView (
        inflater : LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_progress, container, false)
        dialog?.setCanceledOnTouchOutside(false)
        isCancelable = false
        progressText = root.findViewById(R.id.progressText)
        // With no arguments bundle, the text view gets null text.
        progressText?.text = arguments?.getString("dialog_message")
        return root
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
    override fun show(fm: FragmentManager, tag: String?) {
        mStartMillisecond = System.currentTimeMillis()
        startedShowing = false
        mStopMillisecond = Long.MAX_VALUE
        // Deferring the add by DELAY_MILLISECOND (150 ms) means a cancel() inside that window
        // stops the dialog from ever appearing.
        Handler().postDelayed({
            // if cancel() has been called, won't show
            if (mStopMillisecond > System.currentTimeMillis()) {
                showDialogAfterDelay(fm, tag ?: "")
            }
        }, DELAY_MILLISECOND.toLong())
    }

    private fun showDialogAfterDelay(fm: FragmentManager, tag: String) {
        startedShowing = true
        val ft = fm.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    fun cancel() {
        mStopMillisecond = System.currentTimeMillis()
        // A cancel() that comes before the delayed add has run does nothing more here; the pending
        // check sees the stop time and skips showing.
        if (startedShowing) {
            if (mProgressBar != null) {
                cancelWhenShowing()
            } else {
                cancelWhenNotShowing()
            }
        }
    }

    fun setAllArguments(args: Bundle) {
        // This only takes effect after onCreateView; before that, progressText is null and the
        // call does nothing.
        progressText?.text = args.getString("dialog_message")
    }

    private fun cancelWhenShowing() {
        // Example: shown at t=0 and cancelled at t=200, 200 < 0+150+100, so the dismiss is posted
        // 100 ms later; cancelled at t=300, it is dismissed at once.
        if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
            // if not finished the min showing period, dismiss in the future
            Handler().postDelayed({ dismissAllowingStateLoss() }, SHOW_MIN_MILLISECOND.toLong())
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun cancelWhenNotShowing() {
        Handler().postDelayed({ dismissAllowingStateLoss() }, DELAY_MILLISECOND.toLong())
    }
}
