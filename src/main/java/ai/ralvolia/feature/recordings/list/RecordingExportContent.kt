/*
 * Renders the two Compose screens of recording export: a builder where the user picks recordings
 * or a time range, sets the transcript option and starts an export, and a task screen that shows
 * an export's progress, per-item results and download, share or cancel controls. Both screens only
 * read a UI state object and forward every gesture to an actions object, so any decision about
 * what happens next is made by whoever supplies those two. The time-range path keeps its own
 * dialog flags for each row, edits the date and the time separately, and clamps every confirmed
 * value into the row's bounds before reporting it. The top bar, alerts, divider and the
 * status-to-copy, colour and icon mappings are shared by both screens.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.network.models.RecordingListItem
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import java.time.ZoneId
import java.util.Locale
import android.text.format.DateFormat
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import java.time.LocalTime
import java.time.ZonedDateTime
import ai.ralvolia.designsystem.R as CommonR
import ai.ralvolia.network.models.ExportTaskSnapshot
import androidx.compose.material3.CircularProgressIndicator
import ai.ralvolia.designsystem.QuietCardEmphasis
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import ai.ralvolia.network.models.ExportItemStatus
import androidx.compose.foundation.text.selection.SelectionContainer
import ai.ralvolia.designsystem.RalvoliaRadius
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.heading
import ai.ralvolia.network.models.ExportTaskStatus
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/**
 * Upper limit on how many recordings the selection list renders. RecordingSelection takes this
 * many from the front of the loaded list. Being internal, it is visible to the rest of the module.
 */
internal const val EXPORT_MAX_RECORDINGS = 100

