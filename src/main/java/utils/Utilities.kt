/*
 * Holds top-level helpers and extension functions shared across the app: preference storage, JSON
 * and request-body building, URL encoding, device info, fragment transactions, input checks and
 * view styling. Values are read and written in the default SharedPreferences by key, and several
 * flows depend on this shared store, such as the "data_user", "is_logged_in", "is_session_expired"
 * and "default_language" entries. handleServerErrors is the main control path: it reads a response
 * status, may stop a download through a broadcast, rewrites or clears stored data, and starts the
 * login, splash or store screens. Fragment helpers all go through inTransaction, and the JSON
 * helpers all use a fresh Gson instance per call.
 */
package utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap

import connection.Responses.ResponseServer

import helper.AlertsHelper
import helper.DbSqlHelper

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

import kotlin.reflect.KClass

import model.User

import net.obtavel.edubook.LoginActivity
import net.obtavel.edubook.MyApplication
import net.obtavel.edubook.R
import net.obtavel.edubook.SplashscreenActivity

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import service.CancelActionReceiver

/**
 * Returns null in two cases: the string is null, which returns before parsing starts, or the
 * format cannot parse it and throws ParseException.
 */
fun getDateFromString(dateFormat: SimpleDateFormat, dateString: String?): Date? {
    return try {
        dateFormat.parse(dateString ?: return null)
    } catch (e: ParseException) {
        null
    }
}

/**
 * Multiplies by the system display density and truncates toward zero, so 10 dp at density 1.5
 * gives 15 px and 3 dp at density 1.75 gives 5 px, not 5.25.
 */
fun Int.dpToPixels(): Int {
    return (this * Resources.getSystem().getDisplayMetrics().density).toInt()
}

/**
 * A null view, or a view whose context gives no input service, makes this do nothing.
 */
fun hideKeyboard(view: View?) {
    val inputMethodManager = view?.context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
}

/**
 * Stores the value as its string form, because it goes through the non-Boolean branch.
 */
fun setData(context: Context, key: String, value: Any?) {
    setData(context, key, value, String::class)
}

/**
 * Only Boolean::class stores a real boolean, and that branch casts the value, so a null or
 * non-Boolean value there throws ClassCastException or NullPointerException. Every other type is
 * stored as toString(), and a null value is stored as a null string. apply() writes in the
 * background.
 */
fun <T : Any> setData(context: Context, key: String, value: Any?, type: KClass<T>) {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit()

    when (type) {
        Boolean::class -> {
            sharedPreferences.putBoolean(key, value as Boolean)
        }
        else -> {
            sharedPreferences.putString(key, value?.toString())
        }
    }
    sharedPreferences.apply()
}


/**
 * Reads through the string branch, so it returns the stored string or null when the key is absent.
 */
fun getData(context: Context, key: String, defaultBooleanValue: Boolean = false): Any? {
    return getData(context, key, String::class, defaultBooleanValue)
}

/**
 * Any type that is not Boolean::class reads a string, with null as the fallback.
 */
fun getData(context: Context, key: String, type: KClass<String>, defaultBooleanValue: Boolean = false): Any? {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    return when (type) {
        Boolean::class -> return sharedPreferences.getBoolean(key, defaultBooleanValue)
        else -> {
            sharedPreferences.getString(key, null)
        }
    }
}

/**
 * Removes one key and leaves all other stored values as they are.
 */
fun clearDataKey(context: Context, key: String) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply()
}

/**
 * Accepts either a JSON object or a JSON array. For example, "{}" and "[1,2]" return true, while
 * "42" fails both parses and returns false.
 */
fun isJSONValid(jsonString: String): Boolean {
    try {
        JSONObject(jsonString)
    } catch (exp: JSONException) {
        try {
            JSONArray(jsonString)
        } catch (excp: JSONException) {
            return false
        }
    }
    return true
}


/**
 * The body is sent with the JSON media type and a UTF-8 charset.
 */
fun getRequestJsonBody(str: String): RequestBody {
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str);
}

/**
 * Same as the JSON body but labelled text/plain, for form parts that carry plain strings.
 */
fun getRequestBody(str: String): RequestBody {
    return RequestBody.create(MediaType.parse("text/plain"), str);
}

/**
 * For example, "a b" is first encoded as "a+b" and then becomes "a%20b". A literal plus in the
 * input is already encoded as %2B, so the loop does not touch it.
 */
