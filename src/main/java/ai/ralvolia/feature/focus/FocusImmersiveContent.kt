/*
 * Draws the Focus screen from a FocusUiState and passes every user action to FocusActions. The
 * composable holds only its dialog flags and the custom-length text. The phase follows the state:
 * completion first, then a running session, then selection, so only one set of controls shows;
 * while ending early with no running session, none shows. Controls that change the session are
 * disabled while state.isActionPending. The step buttons and the custom dialog offer only lengths
 * from 1 to 180 minutes.
 */
package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusError
import ai.ralvolia.appcore.FocusRejection
import ai.ralvolia.designsystem.PrimaryButton
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Focus tab's body: today's total, the seed ring that picks the length and shows the running
 * session, the controls for the current phase, and the dialogs for a custom length, ending early
 * and errors.
 */
@Composable
fun FocusImmersiveContent(
    state: FocusUiState,
    actions: FocusActions,
    actionError: FocusAlert?,
    onDismissError: () -> Unit,
    showsSeedHint: Boolean,
    onSeedHintDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selecting is the idle phase: no session running, no completion shown, nothing ending.
    val isSelecting = !state.isRunning && !state.completionVisible && !state.isEndingEarly
    // Saveable, so an open dialog stays open after a configuration change.
    var showsCustom by rememberSaveable { mutableStateOf(false) }
    var showsEndPreview by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(FocusStyle.paper)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ComposableSingletonsFocusImmersiveContentKt.titleLabel()
        // The row's semantics are replaced by this one phrase, so a screen reader reads the total
        // as one sentence instead of three fragments.
        val todayDescription = stringResource(R.string.focus_today_accessibility, state.todayMinutes)
        Row(
            modifier = Modifier.clearAndSetSemantics { contentDescription = todayDescription },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.focus_today), color = FocusStyle.ink)
            // Animates the number each time todayMinutes changes.
            AnimatedContent(targetState = state.todayMinutes, label = "today", content = ComposableSingletonsFocusImmersiveContentKt.countLabel)
            Text(stringResource(R.string.focus_today_min), color = FocusStyle.ink)
        }
        state.linkedTodoTitle?.let { Text(it, color = FocusStyle.ink, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium)) }
        // Glow and wilt are on/off values here. The ring accepts taps only while selecting and
        // with no action pending.
        FocusSeedRing(
            ringSize = 280.dp,
            selectedMinutes = state.selectedMinutes,
            isSelecting = isSelecting,
            hintGlow = if (showsSeedHint) 1f else 0f,
            selectedSeedCount = selectedSeedCount(state.selectedMinutes),
            earnedSeedCount = earnedSeedCount(state.selectedMinutes, state.secondsRemaining),
            isPaused = state.isPaused,
            wilt = if (state.isEndingEarly) 1f else 0f,
            reduceMotion = false,
            enabled = isSelecting && !state.isActionPending,
            onSelectMinutes = actions.onSelectMinutes,
        )
        // "tnum" asks for tabular digits so the countdown keeps its width as the digits change.
        Text(statusText(state), color = FocusStyle.ink, style = TextStyle(fontSize = 17.sp, fontFeatureSettings = "tnum"))
        state.reward?.let { Text(stringResource(R.string.focus_reward_minutes, it.minutes), color = FocusStyle.leaf) }
        when {
            state.completionVisible -> {
                // The reward's minutes take precedence over the selected length.
                val minutes = state.reward?.minutes ?: state.selectedMinutes
                val completeDescription = stringResource(R.string.focus_complete_accessibility, minutes)
                Column(
                    modifier = Modifier.clearAndSetSemantics { contentDescription = completeDescription },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.focus_completion_title), color = FocusStyle.ink, style = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.SemiBold))
                    Text(stringResource(R.string.focus_completion_minutes, minutes), color = FocusStyle.ink)
                    Text(stringResource(R.string.focus_completion_subtitle), color = FocusStyle.ink.copy(alpha = 0.7f))
                }
                PrimaryButton(stringResource(R.string.focus_action_new_focus), actions.onDismissCompletion)
            }
            state.isRunning -> {
                // The label follows the paused state, and the click asks for the opposite of it.
                PrimaryButton(
                    text = stringResource(if (state.isPaused) R.string.focus_action_continue else R.string.focus_action_pause),
                    onClick = { actions.onSetPaused(!state.isPaused) },
                    enabled = !state.isActionPending,
                )
                // Opens the confirmation dialog instead of ending the session right away.
                TextButton(onClick = { showsEndPreview = true }, enabled = !state.isActionPending) {
                    Text(stringResource(R.string.focus_action_end_session), color = FocusStyle.endInk)
                }
            }
            isSelecting -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Minus is disabled at 1 and plus at 180, the same range the custom dialog
                    // accepts. Example: at 1 minute, only plus responds.
                    RepeatingControlButton("\u2212", stringResource(R.string.focus_minus_minute), state.selectedMinutes > 1) {
                        actions.onSelectMinutes(state.selectedMinutes - 1)
                    }
                    // Tapping the selected length opens the custom-length dialog.
                    Text(
                        text = stringResource(R.string.focus_minutes_selected, state.selectedMinutes),
                        color = FocusStyle.ink,
                        modifier = Modifier.clickable(
                            onClickLabel = stringResource(R.string.focus_minutes_selected_hint),
                            role = Role.Button,
                        ) { showsCustom = true },
                    )
                    RepeatingControlButton("+", stringResource(R.string.focus_plus_minute), state.selectedMinutes < 180) {
                        actions.onSelectMinutes(state.selectedMinutes + 1)
                    }
                }
                if (showsSeedHint) {
                    TextButton(onClick = onSeedHintDismiss) {
                        Text(stringResource(R.string.focus_seed_hint), color = FocusStyle.leaf)
                    }
                }
                PrimaryButton(stringResource(R.string.focus_action_start), actions.onStart, enabled = !state.isActionPending)
            }
        }
    }
    // Set forwards the length and then closes the dialog; cancel only closes it.
    if (showsCustom) {
        CustomMinutesDialog(
            onSet = { minutes ->
                actions.onSelectMinutes(minutes)
                showsCustom = false
            },
            onDismiss = { showsCustom = false },
        )
    }
    // The session ends only through the confirm button, which closes the dialog first; any
    // dismissal keeps the session running.
    if (showsEndPreview) {
        AlertDialog(
            onDismissRequest = { showsEndPreview = false },
            title = { Text(stringResource(R.string.focus_end_preview_title)) },
            text = { Text(stringResource(R.string.focus_end_preview_note)) },
            confirmButton = {
                TextButton(onClick = {
                    showsEndPreview = false
                    actions.onEndEarly()
                }) { Text(stringResource(R.string.focus_action_end_session)) }
            },
            dismissButton = {
                TextButton(onClick = { showsEndPreview = false }) { Text(stringResource(R.string.focus_action_keep_focusing)) }
            },
        )
    }
    // Shown while actionError is non-null. Both OK and dismissing outside call onDismissError, so
    // the caller must clear the alert.
    if (actionError != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            text = { Text(alertText(actionError)) },
            confirmButton = { TextButton(onClick = onDismissError, content = ComposableSingletonsFocusImmersiveContentKt.okButtonLabel) },
        )
    }
}

