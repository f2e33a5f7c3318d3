/*
 * Holds the account security screen's state: optional account facts (email, verification, whether
 * a password exists), a confirm flag and an in-progress flag for each of sign-out, revoke and
 * delete, a revoked result flag and an optional error.
 */
package ai.ralvolia.feature.profile

data class AccountSecurityUiState(
    val email: String? = null,
    val emailVerified: Boolean? = null,
    val hasPassword: Boolean? = null,
    val confirmingSignOut: Boolean = false,
    val isSigningOut: Boolean = false,
    val confirmingRevoke: Boolean = false,
    val isRevoking: Boolean = false,
    val revoked: Boolean = false,
    val confirmingDelete: Boolean = false,
    val isDeleting: Boolean = false,
    val error: AccountSecurityError? = null,
) {
    /**
     * True while any account mutation is in flight (sign-out, revoke or deletion).
     */
    val isBusy: Boolean
        get() = isSigningOut || isRevoking || isDeleting
}
