/*
 * Adapts an optional AutoCloseable into a Compose effect result that closes it on disposal; a null
 * registration does nothing.
 */
package ai.ralvolia.feature.schedule

import androidx.compose.runtime.DisposableEffectResult

class CloseableDisposable(private val registration: AutoCloseable?) : DisposableEffectResult {
    override fun dispose() {
        registration?.closeResource()
    }
}
