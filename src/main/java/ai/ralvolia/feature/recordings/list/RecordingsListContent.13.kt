package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.DeviceUploadItem
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Draws the progress of a device upload, coloured by the upload's state.
@Composable
private fun UploadProgressBar(item: DeviceUploadItem) {
    val colors = RalvoliaTheme.colors
    // With no else branch, adding a State value will not compile until it is given a colour here.
    val color: Color = when (item.state) {
        DeviceUploadItem.State.UPLOADING -> colors.accent
        DeviceUploadItem.State.PAUSED -> colors.muted
        DeviceUploadItem.State.FAILED -> colors.danger
    }
    // A paused bar uses the same muted colour as the track, only at full opacity instead of 20%.
    LinearProgressIndicator(
        progress = { item.fraction.toFloat() },
        modifier = Modifier.fillMaxWidth(),
        color = color,
        trackColor = colors.muted.copy(alpha = 0.2f),
        // No stop indicator is drawn at the end of the track.
        drawStopIndicator = {},
    )
}
