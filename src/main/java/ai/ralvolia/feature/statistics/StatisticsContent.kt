/*
 * Draws the statistics screen as a pure function of a StatisticsUiState, and sends every user
 * action out through the callbacks in StatisticsActions instead of changing data here. The layout
 * runs top to bottom: a back bar, a title, two metric cards, the focus card with its day/week
 * picker and optional weekly chart, one row per DailyCheckIn, and then status captions. The screen
 * keeps only two pieces of local UI state. One is the single check-in row that is currently
 * expanded, saved across configuration changes. The other is each row's own flag for whether its
 * time picker dialog is open. Several parts switch between a row and a column layout when the font
 * scale reaches 1.5.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtLeast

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
    // Holds the one check-in row that is expanded, or null when none is. It is saved with
    // rememberSaveable, which works because DailyCheckIn is an enum.
    var expandedId by rememberSaveable { mutableStateOf(initialExpandedReminder) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Sits outside the scrolling column, so the back button stays fixed while the content
        // below it scrolls.
        BackBar(actions.onBack)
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
                    // Inside a Column each card fills the width, while inside the Row each card
                    // takes an equal weight share. MetricCards itself does not choose between
                    // them; the caller passes the modifier.
                    MetricCards(state, modifier = Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    MetricCards(state, modifier = Modifier.weight(1f))
                }
            }
            // Receives the whole actions object because the card uses its week-selection callback
            // and its retry callback.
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
                // Builds one row per enum entry in declaration order, so adding an entry adds a
                // row.
                for (checkIn in DailyCheckIn.entries) {
                    val selected = expandedId == checkIn
                    // The toggle sets expandedId to this entry, or to null if it is already the
                    // selected one. Tapping Morning twice therefore collapses it, and tapping
                    // Evening while Morning is open moves the selection, so at most one row is
                    // ever expanded.
                    CheckInRow(
                        kind = checkIn,
                        state = state,
                        expanded = selected,
                        onToggleExpanded = { expandedId = if (expandedId == checkIn) null else checkIn },
                        actions = actions,
                    )
                    // Adds a 20dp gap only after the Morning row. Any entry that follows Morning
                    // is separated by this gap plus its divider.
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
            // These two notices are checked separately from the error caption above, so both can
            // appear under it at the same time.
            if (state.notificationsDenied) {
                Caption(stringResource(R.string.statistics_notifications_off))
            }
            if (state.permissionRefused) {
                PermissionRefusedNote(onOpenSettings = actions.onOpenNotificationSettings)
            }
        }
    }
}

private fun statisticsContentLambda2(state: MutableState<DailyCheckIn?>, value: DailyCheckIn?) {
    state.value = value
}

private fun statisticsContentLambda1(state: MutableState<DailyCheckIn?>): DailyCheckIn? {
    return state.value
}

// Tapping the already selected day clears the selection.
private fun statisticsContentLambda3(
    checkIn: DailyCheckIn,
    state: MutableState<DailyCheckIn?>
): Unit {
    statisticsContentLambda2(
        state,
        if (statisticsContentLambda1(state) === checkIn) null else checkIn
    )
    return Unit
}

/**
 * Reads the user's font scale, not the screen density. A scale of 1.3 keeps side-by-side layouts,
 * while 1.5 or more switches to stacked ones.
 */
@Composable
private fun isAccessibilityTextSize(): Boolean = LocalDensity.current.fontScale >= 1.5f

@Composable
private fun Caption(text: String) {
    Text(text = text, color = RalvoliaTheme.colors.muted, style = TextStyle(fontSize = 12.sp))
}

@Composable
private fun BackBar(onBack: () -> Unit) {
    // Gives the back button a 48dp circular touch target, clipped before clickable so the ripple
    // stays round.
    val colors = RalvoliaTheme.colors
    val backContentDescription = stringResource(ai.ralvolia.designsystem.R.string.common_back)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backContentDescription },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description because the enclosing clickable Box already
            // announces the back label. Without this, screen readers would read it twice.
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
    // Both cards show a value only when hasStatistics is true; otherwise they pass null, and
    // MetricCard then shows the em dash and the unavailable wording. Only the streak card draws a
    // footer, a small accent icon.
    MetricCard(stringResource(R.string.statistics_day_streak), RalvoliaIcons.navFocus, if (state.hasStatistics) state.metrics.dayStreak.toString() else null, modifier) {
        Icon(painterResource(RalvoliaIcons.navFocus), null, Modifier.size(dimensionResource(R.dimen.ralvolia_oplayout_16)), tint = RalvoliaTheme.colors.accent)
    }
    // The empty footer lambda means this card has nothing below its number.
    MetricCard(stringResource(R.string.statistics_completed_today), RalvoliaIcons.actionCheck, if (state.hasStatistics) state.metrics.completedToday.toString() else null, modifier) {}
}

