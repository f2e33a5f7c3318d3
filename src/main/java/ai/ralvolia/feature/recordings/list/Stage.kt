package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaColorScheme
import androidx.compose.ui.graphics.Color

/**
 * A processing stage's [title] plus the [StageColor] it is painted with.
 */
public data class Stage(
    public val title: String,
    public val tone: StageColor,
) {

    /** Resolves [tone] against the given color scheme. */
    public fun color(colors: RalvoliaColorScheme): Color =
        when (tone) {
            // The when covers every StageColor, so a new role won't compile until it is mapped
            // here.
            StageColor.Accent -> colors.accent
            StageColor.Muted -> colors.muted
            StageColor.Danger -> colors.danger
        }
}
