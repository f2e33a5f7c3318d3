/*
 * Shows one agenda item full screen inside a dialog, switching between a read-only detail view and
 * an editor depending on whether editor is non-null. The back row, system back and dialog
 * dismissal all call the same onBack, which belongs to the editor while a draft is open and to the
 * detail otherwise. The editor never keeps the draft itself: each field and stepper builds a copy
 * of it and passes that copy to onChange, so the caller owns the draft along with its problem and
 * canSave values. A delete confirmation is drawn as a separate dialog whenever
 * detail.confirmingDelete is set.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietTextField
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate

/** A schedule item opened from the agenda: its detail, or its editor while a draft is open. */
@Composable
fun ScheduleItemPage(
    detail: ScheduleItemDetailUi,
    actions: ScheduleItemDetailActions,
    editor: ScheduleEditorUi?,
    editorActions: ScheduleEditorActions,
) {
    // The editor's back closes the editor only; the detail's back closes the page.
    val onBack = if (editor != null) editorActions.onBack else actions.onBack
    // With usePlatformDefaultWidth and decorFitsSystemWindows both false the dialog spans the
    // whole window, and the safeDrawing insets below keep the content clear of the system bars and
    // cutouts.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // System back inside the dialog goes to the same onBack, so while editing it leaves the
        // editor rather than the page.
        BackHandler(onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(RalvoliaTheme.colors.paper)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BackRow(onBack)
            // While a draft is open the editor replaces the detail entirely; the two are never
            // shown together.
            if (editor != null) ScheduleEditor(editor, editorActions) else ScheduleItemDetail(detail, actions)
        }
    }
    // This check does not depend on editor, so the confirmation shows whenever confirmingDelete is
    // true. Tapping outside it cancels, like the dismiss button.
    if (detail.confirmingDelete) {
        AlertDialog(
            onDismissRequest = actions.onCancelDelete,
            title = `ComposableSingletons$ScheduleItemDetailKt`.deleteTitle,
            confirmButton = {
                TextButton(
                    onClick = actions.onConfirmDelete,
                    content = `ComposableSingletons$ScheduleItemDetailKt`.okLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = actions.onCancelDelete,
                    content = `ComposableSingletons$ScheduleItemDetailKt`.cancelLabel,
                )
            },
        )
    }
}

@Composable
private fun ScheduleItemDetail(state: ScheduleItemDetailUi, actions: ScheduleItemDetailActions) {
    val colors = RalvoliaTheme.colors
    val item = state.item
    val format = rememberScheduleFormat(state.zone)
    Text(
        item.title,
        style = ralvoliaDisplayHeading(29),
        color = colors.ink,
        modifier = Modifier.semantics { heading() },
    )
    // item.date is text. If it does not parse as an ISO date such as 2024-03-05, the date line is
    // left out instead of throwing.
    runCatching { LocalDate.parse(item.date) }.getOrNull()?.let {
        Text(format.long(it), style = ScheduleText.subheadline, color = colors.ink)
    }
    Text(
        format.scheduleTime(item, stringResource(R.string.schedule_no_time)),
        style = ScheduleText.subheadline.copy(fontWeight = FontWeight.Medium),
        color = colors.ink,
    )
    // A null or empty location or note is hidden, but text made only of spaces is still shown.
    item.location?.takeIf { it.isNotEmpty() }?.let { Field(stringResource(R.string.schedule_location), it) }
    item.content.takeIf { it.isNotEmpty() }?.let { Field(stringResource(R.string.schedule_notes), it) }
    if (item.isReadOnly) {
        Text(stringResource(R.string.schedule_read_only), style = ScheduleText.footnote, color = colors.muted)
    }
    state.error?.let { Text(it, style = ScheduleText.footnote, color = colors.danger) }
    // Read-only items get the label above and no actions. For editable items, all three buttons
    // are disabled while working.
    if (!item.isReadOnly) {
        PrimaryButton(
            text = stringResource(if (item.done) R.string.schedule_mark_not_done else R.string.schedule_mark_done),
            onClick = actions.onToggleDone,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.working,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = actions.onEdit, enabled = !state.working) {
                Text(stringResource(R.string.schedule_edit))
            }
            TextButton(onClick = actions.onDelete, enabled = !state.working) {
                Text(stringResource(R.string.schedule_delete), color = colors.danger)
            }
        }
    }
}

