/*
 * Wraps backend endpoints as asynchronous methods that turn a ContentValues map into a request
 * body, send it through one shared Retrofit service and report the outcome to a ResponseCallback.
 * Every method follows the same path: convertContentToJson, then addCommonParamsAndReturnBody,
 * then getRequestJsonBody, then the matching Services call with enqueue. Any HTTP response,
 * including error statuses, is delivered through onSuccess as a ResponseServer read either from
 * the body or from the error body. Only failures Retrofit raises itself, such as a lost
 * connection, reach onFailure. The only shared state is the Services proxy, built once when the
 * object is first used, and no method returns its Call, so requests cannot be cancelled from here.
 */
package connection

import android.content.ContentValues

import connection.Responses.ResponseBooks
import connection.Responses.ResponseInit
import connection.Responses.ResponseParentControl
import connection.Responses.ResponseServer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import utils.getRequestJsonBody
import utils.toResponseServer

/**
 * As a Kotlin object there is one instance for the process, so every method is called as
 * ServiceClient.name(...) and all of them share the same service proxy.
 */
object ServiceClient {
    /**
     * Created during object initialization on first access to ServiceClient; if getRetrofit() or
     * create throws here, that first access fails instead of any single request.
     */
    private val services = getRetrofit().create(Services::class.java)

    /**
     * postParameters may be null and is handed to convertContentToJson unchanged, so how a null
     * map becomes a body depends on that helper. onFailure gets no message here, while the login,
     * signup, parent-control and coupon methods pass t?.message.
     */
    fun userInitializeCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        // Each run makes the previous stage's result the receiver of the next, so the three
        // helpers run strictly in order: map to JSON, common parameters added, then the final
        // request body.
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        // enqueue returns at once and the callback runs later, so the caller has no result when
        // this method returns and must react only inside the ResponseCallback.
        services.userInitializeCall(body).enqueue(object : Callback<ResponseServer<ResponseInit?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseInit?>>?,
                responseServer: Response<ResponseServer<ResponseInit?>>?
            ) {
                // Retrofit fills body() only for successful responses; for a status such as 400 or
                // 500 it is null and the payload sits in errorBody instead.
                var result = responseServer?.body()

                if (result == null) {
                    // Error bodies are parsed with toResponseServer so server-reported errors
                    // arrive in the same ResponseServer shape as successes. string() consumes the
                    // error stream, so it can be read only once per response, and if there is no
                    // error body either, result stays null.
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                // onSuccess runs for every HTTP response, so callers must inspect the
                // ResponseServer, or handle null, to tell success from a server error; for example
                // a 401 with a JSON error body arrives here parsed, not in onFailure.
                responseCallback.onSuccess(result)
            }

            // Reached when Retrofit cannot get or process a response, for example with no network
            // or a timeout; the Throwable is dropped in this method.
            override fun onFailure(call: Call<ResponseServer<ResponseInit?>>?, t: Throwable?) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Same request pipeline and response handling as userInitializeCall, with the same
     * ResponseServer<ResponseInit?> shape, but sent to services.userLoginCall.
     */
    fun userLoginCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.userLoginCall(body).enqueue(object : Callback<ResponseServer<ResponseInit?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseInit?>>?,
                responseServer: Response<ResponseServer<ResponseInit?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseInit?>>?, t: Throwable?) {
                // The message may still be null, since both t and its message are nullable.
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * Identical to userLoginCall apart from the endpoint, and it also forwards the failure
     * message.
     */
    fun userSignupCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.userSignupCall(body).enqueue(object : Callback<ResponseServer<ResponseInit?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseInit?>>?,
                responseServer: Response<ResponseServer<ResponseInit?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseInit?>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * The parent-control methods share the ResponseServer<ResponseParentControl?> result type and
     * forward t?.message on failure.
     */
    fun setParentControlCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.setParentControlCall(body).enqueue(object : Callback<ResponseServer<ResponseParentControl?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseParentControl?>>?,
                responseServer: Response<ResponseServer<ResponseParentControl?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseParentControl?>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * Same pattern as setParentControlCall, sent to services.parentControlLoginCall.
     */
    fun parentControlLoginCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.parentControlLoginCall(body).enqueue(object :
            Callback<ResponseServer<ResponseParentControl?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseParentControl?>>?,
                responseServer: Response<ResponseServer<ResponseParentControl?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseParentControl?>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * Same pattern as setParentControlCall, sent to services.updateParentControlCall.
     */
    fun updateParentControlCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.updateParentControlCall(body).enqueue(object :
            Callback<ResponseServer<ResponseParentControl?>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseParentControl?>>?,
                responseServer: Response<ResponseServer<ResponseParentControl?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseParentControl?>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * Coupon exchange and decommission use ResponseServer<ResponseBooks>, whose type argument is
     * not nullable, unlike the other typed calls in this object.
     */
    fun exchangeCouponCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.exchangeCouponCall(body).enqueue(object : Callback<ResponseServer<ResponseBooks>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseBooks>>?,
                responseServer: Response<ResponseServer<ResponseBooks>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseBooks>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * Same as exchangeCouponCall apart from the endpoint called.
     */
    fun decommissionCouponCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.decommissionCouponCall(body).enqueue(object : Callback<ResponseServer<ResponseBooks>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseBooks>>?,
                responseServer: Response<ResponseServer<ResponseBooks>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseBooks>>?, t: Throwable?) {
                responseCallback.onFailure(t?.message)
            }
        })
    }

    /**
     * The method name differs from the service method it calls, userLogoutCall, so search by that
     * name when tracing the endpoint.
     */
    fun logoutCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        // The payload type is Any?, so no specific response class is used for the data and callers
        // get whatever the converter produced.
        services.userLogoutCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                // Failures report no message, the same as userInitializeCall.
                responseCallback.onFailure()
            }
        })
    }

