package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaTheme
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

// Formats the time in the device locale, following its 12/24-hour setting.
@Composable
private fun formattedTime(hour: Int, minute: Int): String {
    val context = LocalContext.current
    // Reading the locale through LocalConfiguration makes this recompose when the device locale
    // changes.
    val locale = LocalConfiguration.current.locales[0]
    // Lowercase "h" asks for a 12-hour clock and "H" for 24-hour. getBestDateTimePattern then
    // orders the fields and adds any AM/PM marker as the locale expects.
    val skeleton = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
    // LocalTime.of throws DateTimeException unless hour is 0..23 and minute is 0..59.
    return LocalTime.of(hour, minute)
        .format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
}

@Composable
private fun PermissionRefusedNote(onOpenSettings: () -> Unit) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.paper)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.statistics_permission_refused),
            color = colors.ink,
            style = TextStyle(fontSize = 13.sp),
        )
        // The 48dp minimum height keeps the touch target large enough even though the label text
        // is small. Role.Button makes accessibility services announce it as a button.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onOpenSettings),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = stringResource(R.string.statistics_open_notification_settings),
                color = colors.accent,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * The fixed default date keeps previews identical on every run.
 */
fun previewFocusState(today: LocalDate = LocalDate.of(2026, 12, 2)): FocusStatisticsUiState =
    FocusStatisticsUiState(today)
