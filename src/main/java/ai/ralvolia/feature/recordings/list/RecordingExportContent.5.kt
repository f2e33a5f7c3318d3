package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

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
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val dateTime = value.atZone(zone)
    var dateDialogOpen by remember { mutableStateOf(false) }
    var timeDialogOpen by remember { mutableStateOf(false) }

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
        // Chips show value in zone using the first configured locale.
        val dateText = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(dateTime)
        PickerChip(text = dateText, onClick = { dateDialogOpen = true })
        val timeText = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(dateTime)
        PickerChip(text = timeText, onClick = { timeDialogOpen = true })
    }

    // The picker state is remembered only while the dialog is open, so each opening starts again
    // from the current value.
    if (dateDialogOpen) {
        // The picker reports days as UTC midnights; compare them as calendar days against the allowed range.
        val minDate = min?.atZone(zone)?.toLocalDate()
        // Bounds become whole calendar days in zone, so the boundary day stays selectable even
        // when min or max falls partway through it.
        val maxDate = max.atZone(zone).toLocalDate()
        val initialDate = dateTime.toLocalDate()
        // The initial selection uses UTC start of day to match the picker's convention, while the
        // day itself comes from the row's zone.
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis =
                    initialDate
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant()
                        .toEpochMilli(),
                selectableDates =
                    object : SelectableDates {
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                            // Read the picker's millis in UTC, not in zone, so each value maps
                            // back to the calendar day it stands for. In a zone five hours behind
                            // UTC, a UTC midnight would otherwise fall on the previous evening and
                            // the check would be one day off.
                            val day =
                                Instant
                                    .ofEpochMilli(utcTimeMillis)
                                    .atZone(ZoneOffset.UTC)
                                    .toLocalDate()
                            // Both bounds are inclusive, and a null min leaves the range open
                            // below.
                            return (minDate == null || !day.isBefore(minDate)) && !day.isAfter(maxDate)
                        }
                    },
            )
        DatePickerDialog(
            onDismissRequest = { dateDialogOpen = false },
            confirmButton = {
                DatePickerConfirmButton(datePickerState, onChange, max, min, dateTime, zone) {
                    dateDialogOpen = false
                }
            },
            dismissButton = { DatePickerDismissButton { dateDialogOpen = false } },
        ) {
            DatePickerContent(datePickerState)
        }
    }

    if (timeDialogOpen) {
        val context = LocalContext.current
        // The 12- or 24-hour clock follows the device setting rather than the locale.
        val is24Hour = DateFormat.is24HourFormat(context)
        val timePickerState =
            rememberTimePickerState(
                initialHour = dateTime.hour,
                initialMinute = dateTime.minute,
                is24Hour = is24Hour,
            )
        AlertDialog(
            onDismissRequest = { timeDialogOpen = false },
            confirmButton = {
                TimePickerConfirmButton(timePickerState, onChange, max, min, dateTime, zone) {
                    timeDialogOpen = false
                }
            },
            dismissButton = { TimePickerDismissButton { timeDialogOpen = false } },
            text = { TimePickerContent(timePickerState) },
        )
    }
}
