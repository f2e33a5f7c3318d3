package ai.ralvolia.feature.schedule

/** All detail-screen events hoisted up. */
data class ScheduleItemDetailActions(
    val onBack: () -> Unit = {},
    val onToggleDone: () -> Unit = {},
    val onEdit: () -> Unit = {},
    val onDelete: () -> Unit = {},
    val onConfirmDelete: () -> Unit = {},
    val onCancelDelete: () -> Unit = {},
)
