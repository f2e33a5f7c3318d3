/*
 * Holds device and app diagnostics sent with feedback, serialized with snake_case keys for several
 * fields. sanitized() builds a copy where version-like strings keep only a fixed character set. It
 * also replaces an unrecognized timezone, page or connectivity value with a default, and trims the
 * event list.
 */
package ai.ralvolia.network

import java.time.ZoneId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackDiagnostics(
    @SerialName("app_version") val appVersion: String,
    val build: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("device_model") val deviceModel: String,
    val timezone: String,
    val page: String,
    val connectivity: String,
    val events: List<FeedbackDiagnosticEvent>
) {
    // Keeps only a safe set of characters and caps the length at 64.
    private fun sanitizeVersion(s: String): String {
        // Characters outside this set are dropped, not replaced, so "1.2.3+beta" becomes
        // "1.2.3beta".
        val safe = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.,-_ "
        return buildString {
            for (ch in s) if (ch in safe) append(ch)
        }.take(64)
    }

    /**
     * Events whose own sanitizing yields null are discarded before the last 30 are kept, so only
     * surviving events count toward the cap. The page is lowercased before lookup, so "Focus" maps
     * to "focus".
     */
    fun sanitized(): FeedbackDiagnostics = FeedbackDiagnostics(
        appVersion = sanitizeVersion(appVersion),
        build = sanitizeVersion(build),
        osVersion = sanitizeVersion(osVersion),
        deviceModel = sanitizeVersion(deviceModel),
        timezone = if (timezone in ZoneId.getAvailableZoneIds()) timezone else "UTC",
        page = page.lowercase().takeIf { it in knownPages } ?: "app",
        connectivity = connectivity.takeIf { it in setOf("online", "offline", "unknown") } ?: "unknown",
        events = events.mapNotNull { it.sanitized() }.takeLast(30),
    )
}

/** The page names the app reports (see feedbackPageName). */
private val knownPages = setOf("app", "recordings", "todo", "focus", "schedule", "spark", "calendar", "statistics", "profile", "help")
