/*
 * Carries the parent-control flags, which default to false, and converts them to and from JSON
 * with Gson, using the snake_case keys set by @SerializedName.
 */
package model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ParentalControl {

    @SerializedName("parent_username")
    @Expose
    var parentUsername: String? = null
    @SerializedName("is_parent_control_enabled")
    @Expose
    var isParentControlEnabled: Boolean = false
    @SerializedName("is_signout_enabled")
    @Expose
    var isSignoutEnabled: Boolean = false

    fun toJSON(): String {
        return Gson().toJson(this)
    }


    /**
     * Being a member extension, this needs an existing ParentalControl in scope to call it.
     */
    fun String.toParentalControl(): ParentalControl {
        return Gson().fromJson(this, ParentalControl::class.java)
    }
}
