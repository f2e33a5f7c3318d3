package ai.ralvolia.feature.todo

import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.TodoPriority

/**
 * Every handler defaults to a no-op, so callers pass only the actions they support; unset ones
 * silently do nothing.
 */
data class TodoTabActions(
    val onRefresh: () -> Unit = {},
    val onRetrySync: () -> Unit = {},
    val onAdd: () -> Unit = {},
    val onOpen: (MemoItem) -> Unit = {},
    val onToggleDone: (MemoItem) -> Unit = {},
    val onDelete: (MemoItem) -> Unit = {},
    val onSetPriority: (MemoItem, TodoPriority) -> Unit = { _, _ -> },
    val onToggleSection: (TodoPriority) -> Unit = {},
    val onToggleCompleted: () -> Unit = {},
    val onUndoDelete: () -> Unit = {},
    val onVoice: () -> Unit = {},
    val onStartFocus: (String) -> Unit = {},
)
