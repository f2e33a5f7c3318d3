/*
 * Suspends until the pairing store records an approval by passing true to decide.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.IntegrationPairingStore

internal suspend fun approveDecision(
    store: IntegrationPairingStore,
) {
    store.decide(true)
}
