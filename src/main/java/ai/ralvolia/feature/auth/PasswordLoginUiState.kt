package ai.ralvolia.feature.auth

/**
 * State for the password sign-in screen.
 */
data class PasswordLoginUiState(
    val email: String = "",
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    val isBusy: Boolean = false,
    val isOnline: Boolean = true,
    val errorMessage: String? = null,
    /** A neutral notice, kept apart from [errorMessage]. */
    val notice: String? = null,
) {
    /**
     * Any non-empty password is accepted here. The 8-character minimum applies only when setting
     * one.
     */
    val canSubmit: Boolean
        get() = isOnline && !isBusy && looksLikeEmail(email) && password.isNotEmpty()
}
