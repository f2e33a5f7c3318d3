/*
 * Maps each role on the recording detail screen to a stock Material icon, so screens name the role
 * rather than the icon itself. The fields are fixed references on one object, so changing an entry
 * here changes every place that reads it. Only the entry from the automirrored set flips in
 * right-to-left layouts; the others keep their orientation.
 */
package ai.ralvolia.feature.recordings.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.ui.graphics.vector.ImageVector

/** The vector icons of the recording detail screen. */
internal object DetailIcons {
    val play: ImageVector = Icons.Filled.PlayArrow
    val pause: ImageVector = Icons.Filled.Pause
    val replay: ImageVector = Icons.Filled.Replay
    val started: ImageVector = Icons.Filled.PlayCircle
    val exclamation: ImageVector = Icons.Filled.ErrorOutline
    val zoomIn: ImageVector = Icons.Filled.ZoomIn
    val zoomOut: ImageVector = Icons.Filled.ZoomOut
    val collapseAll: ImageVector = Icons.Filled.UnfoldLess
    val expandAll: ImageVector = Icons.Filled.UnfoldMore
    /**
     * A tree-shaped icon; outline below uses the bulleted-list icon, which mirrors for
     * right-to-left text.
     */
    val map: ImageVector = Icons.Filled.AccountTree
    val outline: ImageVector = Icons.AutoMirrored.Filled.FormatListBulleted
}
