/*
 * Immutable view state for the pairing screen: the optional fetched snapshot, loading and scanning
 * flags, a message, a camera error and approval eligibility, with defaults describing an idle
 * screen.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.IntegrationPairingMessage
import ai.ralvolia.network.endpoints.IntegrationPairingSnapshot

data class IntegrationPairingUiState(
    val snapshot: IntegrationPairingSnapshot? = null,
    val isLoading: Boolean = false,
    val message: IntegrationPairingMessage? = null,
    val cameraError: IntegrationCameraError? = null,
    val scanning: Boolean = false,
    val canApprove: Boolean = false,
    val account: String = "ralvolia",
)
