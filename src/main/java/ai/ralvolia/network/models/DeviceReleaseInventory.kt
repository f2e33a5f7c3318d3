/*
 * Serializable record of whether inventory is known, its unsigned pending count and seconds, and
 * seenAt text.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceReleaseInventory(
    val known: Boolean,
    val pendingCount: UInt,
    val pendingSeconds: UInt,
    val seenAt: String,
)
