/*
 * Cancels the OkHttp call whenever invoked, ignoring the given cause.
 */
package ai.ralvolia.network

import okhttp3.Call

internal class CancelCallOnCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
