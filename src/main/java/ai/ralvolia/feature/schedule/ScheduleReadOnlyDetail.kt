package ai.ralvolia.feature.schedule

/** A read-only schedule event (location and notes are null when absent). */
data class ScheduleReadOnlyDetail(
    val id: String,
    val title: String,
    val date: String,
    val time: String,
    val source: String,
    val location: String? = null,
    val notes: String? = null,
    val external: Boolean = false,
)
