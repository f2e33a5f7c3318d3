package ai.ralvolia.feature.auth

/**
 * State for the new-account completion.
 */
data class NewAccountUiState(
    val displayName: String = "",
    val password: String = "",
    val passwordConfirmation: String = "",
    val isPasswordVisible: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
) {
    /** Something is entered: a non-blank name, a password of at least 8 characters, or both. */
    val canSave: Boolean
        get() {
            // No second save while one is already in flight.
            if (isSaving) return false
            val hasName = displayName.isNotBlank()
            val hasPassword = password.isNotEmpty()
            if (!hasName && !hasPassword) return false
            // The 8-character minimum applies only when a password is entered, so a name alone can
            // be saved.
            if (hasPassword && password.length < MINIMUM_PASSWORD_LENGTH) return false
            // An empty password still needs an empty confirmation, so a stray confirmation blocks
            // saving.
            return passwordConfirmation == password
        }

    /** Whether the confirmation disagrees with the password. */
    val showsMismatch: Boolean
        get() = passwordConfirmationMismatch(password, passwordConfirmation)
}