@Composable
private fun statusText(state: FocusUiState): String = when {
    state.completionVisible -> stringResource(R.string.focus_status_complete)
    state.isEndingEarly -> stringResource(R.string.focus_status_session_ended)
    // Paused is checked before remaining time, so a paused session shows no countdown.
    state.isRunning && state.isPaused -> stringResource(R.string.focus_status_paused)
    // Minutes and zero-padded seconds. Example: 125 seconds gives "2:05", and 3600 gives "60:00".
    state.isRunning -> stringResource(
        R.string.focus_status_remaining,
        "%d:%02d".format(state.secondsRemaining / 60, state.secondsRemaining % 60),
    )
    else -> stringResource(R.string.focus_status_tap_seed)
}

@Composable
private fun alertText(alert: FocusAlert): String = when (alert) {
    FocusAlert.CouldNotStart -> stringResource(R.string.focus_error_could_not_start)
    // Update and completion failures share one message.
    FocusAlert.CouldNotUpdate, FocusAlert.CouldNotComplete -> stringResource(R.string.focus_error_could_not_update)
    FocusAlert.CouldNotEnd -> stringResource(R.string.focus_error_could_not_end)
    is FocusAlert.Store -> when (val error = alert.error) {
        is FocusError.Failure -> error.message
        is FocusError.Rejected -> stringResource(
            when (error.reason) {
                // The when is exhaustive, so a new rejection reason will not compile until it has
                // a string.
                FocusRejection.AlreadyRunning -> R.string.focus_error_already_running
                FocusRejection.RevisionConflict -> R.string.focus_error_revision_conflict
                FocusRejection.StateChanged -> R.string.focus_error_state_changed
                FocusRejection.Unavailable -> R.string.focus_error_unavailable
            },
        )
    }
}