/**
 * Builder screen. A fixed top bar sits above a scrolling column holding the mode picker, the
 * selection UI for the current mode, the options card, an offline notice and the create button. Up
 * to three dialogs follow, each driven by its own state field. The create button's enabled flag
 * comes only from state.canCreate and its spinner from state.isSubmitting. Nothing here checks the
 * selection or connectivity itself, so changing what may be submitted means changing the state,
 * not this layout.
 */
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
        // Cancel sits on the leading side and calls onCancel. No trailing action is passed, so
        // SheetTopBar draws only the title and this one button.
        SheetTopBar(
            title = stringResource(R.string.recordings_export_title),
            leading = stringResource(coreR.string.common_cancel) to actions.onCancel,
        )
        // Only this inner column scrolls, and the top bar stays fixed above it. The page inset is
        // applied first, then extra bottom space after the last element.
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
            // Only one selection UI is composed, chosen from state.mode. Values belonging to the
            // hidden mode stay in state and are not touched here.
            when (state.mode) {
                ExportSelectionMode.Recordings -> {
                    // A toggle passes only the recording id to the actions. The untitled fallback,
                    // the first configured locale and the zone derived from state.timeZone are
                    // resolved once here and handed down, so every row formats with the same
                    // values.
                    RecordingSelection(state, colors, { actions.onToggleRecording(it.id) }, stringResource(R.string.recordings_list_untitled), LocalConfiguration.current.locales[0], RecordingListDisplay.zone(state.timeZone))
                }

                ExportSelectionMode.TimeRange -> {
                    TimeRangeSelection(state, actions)
                }
            }
            // Options card. The format row shows a fixed string resource and has no click handler,
            // so the format cannot be changed on this screen.
            QuietCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.recordings_export_include_transcripts),
                        modifier = Modifier.weight(1f),
                        color = colors.contentPrimary,
                        style = RalvoliaTextStyles.body,
                    )
                    // The switch mirrors state.includeTranscripts and only reports changes through
                    // the action. It holds no value of its own, so the thumb moves only once the
                    // caller updates the state.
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
                // heightIn keeps this text-only row at least a touch-target tall.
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
                    Text(
                        text = stringResource(R.string.recordings_export_format_value),
                        color = colors.contentSecondary,
                        style = RalvoliaTextStyles.body,
                    )
                }
            }
            // The offline notice is only a warning. It does not disable the create button, whose
            // enabled flag comes solely from state.canCreate.
            if (!state.isOnline) {
                InlineNotice(
                    message = stringResource(R.string.recordings_export_offline),
                    tone = NoticeTone.Warning,
                )
            }
            // Whether taps are blocked during submission depends on canCreate and on
            // PrimaryButton's own handling of isLoading, not on anything else in this call.
            PrimaryButton(
                text = stringResource(R.string.recordings_export_create),
                onClick = actions.onCreate,
                icon = rememberVectorPainter(Icons.Filled.Share),
                isLoading = state.isSubmitting,
                enabled = state.canCreate,
            )
        }
    }
    // Continuing calls onConfirmRisk, not onCreate. Cancel and an outside tap both call
    // onDismissRisk, so this dialog has exactly two outcomes. The dialogs sit outside the
    // scrolling column, so they appear whatever the scroll position.
    if (state.showsPlaintextRisk) {
        AlertDialog(
            onDismissRequest = actions.onDismissRisk,
            confirmButton = {
                TextButton(onClick = actions.onConfirmRisk) {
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
    // Each dialog condition, including the plaintext risk one above, is checked on its own. More
    // than one dialog can therefore be composed at the same time if several flags are set.
    if (state.showsRecentAuthentication) {
        MessageAlert(
            title = stringResource(R.string.recordings_export_recent_auth_title),
            message = stringResource(R.string.recordings_export_recent_auth_message),
            onDismiss = actions.onDismissRecentAuthentication,
        )
    }
    // A non-null failureMessage both opens this alert and supplies its body text. The alert stays
    // on screen for as long as the message is non-null, and onDismissFailure is the only exit it
    // offers.
    state.failureMessage?.let { message ->
        MessageAlert(
            title = stringResource(R.string.recordings_export_failure_title),
            message = message,
            onDismiss = actions.onDismissFailure,
        )
    }
}

/**
 * Segmented control with one button per ExportSelectionMode entry, in declaration order. The
 * button equal to mode is shown selected, with its label in semibold. A new enum entry adds a
 * button automatically, but the label when below has no else branch and will not compile until the
 * new entry is mapped.
 */
@Composable
private fun ModePicker(
    mode: ExportSelectionMode,
    onChange: (ExportSelectionMode) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        ExportSelectionMode.entries.forEachIndexed { index, item ->
            val onClick = remember(onChange, item) { { onChange(item) } }
            SegmentedButton(
                selected = mode == item,
                onClick = onClick,
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = ExportSelectionMode.entries.size,
                ),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = colors.card,
                    activeContentColor = colors.contentPrimary,
                    activeBorderColor = colors.border,
                    inactiveContainerColor = colors.surfaceStrong,
                    inactiveContentColor = colors.contentPrimary,
                    inactiveBorderColor = colors.border,
                ),
                icon = {},
            ) {
                val label = stringResource(
                    when (item) {
                        ExportSelectionMode.Recordings -> R.string.recordings_export_mode_recordings
                        ExportSelectionMode.TimeRange -> R.string.recordings_export_mode_time_range
                    },
                )
                Text(
                    text = label,
                    style = RalvoliaTextStyles.secondary,
                    fontWeight = if (mode == item) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Loaded recording selection. */
@Composable
private fun RecordingSelection(
    state: RecordingExportBuilderUiState,
    scheme: RalvoliaColorScheme,
    onToggle: (RecordingListItem) -> Unit,
    defaultTitle: String,
    locale: Locale,
    zone: ZoneId,
) {
    QuietCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.recordings_export_selection_title),
                style = RalvoliaTextStyles.cardTitle,
                color = scheme.contentPrimary,
                modifier = Modifier.weight(1f),
            )
            // The count is the size of state.selectedIds, not the number of ticked rows here. Ids
            // that lie beyond the first EXPORT_MAX_RECORDINGS, or that are not in the loaded list,
            // still count.
            Text(
                text = stringResource(
                    R.string.recordings_export_selection_count,
                    state.selectedIds.size,
                ),
                style = RalvoliaTextStyles.caption,
                color = scheme.contentSecondary,
            )
        }
        // Only the loaded list is checked, so the placeholder appears whenever it is empty,
        // whatever the reason.
        if (state.recordings.isEmpty()) {
            Text(
                text = stringResource(R.string.recordings_export_selection_empty),
                style = RalvoliaTextStyles.body,
                color = scheme.contentSecondary,
            )
        } else {
            // Only the first 100 recordings are offered for selection.
            val rows = state.recordings.take(EXPORT_MAX_RECORDINGS)
            // This is a plain Column, so every row (at most EXPORT_MAX_RECORDINGS) is composed at
            // once inside the outer vertical scroll.
            Column {
                rows.forEachIndexed { index, recording ->
                    val selected = recording.id in state.selectedIds
                    // The whole row is the tap target. Role.Checkbox together with the selected
                    // semantics flag tells accessibility services that the row is checkable and
                    // whether it is checked. That is why both icons below have no content
                    // description.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = RalvoliaControlHeight.regular)
                            .clickable(
                                role = Role.Checkbox,
                                onClick = { onToggle(recording) },
                            )
                            .semantics { this.selected = selected },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                    ) {
                        // Selected rows show a filled check in the accent colour, others an
                        // outlined circle drawable in the secondary colour. Both icons are 22dp,
                        // so the text column keeps its position when a row is toggled.
                        if (selected) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = scheme.accent,
                            )
                        } else {
                            Icon(
                                painter = painterResource(R.drawable.recordings_list_ic_circle),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = scheme.contentSecondary,
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                        ) {
                            // A null or empty title falls back to defaultTitle. A title made only
                            // of spaces is not empty and is shown as it is.
                            Text(
                                text = recording.title?.takeIf { it.isNotEmpty() } ?: defaultTitle,
                                style = RalvoliaTextStyles.body,
                                color = scheme.contentPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Uses the locale and zone handed down from the builder, so every
                            // row's createdAt is shown in the zone derived from state.timeZone.
                            Text(
                                text = RecordingListDisplay.shortDateTime(
                                    recording.createdAt,
                                    locale,
                                    zone,
                                ),
                                style = RalvoliaTextStyles.caption,
                                color = scheme.contentSecondary,
                            )
                        }
                    }
                    // Dividers go only between rows. With 3 rows, indexes 0 and 1 get one, and
                    // index 2, the lastIndex, does not.
                    if (index < rows.lastIndex) {
                        Divider()
                    }
                }
            }
        }
    }
}

