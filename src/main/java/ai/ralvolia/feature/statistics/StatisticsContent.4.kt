package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FocusStatisticsCard(
    state: FocusStatisticsUiState,
    actions: StatisticsActions,
) {
    val colors = RalvoliaTheme.colors
    val minutes = state.totalMinutes
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(colors.paper)
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // At accessibility text sizes the title and picker are stacked so neither is squeezed into
        // a shared row.
        if (isAccessibilityTextSize()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FocusTitle()
                PeriodPicker(
                    showsWeek = state.showsWeek,
                    onSelectWeek = actions.onSelectWeek,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight lets the title take the free width, pushing the picker to the trailing
                // edge.
                FocusTitle(modifier = Modifier.weight(1f))
                PeriodPicker(
                    showsWeek = state.showsWeek,
                    onSelectWeek = actions.onSelectWeek,
                )
            }
        }

        // Resolved once and reused by the headline and the summary row so both show the same unit.
        val minutesLabel = stringResource(R.string.statistics_focus_minutes)
        // Read the total and its unit as a single accessibility node.
        Row(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabular figures keep every digit the same width so the number doesn't shift as it
            // changes; null shows an em dash.
            Text(
                text = minutes?.toString() ?: "\u2014",
                modifier = Modifier.alignByBaseline(),
                color = colors.ink,
                style =
                    TextStyle(
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Medium,
                        fontFeatureSettings = "tnum",
                    ),
            )
            Text(
                text = minutesLabel,
                modifier = Modifier.alignByBaseline(),
                color = colors.muted,
                style = TextStyle(fontSize = 15.sp),
            )
            // The spacer keeps the progress indicator at the trailing edge, so it appears beside
            // the current total instead of replacing it.
            Spacer(Modifier.weight(1f))
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colors.muted,
                    strokeWidth = 2.dp,
                )
            }
        }

        // The weekly chart appears only while the week period is selected.
        if (state.showsWeek) {
            WeeklyChart(state = state)
        }

        when {
            // Error is checked first so a failed load shows the retry message even when a stale
            // total is still present, instead of the empty or summary rows.
            state.hasError -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.statistics_focus_unavailable),
                        color = colors.muted,
                        style = TextStyle(fontSize = 13.sp),
                    )
                    // A 48dp minimum height keeps the retry target tappable even though its text
                    // is small.
                    Box(
                        modifier =
                            Modifier
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button, onClick = actions.onRetryFocus),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = stringResource(R.string.statistics_focus_retry),
                            color = colors.accent,
                            style = TextStyle(fontSize = 15.sp),
                        )
                    }
                }
            }

            // An unknown total adds no summary row, since the headline already shows a dash for
            // it.
            minutes == null -> Unit

            // A zero total shows the empty-state message rather than a "0 minutes" breakdown.
            minutes == 0 -> Text(
                text = stringResource(R.string.statistics_focus_empty),
                color = colors.muted,
                style = TextStyle(fontSize = 15.sp),
            )

            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val style = TextStyle(fontSize = 15.sp)
                Text(
                    text = stringResource(R.string.statistics_focus_focus),
                    color = colors.muted,
                    style = style,
                    modifier = Modifier.weight(1f),
                )
                // Earlier branches rule out null and zero, so minutes here is a positive non-null
                // value.
                Text(
                    text = minutes.toString(),
                    color = colors.muted,
                    style = style.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    text = minutesLabel,
                    color = colors.muted,
                    style = style,
                )
            }
        }
    }
}

@Composable
private fun FocusTitle(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.statistics_section_focus),
        modifier = modifier,
        color = RalvoliaTheme.colors.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun PeriodPicker(
    showsWeek: Boolean,
    onSelectWeek: (Boolean) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // One shape is passed to the segments so their highlight matches the container's corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .clip(shape)
                .background(colors.paper.copy(alpha = 0.06f))
                .padding(3.dp),
    ) {
        // The two segments take opposite selection from one flag, so exactly one is always
        // selected.
        PeriodSegment(
            label = stringResource(R.string.statistics_period_week),
            selected = showsWeek,
            shape = shape,
            onClick = { onSelectWeek(true) },
        )
        PeriodSegment(
            label = stringResource(R.string.statistics_period_day),
            selected = !showsWeek,
            shape = shape,
            onClick = { onSelectWeek(false) },
        )
    }
}

@Composable
private fun PeriodSegment(
    label: String,
    selected: Boolean,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    val textColor = if (selected) colors.paper else colors.muted
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .clip(shape)
                .background(if (selected) colors.paper.copy(alpha = 0.09f) else Color.Transparent)
                .selectable(selected = selected, role = Role.Tab, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 2.dp),
    ) {
        Text(text = label, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
