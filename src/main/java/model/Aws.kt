/*
 * Holds four string settings and converts them to and from JSON through Gson reflection.
 */
package model

import com.google.gson.Gson

class Aws (var accessKey: String , var secretKey: String, var bucketName: String, var bookPath: String) {

    fun toJSON(): String {
        return Gson().toJson(this)
    }


    fun String.toAws(): Aws {
        return Gson().fromJson(this, this@Aws::class.java)
    }
}
