package ai.ralvolia.feature.auth

import ai.ralvolia.network.models.EmailCodeScene

/**
 * The seam through which the auth flow reaches the account backend.
 */
interface AuthFlowBackend {
    /**
     * Returns nothing, so any failure has to reach the caller as a thrown error.
     */
    suspend fun updateDisplayName(displayName: String)

    /** Sends an email code for the given [scene]. */
    suspend fun sendCode(email: String, scene: EmailCodeScene, locale: String)
    /** Verifies the code; the result comes straight from the session's email-code login. */
    suspend fun verifyCode(email: String, code: String): Boolean
    suspend fun loginWithPassword(email: String, password: String)
    suspend fun resetPassword(email: String, code: String, password: String)
    /**
     * Takes neither email nor code, unlike resetPassword.
     */
    suspend fun setPassword(password: String)
}
