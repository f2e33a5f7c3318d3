package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusStore

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.drop

suspend fun collectCloudSessions(
    model: FocusTabModel,
    store: FocusStore,
    currentTitle: State<String?>,
    currentSessionId: State<String?>,
    currentOnClearLinkedTodo: State<() -> Unit>,
) {
    store.session
        .drop(1)
        .collect {
            applyCloudSession(model, store, currentTitle, currentSessionId, currentOnClearLinkedTodo)
        }
}

private fun applyCloudSession(
    model: FocusTabModel,
    store: FocusStore,
    currentTitle: State<String?>,
    currentSessionId: State<String?>,
    currentOnClearLinkedTodo: State<() -> Unit>,
) {
    // The State wrappers are read at call time, so each update uses the latest title, id and
    // callback.
    model.applyCloudSession(
        session = store.session.value,
        remainingSeconds = store.remainingSeconds(),
        linkedTodoTitle = currentTitle.value,
        linkedSessionId = currentSessionId.value,
        onClearLinkedTodo = { currentOnClearLinkedTodo.value() },
    )
}
