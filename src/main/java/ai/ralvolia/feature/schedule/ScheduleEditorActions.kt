/*
 * Groups the editor's back, draft-change and save callbacks, each defaulting to a no-op.
 */
package ai.ralvolia.feature.schedule

data class ScheduleEditorActions(
    val onBack: () -> Unit = {},
    val onChange: (ScheduleDraft) -> Unit = {},
    val onSave: () -> Unit = {},
)