/**
 * Time-range card with a From row and a To row. The pickers work in the zone derived from
 * state.pickerZone, a different state field from the timeZone used by the recordings list. Each
 * row reports a new instant through its own action, and the bounds it is clamped to come straight
 * from the other row's value.
 */
@Composable
private fun TimeRangeSelection(
    state: RecordingExportBuilderUiState,
    actions: RecordingExportBuilderActions,
) {
    val colors = RalvoliaTheme.colors
    val zone = RecordingListDisplay.zone(state.pickerZone)
    QuietCard {
        Text(
            text = stringResource(R.string.recordings_export_range_title),
            style = RalvoliaTextStyles.cardTitle,
            color = colors.contentPrimary,
        )
        // Start: no lower bound, capped by the current range end.
        DateTimeRow(
            stringResource(R.string.recordings_export_range_from),
            state.rangeStart,
            null,
            state.rangeEnd,
            zone,
            actions.onRangeStartChange,
        )
        // End: bounded by the range start and the current time.
        DateTimeRow(
            stringResource(R.string.recordings_export_range_to),
            state.rangeEnd,
            state.rangeStart,
            state.now,
            zone,
            actions.onRangeEndChange,
        )
        // Static caption shown under the range rows every time this mode is active. It is not tied
        // to any state flag.
        Text(
            text = stringResource(R.string.recordings_export_range_recent_auth_note),
            style = RalvoliaTextStyles.caption,
            color = colors.contentSecondary,
        )
    }
}

