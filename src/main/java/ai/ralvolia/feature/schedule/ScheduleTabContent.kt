/*
 * Draws the Schedule tab from a ScheduleTabUiState and sends every tap back through
 * ScheduleTabActions; nothing here holds state. The entry point groups the selected date's
 * schedules, memos and calendar events into a ScheduleDay. It then fills a lazy list with a header
 * row, the week strip, the date line, any notices, and then either one placeholder line or one
 * collapsible block per non-empty section. SectionBlock picks each section's rows and draws them
 * through ScheduleRow, MemoRow or EventRow, which all end in ItemRow.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLoadingIndicator
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.designsystem.minimumTouchTarget
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The Schedule tab: month header, week strip, and the selected day's sections. */
@Composable
fun ScheduleTabContent(
    state: ScheduleTabUiState,
    actions: ScheduleTabActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Formatting uses state.zone, the same zone passed to ScheduleDay, so shown dates and times
    // match the day's grouping.
    val format = rememberScheduleFormat(state.zone)
    // Rebuilt on every recomposition from the state's lists; its isEmpty and count results decide
    // the branch and the sections below.
    val day = ScheduleDay(state.selectedDate, state.zone, state.schedules, state.memos, state.calendarEvents)
    LazyColumn(
        modifier = modifier.background(colors.paper),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    format.month(state.selectedDate),
                    style = ralvoliaDisplayHeading(29),
                    color = colors.ink,
                    modifier = Modifier.weight(1f),
                )
                // The Today link appears only while state.isViewingToday is false.
                if (!state.isViewingToday) {
                    TextAction(stringResource(R.string.schedule_today), actions.onReturnToday)
                }
                // Read here because stringResource is composable and cannot be called inside the
                // semantics lambda.
                val calendars = stringResource(R.string.schedule_calendars)
                Box(
                    Modifier.minimumTouchTarget()
                        .clickable(role = Role.Button, onClick = actions.onOpenCalendars)
                        .semantics { contentDescription = calendars },
                    contentAlignment = Alignment.Center,
                ) {
                    RalvoliaIcon(RalvoliaIcons.navCalendar, size = 22.dp, tint = colors.ink)
                }
            }
        }
        item { WeekStrip(state, format, actions) }
        item {
            Text(
                format.header(state.selectedDate),
                style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold),
                color = colors.ink,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        // The update error sits above the day's content instead of replacing it, so loaded items
        // stay visible while the user retries.
        if (state.showsUpdateError) {
            item {
                InlineNotice(
                    stringResource(R.string.schedule_update_failed),
                    NoticeTone.Error,
                    Modifier.padding(horizontal = 20.dp),
                    onRetry = actions.onRetry,
                )
            }
        }
        // The inner when has no else, so it must cover every DeviceCalendarError; unlike the
        // update error, this notice offers no retry.
        state.calendarError?.let { error ->
            item {
                InlineNotice(
                    stringResource(
                        when (error) {
                            DeviceCalendarError.AccessOff -> R.string.schedule_calendar_access_off
                            DeviceCalendarError.CalendarsUnavailable -> R.string.schedule_calendars_unavailable
                        },
                    ),
                    NoticeTone.Warning,
                    Modifier.padding(horizontal = 20.dp),
                )
            }
        }
        when {
            // Branch order matters: signed out wins over everything, and the spinner shows only
            // while loading with nothing to list. So loading with two schedules in state shows
            // their sections, not the spinner.
            !state.isSignedIn -> item { EmptyLine(stringResource(R.string.schedule_signed_out)) }
            day.isEmpty() && state.isLoading -> item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    RalvoliaLoadingIndicator()
                }
            }
            // Reached only when the day is empty and not loading, so this message does not appear
            // during a load.
            day.isEmpty() -> item { EmptyLine(stringResource(R.string.schedule_empty_day)) }
            else -> ScheduleSection.entries.filter { day.count(it) > 0 }.forEach { section ->
                item(key = section.name) {
                    SectionBlock(section, day, section in state.expanded, format, actions)
                }
            }
        }
    }
}

/**
 * Day cells split the width between the two chevrons equally; the strip shows state.visibleWeek,
 * so when the selected date lies outside it no cell is highlighted.
 */
