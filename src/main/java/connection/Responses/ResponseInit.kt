/*
 * Gson model for the initialize, login and sign-up replies declared in Services: books, user and
 * parental control, each left null when its key is absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import model.Book
import model.ParentalControl
import model.User

class ResponseInit {

    @SerializedName("books")
    @Expose
    var books: List<Book>? = null

    @SerializedName("user")
    @Expose
    var user: User? = null

    @SerializedName("parental_control")
    @Expose
    var parentalControl: ParentalControl? = null

}