@Composable
private fun ScheduleEditor(state: ScheduleEditorUi, actions: ScheduleEditorActions) {
    val colors = RalvoliaTheme.colors
    val draft = state.draft
    val format = rememberScheduleFormat(state.zone)
    QuietTextField(
        value = draft.title,
        onValueChange = { actions.onChange(draft.copy(title = it)) },
        placeholder = stringResource(R.string.schedule_item_title),
    )
    QuietTextField(
        value = draft.notes,
        onValueChange = { actions.onChange(draft.copy(notes = it)) },
        placeholder = stringResource(R.string.schedule_notes),
    )
    // Dates and times move by steps: a day, or a quarter hour.
    Stepper(stringResource(R.string.schedule_date), format.long(draft.date)) { days ->
        actions.onChange(draft.copy(date = draft.date.plusDays(days.toLong())))
    }
    if (draft.allowsEndDate) {
        // With no end date yet, a step starts from the start date: plus once gives the next day,
        // and minus once gives the day before the start.
        Stepper(
            stringResource(R.string.schedule_end_date),
            draft.endDate?.let(format::long) ?: stringResource(R.string.schedule_one_day),
        ) { days ->
            actions.onChange(draft.copy(endDate = (draft.endDate ?: draft.date).plusDays(days.toLong())))
        }
    }
    // An empty start counts as 9:00 (540). One plus step gives 555, which is 09:15, and one minus
    // step gives 525, which is 08:45. The result is clamped to 0..1439, so 23:45 plus one step
    // gives 23:59.
    Stepper(stringResource(R.string.schedule_start_time), minuteText(draft.startMinute)) { steps ->
        actions.onChange(draft.copy(startMinute = ((draft.startMinute ?: 9 * 60) + steps * 15).coerceIn(0, 24 * 60 - 1)))
    }
    // An empty end falls back to the start, then to 9:00. With a start of 10:00 and no end, one
    // plus step gives 615, which is 10:15. The same clamp applies.
    Stepper(stringResource(R.string.schedule_end_time), minuteText(draft.endMinute)) { steps ->
        actions.onChange(draft.copy(endMinute = ((draft.endMinute ?: draft.startMinute ?: 9 * 60) + steps * 15).coerceIn(0, 24 * 60 - 1)))
    }
    // The problem is only displayed here; whether Save is allowed comes from draft.canSave.
    draft.problem?.let { problem ->
        Text(
            stringResource(
                when (problem) {
                    ScheduleDraftProblem.EndDateBeforeDate -> R.string.schedule_problem_end_date_before_date
                    ScheduleDraftProblem.EndTimeWithoutStart -> R.string.schedule_problem_end_time_without_start
                    ScheduleDraftProblem.EndTimeNotAfterStart -> R.string.schedule_problem_end_time_not_after_start
                },
            ),
            style = ScheduleText.footnote,
            color = colors.danger,
        )
    }
    state.error?.let { Text(it, style = ScheduleText.footnote, color = colors.danger) }
    // Save follows canSave and shows a spinner while working.
    PrimaryButton(
        text = stringResource(R.string.schedule_save),
        onClick = actions.onSave,
        modifier = Modifier.fillMaxWidth(),
        isLoading = state.working,
        enabled = draft.canSave,
    )
}

/** A labelled value with one step back and one step forward. */
@Composable
private fun Stepper(label: String, value: String, onStep: (Int) -> Unit) {
    val colors = RalvoliaTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = ScheduleText.footnote.copy(fontWeight = FontWeight.SemiBold), color = colors.muted)
            Text(value, style = ScheduleText.body, color = colors.ink)
        }
        // onStep gets -1 or +1, and each caller scales that to days or quarter hours. Repeating
        // the label in both buttons gives each one distinct text for screen readers.
        TextButton(onClick = { onStep(-1) }) { Text("\u2212 $label") }
        TextButton(onClick = { onStep(1) }) { Text("+ $label") }
    }
}

@Composable
private fun minuteText(minute: Int?): String =
    minute?.let { "%02d:%02d".format(it / 60, it % 60) } ?: stringResource(R.string.schedule_no_time)

@Composable
private fun Field(label: String, value: String) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, style = ScheduleText.footnote.copy(fontWeight = FontWeight.SemiBold), color = colors.ink)
        Text(value, style = ScheduleText.body, color = colors.ink)
    }
}

@Composable
private fun BackRow(onBack: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // The label always reads as back to the schedule, but while editing, onBack is the editor's
    // and only closes the editor.
    Row(
        Modifier.heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onBack),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RalvoliaIcon(RalvoliaIcons.actionChevronLeft, size = 20.dp, tint = colors.ink)
        Text(
            stringResource(R.string.schedule_back_to_schedule),
            style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold),
            color = colors.ink,
        )
    }
}
