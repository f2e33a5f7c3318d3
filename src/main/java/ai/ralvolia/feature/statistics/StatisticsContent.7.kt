package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.designsystem.RalvoliaTheme
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Check-in row for a morning or evening reminder: title and body, the chosen time,
// the enable switch, and the time picker dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CheckInRow(
    kind: DailyCheckIn,
    state: StatisticsUiState,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    actions: StatisticsActions,
) {
    val colors = RalvoliaTheme.colors
    val reminder = state.reminder(kind)
    // The switch reads the reminders map directly and shows off when there is no entry for this
    // kind, while the time comes from state.reminder(kind).
    val enabled = state.reminders[kind]?.enabled ?: false
    val title = stringResource(
        if (kind == DailyCheckIn.Morning) R.string.statistics_morning_title else R.string.statistics_evening_title,
    )
    val body = stringResource(
        if (kind == DailyCheckIn.Morning) R.string.statistics_morning_body else R.string.statistics_evening_body,
    )
    val timeText = formattedTime(reminder.hour, reminder.minute)
    // Saveable so an open picker dialog stays open across configuration changes.
    var showTimePicker by rememberSaveable { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .heightIn(min = 72.dp)
                .padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        text = title,
                        color = colors.ink,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        text = body,
                        color = colors.muted,
                        style = TextStyle(fontSize = 12.sp),
                    )
                    // Tapping the time here only expands or collapses the row; the picker opens
                    // from the time in the expanded section.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 32.dp)
                            .clickable(role = Role.Button, onClick = onToggleExpanded),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Tabular figures keep every digit the same width, so the text does not
                        // shift as the time changes.
                        Text(
                            text = timeText,
                            color = colors.ink,
                            style = TextStyle(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                    }
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { checked -> actions.onToggleReminder(kind, checked) },
                    modifier = Modifier.semantics { contentDescription = title },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = colors.accent,
                    ),
                )
            }

            // The parent owns the expanded flag and changes it through onToggleExpanded.
            if (expanded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = TextStyle(fontSize = 17.sp),
                    )
                    // At least 48dp tall so the time is easy to tap.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(role = Role.Button) { showTimePicker = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = timeText,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.ink.copy(alpha = 0.06f))
                                .padding(horizontal = 11.dp, vertical = 6.dp),
                            color = colors.ink,
                            style = TextStyle(fontSize = 17.sp),
                        )
                    }
                }
            }
        }
        // A 1dp divider drawn under every row, whether expanded or not.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.muted.copy(alpha = 0.18f)),
        )
    }

    if (showTimePicker) {
        // Read when the dialog opens, so the picker follows the device's 12 or 24 hour setting.
        val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
        // This state exists only while the dialog is shown, so each opening starts again from the
        // stored reminder time instead of a previous unconfirmed pick.
        val timePickerState = rememberTimePickerState(
            initialHour = reminder.hour,
            initialMinute = reminder.minute,
            is24Hour = is24Hour,
        )
        // Dismissing or cancelling drops the picked time; only the OK button passes it to
        // onSetReminderTime.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        actions.onSetReminderTime(kind, timePickerState.hour, timePickerState.minute)
                        showTimePicker = false
                    },
                ) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            text = {
                TimePicker(state = timePickerState)
            },
        )
    }
}
