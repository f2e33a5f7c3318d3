/*
 * Holds the server's reply to starting a pairing, with every field nullable and defaulting to
 * null, so JSON missing any key still decodes.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/** Response to starting a pairing. */
@Serializable
data class PairStartResponse(
    val pairingId: String? = null,
    val code: String? = null,
    val sessionToken: String? = null,
    val expiresAt: Long? = null,
    val expiresIn: Long? = null,
    val agentGuides: List<AgentGuide>? = null,
    val agentDefaultType: String? = null,
) {
    /**
     * Shows only pairingId and expiresAt, so code and sessionToken stay out of the string form.
     */
    override fun toString() = "PairStartResponse(pairingId=$pairingId, expiresAt=$expiresAt)"
}
