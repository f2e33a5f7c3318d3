package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.R as coreR
import ai.ralvolia.feature.recordings.R

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource

internal const val EXPORT_MAX_RECORDINGS = 100

@Composable
fun RecordingExportBuilderContent(
    state: RecordingExportBuilderUiState,
    actions: RecordingExportBuilderActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.background),
    ) {
        SheetTopBar(
            title = stringResource(R.string.recordings_export_title),
            primaryAction = stringResource(coreR.string.common_cancel) to actions.onCancel,
        )
        // The padding comes after verticalScroll, so it scrolls with the content. The single inset
        // pads every side, and the bottom gets an extra xl gap below the button.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(RalvoliaLayout.pageHorizontalInset)
                    .padding(bottom = RalvoliaSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            Text(
                text = stringResource(R.string.recordings_export_subtitle),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
            ModePicker(state.mode, actions.onModeChange)
            // Each mode shows only its own selection controls. A new mode needs its own branch
            // here.
            when (state.mode) {
                ExportSelectionMode.Recordings -> {
                    RecordingSelection(state, actions.onToggleRecording)
                }

                ExportSelectionMode.TimeRange -> {
                    TimeRangeSelection(state, actions)
                }
            }
            QuietCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.recordings_export_include_transcripts),
                        modifier = Modifier.weight(1f),
                        color = colors.contentPrimary,
                        style = RalvoliaTextStyles.body,
                    )
                    Switch(
                        checked = state.includeTranscripts,
                        onCheckedChange = actions.onIncludeTranscriptsChange,
                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor = colors.onAccent,
                                checkedTrackColor = colors.accent,
                                checkedBorderColor = colors.accent,
                            ),
                    )
                }
                // This keeps the format row at least touch-target tall, even though it has no
                // click handler.
                Row(
                    modifier = Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.recordings_export_format),
                        modifier = Modifier.weight(1f),
                        color = colors.contentPrimary,
                        style = RalvoliaTextStyles.body,
                    )
                    // The format shown is a fixed string and does not depend on state.
                    Text(
                        text = stringResource(R.string.recordings_export_format_value),
                        color = colors.contentSecondary,
                        style = RalvoliaTextStyles.body,
                    )
                }
            }
            // Being offline only adds a warning. Whether the button is enabled comes solely from
            // canCreate.
            if (!state.isOnline) {
                InlineNotice(
                    text = stringResource(R.string.recordings_export_offline),
                    tone = NoticeTone.Warning,
                )
            }
            // isLoading and enabled are set independently, so canCreate alone decides whether a
            // tap while submitting reaches onCreate.
            PrimaryButton(
                label = stringResource(R.string.recordings_export_create),
                onClick = actions.onCreate,
                icon = rememberVectorPainter(Icons.Filled.Share),
                isLoading = state.isSubmitting,
                enabled = state.canCreate,
            )
        }
    }
    // Continuing calls onDelivery, not onCreate. Cancel and an outside tap both call
    // onDismissRisk, so this dialog has exactly two outcomes. The dialogs sit outside the
    // scrolling column, so they appear whatever the scroll position.
    if (state.showsPlaintextRisk) {
        AlertDialog(
            onDismissRequest = actions.onDismissRisk,
            confirmButton = {
                TextButton(onClick = actions.onDelivery) {
                    Text(stringResource(R.string.recordings_export_risk_continue))
                }
            },
            dismissButton = {
                TextButton(onClick = actions.onDismissRisk) {
                    Text(stringResource(coreR.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.recordings_export_risk_title)) },
            text = { Text(stringResource(R.string.recordings_export_risk_message)) },
        )
    }
    // This flag, showsPlaintextRisk and failureMessage are checked separately, and nothing here
    // stops more than one alert from showing at once.
    if (state.showsRecentAuthentication) {
        MessageAlert(
            title = stringResource(R.string.recordings_export_recent_auth_title),
            message = stringResource(R.string.recordings_export_recent_auth_message),
            onDismiss = actions.onDismissRecentAuthentication,
        )
    }
    // A null failureMessage shows nothing. The message is shown as given rather than read from a
    // string resource, so the state must already hold display text.
    state.failureMessage?.let { message ->
        MessageAlert(
            title = stringResource(R.string.recordings_export_failure_title),
            message = message,
            onDismiss = actions.onDismissFailure,
        )
    }
}
