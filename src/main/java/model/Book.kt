/*
 * Maps a book record to and from JSON with Gson, where each field's serialized name sets its JSON
 * key. A plain Gson() instance ignores @Expose, so every field is written. Missing keys leave the
 * defaults set by the no-argument constructor: null for most fields, and zero or false for the
 * non-null ones.
 */
package model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Book {

    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("id")
    @Expose
    var id: String? = null
    @SerializedName("author")
    @Expose
    var author: String? = null
    @SerializedName("version")
    @Expose
    var version: Double? = null
    @SerializedName("updateDate")
    @Expose
    var updateDate: Int? = null
    @SerializedName("cover")
    @Expose
    var cover: String? = null
    @SerializedName("path")
    @Expose
    var path: String? = null
    @SerializedName("isBought")
    @Expose
    var isBought: Int = 0

    /**
     * The JSON key differs from the property name, so a payload carrying "description" would leave
     * this null.
     */
    @SerializedName("book_description")
    @Expose
    var description: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null


    @SerializedName("has_new_version")
    @Expose
    var hasNewVersion: Boolean = false

    @SerializedName("group_id")
    @Expose
    var groupId: String? = null

    @SerializedName("coupon")
    @Expose
    var coupon: String? = null

    @SerializedName("offline_counter")
    @Expose
    var offlineCounter: Int = 0

    @SerializedName("current_counter")
    @Expose
    var currentCounter: Int = 0

    @SerializedName("publishingDate")
    @Expose
    var publishingDate: Int? = null

    @SerializedName("isbn")
    @Expose
    var isbn: String? = null

    @SerializedName("rentalEndDate")
    @Expose
    var rentalEndDate: Int? = null

    @SerializedName("transactionStartDate")
    @Expose
    var transactionStartDate: Int? = null

    /**
     * Unlike the Int counters, this count arrives and is kept as a string.
     */
    @SerializedName("NumberOfDownloads")
    @Expose
    var numberOfDownloads: String? = null

    @SerializedName("publisher")
    @Expose
    var publisher: String? = null

    @SerializedName("size")
    @Expose
    var size: String? = null

    @SerializedName("releaseNote")
    @Expose
    var releaseNote: String? = null

    @SerializedName("publishOnWindowsApp")
    @Expose
    var publishOnWindowsApp: String? = null

    fun toJSON(): String {
        return Gson().toJson(this)
    }


    /**
     * As a member extension this is callable only where a Book receiver is in scope, and it parses
     * into the runtime class of that enclosing Book.
     */
    fun String.toBook(): Book {
        return Gson().fromJson(this, this@Book::class.java)
    }
}
