package ai.ralvolia.feature.schedule

import androidx.compose.runtime.DisposableEffectResult

/** Disposable effect result that closes a registration when the effect is disposed. */
class RegistrationDisposable(private val registration: AutoCloseable?) : DisposableEffectResult {
    /** Closes the retained registration when present. */
    override fun dispose() {
        // A null registration makes disposal a no-op instead of throwing.
        registration?.close()
    }
}