fun encodeString(str: String): String {
    val url = URLEncoder.encode(str, "Utf-8")

    // URLEncoder encodes spaces as "+", replace them with "%20"
    val stringBuilder = StringBuilder(url)
    while (stringBuilder.indexOf("+") != -1)
        stringBuilder.replace(stringBuilder.indexOf("+"), stringBuilder.indexOf("+") + 1, "%20")
    return stringBuilder.toString()
}

/**
 * Reverses form encoding, so both "+" and "%20" turn back into a space.
 */
fun decodeString(str: String): String {
    return URLDecoder.decode(str, "Utf-8")
}

fun getDeviceOsVersion(): String {
    return Build.VERSION.RELEASE
}

/**
 * Avoids doubling the brand: if the model already begins with the manufacturer (case-sensitive),
 * only the model is returned; otherwise the result is "manufacturer model", for example "Acme X1".
 */
fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return if (model.startsWith(manufacturer)) {
        model
    } else {
        String.format("%s %s", manufacturer, model)
    }
}

/**
 * Returns the secure Android ID string for this device and app signing key.
 */
fun getAndroidDeviceId(context: Context): String? {
    return Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
}

fun getTimezone(): String {
    return TimeZone.getDefault().id
}

/**
 * The dialog is shown before it is made non-cancelable, and the caller owns the returned dialog
 * and must dismiss it.
 */
fun showProgressDialog(context: Context, message: String): ProgressDialog {
    val mProgressDialog = ProgressDialog(context)
    mProgressDialog.setMessage(message)
    mProgressDialog.show()
    mProgressDialog.setCancelable(false)
    return mProgressDialog
}

fun validateURL(url: String): String {
    return if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
}

/**
 * Only NameNotFoundException falls back to "1.0". A null context or version name makes the !!
 * throw a NullPointerException, which is not caught here.
 */
fun getAppVersion(): String {
    return try {
        val pInfo =
            MyApplication.appContext?.packageManager?.getPackageInfo(MyApplication.appContext?.packageName, 0)
        pInfo?.versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        "1.0"
    }
}

/**
 * Uses the last dot and needs it after index 0, so "Photo.JPG" gives "jpg", while ".hidden", a
 * name with no dot, or null gives null.
 */
fun getExtension(filePath: String?): String? {
    var extension: String? = null
    val i = filePath?.lastIndexOf(".")
    if (filePath != null && i != null && i > 0) {
        extension = filePath.substring(i + 1).lowercase(Locale.getDefault())
    }
    return extension
}

/**
 * Wipes every preference key and uses commit(), so the clear is written synchronously before the
 * caller moves on.
 */
fun clearAllData(ctx: Context) {
    val sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
    sharedPreferences.clear()
    sharedPreferences.commit()

}

/**
 * Reacts to the status code of a server response.
 * First: true unless the status is 200. Second: true if the status is not one of the handled ones.
 */
fun <T> handleServerErrors(
    context: Context,
    response: ResponseServer<T>
): Pair<Boolean, Boolean> {

    // Branches 401, 403, 400 and 405 show dialogs, and the 403, 400 and 405 paths cast the context
    // to Activity, so callers must pass an Activity context for those codes.
    when (response.statusCode) {
        402 -> {
            Toast.makeText(
                context, context.getString(R.string.session_expired), Toast.LENGTH_LONG
            ).show()

            // Stops any running download first, then keeps the stored user but removes its token,
            // so the account stays known while the session is not.
            cancelDownload(context)
            var userData = getData(
                MyApplication.appContext!!,
                "data_user"
            ) as String?
            if (!TextUtils.isEmpty(userData)) {
                val userModel = Gson().fromJson(userData, User::class.java)
                userModel.token = null
                setData(
                    context,
                    "data_user",
                    userModel.toJSON().toString()
                )
            }
            setData(context, "is_session_expired", "1")
            clearDataKey(context, "is_logged_in")
            val i = Intent(context, LoginActivity::class.java)
            i.putExtra("session_expired", "1")
            // NEW_TASK with CLEAR_TASK removes every existing activity, so the user cannot return
            // to screens that still assume a valid session.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(i)
            return Pair<Boolean, Boolean>(true, false)
        }
        401 -> {
            AlertsHelper.showAlert(context,
                context.getString(R.string.inactive_user),
                context.getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        // Download cancellation runs before logout, because logout clears all
                        // stored data and the database.
                        cancelDownload(context)
                        logout(context)
                    }
                }
            )
            return Pair<Boolean, Boolean>(true, false)
        }
        405 -> {
            // The dialog cannot be dismissed: Update opens the store listing and finishes the
            // activity, and Cancel ends the whole process.
            AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setMessage(context.getString(R.string.force_update_message))
                .setPositiveButton(context.getString(R.string.update),
                    { dialogInterface: DialogInterface, i: Int ->
                        openAppInPlayStore(context)
                        (context as Activity).finish()
                    })
                .setNegativeButton(context.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which -> System.exit(0) })
                .setCancelable(false)
                .create()
                .show()
            return Pair<Boolean, Boolean>(true, false)
        }
        403 -> {
            AlertsHelper.showAlert(context,
                context.getString(R.string.unauthorized),
                context.getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        (context as Activity).finish()
                    }
                }
            )
            return Pair<Boolean, Boolean>(true, false)
        }
        400 -> {
            AlertsHelper.showAlert(context,
                context.getString(R.string.server_problem),
                context.getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, id: Int) {
                        (context as Activity).finish()
                    }
                }
            )
            return Pair<Boolean, Boolean>(true, false)
        }
        200 -> {
            return Pair<Boolean, Boolean>(false, false)
        }
        else -> {
            return Pair<Boolean, Boolean>(true, true)
        }
    }
}

