package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import androidx.compose.runtime.MutableState

/**
 * Signs the account out and then calls [onSignedOut]. The signing-out flag is cleared in every
 * case; failures propagate to the caller.
 */
internal suspend fun signOutAction(
        session: AuthSession,
        onSignedOut: () -> Unit,
        state: MutableState<AccountSecurityUiState>,
) {
  try {
    session.signOut()
  } catch (e: Throwable) {
    state.value = state.value.copy(isSigningOut = false)
    throw e
  }
  try {
    onSignedOut()
  } catch (e: Throwable) {
    state.value = state.value.copy(isSigningOut = false)
    throw e
  }
  // Reached only when both steps succeed.
  state.value = state.value.copy(isSigningOut = false)
}
