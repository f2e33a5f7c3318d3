/*
 * Bundles string resources and an icon for a gate; action is optional.
 */
package ai.ralvolia.feature.devices

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.painter.Painter

internal class GateCopy(
    @StringRes val title: Int,
    @StringRes val message: Int,
    @StringRes val action: Int?,
    val icon: Painter,
)
