package ai.ralvolia.feature.profile

/**
 * Set/change-password form state. An account without a password sets one without a current
 * password.
 */
data class AccountPasswordUiState(
        val hasPassword: Boolean = false,
        val currentPassword: String = "",
        val newPassword: String = "",
        val confirmPassword: String = "",
        val isVisible: Boolean = false,
        val isSaving: Boolean = false,
        /** Already-mapped, human-readable save-error text, or null. */
        val errorMessage: String? = null,
) {
  /** The form is complete and valid; save may be attempted. */
  val canSave: Boolean
    get() {
      // Blocks a second submit while a save is already in flight.
      if (isSaving) return false
      // The minimum length is eight, counted as String.length.
      if (newPassword.length < MINIMUM_ACCOUNT_PASSWORD_LENGTH) return false
      if (confirmPassword != newPassword) return false
      // Only an account that already has a password must supply the current one; a first-time set
      // skips it.
      if (hasPassword && currentPassword.isEmpty()) return false
      return true
    }

  /**
   * True once the confirmation field has content that is not a prefix of the new password, for
   * immediate inline feedback before the user presses save. Shown only as a live hint; [canSave]
   * enforces the full match regardless, so a user who never sees this cannot submit a
   * mismatched pair.
   */
  val showsMismatch: Boolean
    get() = confirmPassword.isNotEmpty() && !newPassword.startsWith(confirmPassword)
}