// One dot per day of the last week, filled with the accent colour when the day was active.
@Composable
private fun MetricCardsContent(state: StatisticsUiState) {
    val metrics = state.metrics
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        for (active in metrics.activeDaysInLastWeek) {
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
    // Builds one spoken sentence from the title and either the value or the localized unavailable
    // text. For example, a title of "Day streak" and a value of "4" are formatted together by the
    // string resource.
    val accessibilityLabel = stringResource(
        R.string.statistics_metric_accessibility,
        title,
        value ?: stringResource(R.string.statistics_metric_unavailable),
    )
    // Sets the minimum height to 112dp plus 32dp, which makes 144dp including the 16dp padding on
    // each side. This keeps cards with and without a footer the same height in the side-by-side
    // Row. clearAndSetSemantics drops the child Texts from the accessibility tree, so only
    // accessibilityLabel is read.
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
            Text(title, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold), color = colors.muted, modifier = Modifier.weight(1f))
            RalvoliaIcon(icon, size = 18.dp, tint = colors.ink)
        }
        // An em dash stands in for a missing value.
        Text(value ?: "\u2014", style = TextStyle(fontSize = 35.sp, fontWeight = FontWeight.SemiBold), color = colors.ink)
        // The footer is drawn last, under the 10dp spacing, and its semantics are also cleared by
        // the Column above.
        footer()
    }
}

@Composable
fun FocusStatisticsCard(
    state: FocusStatisticsUiState,
    actions: StatisticsActions,
) {
    val colors = RalvoliaTheme.colors
    // A nullable total. null means no total is known and shows an em dash, 0 shows the empty
    // message, and any other value shows the summary line at the bottom.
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
        // Uses the same font-scale threshold as the metric cards, stacking the title above the
        // period picker at large text sizes.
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
                FocusTitle(modifier = Modifier.weight(1f))
                PeriodPicker(
                    showsWeek = state.showsWeek,
                    onSelectWeek = actions.onSelectWeek,
                )
            }
        }

        // Read once and reused both beside the large total and in the summary line further down.
        val minutesLabel = stringResource(R.string.statistics_focus_minutes)
        // Read the total and its unit as a single accessibility node.
        Row(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tnum feature selects tabular figures, so every digit has the same width and the
            // number does not shift sideways when its value changes.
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
            Spacer(Modifier.weight(1f))
            // The spinner sits at the right end of the merged row, so it appears next to the old
            // total while a reload is running.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colors.muted,
                    strokeWidth = 2.dp,
                )
            }
        }

        // The chart appears only in week mode; in day mode, only the total and the status line
        // below it are shown.
        if (state.showsWeek) {
            WeeklyChart(state = state)
        }

        when {
            // The branches are checked in order, so an error replaces the status line even when a
            // total is present. The Retry box has a 48dp minimum height, which gives it a
            // full-size touch target.
            state.hasError -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.statistics_focus_unavailable),
                        color = colors.muted,
                        style = TextStyle(fontSize = 13.sp),
                    )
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

            // When no total is known and there is no error, nothing is drawn here; the header
            // already shows the em dash.
            minutes == null -> Unit

            // Zero minutes gets its own message instead of a "0 min" line.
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
                // minutes is a local val checked against null in an earlier branch, so Kotlin
                // smart-casts it to Int here.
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

// Part of the statistics screen's composables: the focus title, the day/week
// period picker and the individual period button used by the picker.

@Composable
private fun FocusTitle(modifier: Modifier = Modifier) {
    // Marked as a heading so screen-reader users can jump to the focus section.
    Text(
        text = stringResource(R.string.statistics_focus_title),
        modifier = modifier.semantics { heading() },
        color = RalvoliaTheme.colors.ink,
        style = ralvoliaDisplayHeading(23),
    )
}

