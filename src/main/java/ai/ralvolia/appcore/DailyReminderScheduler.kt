/*
 * Abstracts reminder delivery: it checks and requests permission, schedules a request, removes
 * reminders by id list, and takes an optional time-zone-change callback.
 */
package ai.ralvolia.appcore

interface DailyReminderScheduler {
    fun setTimeZoneChangeListener(listener: (() -> Unit)?)

    suspend fun authorizationStatus(): DailyReminderAuthorization

    suspend fun requestAuthorization(): DailyReminderAuthorization

    suspend fun schedule(request: DailyReminderRequest)

    fun remove(ids: List<String>)
}
