/*
 * Bridges OkHttp's asynchronous callback into a suspended coroutine, resuming it with the
 * IOException or with the result of read.
 */
package ai.ralvolia.network

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ExecuteCallback<T>(
    private val continuation: CancellableContinuation<T>,
    private val read: (Response) -> T,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response after read, and runCatching turns a throw from read into an
        // exceptional resume.
        continuation.resumeWith(runCatching { response.use { read(it) } })
    }
}
