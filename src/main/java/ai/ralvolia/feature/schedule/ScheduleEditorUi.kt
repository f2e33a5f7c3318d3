/*
 * Editor state: a draft and zone, plus a working flag and an error that default to false and null.
 */
package ai.ralvolia.feature.schedule

import java.time.ZoneId

data class ScheduleEditorUi(
    val draft: ScheduleDraft,
    val zone: ZoneId,
    val working: Boolean = false,
    val error: String? = null,
)