/** A custom length from 1 to 180 minutes; anything else keeps the dialog open with the range. */
@Composable
private fun CustomMinutesDialog(onSet: (Int) -> Unit, onDismiss: () -> Unit) {
    // Saveable, so typed digits survive a configuration change.
    var text by rememberSaveable { mutableStateOf("") }
    // Example: "45" gives 45, while "0" and "200" give null and keep Set disabled.
    val minutes = text.toIntOrNull()?.takeIf { it in 1..180 }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { value -> text = value.filter(Char::isDigit).take(3) },
                    label = { Text(stringResource(R.string.focus_custom_field)) },
                    placeholder = { Text(stringResource(R.string.focus_custom_placeholder)) },
                    suffix = { Text(stringResource(R.string.focus_custom_min)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The range message appears only once something is typed; empty text just disables
                // Set.
                if (text.isNotEmpty() && minutes == null) {
                    Text(stringResource(R.string.focus_status_custom_range), color = FocusStyle.endInk)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { minutes?.let(onSet) }, enabled = minutes != null) {
                Text(stringResource(R.string.focus_custom_set))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.focus_custom_cancel)) } },
    )
}

/** A round step button that repeats while held; [description] names it for accessibility. */
@Composable
private fun RepeatingControlButton(label: String, description: String, enabled: Boolean, onStep: () -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture loop reads the latest enabled flag and
    // callback through these states.
    val isEnabled = rememberUpdatedState(enabled)
    val step = rememberUpdatedState(onStep)
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (enabled) FocusStyle.body else FocusStyle.body.copy(alpha = 0.4f))
            .pointerInput(Unit) { awaitEachGesture { repeatWhileHeld(isEnabled, step) } }
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Button
                // Marked disabled from the value at composition; the click handler rechecks the
                // live value.
                if (!enabled) disabled()
                // The handler returns whether it acted, so a disabled button reports the click as
                // unhandled.
                onClick { if (isEnabled.value) step.value(); isEnabled.value }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = FocusStyle.ink, style = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.Bold))
    }
}

/**
 * Runs [step] once on press, then again after 400 ms and every 90 ms while the pointer
 * stays down and the control stays enabled.
 */
private suspend fun AwaitPointerEventScope.repeatWhileHeld(
    isEnabled: State<Boolean>,
    step: State<() -> Unit>,
) {
    awaitFirstDown()
    // A press while disabled does nothing; the next gesture starts the check again.
    if (!isEnabled.value) return
    // The first step fires at once on press. Example: held for about 600 ms, steps fire at 0, 400,
    // 490 and 580 ms, four in all.
    step.value()
    // A null from the timeout means the pointer is still down; an up or cancel ends the hold.
    var upInCurrentPass = withTimeoutOrNull(400L) { waitForUpOrCancellation(); true } != null
    // Rechecked every pass, so disabling mid-hold stops repeating.
    while (!upInCurrentPass && isEnabled.value) {
        // Each repeat waits only 90 ms for an up or cancel before stepping again.
        step.value()
        upInCurrentPass = withTimeoutOrNull(90L) { waitForUpOrCancellation(); true } != null
    }
}