// A label with a date chip and a time chip, each opening its own picker dialog.
@Composable
private fun DateTimeRow(
    label: String,
    value: Instant,
    min: Instant?,
    max: Instant,
    zone: ZoneId,
    onChange: (Instant) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Dates and times are formatted with the first configured locale. Because it is read from the
    // configuration, a locale change recomposes the chips.
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    // The value is converted once into the picker zone. Both chips format this converted value,
    // and both confirm handlers use it to keep whichever half, date or time, the user did not
    // change.
    val dateTime = value.atZone(zone)
    // The open flags are remembered per DateTimeRow, so the From and To rows have independent
    // dialogs. The raw MutableState objects are kept next to the delegated vars because the
    // confirm and dismiss buttons receive these objects and close the dialog by writing false to
    // them.
    val dateDialogState = remember { mutableStateOf(false) }
    val timeDialogState = remember { mutableStateOf(false) }
    var dateDialogOpen by dateDialogState
    var timeDialogOpen by timeDialogState

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaLayout.minimumTouchTarget),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.body,
        )
        // MEDIUM date and SHORT time styles, localized with the chosen locale. The zone comes from
        // the caller, not from the device default.
        val dateText = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(dateTime)
        PickerChip(text = dateText, onClick = { dateDialogOpen = true })
        val timeText = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(dateTime)
        PickerChip(text = timeText, onClick = { timeDialogOpen = true })
    }

    if (dateDialogOpen) {
        // The picker reports days as UTC midnights; compare them as calendar days against the allowed range.
        val minDate = min?.atZone(zone)?.toLocalDate()
        val maxDate = max.atZone(zone).toLocalDate()
        val initialDate = dateTime.toLocalDate()
        // The state is remembered inside the if block, so it is dropped when the dialog closes and
        // rebuilt from the current value on the next opening. The initial day is encoded the way
        // the picker expects: local day D becomes D at 00:00 UTC. Using the zone's own midnight
        // would fall on the previous day in zones ahead of UTC.
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis =
                    initialDate
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant()
                        .toEpochMilli(),
                selectableDates =
                    object : SelectableDates {
                        // The picker calls this for each day cell. The millis are read back in UTC
                        // to undo the UTC-midnight encoding, then checked inclusively against the
                        // bounds. For example, with minDate D1 and maxDate D3, days D1, D2 and D3
                        // are allowed, while D0 and D4 are rejected. Without a min, every day up
                        // to maxDate is allowed.
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                            val day =
                                Instant
                                    .ofEpochMilli(utcTimeMillis)
                                    .atZone(ZoneOffset.UTC)
                                    .toLocalDate()
                            return (minDate == null || !day.isBefore(minDate)) && !day.isAfter(maxDate)
                        }
                    },
            )
        // Tapping outside or going back only clears the flag. onChange is called only from the
        // confirm button.
        DatePickerDialog(
            onDismissRequest = { dateDialogOpen = false },
            confirmButton = {
                DatePickerConfirmButton(datePickerState, onChange, max, min, dateTime, zone, dateDialogState)
            },
            dismissButton = { DatePickerDismissButton(dateDialogState) },
        ) {
            DatePickerContent(datePickerState)
        }
    }

    if (timeDialogOpen) {
        val context = LocalContext.current
        // The 12- or 24-hour dial follows the device setting, read from the Android context each
        // time the dialog is composed.
        val is24Hour = DateFormat.is24HourFormat(context)
        // Like the date state, this is remembered inside the if block, so each opening starts from
        // the value's current hour and minute in the picker zone.
        val timePickerState =
            rememberTimePickerState(
                initialHour = dateTime.hour,
                initialMinute = dateTime.minute,
                is24Hour = is24Hour,
            )
        AlertDialog(
            onDismissRequest = { timeDialogOpen = false },
            confirmButton = {
                TimePickerConfirmButton(timePickerState, onChange, max, min, dateTime, zone, timeDialogState)
            },
            dismissButton = { TimePickerDismissButton(timeDialogState) },
            text = { TimePickerContent(timePickerState) },
        )
    }
}

/**
 * Writes the open flag shared with DateTimeRow. DateTimeRow reads the same MutableState through
 * its delegated var, so writing false removes the date dialog on the next recomposition.
 */
private fun setDatePickerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun isTimePickerVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setTimePickerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** Clamps [candidate] so it is no later than [max] and, when set, no earlier than [min]. */
private fun clampInstant(
    max: Instant,
    min: Instant?,
    candidate: Instant,
): Instant =
    when {
        // The max check runs first, and both bounds are inclusive because equal instants pass
        // through unchanged. Example with min 10:00 and max 18:00: 19:30 becomes 18:00, 08:15
        // becomes 10:00, and 12:00 is returned as it is. With min null, only the upper bound
        // applies.
        candidate > max -> max
        min != null && candidate < min -> min
        else -> candidate
    }

