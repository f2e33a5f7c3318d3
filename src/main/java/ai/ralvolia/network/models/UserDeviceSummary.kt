/*
 * Holds one device record for kotlinx serialization, with every field but id optional and null
 * when absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Because id has no default value, decoding input that lacks it throws instead of producing a
 * summary.
 */
@Serializable
data class UserDeviceSummary(
    val id: String,
    val deviceUid: String? = null,
    val deviceUuid: String? = null,
    val macAddress: String? = null,
    val name: String? = null,
    val model: String? = null,
    val firmwareVersion: String? = null,
    val hardwareVersion: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
)
