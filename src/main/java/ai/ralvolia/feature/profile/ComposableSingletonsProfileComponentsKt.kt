/*
 * Holds one composable block in row scope that emits nothing, so it can serve as empty row
 * content.
 */
package ai.ralvolia.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProfileComponentsKt {
    internal val `lambda$_1271196711`: @Composable RowScope.() -> Unit = {
    }
}
