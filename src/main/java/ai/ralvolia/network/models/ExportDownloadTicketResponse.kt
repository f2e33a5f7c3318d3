/*
 * Models the download-ticket reply, decoded by the generated serializer, where token is required
 * and toString keeps it out of the output.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
public data class ExportDownloadTicketResponse(
    val ok: Boolean? = null,
    val token: String,
    val expiresAt: String? = null,
) {
    // Leaves out [token].
    override fun toString(): String = "ExportDownloadTicketResponse(ok=$ok, expiresAt=$expiresAt)"
}