/**
 * Sends a CANCEL_DOWNLOAD broadcast to CancelActionReceiver with book_id "0". Any failure while
 * sending is printed and ignored.
 */
fun cancelDownload(context: Context) {
    try {
        val cancelBroadCast = Intent(MyApplication.appContext, CancelActionReceiver::class.java)
        cancelBroadCast.action = "CANCEL_DOWNLOAD"
        cancelBroadCast.putExtra("book_id", "0")
        context.sendBroadcast(cancelBroadCast)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Order matters: preferences are cleared synchronously, then the splash screen starts on a fresh
 * task, and then all database tables are truncated.
 */
fun logout(context: Context) {
    clearAllData(context)
    val i = Intent(context, SplashscreenActivity::class.java)
    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(i)
    DbSqlHelper(context).truncateAllTables()
}

/**
 * Tries the market: scheme first. If no app on the device handles it, the same listing opens as an
 * https page instead.
 */
fun openAppInPlayStore(context: Context) {
    val appPackageName = context.packageName // getPackageName() from Context or Activity object
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appPackageName")
            )
        )
    } catch (anfe: ActivityNotFoundException) {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            )
        )
    }
}

fun openWebPage(url: String, mContext: Context) {
    val webpage: Uri = Uri.parse(validateURL(url))
    val intent1 = Intent(Intent.ACTION_VIEW, webpage)
    val bundle = Bundle()
    bundle.putBoolean("new_window", true)
    intent1.putExtras(bundle)
    mContext.startActivity(intent1)
}

/**
 * Adds over existing content and, by default, records a back-stack entry so Back removes the
 * fragment.
 */
fun AppCompatActivity.addFragment(
    fragment: Fragment,
    frameId: Int,
    addBackStack: Boolean = true
) {
    supportFragmentManager?.inTransaction(addBackStack) { add(frameId, fragment) }
}

/**
 * Swaps out the current fragment, and by default records no back-stack entry.
 */
fun AppCompatActivity.replaceFragment(
    fragment: Fragment,
    frameId: Int,
    addBackStack: Boolean = false
) {
    supportFragmentManager.inTransaction(addBackStack) { replace(frameId, fragment) }
}

/**
 * Pairs each item with its index and returns the index of the first match. For example, [3, 8, 9]
 * with an even test gives 1, and an empty list or no match gives null.
 */
inline fun <reified T> Iterable<T>.firstIndexOrNull(predicate: (T) -> Boolean): Int? {
    return this.mapIndexed { index, value ->
        index to value
    }.firstOrNull { (_, value) ->
        predicate(value)
    }?.first
}

/**
 * On first run no language is stored, so "en" is saved and used. The resources configuration and
 * the JVM default locale are both updated, so later formatting uses the same language.
 */
fun changeLanglayout(ctx: Context) {
    var mLang = "en"
    val defaultLanguage = getData(ctx, "default_language")
    if (defaultLanguage != null) {
        mLang = defaultLanguage as String
    } else {
        setData(ctx, "default_language", mLang)
    }
    val myLocale = Locale(mLang)

    val res: Resources = ctx.resources
    val dm: DisplayMetrics = res.displayMetrics
    val conf: Configuration = res.getConfiguration()

    conf.setLocale(myLocale)
    res.updateConfiguration(conf, dm)
    Locale.setDefault(myLocale)
}


