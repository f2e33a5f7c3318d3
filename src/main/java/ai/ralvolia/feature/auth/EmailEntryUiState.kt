package ai.ralvolia.feature.auth

/**
 * State for the email-entry start screen.
 */
data class EmailEntryUiState(
    val email: String = "",
    val isSending: Boolean = false,
    val isOnline: Boolean = true,
    val errorMessage: String? = null,
    /** Whether the password branch is preferred. */
    val prefersPassword: Boolean = false,
) {
    /**
     * Continuing needs a connection, no send in flight and an address passing looksLikeEmail,
     * unlike canUsePassword.
     */
    val canContinue: Boolean
        get() = isOnline && !isSending && looksLikeEmail(email)

    /** Only blocked while another attempt is in flight. */
    val canUsePassword: Boolean
        get() = !isSending
}
