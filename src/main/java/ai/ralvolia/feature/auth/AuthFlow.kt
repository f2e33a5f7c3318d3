package ai.ralvolia.feature.auth

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.appcore.authErrorCode
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.models.EmailCodeScene

/** Adapts an [AuthSession] to the [AuthFlowBackend] contract, discarding session results. */
fun AuthSession.asFlowBackend(): AuthFlowBackend = object : AuthFlowBackend {
    // Whatever the session call returns is dropped. Callers see only completion or a thrown error.
    override suspend fun sendCode(email: String, scene: EmailCodeScene, locale: String) {
        this@asFlowBackend.sendEmailCode(email, scene, locale)
    }
    override suspend fun verifyCode(email: String, code: String): Boolean =
        this@asFlowBackend.loginWithEmailCode(email, code)
    override suspend fun loginWithPassword(email: String, password: String) {
        this@asFlowBackend.loginWithEmail(email, password)
    }
    override suspend fun resetPassword(email: String, code: String, password: String) {
        this@asFlowBackend.resetPassword(email, code, password)
    }
    override suspend fun updateDisplayName(displayName: String) {
        this@asFlowBackend.updateDisplayName(displayName)
    }
    override suspend fun setPassword(password: String) {
        this@asFlowBackend.setPassword(password)
    }
}

/**
 * Maps thrown auth errors to user-facing words:
 *  - errors with a recognized auth error code funnel through [errorText];
 *  - an unauthorized password login → the invalid-credentials words;
 *  - timeout → [errorText]; transport → [network]; else [generic].
 */
fun authErrorMessage(
    error: Throwable,
    action: AuthAction,
    errorText: ErrorText,
    generic: String,
    network: String,
): String = when {
    // Checked first, so an error carrying a recognized auth code keeps its specific words even
    // when it is also Unauthorized or TimedOut.
    error.authErrorCode != null -> errorText.of(error)
    // Only password login turns an Unauthorized without a recognized code into invalid-credentials
    // words. Other actions fall through to generic.
    error is ApiError.Unauthorized && action == AuthAction.PasswordLogin ->
        errorText.of(ApiError.Unauthorized(null, "invalid_credentials"))
    error is ApiError.TimedOut -> errorText.of(error)
    error is ApiError.Transport -> network
    else -> generic
}
