package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One dot per day of the last week, filled with the accent colour when the day was active.
@Composable
private fun MetricCardsContent(state: StatisticsUiState) {
    val metrics = state.metrics
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        for (active in metrics.activeDaysInLastWeek) {
            // Every entry gets an equal share of the row width, whatever the list length.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) RalvoliaTheme.colors.accent
                            else RalvoliaTheme.colors.accent.copy(alpha = 0.13f)
                        )
                )
            }
        }
    }
}

@Composable
private fun MetricCard(
    title: String,
    icon: Int,
    value: String?,
    modifier: Modifier,
    footer: @Composable () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // When value is null the spoken label uses the unavailable string, while the visible text
    // shows an em dash.
    val accessibilityLabel = stringResource(
        R.string.statistics_metric_accessibility,
        title,
        value ?: stringResource(R.string.statistics_metric_unavailable),
    )
    // The minimum height is set before the padding, so 144dp includes 16dp top and bottom and
    // leaves at least 112dp for content. The background is drawn before the padding, so it fills
    // the padded area.
    Column(
        modifier
            .heightIn(min = 112.dp + 32.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(colors.paper)
            .padding(16.dp)
            .clearAndSetSemantics { contentDescription = accessibilityLabel },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the spare width, which keeps the icon at the end.
            Text(title, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold), color = colors.muted, modifier = Modifier.weight(1f))
            RalvoliaIcon(icon, size = 18.dp, tint = colors.ink)
        }
        // An em dash stands in for a missing value.
        Text(value ?: "\u2014", style = TextStyle(fontSize = 35.sp, fontWeight = FontWeight.SemiBold), color = colors.ink)
        // The footer's own semantics are also replaced by the card's single label.
        footer()
    }
}