@Composable
private fun DatePickerConfirmButton(
    datePickerState: DatePickerState,
    onChange: (Instant) -> Unit,
    maxInstant: Instant,
    minInstant: Instant?,
    value: ZonedDateTime,
    zone: ZoneId,
    showDatePicker: MutableState<Boolean>,
) {
    // Every input that the handler reads is a remember key, so a new value, new bounds or a new
    // zone rebuild the handler. Otherwise it would merge the picked day with an old time, or clamp
    // against old bounds. showDatePicker is not a key; DateTimeRow passes the same remembered
    // object on every recomposition.
    val onClick =
        remember(datePickerState, onChange, maxInstant, minInstant, value, zone) {
            { onDatePickerConfirm(datePickerState, onChange, value, zone, maxInstant, minInstant, showDatePicker) }
        }
    TextButton(onClick = onClick) { Text("OK") }
}

private fun onDatePickerConfirm(
    datePickerState: DatePickerState,
    onChange: (Instant) -> Unit,
    value: ZonedDateTime,
    zone: ZoneId,
    maxInstant: Instant,
    minInstant: Instant?,
    showDatePicker: MutableState<Boolean>,
) {
    // If no day is selected, onChange is not called and the dialog just closes.
    datePickerState.selectedDateMillis?.let { millis ->
        // DatePicker reports selection as UTC midnight of the chosen *calendar day*; read
        // the date in UTC, then re-attach the previous wall time in the target zone so the
        // time of day is preserved.
        val selectedDay =
            java.time.Instant
                .ofEpochMilli(millis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
        // Example in a UTC+2 zone: picking day D while the value reads 14:30 gives D 14:30 local,
        // which is D 12:30 UTC, before clamping. If that local time falls in a daylight-saving
        // gap, java.time moves it forward by the length of the gap rather than failing.
        val combined = selectedDay.atTime(value.toLocalTime()).atZone(zone).toInstant()
        onChange(clampInstant(maxInstant, minInstant, combined))
    }
    // Runs whether or not a day was selected, so confirming always closes the dialog.
    setDatePickerVisible(showDatePicker, false)
}

@Composable
private fun DatePickerDismissButton(showDatePicker: MutableState<Boolean>) {
    // remember without keys keeps the first lambda. It captures showDatePicker, which DateTimeRow
    // keeps as the same remembered object for the row's lifetime.
    val onClick = remember { { setDatePickerVisible(showDatePicker, false) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

/**
 * Declared on ColumnScope because DatePickerDialog's content slot is a ColumnScope lambda.
 */
@Composable
private fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@Composable
private fun TimePickerConfirmButton(
    timePickerState: TimePickerState,
    onChange: (Instant) -> Unit,
    maxInstant: Instant,
    minInstant: Instant?,
    value: ZonedDateTime,
    zone: ZoneId,
    showTimePicker: MutableState<Boolean>,
) {
    // Same keyed remember as the date button, so a changed value, bound or zone produces a fresh
    // handler.
    val onClick =
        remember(timePickerState, onChange, maxInstant, minInstant, value, zone) {
            { onTimePickerConfirm(timePickerState, onChange, value, zone, maxInstant, minInstant, showTimePicker) }
        }
    TextButton(onClick = onClick) { Text("OK") }
}

private fun onTimePickerConfirm(
    timePickerState: TimePickerState,
    onChange: (Instant) -> Unit,
    value: ZonedDateTime,
    zone: ZoneId,
    maxInstant: Instant,
    minInstant: Instant?,
    showTimePicker: MutableState<Boolean>,
) {
    // The picker yields only hour and minute, so the seconds and nanoseconds of the previous value
    // become zero. The date always comes from the old value in the picker zone, so a new time
    // never changes the day. For example, value D 23:10 with 00:45 chosen gives D 00:45, earlier
    // on the same day, before clamping.
    val newTime = LocalTime.of(timePickerState.hour, timePickerState.minute)
    val combined = value.toLocalDate().atTime(newTime).atZone(zone).toInstant()
    onChange(clampInstant(maxInstant, minInstant, combined))
    // A time picker always has an hour and minute, so unlike the date confirm, this path always
    // calls onChange before closing.
    setTimePickerVisible(showTimePicker, false)
}

@Composable
private fun TimePickerDismissButton(showTimePicker: MutableState<Boolean>) {
    val onClick = remember { { setTimePickerVisible(showTimePicker, false) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

@Composable
private fun TimePickerContent(timePickerState: TimePickerState) {
    TimePicker(state = timePickerState)
}

/** Compact tappable picker chip. */
@Composable
private fun PickerChip(
    text: String,
    onClick: () -> Unit,
) {
    // Only the padded text inside is clickable. The Box just gives the chip at least a
    // touch-target height and centres the text vertically within it.
    val colors = RalvoliaTheme.colors
    Box(
        modifier = Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. clip comes before background so the fill has rounded
        // corners, and clickable comes before padding so the padding is part of the tap area and
        // the ripple.
        Text(
            text = text,
            style = RalvoliaTextStyles.body,
            color = colors.contentPrimary,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surfaceStrong)
                    .clickable(role = Role.Button, onClick = onClick)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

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
        // Unlike the builder, this bar has only a trailing Close action, drawn bold.
        SheetTopBar(
            title = stringResource(R.string.recordings_export_task_title),
            trailing = stringResource(CommonR.string.common_close) to actions.onClose,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset)
                .padding(bottom = RalvoliaSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            // The branches are tried in order. A loaded task is shown even if hasLoadError is also
            // set. The error notice with retry appears only when there is no task, and the loading
            // row appears otherwise.
            val task = state.task
            when {
                task != null -> {
                    TaskStatus(task)
                    ItemResults(task, colors)
                    // TaskActions may draw nothing. A task that is terminal and cannot be
                    // downloaded gets no buttons.
                    TaskActions(task, state, actions)
                }
                state.hasLoadError -> InlineNotice(
                    message = stringResource(R.string.recordings_export_task_load_failure),
                    tone = NoticeTone.Error,
                    onRetry = actions.onRetryLoad,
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
            // Shown below whichever branch was chosen above, with no retry of its own.
            if (state.cancelFailed) {
                InlineNotice(stringResource(R.string.recordings_export_cancel_failure), NoticeTone.Error)
            }
        }
    }
    // Like the builder's dialogs, this alert sits outside the scrolling column. It shows the
    // message from state as it is, and it stays until downloadFailureMessage becomes null.
    val failure = state.downloadFailureMessage
    if (failure != null) {
        MessageAlert(
            title = stringResource(R.string.recordings_export_download_failure_title),
            message = failure,
            onDismiss = actions.onDismissDownloadFailure,
        )
    }
}

/**
 * Header card. The icon, tint and title come from the ExportTaskStatus mappings below, and the
 * subtitle is chosen by isTerminal. An indeterminate progress bar is added only while the status
 * is not terminal.
 */
@Composable
private fun TaskStatus(snapshot: ExportTaskSnapshot) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description; the status title next to it carries the meaning
            // for accessibility.
            Icon(
                painter = taskStatusIcon(snapshot.status),
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconRegular + 4.dp),
                tint = snapshot.status.color(colors),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(snapshot.status.title),
                    color = colors.contentPrimary,
                    style = RalvoliaTextStyles.cardTitle,
                )
                Text(
                    text = stringResource(
                        if (snapshot.status.isTerminal) {
                            R.string.recordings_export_task_finished
                        } else {
                            R.string.recordings_export_task_processing
                        },
                    ),
                    color = colors.contentSecondary,
                    style = RalvoliaTextStyles.secondary,
                )
            }
        }
        if (!snapshot.status.isTerminal) {
            // No progress value is passed, so the bar is indeterminate. Item progress is not
            // reflected in it.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = colors.accent,
                trackColor = colors.accent.copy(alpha = 0.2f),
            )
        }
    }
}

// Card listing the result of every exported item, one row per item with a divider between rows.
@Composable
private fun ItemResults(
    snapshot: ExportTaskSnapshot,
    colors: RalvoliaColorScheme,
) {
    QuietCard {
        Text(
            text = stringResource(R.string.recordings_export_results_title),
            style = RalvoliaTextStyles.cardTitle,
            color = colors.contentPrimary,
        )

        // With no items, the pending text is shown whatever the task status is.
        if (snapshot.items.isEmpty()) {
            Text(
                text = stringResource(R.string.recordings_export_results_pending),
                style = RalvoliaTextStyles.body,
                color = colors.contentSecondary,
            )
        } else {
            Column {
                snapshot.items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = RalvoliaSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            painter = itemStatusIcon(item.status),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = item.status.color(colors),
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                        ) {
                            // Items are identified by recordingId as it is, cut to one line with
                            // an ellipsis.
                            Text(
                                text = item.recordingId,
                                style = RalvoliaTextStyles.body,
                                color = colors.contentPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = stringResource(item.status.title),
                                style = RalvoliaTextStyles.caption,
                                color = colors.contentSecondary,
                            )
                            val errorCode = item.errorCode
                            // The error code is shown only for FAILED items with a non-empty code.
                            // SelectionContainer lets the user select and copy it.
                            if (item.status == ExportItemStatus.FAILED && !errorCode.isNullOrEmpty()) {
                                SelectionContainer {
                                    Text(
                                        text = errorCode,
                                        style = RalvoliaTextStyles.caption,
                                        color = colors.danger,
                                    )
                                }
                            }
                        }
                    }
                    // Same between-rows rule as the recording list: index size - 1 is the last row
                    // and gets no divider.
                    if (index < snapshot.items.size - 1) {
                        Divider()
                    }
                }
            }
        }
    }
}

