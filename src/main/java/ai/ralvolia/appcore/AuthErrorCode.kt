package ai.ralvolia.appcore

/**
 * Named recoverable auth/provisioning codes the API returns inside an error envelope, recognized by
 * stable code rather than HTTP status alone.
 */
object AuthErrorCode {
    /**
     * The server's codes must match these strings exactly. A new code must also be added to all,
     * or authErrorCode returns null for it.
     */
    const val INVALID_CODE = "invalid_code"
    const val CODE_EXPIRED = "code_expired"
    const val TOO_MANY_ATTEMPTS = "too_many_attempts"
    const val RATE_LIMITED = "rate_limited"
    const val INVALID_CREDENTIALS = "invalid_credentials"
    const val ACCOUNT_DISABLED = "account_disabled"
    const val EMAIL_IN_USE = "email_in_use"
    const val INVALID_REQUEST = "invalid_request"
    const val TOKEN_REVOKED = "token_revoked"
    const val PASSWORD_REQUIRED = "password_required"

    /** The set of recognized codes, for a fast membership check. */
    val all: Set<String> = setOf(
        INVALID_CODE, CODE_EXPIRED, TOO_MANY_ATTEMPTS, RATE_LIMITED,
        INVALID_CREDENTIALS, ACCOUNT_DISABLED, EMAIL_IN_USE, INVALID_REQUEST,
        TOKEN_REVOKED, PASSWORD_REQUIRED,
    )
}
