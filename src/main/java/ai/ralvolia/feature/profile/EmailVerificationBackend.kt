package ai.ralvolia.feature.profile

/**
 * Both methods suspend, so callers must run them inside a coroutine.
 */
interface EmailVerificationBackend {

    /**
     * Sends a verification code to the given email address.
     */
    suspend fun sendCode(email: String, locale: String)

    /**
     * Verifies the code.
     */
    suspend fun verify(code: String)
}
