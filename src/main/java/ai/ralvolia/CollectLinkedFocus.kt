package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

// Clears the linked focus whenever the signed-in user id changes after the first value.
suspend fun collectLinkedFocus(
    environment: AppEnvironment,
    linkedFocusTitle: MutableState<String?>,
    linkedFocusSessionId: MutableState<String?>
) {
    environment.auth.user
        .map { it?.id }
        .distinctUntilChanged()
        .drop(1)
        .collect {
            linkedFocusTitle.value = null
            linkedFocusSessionId.value = null
        }
}