// Action buttons for one export task, chosen by the task's download and terminal state.
@Composable
private fun TaskActions(
    snapshot: ExportTaskSnapshot,
    state: RecordingExportTaskUiState,
    actions: RecordingExportTaskActions,
) {
    val colors = RalvoliaTheme.colors
    when {
        // canDownload is checked first, so a downloadable status gets Download or Share even if it
        // is terminal. The cancel control appears only for statuses that are neither downloadable
        // nor terminal, and any other status renders nothing.
        snapshot.status.canDownload -> Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg)) {
            // Once state.isDownloaded is true, the button becomes Share. Before that, Download
            // shows a spinner and is disabled while isDownloading, so a second download cannot be
            // started from here. The note below is shown in both cases.
            if (state.isDownloaded) {
                PrimaryButton(
                    text = stringResource(R.string.recordings_export_share),
                    onClick = actions.onShare,
                    icon = rememberVectorPainter(Icons.Filled.Share),
                )
            } else {
                PrimaryButton(
                    text = stringResource(R.string.recordings_export_download),
                    onClick = actions.onDownload,
                    icon = painterResource(R.drawable.recordings_list_ic_download),
                    isLoading = state.isDownloading,
                    enabled = !state.isDownloading,
                )
            }
            Text(
                text = stringResource(R.string.recordings_export_download_note),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.caption,
            )
        }

        // A tappable Box styled in the danger colour serves as the cancel control. enabled =
        // !isCancelling stops further clicks while a cancel is in progress. The background alpha
        // (0.06 instead of 0.12) and the text alpha (0.5 instead of full) change to show that
        // state.
        !snapshot.status.isTerminal -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.regular)
                .clip(RoundedCornerShape(RalvoliaRadius.sm))
                .background(
                    if (state.isCancelling) {
                        colors.danger.copy(alpha = 0.06f)
                    } else {
                        colors.danger.copy(alpha = 0.12f)
                    },
                )
                .clickable(
                    enabled = !state.isCancelling,
                    onClick = actions.onCancelTask,
                    role = Role.Button,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(
                    if (state.isCancelling) {
                        R.string.recordings_export_cancelling
                    } else {
                        R.string.recordings_export_cancel
                    },
                ),
                color = if (state.isCancelling) {
                    colors.danger.copy(alpha = 0.5f)
                } else {
                    colors.danger
                },
                style = RalvoliaTextStyles.cardTitle,
            )
        }
    }
}

