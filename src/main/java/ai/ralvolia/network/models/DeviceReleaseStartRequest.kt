/*
 * Serializable request body that starts a device release with a chosen mode and confirmation
 * flags.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Only confirmOfflineRelease has a default (false), so the other two fields must always be
 * supplied.
 */
@Serializable
data class DeviceReleaseStartRequest(
    @Serializable(with = DeviceReleaseMode.Serializer::class)
    val mode: DeviceReleaseMode,
    val confirmUnuploadedLoss: Boolean,
    val confirmOfflineRelease: Boolean = false,
)
