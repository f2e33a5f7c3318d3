/*
 * Holds the code screen's input, progress flags, messages and resend countdown, and derives from
 * them whether the code can be edited or resent.
 */
package ai.ralvolia.feature.auth

/**
 * Immutable state for the code screen, including the resend cooldown.
 */
data class CodeUiState(
    val email: String,
    val purpose: CodePurpose = CodePurpose.Login,
    val code: String = "",
    val isVerifying: Boolean = false,
    val isResending: Boolean = false,
    val resendSeconds: Int = 0,
    val isOnline: Boolean = true,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val isExpired: Boolean = false,
) {
    val canEdit: Boolean get() = !isVerifying && !isExpired

    /**
     * Resend needs a connection, a countdown at or below zero, and no resend or verify running;
     * for example, resendSeconds of 5 keeps it false.
     */
    val canResend: Boolean
        get() = isOnline && resendSeconds <= 0 && !isResending && !isVerifying
}
