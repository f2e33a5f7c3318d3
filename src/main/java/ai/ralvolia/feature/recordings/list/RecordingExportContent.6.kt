package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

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
        // The max bound is checked first, so if min is later than max the result is max.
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
    // Keyed on the inputs the confirm reads, so the cached lambda is rebuilt rather than combining
    // the pick with an old value or old bounds.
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
    // A null selection means no day is chosen, so onChange is skipped but the picker still closes.
    datePickerState.selectedDateMillis?.let { millis ->
        // DatePicker reports selection as UTC midnight of the chosen *calendar day*; read
        // the date in UTC, then re-attach the previous wall time in the target zone so the
        // time of day is preserved.
        val selectedDay =
            java.time.Instant
                .ofEpochMilli(millis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
        // A wall time that falls in a DST gap moves forward by the gap's length (02:30 becomes
        // 03:30). In an overlap it takes the earlier offset.
        val combined = selectedDay.atTime(value.toLocalTime()).atZone(zone).toInstant()
        onChange(clampInstant(maxInstant, minInstant, combined))
    }
    setDatePickerVisible(showDatePicker, false)
}

@Composable
private fun DatePickerDismissButton(showDatePicker: MutableState<Boolean>) {
    val onClick = remember { { setDatePickerVisible(showDatePicker, false) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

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
    // Only hour (0-23) and minute are kept, so seconds and nanos of the previous value become
    // zero.
    val newTime = LocalTime.of(timePickerState.hour, timePickerState.minute)
    // The date is read in value's own zone and then re-interpreted in zone. If the two zones
    // differ, the calendar day may shift.
    val combined = value.toLocalDate().atTime(newTime).atZone(zone).toInstant()
    onChange(clampInstant(maxInstant, minInstant, combined))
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
    val colors = RalvoliaTheme.colors
    // The Box only enforces the minimum row height. The tap target is the padded text inside it.
    Box(
        modifier = Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget),
        contentAlignment = Alignment.Center,
    ) {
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
