/*
 * Disposable-effect cleanup that, when composition leaves, first sets the shared scanning state to
 * false and then resets the pairing store.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.IntegrationPairingStore
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class OnDisposeResult(
    private val store: IntegrationPairingStore,
    private val scanning: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        scanning.value = false
        store.reset()
    }
}
