package ai.ralvolia.feature.todo

import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.TodoPriority

/**
 * pendingDeletionId holds at most one memo awaiting undo, while mutatingIds may hold several.
 */
data class TodoTabUiState(
    val memos: List<MemoItem> = emptyList(),
    val isLoading: Boolean = false,
    val showsPendingNotice: Boolean = false,
    val showsSyncError: Boolean = false,
    val collapsedPriorities: Set<TodoPriority> = emptySet(),
    val showsCompleted: Boolean = false,
    val pendingDeletionId: String? = null,
    val mutatingIds: Set<String> = emptySet(),
    val voicePhase: TodoVoicePhase = TodoVoicePhase.Idle,
    val canStartFocus: Boolean = true,
    val isRefreshing: Boolean = false,
    val usesGlobalShell: Boolean = true,
)
