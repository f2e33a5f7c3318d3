/*
 * Carries one reminder's id, owner, check-in kind and time of day.
 */
package ai.ralvolia.appcore

data class DailyReminderRequest(
    val id: String,
    val ownerId: String,
    val kind: DailyCheckIn,
    val hour: Int,
    val minute: Int,
)
