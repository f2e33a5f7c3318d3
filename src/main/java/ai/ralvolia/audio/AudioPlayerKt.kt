/*
 * Finds the HTTP status of a playback failure by walking the exception and its causes for an
 * invalid response code.
 */
@file:JvmName("AudioPlayerKt")

package ai.ralvolia.audio

import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource

@OptIn(UnstableApi::class)
internal fun PlaybackException.httpStatus(): Int? {
    var error: Throwable? = this
    while (error != null) {
        if (error is HttpDataSource.InvalidResponseCodeException) {
            return error.responseCode
        }
        error = error.cause
    }
    // Null when no cause is an HTTP response-code error.
    return null
}
