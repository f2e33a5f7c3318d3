/*
 * Holds the new-password form's entries and flags, deriving whether saving is allowed and whether
 * a mismatch hint shows.
 */
package ai.ralvolia.feature.auth

/**
 * State for the new-password screen.
 */
data class NewPasswordUiState(
    val password: String = "",
    val passwordConfirmation: String = "",
    val isPasswordVisible: Boolean = false,
    val isSaving: Boolean = false,
    val isOnline: Boolean = true,
    val errorMessage: String? = null,
) {
    /**
     * Unlike NewAccountUiState, a password is mandatory here: it must reach
     * MINIMUM_PASSWORD_LENGTH and equal the confirmation exactly.
     */
    val canSave: Boolean
        get() = isOnline && !isSaving && password.length >= MINIMUM_PASSWORD_LENGTH &&
            passwordConfirmation == password

    /** Whether the confirmation disagrees with the password. */
    val showsMismatch: Boolean
        get() = passwordConfirmationMismatch(password, passwordConfirmation)
}
