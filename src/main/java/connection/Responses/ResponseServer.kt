package connection.Responses

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The envelope of every server reply: statusCode 200 on success, an error code otherwise, with the
 * call's own payload in data.
 */
class ResponseServer<T> {

    @SerializedName("statusCode")
    @Expose
    var statusCode: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("data")
    @Expose
    var data: T? = null

    /**
     * Gson leaves out null fields by default, so an unset statusCode, message or data is missing
     * from the JSON.
     */
    fun toJSON(): String {
        return Gson().toJson(this)
    }
}