@Composable
private fun WeekStrip(state: ScheduleTabUiState, format: ScheduleFormat, actions: ScheduleTabActions) {
    val colors = RalvoliaTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChevronButton(RalvoliaIcons.actionChevronLeft, stringResource(R.string.schedule_previous_week), actions.onPreviousWeek)
        weekDays(state.visibleWeek).forEach { date ->
            val isSelected = date == state.selectedDate
            // Clip comes before background and clickable so fill and ripple follow the 12dp
            // corners. Every cell draws its 5dp dot, transparent when the date is unmarked, so all
            // cells keep one height.
            Column(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) colors.accent else colors.paper)
                    .clickable(role = Role.Tab) { actions.onSelectDate(date) }
                    .semantics { selected = isSelected }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // On the accent fill both labels use onAccent; otherwise the weekday is muted and
                // the number uses ink.
                val ink = if (isSelected) colors.onAccent else colors.ink
                Text(format.weekdayShort(date), style = ScheduleText.footnote, color = if (isSelected) ink else colors.muted)
                // Today is bold regardless of selection, so it stays recognisable when another day
                // is picked.
                Text(
                    format.dayNumber(date),
                    style = ScheduleText.callout.copy(fontWeight = if (date == state.today) FontWeight.Bold else FontWeight.Normal),
                    color = ink,
                )
                // A dot marks the days that hold anything.
                Box(
                    Modifier.size(5.dp).clip(CircleShape)
                        .background(if (date in state.markedDates) (if (isSelected) ink else colors.accent) else colors.paper.copy(alpha = 0f)),
                )
            }
        }
        ChevronButton(RalvoliaIcons.actionChevronRight, stringResource(R.string.schedule_next_week), actions.onNextWeek)
    }
}

/**
 * The header always shows the section's count, even while collapsed; rows appear only when
 * expanded is true.
 */
@Composable
private fun SectionBlock(
    section: ScheduleSection,
    day: ScheduleDay,
    expanded: Boolean,
    format: ScheduleFormat,
    actions: ScheduleTabActions,
) {
    val colors = RalvoliaTheme.colors
    // Resolved once here, since format.scheduleTime and format.calendarTime take plain strings and
    // the rows are built in loops below.
    val noTime = stringResource(R.string.schedule_no_time)
    val allDay = stringResource(R.string.schedule_all_day)
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole header, at least 44dp tall, is one button asking the caller to flip this
        // section.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable(role = Role.Button) { actions.onToggleSection(section) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(section.title()),
                style = ScheduleText.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = colors.ink,
                modifier = Modifier.weight(1f),
            )
            Text(day.count(section).toString(), style = ScheduleText.footnote, color = colors.muted)
            RalvoliaIcon(
                if (expanded) RalvoliaIcons.actionChevronDown else RalvoliaIcons.actionChevronRight,
                modifier = Modifier.padding(start = 8.dp),
                tint = colors.muted,
            )
        }
        if (!expanded) return@Column
        // Untimed and Completed read their own lists; every other section is a time-of-day bucket
        // filtered by section. Untimed lists memos, then untimed schedules, then all-day events;
        // Completed lists no calendar events.
        when (section) {
            ScheduleSection.Untimed -> {
                day.untimedMemos.forEach { MemoRow(it, actions) }
                day.untimedSchedules.forEach { ScheduleRow(it, format.scheduleTime(it, noTime), actions) }
                day.allDayEvents.forEach { EventRow(it, day, format, allDay, actions) }
            }
            ScheduleSection.Completed -> {
                day.completedMemos.forEach { MemoRow(it, actions) }
                day.completedSchedules.forEach { ScheduleRow(it, format.scheduleTime(it, noTime), actions) }
            }
            else -> {
                day.timedSchedules(section).forEach { ScheduleRow(it, format.scheduleTime(it, noTime), actions) }
                day.timedEvents(section).forEach { EventRow(it, day, format, allDay, actions) }
            }
        }
    }
}

/**
 * A read-only schedule passes done as null, which hides the check mark, so its onToggle never
 * fires; tapping the row still opens it.
 */
