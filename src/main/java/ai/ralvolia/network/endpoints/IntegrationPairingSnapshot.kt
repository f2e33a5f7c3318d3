/*
 * Decodes a pairing record and decides whether it may be approved. The expiry text is parsed on
 * each read, and approval needs status scanned, a listed client and mode, and an expiry after the
 * given instant.
 */
package ai.ralvolia.network.endpoints

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntegrationPairingSnapshot(
    val status: String,
    val client: String,
    val mode: String,
    @SerialName("display_code") val displayCode: String,
    @SerialName("expires_at") val expiresAtText: String,
    @SerialName("connection_id") val connectionId: String? = null,
) {
    /**
     * Parsed again on every read; text without a zone offset gives null instead of throwing.
     */
    val expiresAt: Instant?
        get() = try {
            OffsetDateTime.parse(expiresAtText).toInstant()
        } catch (e: DateTimeParseException) {
            null
        }

    val canApprove: Boolean
        get() = canApprove(Instant.now())

    // An unparseable expiry counts as already expired.
    fun canApprove(now: Instant): Boolean =
        status == "scanned" &&
            client in setOf("Obsidian", "ChatGPT") &&
            mode in setOf("summary", "transcript", "both") &&
            (expiresAt ?: Instant.MIN) > now
}
