/*
 * Suspends until the pairing store records a denial by passing false to decide.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.IntegrationPairingStore

internal suspend fun denyDecision(
    store: IntegrationPairingStore,
) {
    store.decide(false)
}
