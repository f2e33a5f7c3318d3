/*
 * Holds a calendar connection status decoded with kotlinx.serialization, where every field has a
 * default, so absent keys fall back to a not-connected state. Derived properties combine status,
 * mode and the scope flag, and the timestamp strings are parsed into Instants on each read.
 */
package ai.ralvolia.network.models

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable

@Serializable
data class GoogleCalendarStatus(
    val available: Boolean = false,
    val status: String = NOT_CONNECTED,
    val email: String = "",
    val calendarName: String = DEFAULT_CALENDAR_NAME,
    val lastSyncedAt: String = "",
    val lastError: String = "",
    val pendingChanges: Int = 0,
    val mode: String = "",
    val scopeUpgradeRequired: Boolean = false,
    val lastPulledAt: String? = null,
    val selectedCalendars: Int = 0,
    val readOnlyItems: Int = 0,
) {
    val isActive: Boolean
        get() = status == ACTIVE

    val needsReconnect: Boolean
        get() = status == NEEDS_RECONNECT

    val needsScopeUpgrade: Boolean
        get() = isActive && scopeUpgradeRequired

    /**
     * Requires scopeUpgradeRequired to be false, so this and needsScopeUpgrade are never both
     * true.
     */
    val offersCalendarChoice: Boolean
        get() = isActive && mode == TWO_WAY && !scopeUpgradeRequired

    /**
     * Parsed afresh on every access, with no caching.
     */
    val lastPulled: Instant?
        get() = parseInstant(lastPulledAt)

    val lastSynced: Instant?
        get() = parseInstant(lastSyncedAt)

    companion object {
        const val NOT_CONNECTED = "not_connected"
        const val ACTIVE = "active"
        const val NEEDS_RECONNECT = "needs_reconnect"
        const val DEFAULT_CALENDAR_NAME = "ralvolia"
        const val TWO_WAY = "two_way"

        // Empty or unparseable timestamps yield null.
        private fun parseInstant(text: String?): Instant? = try {
            // OffsetDateTime.parse needs an ISO timestamp carrying an offset, so text without one
            // also ends up null.
            if (text.isNullOrEmpty()) null else OffsetDateTime.parse(text).toInstant()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
