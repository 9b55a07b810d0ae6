/*
 * Builds themed AlertDialogs and toasts for the app's screens. Most methods cast their Context to
 * Activity and skip the dialog when that activity is finishing. The helpers wrapped in try show a
 * long toast through MyApplication.appContext when building or showing fails, including a wrong or
 * null context. showAlertDialogWithResponse returns its dialog unshown, so the caller must call
 * show. alertNoInternetCnx shows the dialog and also returns it. The remaining helpers show the
 * dialog and return nothing.
 */
package helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import net.obtavel.edubook.MyApplication
import net.obtavel.edubook.R

object AlertsHelper {

    // positiveAction & negativeAction to return from the dialog
    fun showAlertDialogWithResponse(
        ctx: Context,
        isCancelable: Boolean,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String,
        positiveAction: DialogInterface.OnClickListener?,
        negativeAction: DialogInterface.OnClickListener?
    ): AlertDialog? {
        // Passing a Context that is not an Activity throws ClassCastException here, and nothing
        // catches it in this method.
        if (!(ctx as Activity).isFinishing) {
            val alertDialog = AlertDialog.Builder(ctx, R.style.MyDialogTheme).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            alertDialog.setCancelable(isCancelable)
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                positiveButtonText,
                positiveAction
            )
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                negativeButtonText,
                negativeAction
            )

            // The dialog is configured but not shown; a null return means the activity was
            // finishing.
            return alertDialog
        }
        return null
    }

    fun dialogWithCancel(
        context: Context,
        positiveText: String,
        message: String,
        onNegativeButtonAction: (() -> Unit)?,
        onPositiveButtonAction: (() -> Unit)
    ) {
        // As in showAlertDialogWithResponse, a non-Activity context throws here without a toast
        // fallback.
        if (!(context as Activity).isFinishing) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(
                context,
                R.style.MyDialogTheme
            )
            builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(
                    positiveText
                ) { _, _ ->
                    onPositiveButtonAction.invoke()
                }
                .setNegativeButton(
                    context.getString(R.string.cancel)
                ) { _, _ ->
                    onNegativeButtonAction?.invoke()
                }

            val alert = builder.create()
            alert.show()
        }
    }

    fun dialogConnectionError(
        context: Context?,
        onNegativeButtonAction: (() -> Unit),
        onPositiveButtonAction: (() -> Unit)
    ) {
        // A null or non-Activity context fails the cast, and the catch turns that into the
        // connection toast.
        try {
            if (!(context as Activity).isFinishing) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(
                    context,
                    R.style.MyDialogTheme
                )
                builder.setMessage(
                    context.getString(R.string.please_check_your_internet_connection)
                )
                    .setCancelable(false)
                    .setPositiveButton(
                        context.getString(R.string.retry)
                    ) { _, _ ->
                        onPositiveButtonAction.invoke()
                    }
                    .setNegativeButton(
                        context.getString(R.string.cancel)
                    ) { _, _ ->
                        onNegativeButtonAction.invoke()
                    }

                val alert = builder.create()
                alert.show()
            }
        } catch (e: Exception) {
            showToast(
                MyApplication.appContext!!,
                MyApplication.appContext!!.getString(
                    R.string.please_check_your_internet_connection
                )
            )
        }
    }

    /**
     * Unlike the Context overload, this one has no isFinishing check. A null activity is turned
     * into an exception so that it ends in the same toast fallback.
     */
    fun dialogConnectionError(
        act: Activity?,
        onNegativeButtonAction: (() -> Unit),
        onPositiveButtonAction: (() -> Unit)
    ) {
        try {
            val builder = AlertDialog.Builder(act ?: throw NullPointerException(), R.style.MyDialogTheme)

            builder.setMessage(
                act.getString(R.string.please_check_your_internet_connection)
            )
                .setCancelable(false)
                .setPositiveButton(
                    act.getString(R.string.retry)
                ) { _, _ ->
                    onPositiveButtonAction.invoke()
                }
                .setNegativeButton(
                    act.getString(R.string.cancel)
                ) { _, _ ->
                    onNegativeButtonAction.invoke()
                }

            val alert: AlertDialog? = builder.create()
            alert?.show()
        } catch (e: Exception) {
            showToast(
                MyApplication.appContext!!,
                MyApplication.appContext!!.getString(
                    R.string.please_check_your_internet_connection
                )
            )
        }
    }

    /**
     * The second and third parameters are both Strings, and their order is the reverse of the
     * other showAlert overload, so swapping them silently swaps button text and message.
     */
    fun showAlert(ctx: Context, ok: String, message: String) {
        try {
            if (!(ctx as Activity).isFinishing) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(
                    ctx,
                    R.style.MyDialogTheme
                )
                builder.setMessage(message)
                // A null listener means the button just closes the dialog.
                builder.setNeutralButton(ok, null)
                builder.create().show()
            }
        } catch (e: Exception) {
            // On failure the message itself is toasted, so the user still sees it.
            showToast(MyApplication.appContext!!, message)
        }
    }

    fun showAlert(ctx: Context, message: String, ok: String, positiveAction: DialogInterface.OnClickListener) {
        try {
            if (!(ctx as Activity).isFinishing) {
                val builder =
                    androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.MyDialogTheme)
                builder.setMessage(message)
                // Not cancelable, so positiveAction's button is the only way to close this dialog.
                builder.setCancelable(false)
                builder.setNeutralButton(ok, positiveAction)
                builder.create()?.show()
            }
        } catch (e: Exception) {
            showToast(MyApplication.appContext!!, message)
        }
    }

    /**
     * msg may be null, which leaves the dialog without a message. A null cancelListener makes the
     * cancel button only dismiss.
     */
    fun alertNoInternetCnx(
        activity: Activity,
        title: String,
        msg: String?,
        okListener: DialogInterface.OnClickListener,
        cancelListener: DialogInterface.OnClickListener?
    ): AlertDialog? {
        if (!activity.isFinishing) {
            val alert = AlertDialog.Builder(activity, R.style.MyDialogTheme).create()
            alert.setTitle(title)
            alert.setMessage(msg)
            alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.retry), okListener)
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), cancelListener)
            // Shown before it is returned, so callers must not call show again; null means the
            // activity was finishing.
            alert.show()

            return alert
        }
        return null
    }

    fun showToast(ctx: Context, text: String) {
        // Uses LENGTH_LONG for every toast, including each fallback above.
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }
}
