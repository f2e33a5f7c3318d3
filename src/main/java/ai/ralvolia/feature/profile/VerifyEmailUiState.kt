package ai.ralvolia.feature.profile

/** State for email verification. */
data class VerifyEmailUiState(
    val email: String,
    val phase: VerifyEmailPhase = VerifyEmailPhase.Code,
    val code: String = "",
    val isVerifying: Boolean = false,
    val isResending: Boolean = false,
    val resendSeconds: Int = 0,
    val isExpired: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
) {
    /** Resend is allowed once the cooldown has elapsed and no request is in flight. */
    val canResend: Boolean get() = resendSeconds <= 0 && !isResending && !isVerifying
}
