package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun statisticsContentLambda1(state: MutableState<DailyCheckIn?>): DailyCheckIn? {
    return state.value
}

// Tapping the already selected day clears the selection.
private fun statisticsContentLambda3(
    checkIn: DailyCheckIn,
    state: MutableState<DailyCheckIn?>
): Unit {
    // Compares by reference (===), so an equal but distinct DailyCheckIn instance counts as a new
    // day and is selected rather than cleared.
    statisticsContentLambda2(
        state,
        if (statisticsContentLambda1(state) === checkIn) null else checkIn
    )
    return Unit
}

/**
 * True from 150% system font scale upward; a fontScale of 1.3 returns false.
 */
@Composable
private fun isAccessibilityTextSize(): Boolean = LocalDensity.current.fontScale >= 1.5f

@Composable
private fun Caption(text: String) {
    Text(text = text, color = RalvoliaTheme.colors.muted, style = TextStyle(fontSize = 12.sp))
}

@Composable
private fun BackBar(onBack: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val backContentDescription = stringResource(ai.ralvolia.designsystem.R.string.common_back)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 48dp box is the tap target around a 28dp icon. Clipping before clickable keeps the
        // press ripple inside the circle.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backContentDescription },
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from the parent's semantics, so a null description here keeps it
            // from being announced twice.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = colors.ink,
            )
        }
    }
}

@Composable
private fun MetricCards(state: StatisticsUiState, modifier: Modifier) {
    // The value is null whenever hasStatistics is false, so metrics are read only when statistics
    // exist.
    MetricCard(stringResource(R.string.statistics_day_streak), RalvoliaIcons.navFocus, if (state.hasStatistics) state.metrics.dayStreak.toString() else null, modifier) {
        Icon(painterResource(RalvoliaIcons.navFocus), null, Modifier.size(dimensionResource(R.dimen.ralvolia_oplayout_16)), tint = RalvoliaTheme.colors.stripeDot)
    }
    // The trailing lambda is empty, so this card gets no icon content.
    MetricCard(stringResource(R.string.statistics_completed_today), RalvoliaIcons.actionCheck, if (state.hasStatistics) state.metrics.completedToday.toString() else null, modifier) {}
}
