package ai.ralvolia.network

/**
 * Typed failure of an API call.
 *
 * @property isUnauthorized true for [Unauthorized].
 * @property statusCode the HTTP status; null when none applies
 *   ([InvalidUrl], [InvalidResponse], [TimedOut], [Transport], [Decoding]).
 */
sealed class ApiError(message: String) : Exception(message) {
    /** The requested URL could not be constructed. */
    class InvalidUrl : ApiError("Invalid request URL")

    /** The response was not a usable HTTP response. It carries no status. */
    class InvalidResponse : ApiError("Invalid server response")

    /**
     * A failed HTTP response with [status]. [serverMessage], when present,
     * becomes the message; [directUpload] marks a failed direct upload.
     */
    class Http(
        val status: Int,
        val serverMessage: String?,
        val directUpload: Boolean = false,
    ) : ApiError(
            serverMessage ?: if (directUpload) {
                "Direct upload failed ($status)"
            } else {
                "Request failed ($status)"
            },
        )

    /**
     * A typed backend error: the [status], the error [code], the optional
     * [serverMessage], and an optional [retryAfterSeconds].
     */
    class Server(
        val status: Int,
        val code: String,
        val serverMessage: String?,
        val retryAfterSeconds: Int? = null,
    ) : ApiError(serverMessage ?: "Request failed ($status)")

    /** A bearer-protected call was rejected as unauthorized. */
    class Unauthorized(
        val serverMessage: String?,
        val code: String? = null,
    ) : ApiError(serverMessage ?: "Unauthorized")

    /** The request exceeded the configured timeout. */
    class TimedOut : ApiError("Request timed out")

    /** A transport-level failure described by [detail]. */
    class Transport(
        val detail: String,
    ) : ApiError(detail)

    /** The response body could not be decoded; [detail] describes the failure. */
    class Decoding(
        val detail: String,
    ) : ApiError("Decoding failed: $detail")

    /** The HTTP status carried by this error, or null when there is none. */
    val statusCode: Int?
        get() = when (this) {
            is Http -> status
            is Server -> status
            is Unauthorized -> 401
            is InvalidUrl, is InvalidResponse, is Transport, is TimedOut, is Decoding -> null
        }

    /** True when this error is an authorization failure ([Unauthorized]). */
    val isUnauthorized: Boolean get() = this is Unauthorized

    /** Safe diagnostic description: never a message, body, or payload. */
    override fun toString(): String = when (this) {
        is InvalidUrl -> "ApiError.InvalidUrl"
        is InvalidResponse -> "ApiError.InvalidResponse"
        is Http -> "ApiError.Http(status=$status)"
        is Server -> "ApiError.Server(status=$status, code=$code)"
        is Unauthorized -> {
            // Only the code is shown here. serverMessage never appears, as in every other case.
            if (code != null) "ApiError.Unauthorized(code=$code)" else "ApiError.Unauthorized"
        }
        is TimedOut -> "ApiError.TimedOut"
        is Transport -> "ApiError.Transport"
        is Decoding -> "ApiError.Decoding"
    }
}
