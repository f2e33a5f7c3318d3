package ai.ralvolia.audio

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Retry policy for audio tracks that gives up immediately on invalid HTTP response codes,
 * while delegating all other error types to `DefaultLoadErrorHandlingPolicy`'s default retry logic.
 */
@OptIn(UnstableApi::class)
internal object NoHttpStatusRetryPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        if (loadErrorInfo.exception is HttpDataSource.InvalidResponseCodeException) {
            // C.TIME_UNSET marks the error as not retryable, so a bad HTTP status fails the load
            // at once instead of repeating the same request.
            C.TIME_UNSET
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
}
