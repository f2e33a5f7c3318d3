/*
 * Pairs a title and message with an icon painter that is built inside composition.
 */
package ai.ralvolia.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

data class InfoItem(
    val icon: @Composable () -> Painter,
    val title: String,
    val message: String,
)
