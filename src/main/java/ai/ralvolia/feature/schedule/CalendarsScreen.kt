/*
 * Renders the calendar settings as one scrolling column that always starts with a back row,
 * followed by a body chosen by state.step. The screen keeps no state of its own beyond the scroll
 * position: every tap goes out through a CalendarsActions callback, and the result comes back as a
 * new CalendarsUiState. The phone-calendar steps use the device-calendar fields. Select fills
 * selectedIds, and Review lists the counts for those ids before onApply. The two Google steps see
 * only the google sub-state. Two confirmation dialogs, one for removing phone calendars and one
 * for disconnecting Google, are drawn outside the column whenever their flags are set, whatever
 * the current step.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.GoogleCalendarMessage
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLoadingIndicator
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The calendars settings: phone calendars (Home, Permission, Select, Review) and Google Calendar. */
@Composable
fun CalendarsContent(
    state: CalendarsUiState,
    actions: CalendarsActions,
    modifier: Modifier = Modifier,
) {
    // The scroll state is remembered at the same place in the composition whatever the step, so
    // switching steps keeps the scroll offset. Because padding comes after verticalScroll, the
    // padding scrolls with the content.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        BackRow(actions.onBack)
        // The Google branches receive only state.google, so those steps cannot read the
        // phone-calendar fields.
        when (state.step) {
            CalendarsStep.Home -> HomeStep(state, actions)
            CalendarsStep.Permission -> PermissionStep(state, actions)
            CalendarsStep.Select -> SelectStep(state, actions)
            CalendarsStep.Review -> ReviewStep(state, actions)
            CalendarsStep.Google -> GoogleStep(state.google, actions)
            CalendarsStep.GoogleCalendars -> GoogleCalendarsStep(state.google, actions)
        }
    }
    // The dialog is drawn after the column rather than inside HomeStep, so it stays up even if the
    // step changes while it is open. Tapping outside it counts as keeping the calendars, the same
    // as the dismiss button.
    if (state.showsRemoveConfirmation) {
        AlertDialog(
            onDismissRequest = actions.onKeepCalendars,
            title = { Text(stringResource(R.string.schedule_remove_title)) },
            text = { Text(stringResource(R.string.schedule_remove_message)) },
            confirmButton = { TextButton(onClick = actions.onConfirmRemove) { Text(stringResource(R.string.schedule_remove)) } },
            dismissButton = { TextButton(onClick = actions.onKeepCalendars) { Text(stringResource(R.string.schedule_keep_calendars)) } },
        )
    }
    // Tapping outside and Cancel both only call onGoogleCancelDisconnect. The other two buttons
    // call onGoogleConfirmDisconnect: false from the keep button and true from the delete button.
    // Both buttons are shown whether or not the link is two-way.
    if (state.google.confirmingDisconnect) {
        AlertDialog(
            onDismissRequest = actions.onGoogleCancelDisconnect,
            // The two-way link also asks whether the app's calendar in Google is deleted.
            title = if (state.google.twoWay) {
                `ComposableSingletons$CalendarsContentKt`.disconnectTitleTwoWay
            } else {
                `ComposableSingletons$CalendarsContentKt`.disconnectTitle
            },
            text = if (state.google.twoWay) {
                `ComposableSingletons$CalendarsContentKt`.disconnectTwoWayMessage
            } else {
                // Without the two-way link the dialog has a title and buttons but no body text.
                null
            },
            confirmButton = {
                TextButton(onClick = { actions.onGoogleConfirmDisconnect(false) }) {
                    Text(stringResource(R.string.schedule_google_disconnect_keep))
                }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = actions.onGoogleCancelDisconnect) {
                        Text(stringResource(ai.ralvolia.designsystem.R.string.common_cancel))
                    }
                    // The delete choice sits in the dismiss slot next to Cancel and is tinted with
                    // the danger color so it stands apart from the keep button in the confirm
                    // slot.
                    TextButton(onClick = { actions.onGoogleConfirmDisconnect(true) }) {
                        Text(stringResource(R.string.schedule_google_disconnect_delete), color = RalvoliaTheme.colors.danger)
                    }
                }
            },
        )
    }
}

