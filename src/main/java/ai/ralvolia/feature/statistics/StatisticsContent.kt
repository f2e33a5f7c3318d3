package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The statistics screen, drawn from [state]; [actions] carries the screen's callbacks.
 * [initialExpandedReminder] is the check-in row selected when the screen first appears.
 */
@Composable
public fun StatisticsContent(
    state: StatisticsUiState,
    actions: StatisticsActions,
    modifier: Modifier = Modifier,
    initialExpandedReminder: DailyCheckIn? = null,
) {
    val colors = RalvoliaTheme.colors
    // Only one check-in row is selected at a time. rememberSaveable keeps the choice across
    // recreation, since an enum value can be saved.
    var expandedId by rememberSaveable { mutableStateOf(initialExpandedReminder) }
    // Background comes before the insets padding, so the canvas colour also fills behind the
    // system bars while the content stays clear of them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The back bar sits outside the scrolling column, so it stays fixed while the content
        // scrolls.
        BackBar(actions.onBack)
        // Padding is applied after verticalScroll, so it belongs to the scrolled content and the
        // 24dp bottom gap shows only at the end of the scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = stringResource(R.string.statistics_title),
                style = ralvoliaDisplayHeading(27),
                color = colors.ink,
                modifier = Modifier.semantics { heading() },
            )
            // At accessibility text sizes the metric cards stack full-width.
            if (isAccessibilityTextSize()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    MetricCards(state, modifier = Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Equal weights split the row width evenly between the metric cards.
                    MetricCards(state, modifier = Modifier.weight(1f))
                }
            }
            FocusStatisticsCard(state.focus, actions)
            Text(
                text = stringResource(R.string.statistics_daily_checkins),
                style = ralvoliaDisplayHeading(23),
                color = colors.ink,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .semantics { heading() },
            )
            Column {
                // Rows appear in the declaration order of DailyCheckIn.
                for (checkIn in DailyCheckIn.entries) {
                    val selected = expandedId == checkIn
                    // Tapping the selected row clears the selection, and tapping another row moves
                    // the selection to it.
                    CheckInRow(
                        checkIn = checkIn,
                        state = state,
                        selected = selected,
                        onSelect = { expandedId = if (expandedId == checkIn) null else checkIn },
                        actions = actions,
                    )
                    // Only the Morning row is followed by an extra gap; the other rows sit
                    // directly together.
                    if (checkIn == DailyCheckIn.Morning) {
                        Spacer(Modifier.height(20.dp))
                    }
                }
            }
            // Shows the last error if there is one, otherwise when the data was last updated.
            if (state.lastError != null) {
                Caption(stringResource(R.string.statistics_out_of_date, state.lastError))
            } else if (state.updatedAt != null) {
                Caption(stringResource(R.string.statistics_last_updated, state.updatedAt))
            }
            if (state.notificationsDenied) {
                Caption(stringResource(R.string.statistics_notifications_off))
            }
            if (state.permissionRefused) {
                PermissionRefusedNote(onOpen = actions.onOpenNotificationSettings)
            }
        }
    }
}
