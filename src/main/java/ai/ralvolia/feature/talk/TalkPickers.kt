package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDrafts
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

// --- Date/time pickers ------------------------------------------------------
// Pick a date or time from a Material dialog instead of typing free text. The
// value stays a plain string — we feed the pickers from / convert to it via
// TalkDateText and TalkDrafts.

/** Shared row for the date and time fields: shows [value] (or [placeholder] in
 *  the muted tint when empty) and, when [clearable] is on, a clear control that
 *  empties the field. The whole value is the tap target opening the dialog. */
@Composable
private fun TalkPickerRow(
    value: String,
    placeholder: String,
    clearable: Boolean,
    style: TextStyle,
    onOpen: () -> Unit,
    onClear: () -> Unit,
) {
    val c = RalvoliaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics {
                    // The placeholder doubles as the field's label, so screen readers hear both
                    // the name and the value.
                    contentDescription = if (value.isEmpty()) placeholder else "$placeholder: $value"
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = if (value.isEmpty()) placeholder else value,
                style = style,
                color = if (value.isEmpty()) c.muted.copy(alpha = 0.7f) else c.ink,
            )
        }
        // The clear control appears only when there is something to clear.
        if (clearable && value.isNotEmpty()) {
            val clearLabel = stringResource(R.string.talk_field_clear, placeholder)
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = onClear)
                    .semantics { contentDescription = clearLabel },
                contentAlignment = Alignment.Center,
            ) {
                // No icon description, because the enclosing Box already carries the clear label
                // and a second one would be announced twice.
                RalvoliaIcon(RalvoliaIcons.actionClose, Modifier, 14.dp, c.muted)
            }
        }
    }
}

/** Text gateway that opens a Material 3 date picker. [value] is the committed
 *  date; it seeds the picker (today when it doesn't parse) and the picked date
 *  (taken in UTC) is formatted back via TalkDateText and passed to [onChange]. */
@Composable
fun TalkDateField(
    value: String,
    placeholder: String,
    clearable: Boolean,
    style: TextStyle = TalkText.footnote,
    onChange: (String) -> Unit,
) {
    var picking by remember { mutableStateOf(false) }
    val onOpen = { picking = true }
    // An empty string is the cleared state, and the row then shows the placeholder.
    val onClear = { onChange("") }
    TalkPickerRow(value, placeholder, clearable, style, onOpen, onClear)
    if (picking) {
        // The picker works in UTC milliseconds, so the date is pinned to UTC midnight; seeding
        // from local midnight could show the previous or next day in zones off UTC.
        val initialUtcMillis = (TalkDateText.parse(value) ?: LocalDate.now())
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // This state is remembered only while the dialog is composed, so each opening re-seeds it
        // from the current value.
        val state = rememberDatePickerState(initialSelectedDateMillis = initialUtcMillis)
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { millis ->
                        onChange(TalkDateText.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()))
                    }
                    picking = false
                }) { Text(text = stringResource(R.string.talk_field_set)) }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text(text = stringResource(R.string.talk_field_cancel)) }
            },
        ) { DatePicker(state = state) }
    }
}

/** Text gateway that opens a Material 3 time picker. [value] is the committed
 *  start time; it seeds the picker (the current hour when it doesn't parse) and
 *  the pick is formatted back via TalkDateText and passed to [onChange]. The
 *  picker is 24-hour. */
@Composable
fun TalkTimeField(
    value: String,
    placeholder: String,
    clearable: Boolean,
    style: TextStyle = TalkText.footnote,
    onChange: (String) -> Unit,
) {
    var picking by remember { mutableStateOf(false) }
    val onOpen = { picking = true }
    val onClear = { onChange("") }
    TalkPickerRow(value, placeholder, clearable, style, onOpen, onClear)
    if (picking) {
        // The value is treated as minutes from midnight: 870 gives hour 14, minute 30. With no
        // parsable value the seed is the current hour on the hour, e.g. 9 * 60 = 540.
        val minutes = TalkDrafts.startMinute(value) ?: (LocalTime.now().hour * 60)
        val state = rememberTimePickerState(
            initialHour = minutes / 60,
            initialMinute = minutes % 60,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange(TalkDateText.time(state.hour, state.minute))
                    picking = false
                }) { Text(text = stringResource(R.string.talk_field_set)) }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text(text = stringResource(R.string.talk_field_cancel)) }
            },
            text = { TimePicker(state = state) },
        )
    }
}
