/*
 * Adds a fixed set of headers to each request passing through it, logs the URL and status code,
 * and hands back a response whose body is rebuilt before the converter reads it. A successful body
 * is read fully into a string for logging, so it has to be recreated from that string for later
 * readers.
 */
package connection

import connection.Responses.ResponseServer
import helper.LogHelper
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

internal class AddHeadersInterceptor(val headers: Map<String, String>) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        val orgRequest = chain?.request()
        val requestBuilder = orgRequest?.newBuilder()

        // header() replaces any existing value under the same name, so a map entry overrides a
        // header already on the request.
        for (key in headers.keys) {
            requestBuilder?.header(key, headers[key])
        }

        // Method and body are copied from the original, so the rebuilt request keeps the same verb
        // and payload.
        val requestWithHeaders = requestBuilder?.method(orgRequest!!.method(), orgRequest.body())?.build()
        val response = chain?.proceed(requestWithHeaders)!!
        LogHelper.write("-- http link --", requestWithHeaders?.url()?.url().toString())
        LogHelper.write("-- http code --", response?.code().toString())
        // Successful responses pass through with their body size logged; any other
        // response gets its body replaced by an empty ResponseServer as JSON.
        if (response.isSuccessful) {
            // string() consumes the body stream, which is why a new ResponseBody is built from the
            // same content below.
            val content = response.body()?.string()
            LogHelper.write("-- response  --", "${content!!.length} chars")
            return response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), content)).build()
        } else {
            val serverResponse = ResponseServer<Any>()
            response.body()?.close()
            return response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), serverResponse.toJSON())).build()
        }
    }
}