@Composable
private fun PeriodPicker(
    showsWeek: Boolean,
    onSelectWeek: (Boolean) -> Unit,
) {
    // Draws a pill-shaped track with a faint ink tint; the selected button's card-coloured
    // background shows inside it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(RalvoliaTheme.colors.ink.copy(alpha = 0.05f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // showsWeek picks exactly one of the two buttons as selected, and each button reports the
        // week flag it stands for through onSelectWeek.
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

@Composable
private fun PeriodButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Role.Tab together with the selected property lets accessibility services announce the
    // buttons as tabs and say which one is active. The 44dp minimum height keeps the pill
    // tappable.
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

// Weekly focus-time chart: one column per day, with a bar whose height
// follows that day's seconds and a label beneath it. It uses the state's
// daily seconds, days and today values.
@Composable
private fun WeeklyChart(state: FocusStatisticsUiState) {
    val colors = RalvoliaTheme.colors
    // Uses the first locale of the current configuration, so day letters and dates follow the
    // user's primary language.
    val locale = LocalConfiguration.current.locales[0]
    // The five-letter pattern asks for the narrow weekday name, usually a single letter under each
    // bar.
    val dayFormatter = DateTimeFormatter.ofPattern("EEEEE", locale)
    // Asks the platform for the locale's best month-and-day pattern, which places the day and
    // month in the locale's usual order for the spoken date.
    val fullDateFormatter =
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, "MMMMd"),
            locale,
        )
    val noData = stringResource(R.string.statistics_focus_no_data)
    val minutesUnit = stringResource(R.string.statistics_focus_minutes)
    // The scale never drops below one minute.
    val maxSeconds = maxOf(60, state.dailySeconds.values.maxOrNull() ?: 60)
    // Every bar is scaled against this height. With a largest day of 1800 seconds, a 900-second
    // day gets 88 × 900 / 1800 = 44dp. If the map is empty, or its largest value is below 60
    // seconds, the scale is 60 seconds, so a 30-second day still draws at 44dp.
    val barMaxHeight = 88.dp

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (day in state.days) {
            // Days missing from dailySeconds give null. Those days show only the empty track and
            // are announced with the no-data text.
            val seconds = state.dailySeconds[day]
            // Uses integer division, so 119 seconds is announced as 1 plus the minutes unit, and
            // any day under 60 seconds is announced as 0.
            val valueDescription =
                if (seconds != null) "${seconds / 60} $minutesUnit" else noData
            val dateDescription = day.format(fullDateFormatter)
            // Each day column becomes one accessibility node, with the full date as its
            // description and the minutes as its state. The narrow letter and the bar are not read
            // separately.
            Column(
                modifier =
                    Modifier.weight(1f).clearAndSetSemantics {
                        contentDescription = dateDescription
                        stateDescription = valueDescription
                    },
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This is the full-height, faintly tinted track. BottomCenter alignment makes the
                // filled bar grow upward from its base.
                Box(
                    modifier =
                        Modifier.widthIn(max = 22.dp)
                            .fillMaxWidth()
                            .height(barMaxHeight)
                            .clip(RoundedCornerShape(50))
                            .background(colors.ink.copy(alpha = 0.04f)),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    if (seconds != null) {
                        // Negative seconds are clamped to 0 and give a zero-height bar. Because
                        // maxSeconds is at least every value in the map, the ratio never goes
                        // above 1.
                        val barHeight =
                            barMaxHeight * (seconds.coerceAtLeast(0).toFloat() / maxSeconds.toFloat())
                        // Only the bar for today is drawn in full accent colour; the other days
                        // use 45% alpha.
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
    // The hour and minute come from state.reminder(kind), while the switch reads enabled from the
    // reminders map. A kind missing from that map shows as switched off.
    val reminder = state.reminder(kind)
    val enabled = state.reminders[kind]?.enabled ?: false
    val title = stringResource(
        if (kind == DailyCheckIn.Morning) R.string.statistics_morning_title else R.string.statistics_evening_title,
    )
    val body = stringResource(
        if (kind == DailyCheckIn.Morning) R.string.statistics_morning_body else R.string.statistics_evening_body,
    )
    val timeText = formattedTime(reminder.hour, reminder.minute)
    // Each CheckInRow call in the loop keeps its own saved flag, so the Morning and Evening
    // dialogs open independently.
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
                    // Tapping the small time text does not open the picker; it calls
                    // onToggleExpanded, which shows or hides the larger time control below.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 32.dp)
                            .clickable(role = Role.Button, onClick = onToggleExpanded),
                        contentAlignment = Alignment.CenterStart,
                    ) {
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
                // The switch does not change state by itself. It reports the new value through
                // onToggleReminder and redraws only when the incoming state changes. Its content
                // description is the row title, so the announcement names which check-in it
                // controls.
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

            // Appears only for the row that StatisticsContent has selected. This second, larger
            // time button is what opens the dialog.
            if (expanded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = TextStyle(fontSize = 17.sp),
                    )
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.muted.copy(alpha = 0.18f)),
        )
    }

    if (showTimePicker) {
        // Reads the device's 12/24-hour setting so the dialog clock matches the format used by
        // formattedTime.
        val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
        // This state is remembered only while showTimePicker is true. Each time the dialog opens
        // it starts again from the reminder's current hour and minute, not from a value picked
        // earlier.
        val timePickerState = rememberTimePickerState(
            initialHour = reminder.hour,
            initialMinute = reminder.minute,
            is24Hour = is24Hour,
        )
        // Only the confirm button calls onSetReminderTime. Cancel, a tap outside the dialog and
        // the back button all just close it, so the stored time stays the same.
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

// Formats the time in the device locale, following its 12/24-hour setting.
@Composable
private fun formattedTime(hour: Int, minute: Int): String {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // The H skeleton gives 0–23 hours and the h skeleton gives 1–12 hours with a day-period
    // marker. For example, hour 19, minute 5 shows as 19:05 in a 24-hour setting and as 7:05 PM in
    // a 12-hour English locale.
    val skeleton = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
    // LocalTime.of throws DateTimeException when the hour is outside 0–23 or the minute is outside
    // 0–59, so the reminder state must keep its values in those ranges.
    return LocalTime.of(hour, minute)
        .format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
}

@Composable
private fun PermissionRefusedNote(onOpenSettings: () -> Unit) {
    // Shown only when the state says permission was refused. The accent-coloured link calls
    // onOpenSettings and has a 48dp minimum touch height.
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

fun previewFocusState(today: LocalDate = LocalDate.of(2026, 12, 2)): FocusStatisticsUiState =
    FocusStatisticsUiState(today)
