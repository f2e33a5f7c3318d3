@file:JvmName("AuthErrorCodeKt")

package ai.ralvolia.appcore

import ai.ralvolia.network.ApiError

/** Extracts a recognized [AuthErrorCode] from an API error, or null when there is none. */
val Throwable.authErrorCode: String?
    get() {
        val code = when (this) {
            is ApiError.Server -> code
            is ApiError.Unauthorized -> code
            else -> null
        }
        // An unlisted code gives null, the same result as an error that is not from the API.
        return code?.takeIf { it in AuthErrorCode.all }
    }

/** The advisory Retry-After seconds for a rate-limited error, or null when absent/not applicable. */
val Throwable.retryAfterSeconds: Int?
    get() = (this as? ApiError.Server)?.takeIf { it.code == AuthErrorCode.RATE_LIMITED }?.retryAfterSeconds
