package ai.ralvolia.feature.focus

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Runs [step] once on press, then again after 400 ms and every 90 ms while the pointer
 * stays down and the control stays enabled.
 */
private suspend fun AwaitPointerEventScope.repeatWhileHeld(
    isEnabled: State<Boolean>,
    step: State<() -> Unit>,
) {
    awaitFirstDown()
    if (!isEnabled.value) return
    step.value()
    // A null from the timeout means the pointer is still down; an up or cancel ends the hold.
    var upInCurrentPass = withTimeoutOrNull(400L) { waitForUpOrCancellation() } != null
    // Rechecked every pass, so disabling mid-hold stops repeating.
    while (!upInCurrentPass && isEnabled.value) {
        step.value()
        upInCurrentPass = withTimeoutOrNull(90L) { waitForUpOrCancellation() } != null
    }
}