/**
 * Fixed 56dp bar with a centred title marked as an accessibility heading. An optional leading
 * action aligns to the start, and an optional trailing action aligns to the end in bold. Each
 * action is a label paired with its click handler, and a null pair omits it.
 */
@Composable
private fun SheetTopBar(
    title: String,
    leading: Pair<String, () -> Unit>? = null,
    trailing: Pair<String, () -> Unit>? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = RalvoliaSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .semantics { heading() },
            color = RalvoliaTheme.colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        leading?.let {
            SheetBarAction(
                text = it.first,
                onClick = it.second,
                modifier = Modifier.align(Alignment.CenterStart),
            )
        }
        trailing?.let {
            SheetBarAction(
                text = it.first,
                onClick = it.second,
                modifier = Modifier.align(Alignment.CenterEnd),
                bold = true,
            )
        }
    }
}

@Composable
private fun SheetBarAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    bold: Boolean = false,
) {
    Text(
        text = text,
        modifier = modifier
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = RalvoliaSpacing.sm, vertical = 14.dp),
        color = RalvoliaTheme.colors.accent,
        style = RalvoliaTextStyles.body.copy(
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        ),
    )
}

@Composable
private fun MessageAlert(title: String, message: String, onDismiss: () -> Unit) {
    // Single-button alert. Both OK and a tap outside call onDismiss, so the caller's dismiss
    // action is the only way the alert closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_ok))
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}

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
        // Every status, UNKNOWN included, has its own string. This when over the enum has no else
        // branch, so adding a status needs a new entry here and in color and taskStatusIcon before
        // the code compiles.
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
    // QUEUED and PROCESSING share accent, FAILED and EXPIRED share danger, and CANCELLED and
    // UNKNOWN share the secondary content colour. Only COMPLETED_WITH_ERRORS uses warning.
    ExportTaskStatus.QUEUED, ExportTaskStatus.PROCESSING -> colors.accent
    ExportTaskStatus.COMPLETED -> colors.success
    ExportTaskStatus.COMPLETED_WITH_ERRORS -> colors.warning
    ExportTaskStatus.FAILED, ExportTaskStatus.EXPIRED -> colors.danger
    ExportTaskStatus.CANCELLED, ExportTaskStatus.UNKNOWN -> colors.contentSecondary
}

