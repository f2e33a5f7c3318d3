package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.VoiceTodo
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TodoEditSheetContent(
    item: MemoItem?,
    draftState: MutableState<TodoEditDraft>,
    scope: CoroutineScope,
    sheetState: SheetState,
    environment: AppEnvironment,
    store: MemoStore,
    onDismiss: () -> Unit,
) {
    TodoEditContent(
        isNew = item == null,
        draft = draftState.value,
        onChange = { draftState.value = it },
        onCancel = { scope.hideThen(sheetState, onDismiss) },
        onSave = {
            val edited = draftState.value
            if (item != null) {
                // Prefer the store's current copy so date and done state are not overwritten.
                val base = store.memos.value.firstOrNull { it.id == item.id } ?: item
                // Only title, content and priority come from the draft; id, date and done come
                // from the store's copy, or from the passed item if the store no longer holds it.
                val updated = MemoItem(
                    id = base.id, title = edited.title, content = edited.content,
                    date = base.date, done = base.done, priority = edited.priority.rawValue,
                )
                // The write runs on the environment scope rather than the sheet's scope, so it is
                // not tied to the scope that hides the sheet.
                environment.scope.launch { store.updateMemo(updated) }
            } else {
                environment.scope.launch { store.addMemo(edited) }
            }
            scope.hideThen(sheetState, onDismiss)
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun TodoVoiceReviewSheetContent(
    todosState: MutableState<List<VoiceTodo>>,
    selectedState: MutableState<Set<String>>,
    scope: CoroutineScope,
    sheetState: SheetState,
    environment: AppEnvironment,
    store: MemoStore,
    onDismiss: () -> Unit,
) {
    TodoVoiceReviewContent(
        todos = todosState.value,
        selectedIds = selectedState.value,
        onToggle = { id ->
            selectedState.value =
                if (selectedState.value.contains(id)) selectedState.value - id else selectedState.value + id
        },
        onCancel = { scope.hideThen(sheetState, onDismiss) },
        onConfirm = {
            val selected = todosState.value.filter { it.id in selectedState.value }
            environment.appendSelectedTodos(store, selected)
            scope.hideThen(sheetState, onDismiss)
        },
        modifier = Modifier.fillMaxSize(),
    )
}

private fun AppEnvironment.appendSelectedTodos(store: MemoStore, selected: List<VoiceTodo>) {
    // An empty selection returns before any store call is launched.
    if (selected.isEmpty()) return
    val items = selected.map { vt ->
        // Prefix the title with the spoken time unless it already starts with it.
        val prefix = vt.time?.takeIf { it.isNotEmpty() }
        // Example: time "9:00" and title "Call" give "9:00 Call", while title "9:00 Call" stays
        // unchanged. A null or empty time adds no prefix.
        val title = if (prefix != null && !vt.title.startsWith(prefix)) "$prefix ${vt.title}" else vt.title
        MemoItem.newLocal(
            title = title, content = vt.content ?: "",
            date = vt.date ?: "", priority = vt.priority,
        )
    }
    // The whole batch goes to the store in a single append call.
    scope.launch { store.appendVoiceTodos(items) }
}

private fun MutableState<Boolean>.dismissPermissionAndOpenSettings(context: Context) {
    value = false
    openAppSettings(context)
}

/** Modal bottom sheet whose content is padded above the IME. */
@Composable
private fun TodoSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RalvoliaTheme.colors.background,
    ) { Box(modifier = Modifier.imePadding()) { content() } }
}

/**
 * Only Hidden and Expanded are allowed, so the sheet never rests half-open. It starts hidden.
 */
@Composable
private fun rememberTodoSheetState(): SheetState =
    rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded),
    )