@Composable
private fun HomeStep(state: CalendarsUiState, actions: CalendarsActions) {
    val colors = RalvoliaTheme.colors
    Heading(stringResource(R.string.schedule_calendars))
    // At most one notice shows. AccessOff offers a retry through onCheckAccessAgain, while
    // CalendarsUnavailable is shown without a retry.
    when (state.error) {
        DeviceCalendarError.AccessOff -> InlineNotice(
            stringResource(R.string.schedule_calendar_access_off),
            NoticeTone.Warning,
            onRetry = actions.onCheckAccessAgain,
        )
        DeviceCalendarError.CalendarsUnavailable -> InlineNotice(
            stringResource(R.string.schedule_calendars_unavailable),
            NoticeTone.Warning,
        )
        null -> Unit
    }
    QuietCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.schedule_phone_calendars), style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold), color = colors.ink)
        // connectedCount both picks the plural form and fills the number. For example, a count of
        // 1 picks the singular wording with 1 in it.
        if (state.isConnected) {
            Text(
                pluralStringResource(R.plurals.schedule_connected_calendars, state.connectedCount, state.connectedCount),
                style = ScheduleText.subheadline,
                color = colors.ink,
            )
            // Each connected calendar name gets its own muted line, in the order connectedNames
            // holds them.
            state.connectedNames.forEach { Text(it, style = ScheduleText.footnote, color = colors.muted) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = actions.onManage) { Text(stringResource(R.string.schedule_change_calendars)) }
                // With no connected calendar left there is nothing to disclose before turning off.
                TextButton(onClick = if (state.connectedCount == 0) actions.onDisable else actions.onRemove) {
                    Text(stringResource(R.string.schedule_remove), color = colors.danger)
                }
            }
        } else {
            // When not connected, the card shows only the explanation and the connect button; no
            // names or remove controls appear.
            Text(stringResource(R.string.schedule_phone_calendars_detail), style = ScheduleText.subheadline, color = colors.muted)
            PrimaryButton(
                text = stringResource(R.string.schedule_connect_phone_calendars),
                onClick = actions.onOpenPhoneCalendars,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The whole Google card is the tap target and asks to open the Google step. Its subtitle comes
    // from googleStatusText, so it matches the status line on that step.
    QuietCard(Modifier.fillMaxWidth().clickable(role = Role.Button) { actions.onOpenProvider(CalendarsStep.Google) }) {
        Text(stringResource(R.string.schedule_google_calendar), style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold), color = colors.ink)
        Text(googleStatusText(state.google), style = ScheduleText.subheadline, color = colors.muted)
    }
}

