/*
 * Calls revokeOtherSessions and records the outcome in the shared state: success clears isRevoking
 * and sets revoked, while other exceptions clear it and store mapped error text.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Runs the revoke-other-sessions call behind the working/error flags. There is no local
 * navigation.
 */
internal suspend fun revokeOtherSessionsAction(
        session: AuthSession,
        errorText: ErrorText,
        state: MutableState<AccountSecurityUiState>,
) {
  try {
    session.revokeOtherSessions()
    state.value = state.value.copy(isRevoking = false, revoked = true)
  } catch (e: CancellationException) {
    // This catch must precede the general one because CancellationException is itself an
    // Exception; rethrowing keeps cancellation propagating after the flag is cleared.
    state.value = state.value.copy(isRevoking = false)
    throw e
  } catch (e: Exception) {
    state.value =
        state.value.copy(
            isRevoking = false,
            error = AccountSecurityError.Message(errorText.of(e)),
        )
  }
}
