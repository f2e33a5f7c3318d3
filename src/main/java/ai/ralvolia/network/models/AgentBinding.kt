/*
 * Holds an agent's serializable binding state, with every field nullable and defaulting to null;
 * the per-host lookups below treat any missing map, entry or flag as false.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AgentBinding(
    val bound: Boolean? = null,
    val activeHost: String? = null,
    val summaryHost: String? = null,
    val hosts: Map<String, HostEntry>? = null,
    val presence: PresenceView? = null,
    val agentGuides: List<AgentGuide>? = null,
    val agentDefaultType: String? = null,
    val credential: CredentialView? = null,
) {
    fun isBound(host: String): Boolean = hosts?.get(host)?.bound ?: false
    /**
     * Reads the presence inside the host's entry, not the top-level presence field.
     */
    fun isOnline(host: String): Boolean = hosts?.get(host)?.presence?.online ?: false
}
