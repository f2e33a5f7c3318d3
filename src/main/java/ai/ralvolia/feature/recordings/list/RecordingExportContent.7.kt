package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.R as CommonR
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.ExportTaskSnapshot
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Lays out the export task screen: the top bar, the task, load error or loading
// states, the cancel failure notice and the download failure alert.
@Composable
fun RecordingExportTaskContent(
    state: RecordingExportTaskUiState,
    actions: RecordingExportTaskActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
    ) {
        // Kept outside the scrolling Column so the close action stays in view while the content
        // scrolls.
        SheetTopBar(
            title = stringResource(R.string.recordings_export_task_title),
            end = stringResource(CommonR.string.common_close) to actions.onClose,
        )
        // Padding comes after verticalScroll, so the inset and bottom space sit inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset)
                .padding(bottom = RalvoliaSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            // Read once into a local so the null check and the calls below see the same value and
            // the smart cast holds.
            val task = state.task
            // Order matters: a present task wins over hasLoadError, so the load error notice shows
            // only while no task is held.
            when {
                task != null -> {
                    TaskStatus(task)
                    ItemResults(task)
                    TaskActions(task, state, actions)
                }
                state.hasLoadError -> InlineNotice(
                    text = stringResource(R.string.recordings_export_task_load_failure),
                    tone = NoticeTone.Error,
                    onAction = actions.onRetryLoad,
                )
                else -> Row(
                    horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.contentSecondary,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = stringResource(R.string.recordings_export_task_loading),
                        color = colors.contentSecondary,
                        style = RalvoliaTextStyles.body,
                    )
                }
            }
            // Shown under whichever branch rendered, independent of the task state.
            if (state.cancelFailed) {
                InlineNotice(stringResource(R.string.recordings_export_cancel_failure), NoticeTone.Error)
            }
        }
    }
    // The alert stays up as long as the message is non-null, whatever the task state.
    val failure = state.downloadFailureMessage
    if (failure != null) {
        MessageAlert(
            title = stringResource(R.string.recordings_export_download_failure_title),
            message = failure,
            onDismiss = actions.onDismissDownloadFailure,
        )
    }
}
