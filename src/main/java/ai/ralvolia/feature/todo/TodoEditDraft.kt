package ai.ralvolia.feature.todo

import ai.ralvolia.network.models.TodoPriority

data class TodoEditDraft(
    val title: String = "",
    val content: String = "",
    val priority: TodoPriority = TodoPriority.NONE,
) {
    /**
     * True once either text field is non-empty; an all-blank draft cannot be saved.
     */
    val canSave: Boolean
        get() = title.isNotEmpty() || content.isNotEmpty()
}
