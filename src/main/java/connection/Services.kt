/*
 * Retrofit interface for the POST endpoints under AppApi. Each takes a ready-made RequestBody and
 * returns a Call that wraps its reply in ResponseServer. The paths have no leading slash, so they
 * resolve against the base URL's api path set in getRetrofit. Nothing is sent until the Call is
 * executed or enqueued.
 */
package connection

import connection.Responses.ResponseBooks
import connection.Responses.ResponseInit
import connection.Responses.ResponseParentControl
import connection.Responses.ResponseServer
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface Services {

    /**
     * Initialize, Login and SignUp share the ResponseInit payload type.
     */
    @POST("AppApi/Initialize")
    fun userInitializeCall(@Body body: RequestBody): Call<ResponseServer<ResponseInit?>>

    @POST("AppApi/Logout")
    fun userLogoutCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

    @POST("AppApi/Login")
    fun userLoginCall(@Body body: RequestBody): Call<ResponseServer<ResponseInit?>>

    @POST("AppApi/SignUp")
    fun userSignupCall(@Body body: RequestBody): Call<ResponseServer<ResponseInit?>>

    /**
     * All three parental-control calls decode into ResponseParentControl.
     */
    @POST("AppApi/UpdateParentControlSettings")
    fun updateParentControlCall(@Body body: RequestBody): Call<ResponseServer<ResponseParentControl?>>

    @POST("AppApi/SetParentAccount")
    fun setParentControlCall(@Body body: RequestBody): Call<ResponseServer<ResponseParentControl?>>

    @POST("AppApi/ParentLogin")
    fun parentControlLoginCall(@Body body: RequestBody): Call<ResponseServer<ResponseParentControl?>>

    /**
     * Calls typed Any? bind their payload to no model class.
     */
    @POST("AppApi/BookPassword")
    fun getBookPasswordCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

    /**
     * Exchange and decommission both decode into ResponseBooks, declared without the nullable
     * marker the other payload types carry.
     */
    @POST("AppApi/ExchangeCoupons")
    fun exchangeCouponCall(@Body body: RequestBody): Call<ResponseServer<ResponseBooks>>

    @POST("AppApi/ValidateDownloadBook")
    fun validateBookCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

    @POST("AppApi/DownloadBook")
    fun downloadBookCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

    @POST("AppApi/CouponPassword")
    fun getCouponsPasswordCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

    @POST("AppApi/DecommissionCoupon")
    fun decommissionCouponCall(@Body body: RequestBody): Call<ResponseServer<ResponseBooks>>

    @POST("AppApi/BookStoreURL")
    fun getBookStoreCall(@Body body: RequestBody): Call<ResponseServer<Any?>>

}
