/*
 * Builds the Retrofit client and prepares JSON request bodies for it. getRetrofit wires an OkHttp
 * client with a 10 s connect timeout, long read and write timeouts and the header interceptor.
 * addCommonParams adds device details and, when a stored user exists, its id and token;
 * addCommonParamsAndReturnBody serialises the result and logs a masked copy. convertContentToJson
 * turns ContentValues into the JSONObject those helpers take.
 */
package connection

import android.content.ContentValues
import android.text.TextUtils
import com.google.gson.Gson
import helper.LogHelper
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import model.User
import net.obtavel.edubook.MyApplication
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import utils.getAndroidDeviceId
import utils.getAppVersion
import utils.getData
import utils.getDeviceName
import utils.getDeviceOsVersion

/** HTTP Client is needed for initializing retrofit  */
fun getRetrofit(): Retrofit {
    val httpClient = OkHttpClient.Builder()
    httpClient.readTimeout(240, TimeUnit.SECONDS)
    httpClient.connectTimeout(10, TimeUnit.SECONDS)
    httpClient.writeTimeout(300, TimeUnit.SECONDS)
    httpClient.addInterceptor(AddHeadersInterceptor(commonHeaders()))

    // getProperty returns BASE_URL when the property is unset.
    return Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
        .client(httpClient.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

private fun commonHeaders(): Map<String, String> {
    val headers = LinkedHashMap<String, String>()
    headers["User-Agent"] = "Android"
    return headers
}

fun addCommonParams(jsonParams: JSONObject?): JSONObject {
    val deviceIdentifier = getAndroidDeviceId(MyApplication.appContext!!)
    val userData = getData(MyApplication.appContext!!, "data_user") as String?
    if (!TextUtils.isEmpty(userData)) {
        val user = Gson().fromJson(userData, User::class.java)
        jsonParams?.put("user_id",user?.id)
        jsonParams?.put("token", user?.token)
    }
    jsonParams?.put("os_version", getDeviceOsVersion())
    jsonParams?.put("device_name", getDeviceName())
    jsonParams?.put("device_os", "android")
    jsonParams?.put("device_identifier", deviceIdentifier)
    jsonParams?.put("version", getAppVersion())

    // A null input gets no fields and throws here, so callers must pass a JSONObject.
    return jsonParams!!
}


fun addCommonParamsAndReturnBody(jsonParams: JSONObject?): String {
    val body = addCommonParams(jsonParams)
    // the user token is masked in the logged copy
    val loggedBody = JSONObject(body.toString())
    if (loggedBody.has("token")) {
        loggedBody.put("token", "***")
    }
    LogHelper.write(" --- Http post parameters ---", loggedBody.toString())
    return body.toString()
}

fun convertContentToJson(contentValues: ContentValues?): JSONObject {
    val jsonObject = JSONObject()
    val iter = contentValues!!.valueSet().iterator()
    while (iter.hasNext()) {
        try {
            val (key, value) = iter.next()
            // A null value becomes an empty string, e.g. name=null gives "name":"", since put with
            // null would drop the key.
            jsonObject.put(key, value ?: "")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
    return jsonObject
}

private const val BASE_URL = "https://backend.example/api/"
/** Setting that points the app at another API host; unset, BASE_URL is used. */
private const val BASE_URL_PROPERTY = "edubook.api.url"
