/*
 * Gson model for the three parental-control endpoints, read from the parental_control key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import model.ParentalControl

class ResponseParentControl {

    @SerializedName("parental_control")
    @Expose
    var parentalControl: ParentalControl? = null

}
