package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Part of the statistics screen's composables: the focus title, the day/week
// period picker and the individual period button used by the picker.

@Composable
private fun FocusTitle(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.statistics_focus_title),
        modifier = modifier.semantics { heading() },
        color = RalvoliaTheme.colors.ink,
        style = ralvoliaDisplayHeading(23),
    )
}

/**
 * Both buttons read the one showsWeek flag, so exactly one is always selected. Tapping the already
 * selected button still calls onSelectWeek with its value.
 */
@Composable
private fun PeriodPicker(
    showsWeek: Boolean,
    onSelectWeek: (Boolean) -> Unit,
) {
    // Clip precedes background so the faint tint forms a rounded track behind both buttons.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(RalvoliaTheme.colors.ink.copy(alpha = 0.05f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PeriodButton(
            label = stringResource(R.string.statistics_focus_day),
            selected = !showsWeek,
            onClick = { onSelectWeek(false) },
        )
        PeriodButton(
            label = stringResource(R.string.statistics_focus_week),
            selected = showsWeek,
            onClick = { onSelectWeek(true) },
        )
    }
}

/**
 * Role.Tab together with the selected semantics lets accessibility services announce the button as
 * a tab and say whether it is chosen.
 */
@Composable
private fun PeriodButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // pill shape. Padding comes last so the whole pill, not just the label, takes taps.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(percent = 50))
            .background(if (selected) RalvoliaTheme.colors.card else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = RalvoliaTheme.colors.ink,
            style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}
