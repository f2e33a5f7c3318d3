/*
 * Holds the reset form's email, progress, connectivity and error flags.
 */
package ai.ralvolia.feature.auth

/** State for the forgotten-password screen. */
data class ForgotPasswordUiState(
    val email: String = "",
    val isSending: Boolean = false,
    val isOnline: Boolean = true,
    val errorMessage: String? = null,
) {
    /**
     * False when offline, mid-send, or when looksLikeEmail rejects the email.
     */
    val canSend: Boolean
        get() = isOnline && !isSending && looksLikeEmail(email)
}
