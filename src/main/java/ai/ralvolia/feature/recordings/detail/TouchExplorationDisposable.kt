/*
 * Unregisters a touch-exploration listener from the accessibility manager when the Compose effect
 * is disposed. With a null manager, disposal does nothing.
 */
package ai.ralvolia.feature.recordings.detail

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationDisposable(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