/**
 * The back-stack entry is named with an empty string. commitAllowingStateLoss lets the commit run
 * even after the host state is saved, at the cost of losing it if state is restored.
 */
inline fun FragmentManager.inTransaction(
    addBackStack: Boolean,
    func: FragmentTransaction.() -> FragmentTransaction
) {

    if (addBackStack) {
        beginTransaction().func().addToBackStack("").commitAllowingStateLoss()
    } else {
        beginTransaction().func().commitAllowingStateLoss()
    }
}

/**
 * Surrounding whitespace is trimmed before matching against the platform email pattern.
 */
fun EditText.validateEmail(): Boolean {
    val email = this.text.toString().trim()
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/**
 * After trimming, the name must begin with a letter and be followed by at least one letter, digit
 * or dot, so "a" fails and "ab.1" passes.
 */
fun EditText.validateUsername(): Boolean {
    val username = this.text.toString().trim()
    return "^[a-zA-Z][a-zA-Z0-9.]+$".toRegex().matches(username)
}

fun EditText.extractText(): String {
    return this.text.toString().trim()
}

@JvmName("extractTextOf")
fun extractText(editText: EditText): String = editText.extractText()

/**
 * Counts the raw text, surrounding spaces included, unlike the trimmed extractText.
 */
fun EditText.minimumLength(length: Int): Boolean {
    return this.text.toString().length >= length
}

fun List<Any>.listToJsonString(): String {
    return Gson().toJson(this)
}

@JvmName("listToJsonStringOf")
fun listToJsonString(list: List<Any>): String = list.listToJsonString()

/**
 * ListOfJson supplies the element type, so Gson builds elements of typeClass instead of generic
 * maps.
 */
fun <T> String.jsonToList(typeClass: Class<T>): List<T> {
    return Gson().fromJson(this, ListOfJson<T>(typeClass))
}


/**
 * Returns null when the URL has no extension the platform maps to a type; for example, "doc.pdf"
 * yields "application/pdf".
 */
fun getMimeType(url: String): String? {
    var type: String? = null
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    if (extension != null) {
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
    return type
}

/**
 * Parses into the raw ResponseServer class, so a nested object payload is built as Gson's generic
 * map and not as T; the cast to ResponseServer<T> is unchecked.
 */
fun <T> String.toResponseServer(): ResponseServer<T> {
    return Gson().fromJson(this, ResponseServer::class.java) as ResponseServer<T>

}

/**
 * The error path shows the label and plays the shake animation. The non-error path sets grey text
 * and hides the label, but still keeps its space in the layout.
 */
fun TextView.setError(msg: String, isError: Boolean = true) {
    text = msg
    if (isError) {
        visibility = View.VISIBLE
        val myAnim =
            AnimationUtils.loadAnimation(MyApplication.appContext, R.anim.shake)
        startAnimation(myAnim)
    } else {
        setTextColor(ContextCompat.getColor(context, R.color.medium_grey))
        visibility = View.INVISIBLE

    }
}

@JvmName("setErrorOf")
fun setError(textView: TextView, msg: String, isError: Boolean = true) = textView.setError(msg, isError)

fun Date.toSimpleString(): String {
    // Formats with the default locale as weekday abbreviation, two-digit day, month abbreviation
    // and four-digit year.
    val simpleDateFormat = SimpleDateFormat("EEE dd MMM yyyy")
    return simpleDateFormat.format(this)
}

/**
 * Converts between the Gson and org.json models by re-parsing the serialized text.
 */
fun JsonObject.toJSONObject(): JSONObject {
    return JSONObject(this.toString())
}

/**
 * Serializes the Gson map as a LinkedHashMap, which keeps its key order.
 */
fun LinkedTreeMap<String, Any>.toJsonString(): String {
    return Gson().toJson(this, LinkedHashMap::class.java)
}

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

fun TextView.changeTextColor(color: Int) {
    this.setTextColor(ContextCompat.getColor(context, color))
}

fun View.changeBackgroundColor(color: Int) {
    this.setBackgroundColor(ContextCompat.getColor(context, color))
}


fun View.changeBackgroundTintColor(color: Int, context: Context) {
    this.backgroundTintList = ContextCompat.getColorStateList(context, color)
}

/**
 * Plays the default notification sound. Any failure, including a null application context, is
 * printed and ignored.
 */
fun playNotificationTone() {
    try {
        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val r = RingtoneManager.getRingtone(MyApplication.appContext!!, notification)
        r.play()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Maps true to 1 and false to 0.
 */
fun Boolean.toInt() = if (this) 1 else 0
