/*
 * Shows a date picker dialog that opens on a dd/MM/yyyy string given by the host and passes the
 * chosen date back in the same format. The host calls setDate and setOnDialogButtonClicked before
 * showing it. onCreateView then parses the stored string onto the picker, and onClick formats the
 * picker's fields for the listener. The stored string, not the current selection, is what
 * onSaveInstanceState keeps across recreation.
 */
package fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import net.obtavel.edubook.R
import utils.getDateFromString

class DatePickerDialogFragment : DialogFragment(), View.OnClickListener {

    private var datePicker: DatePicker? = null
    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null
    private var onDialogButtonClicked: OnDialogButtonClicked? = null
    /**
     * Only setDate or a restored state bundle fills this, so it stays the opening date while the
     * user scrolls the picker.
     */
    private var dateStr: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialog_date_picker, container, false)

        datePicker = view.findViewById(R.id.datePicker)
        positiveButton = view.findViewById(R.id.positiveButton)
        negativeButton = view.findViewById(R.id.negativeButton)

        // A dialog recreated by the system gets back the date it was opened on.
        savedInstanceState?.let { dateStr = it.getString("date") }
        // The string must parse: a null result reaches the !! on the next line and throws, so
        // setDate has to run before the view is created.
        val date = getDateFromString(SimpleDateFormat("dd/MM/yyyy"), dateStr)
        Calendar.getInstance().apply { timeInMillis = date?.time!! }.also {
            datePicker!!.updateDate(
                it.get(Calendar.YEAR),
                it.get(Calendar.MONTH),
                it.get(Calendar.DAY_OF_MONTH)
            )
        }

        positiveButton!!.setOnClickListener(this)
        negativeButton!!.setOnClickListener(this)

        return view
    }

    override fun onStart() {
        super.onStart()

        // Set the width of the dialog to 90% of the screen
        dialog?.let {
            // For example, a 1080-pixel-wide screen gives a dialog 972 pixels wide, and the height
            // still fits the content.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            it.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View) {
        when {
            v == positiveButton -> {
                // read the DatePicker object and extract the date
                val day = datePicker!!.dayOfMonth
                // DatePicker months are zero-based, so index 2 becomes 3; day 5 then formats as
                // "05/03/" followed by the four-digit year.
                val month = datePicker!!.month + 1
                val year = datePicker!!.year

                // pass the chosen date to the listener as dd/MM/yyyy
                onDialogButtonClicked!!.onPositiveButtonClicked(
                    String.format(
                        Locale.US,
                        "%02d/%02d/%04d",
                        day,
                        month,
                        year
                    )
                )

                this.dialog?.dismiss()
            }

            // Cancelling only dismisses, and the listener gets no call.
            v == negativeButton -> this.dialog?.dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the opening string under the same "date" key that onCreateView reads back.
        outState.putString("date", dateStr)
    }

    /**
     * The listener is a plain field: after the system recreates the dialog, the host sets it again.
     */
    fun setOnDialogButtonClicked(onDialogButtonClicked: OnDialogButtonClicked) {
        this.onDialogButtonClicked = onDialogButtonClicked
    }

    interface OnDialogButtonClicked {
        /**
         * Only a confirmed choice reaches the host.
         */
        fun onPositiveButtonClicked(date: String)
    }

    /**
     * Expects dd/MM/yyyy, the pattern onCreateView parses with.
     */
    fun setDate(dateStr: String) {
        this.dateStr = dateStr // format dd/MM/yyyy
    }
}
