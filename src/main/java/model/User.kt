/*
 * Gson model of the account's id and token; toJSON serializes it back to a JSON string.
 */
package model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User {

    @SerializedName("id")
    @Expose
    var id: String? = null
    @SerializedName("token")
    @Expose
    var token: String? = null

    fun toJSON(): String {
        return Gson().toJson(this)
    }
}
