package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft

/**
 * The Talk screen's callbacks. Every handler defaults to a no-op, so callers pass only the ones
 * they need.
 */
data class TalkActions(
    val onClose: () -> Unit = {},
    val onChangeSort: (TalkSort) -> Unit = {},
    val onOpenPastQuestions: () -> Unit = {},
    val onOpenFindOrCreate: () -> Unit = {},
    val onTypedTextChange: (String) -> Unit = {},
    val onToggleTyping: () -> Unit = {},
    val onPrimary: () -> Unit = {},
    val onTypeInstead: () -> Unit = {},
    val onRestart: () -> Unit = {},
    val onDraftChange: (TalkDraft) -> Unit = {},
    val onOpenRecording: (String) -> Unit = {},
    val onOpenSettings: () -> Unit = {},
    val onSearchChange: (String) -> Unit = {},
    val onSelectRow: (String) -> Unit = {},
    val onEditChange: (TalkEdit) -> Unit = {},
    val onCancelEdit: () -> Unit = {},
    val onSaveEdit: () -> Unit = {},
)
