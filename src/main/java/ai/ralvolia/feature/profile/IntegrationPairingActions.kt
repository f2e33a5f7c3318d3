/*
 * Bundles the pairing screen's callbacks, each defaulting to a no-op, so callers pass only the
 * ones they handle.
 */
package ai.ralvolia.feature.profile

data class IntegrationPairingActions(
    val onClose: () -> Unit = {},
    val onScan: () -> Unit = {},
    val onApprove: () -> Unit = {},
    val onDeny: () -> Unit = {},
    val onRescan: () -> Unit = {},
    val onOpenSettings: () -> Unit = {},
)
