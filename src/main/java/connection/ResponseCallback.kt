/*
 * Result callback whose onSuccess may throw a JSON parsing exception.
 */
package connection

import org.json.JSONException

interface ResponseCallback {
    @Throws(JSONException::class)
    fun onSuccess(result: Any? = null)
    fun onFailure(result: Any? = null)
}