@Composable
private fun PermissionStep(state: CalendarsUiState, actions: CalendarsActions) {
    Heading(stringResource(R.string.schedule_permission_title))
    Text(stringResource(R.string.schedule_permission_detail), style = ScheduleText.body, color = RalvoliaTheme.colors.ink)
    // Each access state offers one way forward. NotRequested shows a request button that spins
    // while requestingAccess is true. Denied shows a settings button plus a recheck. Granted moves
    // on to choosing calendars.
    when (state.access) {
        CalendarAccess.NotRequested -> PrimaryButton(
            text = stringResource(R.string.schedule_allow_access),
            onClick = actions.onRequestAccess,
            modifier = Modifier.fillMaxWidth(),
            isLoading = state.requestingAccess,
        )
        CalendarAccess.Denied -> {
            Text(stringResource(R.string.schedule_access_denied), style = ScheduleText.subheadline, color = RalvoliaTheme.colors.muted)
            PrimaryButton(
                text = stringResource(R.string.schedule_open_settings),
                onClick = actions.onOpenSettings,
                modifier = Modifier.fillMaxWidth(),
            )
            // Asks for the access state to be read again, for example after the user has changed
            // the permission in system settings.
            TextButton(onClick = actions.onCheckAccessAgain) { Text(stringResource(R.string.schedule_check_again)) }
        }
        CalendarAccess.Granted -> PrimaryButton(
            text = stringResource(R.string.schedule_choose_calendars),
            onClick = actions.onChooseCalendars,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SelectStep(state: CalendarsUiState, actions: CalendarsActions) {
    val colors = RalvoliaTheme.colors
    Heading(stringResource(R.string.schedule_choose_calendars))
    // With no choices the message appears, but the Review button below is still drawn and its
    // enabled state depends only on selectedIds.
    if (state.choices.isEmpty()) {
        Text(stringResource(R.string.schedule_no_phone_calendars), style = ScheduleText.subheadline, color = colors.muted)
    }
    // A row is checked when its id is in selectedIds. The row only reports the toggle, and the new
    // selection arrives through state. choice.color is handed to Color() as a packed ARGB value.
    state.choices.forEach { choice ->
        CheckRow(
            title = choice.title,
            detail = choice.account,
            color = Color(choice.color),
            checked = choice.id in state.selectedIds,
            onToggle = { actions.onToggleChoice(choice.id) },
        )
    }
    // Review is enabled only once at least one id is selected.
    PrimaryButton(
        text = stringResource(R.string.schedule_review),
        onClick = actions.onReview,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.selectedIds.isNotEmpty(),
    )
}

@Composable
private fun ReviewStep(state: CalendarsUiState, actions: CalendarsActions) {
    val colors = RalvoliaTheme.colors
    Heading(stringResource(R.string.schedule_provider_step_review))
    // reviewTotal comes straight from state and is not summed from reviewCounts here.
    Text(
        pluralStringResource(R.plurals.schedule_review_events, state.reviewTotal, state.reviewTotal),
        style = ScheduleText.body,
        color = colors.ink,
    )
    // Rows follow the order of choices, not of selectedIds, and a selected id with no entry in
    // reviewCounts shows 0. For example, selectedIds {a, b} with reviewCounts {a: 12} shows 12 for
    // a and 0 for b. A selected id missing from choices gets no row.
    state.choices.filter { it.id in state.selectedIds }.forEach { choice ->
        Row(Modifier.fillMaxWidth()) {
            Text("${choice.account} · ${choice.title}", style = ScheduleText.subheadline, color = colors.ink, modifier = Modifier.weight(1f))
            Text((state.reviewCounts[choice.id] ?: 0).toString(), style = ScheduleText.subheadline, color = colors.muted)
        }
    }
    PrimaryButton(
        text = stringResource(R.string.schedule_turn_on),
        onClick = actions.onApply,
        modifier = Modifier.fillMaxWidth(),
    )
    // Returns to picking calendars without applying anything.
    TextButton(onClick = actions.onChangeCalendars) { Text(stringResource(R.string.schedule_change_calendars)) }
}

@Composable
private fun GoogleStep(google: GoogleCalendarUi, actions: CalendarsActions) {
    val colors = RalvoliaTheme.colors
    Heading(stringResource(R.string.schedule_google_calendar))
    // The mapped message and any raw lastError can both show at once. lastError is shown verbatim
    // rather than through a string resource.
    google.message?.let { InlineNotice(stringResource(it.text()), it.tone()) }
    if (google.lastError.isNotEmpty()) InlineNotice(google.lastError, NoticeTone.Warning)
    // Only Active gets the status card and the disconnect controls. NeedsReconnect falls to the
    // else branch and sees the same intro and connect button as NotConnected.
    if (google.connection == GoogleConnection.Active) {
        QuietCard(Modifier.fillMaxWidth()) {
            Text(googleStatusText(google), style = ScheduleText.subheadline, color = colors.ink)
            Text(google.calendarName, style = ScheduleText.subheadline, color = colors.muted)
            google.lastSynced?.let {
                Text(stringResource(R.string.schedule_google_last_synced, it), style = ScheduleText.footnote, color = colors.muted)
            }
            // The selected and read-only counts are shown only for the two-way link.
            if (google.twoWay) {
                Text(
                    stringResource(R.string.schedule_google_counts, google.selectedCalendars, google.readOnlyItems),
                    style = ScheduleText.footnote,
                    color = colors.muted,
                )
            }
        }
        // The upgrade path reuses onGoogleConnect and its loading state rather than a separate
        // action.
        if (google.upgradeRequired) {
            InlineNotice(stringResource(R.string.schedule_google_upgrade), NoticeTone.Info)
            PrimaryButton(
                text = stringResource(R.string.schedule_google_connect),
                onClick = actions.onGoogleConnect,
                modifier = Modifier.fillMaxWidth(),
                isLoading = google.working,
            )
        }
        if (google.canChooseCalendars) {
            PrimaryButton(
                text = stringResource(R.string.schedule_choose_calendars),
                onClick = actions.onGoogleChooseCalendars,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Disconnect is disabled while a Google operation is running, so it cannot overlap a
        // connect or upgrade.
        TextButton(onClick = actions.onGoogleDisconnect, enabled = !google.working) {
            Text(stringResource(R.string.schedule_google_disconnect), color = colors.danger)
        }
    } else {
        QuietCard(Modifier.fillMaxWidth(), content = `ComposableSingletons$CalendarsContentKt`.googleIntroPoints)
        QuietCard(Modifier.fillMaxWidth(), content = `ComposableSingletons$CalendarsContentKt`.providerStepsCard)
        // Connect is disabled when google.available is false and shows a spinner while working.
        PrimaryButton(
            text = stringResource(R.string.schedule_google_connect),
            onClick = actions.onGoogleConnect,
            modifier = Modifier.fillMaxWidth(),
            isLoading = google.working,
            enabled = google.available,
        )
    }
}

@Composable
private fun GoogleCalendarsStep(google: GoogleCalendarUi, actions: CalendarsActions) {
    Heading(stringResource(R.string.schedule_choose_calendars))
    google.message?.let { InlineNotice(stringResource(it.text()), it.tone()) }
    val calendars = google.calendars
    // Failure is checked first. When calendarsFailed is set, the error with a retry shows instead
    // of the spinner even if calendars is null. A null list without a failure means still loading.
    // A list that is already loaded still renders below, so an error can sit above earlier
    // results.
    when {
        google.calendarsFailed -> InlineNotice(
            stringResource(R.string.schedule_google_calendars_failed),
            NoticeTone.Error,
            onRetry = actions.onGoogleRetryCalendars,
        )
        calendars == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { RalvoliaLoadingIndicator() }
    }
    // Read-only calendars get a detail line, and the rest pass an empty detail that CheckRow
    // hides. A null argb falls back to the muted color. The toggle sends the wanted new value, the
    // opposite of calendar.selected.
    calendars?.forEach { calendar ->
        CheckRow(
            title = calendar.name,
            detail = if (calendar.isReadOnly) stringResource(R.string.schedule_read_only) else "",
            color = calendar.argb?.let(::Color) ?: RalvoliaTheme.colors.muted,
            checked = calendar.selected,
            onToggle = { actions.onGoogleToggleCalendar(calendar.id, !calendar.selected) },
        )
    }
}

/** One numbered step of connecting a calendar provider. */
@Composable
internal fun ProviderStep(number: String, title: String, detail: String) {
    val colors = RalvoliaTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The step number is drawn in a 24dp accent circle. It is a String, so the caller chooses
        // how it is written.
        Box(Modifier.size(24.dp).clip(CircleShape).background(colors.accent), contentAlignment = Alignment.Center) {
            Text(number, style = ScheduleText.footnote.copy(fontWeight = FontWeight.SemiBold), color = colors.onAccent)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = ScheduleText.subheadline.copy(fontWeight = FontWeight.SemiBold), color = colors.ink)
            Text(detail, style = ScheduleText.footnote, color = colors.muted)
        }
    }
}

/** One point of what the Google Calendar connection does. */
@Composable
internal fun GooglePoint(text: String) {
    val colors = RalvoliaTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Because the row aligns to the top, the 2dp top padding lowers the check icon to sit
        // beside the first line of text when the text wraps.
        RalvoliaIcon(RalvoliaIcons.actionCheck, modifier = Modifier.padding(top = 2.dp), tint = colors.accent)
        Text(text, style = ScheduleText.subheadline, color = colors.ink)
    }
}

@Composable
private fun CheckRow(title: String, detail: String, color: Color, checked: Boolean, onToggle: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // The whole row, at least 48dp tall, is the click target with the checkbox role, so one tap
    // anywhere toggles once.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Checkbox, onClick = onToggle),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Column(Modifier.weight(1f)) {
            Text(title, style = ScheduleText.body, color = colors.ink)
            if (detail.isNotEmpty()) Text(detail, style = ScheduleText.footnote, color = colors.muted)
        }
        // onCheckedChange is null, so the Checkbox only displays the state and does not take
        // clicks of its own; the row's clickable handles the tap.
        Checkbox(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun Heading(text: String) {
    // The heading semantics let screen-reader users jump between step titles.
    Text(
        text,
        style = ralvoliaDisplayHeading(29),
        color = RalvoliaTheme.colors.ink,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun BackRow(onBack: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // The row is at least 48dp tall, and the whole row, icon and label, calls onBack.
    Row(
        Modifier.heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onBack),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RalvoliaIcon(RalvoliaIcons.actionChevronLeft, size = 20.dp, tint = colors.ink)
        Text(
            stringResource(ai.ralvolia.designsystem.R.string.common_back),
            style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold),
            color = colors.ink,
        )
    }
}

@Composable
private fun googleStatusText(google: GoogleCalendarUi): String = when (google.connection) {
    GoogleConnection.Active -> stringResource(R.string.schedule_google_connected_as, google.email)
    GoogleConnection.NeedsReconnect -> stringResource(R.string.schedule_google_needs_reconnect)
    GoogleConnection.NotConnected -> stringResource(R.string.schedule_google_not_connected)
}

/**
 * This is a when expression with no else, so a new GoogleCalendarMessage case will not compile
 * until it is mapped to a string here.
 */
private fun GoogleCalendarMessage.text(): Int = when (this) {
    GoogleCalendarMessage.Connected -> R.string.schedule_google_message_connected
    GoogleCalendarMessage.Denied -> R.string.schedule_google_message_denied
    GoogleCalendarMessage.Expired -> R.string.schedule_google_message_expired
    GoogleCalendarMessage.Failed -> R.string.schedule_google_message_failed
    GoogleCalendarMessage.Network -> R.string.schedule_google_message_network
    GoogleCalendarMessage.SignIn -> R.string.schedule_google_message_sign_in
    GoogleCalendarMessage.Disconnected -> R.string.schedule_google_message_disconnected
    GoogleCalendarMessage.NoBrowser -> R.string.schedule_google_message_no_browser
    GoogleCalendarMessage.CalendarsNotSaved -> R.string.schedule_google_message_calendars_not_saved
}

/**
 * Only Connected and Disconnected read as informational. Every other case, including any added
 * later, falls to else and shows as a warning.
 */
private fun GoogleCalendarMessage.tone(): NoticeTone = when (this) {
    GoogleCalendarMessage.Connected, GoogleCalendarMessage.Disconnected -> NoticeTone.Info
    else -> NoticeTone.Warning
}
