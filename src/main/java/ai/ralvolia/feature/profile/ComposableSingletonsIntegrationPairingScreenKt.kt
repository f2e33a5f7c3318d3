/*
 * Holds one composable that takes a Modifier and draws nothing, so the modifier is ignored.
 */
package ai.ralvolia.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsIntegrationPairingScreenKt {
    internal val `lambda$_1814480459`: @Composable (Modifier) -> Unit = { it ->
    }
}
