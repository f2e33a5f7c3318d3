/*
 * Holds one technical diagnostic event for feedback reports, serialized with snake_case keys for
 * the multi-word fields. Its sanitized() method checks the event against the TechnicalDiagnostics
 * allow-lists and fixed ranges before the event is kept.
 */
package ai.ralvolia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; timestamp defaults to DiagnosticTime.now() each time an instance is built
 * without one.
 */
@Serializable
data class FeedbackDiagnosticEvent(
    val timestamp: String = DiagnosticTime.now(),
    val name: String,
    val route: String? = null,
    val method: String? = null,
    val status: Int? = null,
    @SerialName("business_code") val businessCode: String? = null,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("session_state") val sessionState: String? = null,
    val revision: Int? = null,
) {
    /**
     * Returns a copy with unknown or out-of-range values dropped, or null when the
     * event name is unknown or the timestamp is not a valid date-time.
     */
    internal fun sanitized(): FeedbackDiagnosticEvent? {
        // A bad name or timestamp drops the whole event, while a bad optional field only becomes
        // null below.
        if (!TechnicalDiagnostics.eventNames.contains(name) || !DiagnosticTime.isInternetDateTime(timestamp)) return null
        // Clamped fields are kept rather than dropped, so durationMs 150000 becomes 120000 and
        // revision -3 becomes 0, whereas status 700 becomes null; requestId must match the whole
        // UUID pattern and is then lowercased.
        return FeedbackDiagnosticEvent(
            timestamp = timestamp,
            name = name,
            route = route?.takeIf(TechnicalDiagnostics.routes::contains),
            method = method?.takeIf { it in setOf("GET", "POST", "PUT", "PATCH", "DELETE") },
            status = status?.takeIf { it in 100..599 },
            businessCode = businessCode?.takeIf(TechnicalDiagnostics.businessCodes::contains),
            durationMs = durationMs?.coerceIn(0, 120_000),
            requestId = requestId?.takeIf(canonicalUuid::matches)?.lowercase(),
            sessionState = sessionState?.takeIf { it in setOf("running", "paused", "ended", "completed", "none") },
            revision = revision?.coerceAtLeast(0),
        )
    }
}

/** An 8-4-4-4-12 hex UUID in either case. */
private val canonicalUuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
