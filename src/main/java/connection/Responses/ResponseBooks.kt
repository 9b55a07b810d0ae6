/*
 * Gson model for replies that carry a book list under the books key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import model.Book

class ResponseBooks {

    @SerializedName("books")
    @Expose
    var books: List<Book>? = null

}