/** Status-icon glyph for an export task status. */
@Composable
private fun taskStatusIcon(status: ExportTaskStatus): Painter = when (status) {
    // Icons follow the same grouping as the colours, except that CANCELLED and UNKNOWN get
    // distinct glyphs. painterResource and rememberVectorPainter are both composable calls, which
    // is why this function is @Composable.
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
        // ExportItemStatus is a separate enum. This exhaustive when shows it has exactly six
        // values, with no EXPIRED or COMPLETED_WITH_ERRORS.
        ExportItemStatus.QUEUED -> R.string.recordings_export_item_queued
        ExportItemStatus.PROCESSING -> R.string.recordings_export_item_processing
        ExportItemStatus.SUCCEEDED -> R.string.recordings_export_item_succeeded
        ExportItemStatus.FAILED -> R.string.recordings_export_item_failed
        ExportItemStatus.CANCELLED -> R.string.recordings_export_item_cancelled
        ExportItemStatus.UNKNOWN -> R.string.recordings_export_item_unknown
    }

/** Status colour from the design-system palette. */
private fun ExportItemStatus.color(colors: RalvoliaColorScheme): Color = when (this) {
    // Unlike task statuses, a queued item is drawn in the secondary colour. Only PROCESSING uses
    // accent.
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
    // A failed item uses the Material warning triangle, not the cross-circle drawable used for
    // failed tasks. CANCELLED and UNKNOWN reuse the same drawables as the task mapping.
    ExportItemStatus.QUEUED -> painterResource(R.drawable.recordings_list_ic_clock_fill)
    ExportItemStatus.PROCESSING -> painterResource(R.drawable.recordings_list_ic_sync)
    ExportItemStatus.SUCCEEDED -> rememberVectorPainter(Icons.Filled.CheckCircle)
    ExportItemStatus.FAILED -> rememberVectorPainter(Icons.Filled.Warning)
    ExportItemStatus.CANCELLED -> painterResource(R.drawable.recordings_list_ic_slash_circle)
    ExportItemStatus.UNKNOWN -> painterResource(R.drawable.recordings_list_ic_question_circle)
}
