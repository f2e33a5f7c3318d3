package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.ExportItemStatus
import ai.ralvolia.network.models.ExportTaskStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** A thin horizontally-stretching separator line in the border colour. */
@Composable
private fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(RalvoliaTheme.colors.border),
    )
}

/** Copy for an export task status. */
private val ExportTaskStatus.title: Int
    get() = when (this) {
        // Yields a string resource id, not text. The when has no else branch, so a new
        // ExportTaskStatus constant won't compile until it is given copy here, plus a colour and
        // an icon below.
        ExportTaskStatus.QUEUED -> R.string.recordings_export_status_queued
        ExportTaskStatus.PROCESSING -> R.string.recordings_export_status_processing
        ExportTaskStatus.COMPLETED -> R.string.recordings_export_status_completed
        ExportTaskStatus.COMPLETED_WITH_ERRORS -> R.string.recordings_export_status_completed_with_errors
        ExportTaskStatus.FAILED -> R.string.recordings_export_status_failed
        ExportTaskStatus.CANCELLED -> R.string.recordings_export_status_cancelled
        ExportTaskStatus.EXPIRED -> R.string.recordings_export_status_expired
        ExportTaskStatus.UNKNOWN -> R.string.recordings_export_status_unknown
    }

/** Status colour from the design-system palette. */
private fun ExportTaskStatus.color(colors: RalvoliaColorScheme): Color = when (this) {
    // Both in-progress states share the accent colour and the history icon, so only the title
    // tells them apart.
    ExportTaskStatus.QUEUED, ExportTaskStatus.PROCESSING -> colors.accent
    ExportTaskStatus.COMPLETED -> colors.success
    ExportTaskStatus.COMPLETED_WITH_ERRORS -> colors.warning
    // FAILED and EXPIRED share colour and icon, so only the title tells them apart.
    ExportTaskStatus.FAILED, ExportTaskStatus.EXPIRED -> colors.danger
    ExportTaskStatus.CANCELLED, ExportTaskStatus.UNKNOWN -> colors.contentSecondary
}

/** Status-icon glyph for an export task status. */
@Composable
private fun taskStatusIcon(status: ExportTaskStatus): Painter = when (status) {
    // Composable because painterResource and rememberVectorPainter must run during composition, so
    // call it only from composable code.
    ExportTaskStatus.QUEUED,
    ExportTaskStatus.PROCESSING,
    -> painterResource(R.drawable.recordings_list_ic_history)
    ExportTaskStatus.COMPLETED -> rememberVectorPainter(Icons.Filled.CheckCircle)
    ExportTaskStatus.COMPLETED_WITH_ERRORS -> painterResource(R.drawable.recordings_list_ic_exclamation_circle)
    ExportTaskStatus.FAILED,
    ExportTaskStatus.EXPIRED,
    -> painterResource(R.drawable.recordings_list_ic_xmark_circle)
    ExportTaskStatus.CANCELLED -> painterResource(R.drawable.recordings_list_ic_slash_circle)
    ExportTaskStatus.UNKNOWN -> painterResource(R.drawable.recordings_list_ic_question_circle)
}

/** Copy for an export item status. */
private val ExportItemStatus.title: Int
    get() = when (this) {
        // Item statuses have SUCCEEDED instead of COMPLETED and no EXPIRED state. With no else
        // branch, new constants must be mapped here and in the two functions below.
        ExportItemStatus.QUEUED -> R.string.recordings_export_item_queued
        ExportItemStatus.PROCESSING -> R.string.recordings_export_item_processing
        ExportItemStatus.SUCCEEDED -> R.string.recordings_export_item_succeeded
        ExportItemStatus.FAILED -> R.string.recordings_export_item_failed
        ExportItemStatus.CANCELLED -> R.string.recordings_export_item_cancelled
        ExportItemStatus.UNKNOWN -> R.string.recordings_export_item_unknown
    }

/** Status colour from the design-system palette. */
private fun ExportItemStatus.color(colors: RalvoliaColorScheme): Color = when (this) {
    // Queued items are grey, unlike queued tasks, which use the accent colour.
    ExportItemStatus.QUEUED,
    ExportItemStatus.CANCELLED,
    ExportItemStatus.UNKNOWN,
    -> colors.contentSecondary
    ExportItemStatus.PROCESSING -> colors.accent
    ExportItemStatus.SUCCEEDED -> colors.success
    ExportItemStatus.FAILED -> colors.danger
}

/** Status-icon glyph for an export item status. */
@Composable
private fun itemStatusIcon(status: ExportItemStatus): Painter = when (status) {
    ExportItemStatus.QUEUED -> painterResource(R.drawable.recordings_list_ic_clock_fill)
    ExportItemStatus.PROCESSING -> painterResource(R.drawable.recordings_list_ic_sync)
    ExportItemStatus.SUCCEEDED -> rememberVectorPainter(Icons.Filled.CheckCircle)
    // A failed item uses the Material warning glyph, while a failed task uses the x-mark drawable.
    ExportItemStatus.FAILED -> rememberVectorPainter(Icons.Filled.Warning)
    ExportItemStatus.CANCELLED -> painterResource(R.drawable.recordings_list_ic_slash_circle)
    ExportItemStatus.UNKNOWN -> painterResource(R.drawable.recordings_list_ic_question_circle)
}
