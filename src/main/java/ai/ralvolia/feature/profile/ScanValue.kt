/*
 * Suspends while the scanned string is passed unchanged to the pairing store's scan.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.IntegrationPairingStore

internal suspend fun scanValue(
    store: IntegrationPairingStore,
    value: String,
) {
    store.scan(value)
}
