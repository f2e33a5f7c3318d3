package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaTheme
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtLeast

// Weekly focus-time chart: one column per day, with a bar whose height
// follows that day's seconds and a label beneath it. It uses the state's
// daily seconds, days and today values.
@Composable
private fun WeeklyChart(state: FocusStatisticsUiState) {
    val colors = RalvoliaTheme.colors
    val locale = LocalConfiguration.current.locales[0]
    // "EEEEE" is the narrow weekday form, which can be a single ambiguous letter.
    val dayFormatter = DateTimeFormatter.ofPattern("EEEEE", locale)
    val fullDateFormatter =
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, "MMMMd"),
            locale,
        )
    val noData = stringResource(R.string.statistics_focus_no_data)
    val minutesUnit = stringResource(R.string.statistics_focus_minutes)
    // The scale never drops below one minute.
    val maxSeconds = maxOf(60, state.dailySeconds.values.maxOrNull() ?: 60)
    val barMaxHeight = 88.dp

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (day in state.days) {
            val seconds = state.dailySeconds[day]
            val valueDescription =
                if (seconds != null) "${seconds / 60} $minutesUnit" else noData
            val dateDescription = day.format(fullDateFormatter)
            Column(
                modifier =
                    Modifier.weight(1f).clearAndSetSemantics {
                        contentDescription = dateDescription
                        stateDescription = valueDescription
                    },
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The faint track always spans the full height. Bottom alignment makes the bar
                // grow upward from its base.
                Box(
                    modifier =
                        Modifier.widthIn(max = 22.dp)
                            .fillMaxWidth()
                            .height(barMaxHeight)
                            .clip(RoundedCornerShape(50))
                            .background(colors.ink.copy(alpha = 0.04f)),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // A day with no entry shows only the track.
                    if (seconds != null) {
                        // Height is proportional to the week's largest value, which fills the full
                        // 88 dp. For example, with a 1800 s maximum, a 900 s day gets 44 dp.
                        // Negative seconds clamp to an empty bar.
                        val barHeight =
                            barMaxHeight * (seconds.coerceAtLeast(0).toFloat() / maxSeconds.toFloat())
                        val barColor =
                            if (day == state.today) colors.accent else colors.accent.copy(alpha = 0.45f)
                        Box(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .height(barHeight)
                                    .clip(RoundedCornerShape(50))
                                    .background(barColor)
                        )
                    }
                }
                Text(
                    text = day.format(dayFormatter),
                    style = TextStyle(fontSize = 12.sp),
                    color = colors.ink,
                )
            }
        }
    }
}
