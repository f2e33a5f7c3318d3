package ai.ralvolia.ble

import kotlinx.coroutines.CoroutineScope

internal class SessionEnder(
    private val session: RalvoliaBleService.Session,
) {
    /**
     * Closes the session's link; callers see no Exception from this step.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            session.link.close()
        } catch (e: Exception) {
            // Closing the link is best-effort; failures are ignored.
        }
    }
}