@Composable
private fun ScheduleRow(item: ScheduleItem, time: String, actions: ScheduleTabActions) {
    ItemRow(
        title = item.title,
        detail = time,
        done = item.done.takeUnless { item.isReadOnly },
        onToggle = { actions.onToggleSchedule(item) },
        onOpen = { actions.onOpenSchedule(item) },
    )
}

/**
 * With onOpen null the row body is inert and only the check mark responds.
 */
@Composable
private fun MemoRow(memo: MemoItem, actions: ScheduleTabActions) {
    ItemRow(
        title = memo.title,
        detail = stringResource(R.string.schedule_todo),
        done = memo.done,
        onToggle = { actions.onToggleMemo(memo) },
        onOpen = null,
    )
}

@Composable
private fun EventRow(
    event: DeviceCalendarEvent,
    day: ScheduleDay,
    format: ScheduleFormat,
    allDay: String,
    actions: ScheduleTabActions,
) {
    // Computed once so the detail line (time, a middle dot, then event.source) and the opened
    // ScheduleReadOnlyDetail show the same time.
    val time = format.calendarTime(event, allDay)
    ItemRow(
        title = event.title,
        detail = "$time · ${event.source}",
        done = null,
        onToggle = {},
        onOpen = {
            actions.onOpenDetail(
                ScheduleReadOnlyDetail(
                    id = event.id,
                    title = event.title,
                    date = format.long(day.date),
                    time = time,
                    source = event.source,
                    location = event.location,
                    notes = event.notes,
                    external = true,
                ),
            )
        },
    )
}

/** One entry; [done] is null for calendar events and read-only items, which have no check mark. */
@Composable
private fun ItemRow(title: String, detail: String, done: Boolean?, onToggle: () -> Unit, onOpen: (() -> Unit)?) {
    // The card is clickable only when onOpen is given; padding after clickable makes the whole
    // padded card the touch area.
    val colors = RalvoliaTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .let { if (onOpen != null) it.clickable(onClick = onOpen) else it }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (done != null) {
            // The label flips with done, and the title follows after a colon so screen readers can
            // tell rows apart.
            val label = stringResource(if (done) R.string.schedule_mark_not_done else R.string.schedule_mark_done)
            Box(
                Modifier.minimumTouchTarget()
                    .clickable(role = Role.Checkbox, onClick = onToggle)
                    .semantics { contentDescription = "$label: $title" },
                contentAlignment = Alignment.Center,
            ) {
                RalvoliaIcon(
                    if (done) RalvoliaIcons.stateComplete else RalvoliaIcons.stateIncomplete,
                    size = 22.dp,
                    tint = if (done) colors.accent else colors.muted,
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only done == true dims the title; null (events, read-only schedules) and false keep
            // ink.
            Text(title, style = ScheduleText.body, color = if (done == true) colors.muted else colors.ink)
            Text(detail, style = ScheduleText.footnote, color = colors.muted)
        }
    }
}

@Composable
private fun ChevronButton(icon: Int, label: String, onClick: () -> Unit) {
    Box(
        Modifier.minimumTouchTarget()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        RalvoliaIcon(icon, size = 18.dp, tint = RalvoliaTheme.colors.ink)
    }
}

@Composable
private fun TextAction(text: String, onClick: () -> Unit) {
    Text(
        text,
        style = ScheduleText.subheadline.copy(fontWeight = FontWeight.SemiBold),
        color = RalvoliaTheme.colors.accent,
        modifier = Modifier.minimumTouchTarget().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
    )
}

@Composable
private fun EmptyLine(text: String) {
    Text(
        text,
        style = ScheduleText.subheadline,
        color = RalvoliaTheme.colors.muted,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
    )
}

/**
 * No else branch, so a new ScheduleSection fails to compile until it gets a title string here.
 */
private fun ScheduleSection.title(): Int = when (this) {
    ScheduleSection.Morning -> R.string.schedule_section_morning
    ScheduleSection.Afternoon -> R.string.schedule_section_afternoon
    ScheduleSection.Evening -> R.string.schedule_section_evening
    ScheduleSection.Untimed -> R.string.schedule_section_untimed
    ScheduleSection.Completed -> R.string.schedule_section_completed
}
