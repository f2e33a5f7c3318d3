/*
 * Models a pairing session reply where every field may be absent and defaults to null, with status
 * checks derived from the status string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PairSessionResponse(
    val pairingId: String? = null,
    val status: String? = null,
    val expiresAt: Long? = null,
    val code: String? = null,
    val credential: CredentialView? = null,
    val claimedBy: String? = null,
    val claimedAt: Long? = null,
) {
    /**
     * Case-sensitive exact match, so a null or unrecognized status makes both this and isConsumed
     * false.
     */
    val isPending: Boolean get() = status == "pending"
    val isConsumed: Boolean get() = status == "consumed"
}
