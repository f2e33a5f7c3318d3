package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Presence snapshot telling whether the agent is online.
 */
@Serializable
data class PresenceView(
    val bound: Boolean? = null,
    val sseSubscribers: Int? = null,
    val online: Boolean? = null,
    val onlineReason: String? = null,
    val mcpReachable: Boolean? = null,
    val lastSeenAt: Long? = null,
    val lastSeenIp: String? = null,
)
