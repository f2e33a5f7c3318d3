/*
 * Feeds every link notification to a StatusNotificationCollector, suspending until the flow ends
 * or is cancelled.
 */
package ai.ralvolia.ble

import kotlinx.coroutines.CoroutineScope

internal class StatusCollectionTask(
    private val session: RalvoliaBleService.Session,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.link.notifications.collect(StatusNotificationCollector(session))
    }
}
