/*
 * Keeps the most recent sanitized diagnostic events in a bounded queue guarded by one lock, and
 * maps request paths to fixed route templates. A generation token is replaced on each clear, so a
 * caller that captured it earlier has its later records dropped once the buffer has been cleared.
 */
package ai.ralvolia.network

import java.util.UUID

import kotlin.collections.ArrayDeque

/** Thread-safe local ring buffer; retains only sanitized technical events. */
class TechnicalDiagnostics {
    private val lock = Any()
    private val events = ArrayDeque<FeedbackDiagnosticEvent>()
    private var generation = UUID.randomUUID()

    fun record(event: FeedbackDiagnosticEvent, expectedGeneration: UUID? = null) {
        // Sanitizing runs outside the lock, and an event that sanitizes to null is not stored.
        val safe = event.sanitized() ?: return
        synchronized(lock) {
            if (expectedGeneration != null && expectedGeneration != generation) return
            events.addLast(safe)
            // Evicts from the front so at most CAPACITY (30) events remain; the 31st record pushes
            // out the first.
            while (events.size > CAPACITY) events.removeFirst()
        }
    }

    /**
     * Returns a copy, so callers can read it while recording continues.
     */
    fun snapshot(): List<FeedbackDiagnosticEvent> = synchronized(lock) { events.toList() }

    fun generationToken(): UUID = synchronized(lock) { generation }

    fun clear() = synchronized(lock) {
        events.clear()
        generation = UUID.randomUUID()
    }

    /**
     * Known routes pass through unchanged. Otherwise empty segments are dropped, so
     * "/api/user/feedback/abc/" maps to the :id template, and any other path yields null.
     */
    internal fun routeTemplate(path: String): String? {
        if (path in routes) return path
        val parts = path.split("/").filter(String::isNotEmpty)
        if (parts.size == 4 && parts[0] == "api" && parts[1] == "user" && parts[2] == "feedback") {
            return "/api/user/feedback/:id"
        }
        return null
    }

    companion object {
        const val CAPACITY = 30
        val eventNames = setOf("request", "focus_start", "focus_pause", "focus_resume", "focus_end", "focus_result")
        val routes = setOf(
            "/api/user/focus", "/api/user/focus/actions", "/api/user/focus/summary", "/api/user/time-zone",
            "/api/user/recordings", "/api/user/memos", "/api/user/devices",
            "/api/user/feedback", "/api/user/feedback/:id"
        )
        val businessCodes = setOf(
            "started", "running", "paused", "ended", "already_running", "revision_conflict",
            "not_active", "not_running", "not_paused", "invalid_request", "unauthorized",
            "timeout", "transport_error", "rate_limited", "feedback_conflict", "feedback_invalid",
            "feedback_storage_unavailable", "forbidden", "not_found", "internal_error"
        )
    }
}