    /**
     * From here to the end, each method uses ResponseServer<Any?> and calls onFailure without a
     * message, the same as logoutCall.
     */
    fun getCouponsPasswordCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.getCouponsPasswordCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Same pattern as getCouponsPasswordCall, sent to services.getBookPasswordCall.
     */
    fun getBookPasswordCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.getBookPasswordCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Calls services.downloadBookCall, whose name differs from this method's own name.
     */
    fun downloadBookInfoCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        // The extra closing parenthesis on its own line below only ends the enqueue argument list;
        // behaviour matches the other methods.
        services.downloadBookCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                responseCallback.onFailure()
            }
        }
        )
    }

    /**
     * Same pattern as downloadBookInfoCall, sent to services.getBookStoreCall.
     */
    fun getBookStoreCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        services.getBookStoreCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                responseCallback.onFailure()
            }
        }
        )
    }

    /**
     * Named without the Call suffix, but it follows the same pattern and calls
     * services.validateBookCall.
     */
    fun validateBook(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val body = convertContentToJson(postParameters).run {
            addCommonParamsAndReturnBody(this)
        }.run {
            getRequestJsonBody(this)
        }

        // As everywhere else, a rejected validation with an HTTP error status reaches onSuccess
        // with the parsed error body, not onFailure.
        services.validateBookCall(body).enqueue(object : Callback<ResponseServer<Any?>> {
            override fun onResponse(
                call: Call<ResponseServer<Any?>>?,
                responseServer: Response<ResponseServer<Any?>>?
            ) {
                var result = responseServer?.body()

                if (result == null) {
                    result = responseServer?.errorBody()?.string()?.toResponseServer()
                }

                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any?>>?, t: Throwable?) {
                // As in the other Any? calls, the Throwable is discarded, so callers cannot tell a
                // timeout from a lost connection.
                responseCallback.onFailure()
            }
        }
        )
    }
}
