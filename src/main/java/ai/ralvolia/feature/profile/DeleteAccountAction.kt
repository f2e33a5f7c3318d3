package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Runs the account-deletion call and then leaves via [onSignedOut]. [onSignedOut] is not called
 * unless the server confirms the deletion.
 */
internal suspend fun deleteAccountAction(
        session: AuthSession,
        onSignedOut: () -> Unit,
        errorText: ErrorText,
        state: MutableState<AccountSecurityUiState>,
) {
  try {
    session.deleteAccount()
    // Server confirmed deletion; clear the flag and any error, then leave.
    state.value = state.value.copy(isDeleting = false, error = null)
    // Runs only after deleteAccount returns; a throw here lands in the catch branches below.
    onSignedOut()
  } catch (e: CancellationException) {
    // Cancellation leaves the error untouched and rethrows.
    state.value = state.value.copy(isDeleting = false)
    throw e
  } catch (e: Exception) {
    // Other failures keep the user here with the mapped deletion error.
    state.value =
        state.value.copy(
            isDeleting = false,
            error = accountDeletionError(e, errorText),
        )
  }
}
