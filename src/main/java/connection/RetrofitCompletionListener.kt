/*
 * Completion listener whose onFinish takes a non-null result and whose onError carries no detail.
 */
package connection

interface RetrofitCompletionListener {
    fun onFinish(result: Any)
    fun onError()
}
