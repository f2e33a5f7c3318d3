/*
 * Renders and drives the screen for releasing (unlinking) a device. DeviceReleaseRoute collects
 * per-device release snapshots and errors from DeviceStore, keyed by device id. It polls
 * refreshRelease every three seconds until the task reports finished, and keeps local submitting
 * and confirming flags. These are packed into a DeviceReleaseUiState and a DeviceReleaseActions of
 * callbacks that the stateless DeviceReleaseContent renders. Unlinking takes two steps: onUnlink
 * only opens a confirmation dialog, and onConfirm closes it and launches store.unbind; stateTitle
 * and stateDetail turn the task's state strings into string resources.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.network.models.DeviceReleaseFirmwareSupport
import ai.ralvolia.network.models.DeviceReleaseMode
import ai.ralvolia.network.models.DeviceReleaseSnapshot
import ai.ralvolia.network.models.DeviceReleaseTask
import ai.ralvolia.network.models.UserDeviceSummary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.seconds

/**
 * Stateless: every user action goes through a callback on actions, so all state changes happen in
 * the caller, such as DeviceReleaseRoute.
 */
@Composable
internal fun DeviceReleaseContent(
    state: DeviceReleaseUiState,
    actions: DeviceReleaseActions,
    modifier: Modifier = Modifier,
) {
    val c = RalvoliaTheme.colors
    Column(modifier.fillMaxSize().background(c.canvas)) {
        DevicesTopBar(onBack = actions.onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            Text(
                stringResource(R.string.devices_release_title),
                style = DevicesTextStyles.title2,
                color = c.ink,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                stringResource(R.string.devices_release_unlink_detail),
                style = DevicesTextStyles.subheadline,
                color = c.muted,
            )
            // An active task takes precedence, so the unlink section with its status card only
            // appears when the state has no active task.
            state.activeTask?.let { TaskProgress(it, state, actions) } ?: Unlink(state, actions)
            // The error row appears under whichever branch was chosen. Its retry button calls
            // onRefresh, which reloads the release status rather than repeating the action that
            // failed.
            state.error?.let {
                Column {
                    Text(
                        stringResource(it.stringRes()),
                        style = DevicesTextStyles.body,
                        color = c.danger,
                    )
                    DevicesTextButton(
                        stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                        actions.onRefresh,
                    )
                }
            }
        }
    }
    // The dialog sits outside the page column and depends only on the confirming flag. Tapping
    // outside and the cancel button both call onDismissConfirm; only the confirm button reaches
    // onConfirm.
    if (state.confirming) {
        AlertDialog(
            onDismissRequest = actions.onDismissConfirm,
            confirmButton = {
                TextButton(onClick = actions.onConfirm) {
                    Text(
                        stringResource(R.string.devices_release_unlink_confirm_action),
                        color = c.danger,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = actions.onDismissConfirm) {
                    Text(stringResource(ai.ralvolia.designsystem.R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.devices_release_unlink_confirm_title)) },
            text = { Text(stringResource(R.string.devices_release_unlink_confirm_message)) },
        )
    }
}

/**
 * Shows a status card chosen from the snapshot, then the unlink button, which is always rendered
 * whatever the card.
 */
@Composable
private fun Unlink(
    state: DeviceReleaseUiState,
    actions: DeviceReleaseActions,
) {
    val c = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg)) {
        val snapshot = state.snapshot
        // This when has no else branch, so a loaded snapshot that allows an offline request shows
        // no card at all, only the button.
        when {
            snapshot == null ->
                ReleaseCard {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                    ) {
                        CircularProgressIndicator(
                            color = c.muted,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(22.dp),
                        )
                        Text(
                            stringResource(R.string.devices_release_checking),
                            style = DevicesTextStyles.body,
                            color = c.muted,
                        )
                    }
                }

            !snapshot.canRequestOffline ->
                ReleaseCard {
                    Text(
                        stringResource(
                            if (snapshot.offlineBlockReason == "task_in_progress") {
                                R.string.devices_release_offline_already_started
                            } else {
                                R.string.devices_release_binding_sync_required
                            },
                        ),
                        style = DevicesTextStyles.subheadline,
                        color = c.muted,
                    )
                }
        }
        // The button stays visible but is disabled when canUnlink is false or a request is
        // running; isLoading shows the spinner while submitting.
        PrimaryButton(
            stringResource(R.string.devices_release_unlink_action),
            onClick = actions.onUnlink,
            isLoading = state.submitting,
            enabled = state.canUnlink && !state.submitting,
        )
    }
}

/**
 * Shows the progress card for a running or finished task: icon and title, a detail line, then the
 * actions that fit the task's flags.
 */
@Composable
private fun TaskProgress(
    task: DeviceReleaseTask,
    state: DeviceReleaseUiState,
    actions: DeviceReleaseActions,
) {
    val c = RalvoliaTheme.colors
    ReleaseCard(spacing = RalvoliaSpacing.md) {
        // Order matters: a finished task shows the check icon even if canRetry is also true, and
        // the clock is used for anything neither finished nor retryable.
        val icon: Painter =
            when {
                task.isFinished -> rememberVectorPainter(Icons.Outlined.CheckCircle)
                task.canRetry -> rememberVectorPainter(Icons.Outlined.Warning)
                else -> painterResource(RalvoliaIcons.actionClock)
            }
        DevicesLabel(
            stringResource(stateTitle(task)),
            icon = icon,
            style = DevicesTextStyles.headline,
            color = c.ink,
        )
        Text(
            stringResource(stateDetail(task, state.snapshot)),
            style = DevicesTextStyles.body,
            color = c.muted,
        )
        val inventory = state.snapshot?.inventory
        // The pending count shows only while an UPLOAD_THEN_CLEAR task is in "syncing" and the
        // inventory is known; the == true check also covers a null snapshot or inventory. The
        // count is passed twice, once to pick the plural form and once to fill it, so 5 selects
        // the plural form and prints 5.
        if (task.mode == DeviceReleaseMode.UPLOAD_THEN_CLEAR && task.state == "syncing" && inventory?.known == true) {
            Text(
                pluralStringResource(
                    R.plurals.devices_release_pending_count,
                    inventory.pendingCount.toInt(),
                    inventory.pendingCount.toInt(),
                ),
                style = DevicesTextStyles.body,
                color = c.ink,
            )
        }
        // Reconnecting Wi-Fi is offered for as long as the task is unfinished.
        if (!task.isFinished) {
            DevicesTextButton(
                stringResource(R.string.devices_release_wifi),
                actions.onReconnectWifi,
                icon = painterResource(R.drawable.devices_ic_wifi),
            )
        }
        if (task.canRetry) {
            PrimaryButton(
                stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                onClick = { actions.onRetryTask(task) },
                isLoading = state.submitting,
                enabled = !state.submitting,
            )
        }
        if (task.canCancel) {
            DevicesTextButton(
                stringResource(R.string.devices_release_cancel),
                { actions.onCancelTask(task) },
                enabled = !state.submitting,
            )
        }
        // Switching to an offline unlink reuses onUnlink, so it passes through the same
        // confirmation dialog as the main unlink button.
        if (!task.isFinished && state.canUnlink) {
            DevicesTextButton(
                stringResource(R.string.devices_release_offline_instead),
                onClick = actions.onUnlink,
                enabled = !state.submitting,
            )
        }
        // A finished task offers Done; until then a footnote is shown instead.
        if (task.isFinished) {
            PrimaryButton(stringResource(ai.ralvolia.designsystem.R.string.common_done), actions.onDone)
        } else {
            Text(
                stringResource(R.string.devices_release_may_leave),
                style = DevicesTextStyles.footnote,
                color = c.muted,
            )
        }
    }
}

/**
 * The default 12.dp applies to the unlink cards; task progress passes `RalvoliaSpacing.md`.
 */
@Composable
private fun ReleaseCard(
    spacing: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the paper colour follows the rounded corners, and padding
    // comes after it so the inset lies inside the card.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(DevicePanelRadius)).background(RalvoliaTheme.colors.paper)
            .padding(DevicePanelInset),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * Maps the task's state string to a title. Any state not listed, including unknown values, shows
 * the waiting title, and a completed offline task gets its own title.
 */
private fun stateTitle(task: DeviceReleaseTask): Int =
    when (task.state) {
        "syncing" -> R.string.devices_release_state_syncing

        "clearing" -> R.string.devices_release_state_clearing

        "completed" -> if (task.isOffline) {
            R.string.devices_release_offline_done_title
        } else {
            R.string.devices_release_state_completed
        }

        "failed" -> R.string.devices_release_state_failed

        else -> R.string.devices_release_state_waiting
    }

/**
 * Picks the detail text. It uses the same state strings as stateTitle, so both texts always
 * describe the same phase.
 */
private fun stateDetail(
    task: DeviceReleaseTask,
    snapshot: DeviceReleaseSnapshot?,
): Int =
    when (task.state) {
        "syncing" -> R.string.devices_release_syncing_detail

        "clearing" -> R.string.devices_release_clearing_detail

        "completed" ->
            if (task.isOffline) {
                // keepsDeviceData is checked first, so a task that keeps data and also has cleanup
                // pending shows the "kept" message.
                when {
                    task.keepsDeviceData -> R.string.devices_release_offline_done_kept
                    task.isDeviceCleanupPending -> R.string.devices_release_offline_done_pending
                    else -> R.string.devices_release_offline_done_cleaned
                }
            } else {
                R.string.devices_release_completed_detail
            }

        "failed" ->
            when (task.reason) {
                "upload_failed" -> R.string.devices_release_failure_upload
                "storage_error" -> R.string.devices_release_failure_storage
                else -> R.string.devices_release_failure_cleanup
            }

        else ->
            if (snapshot?.firmwareSupport == DeviceReleaseFirmwareSupport.UNSUPPORTED) {
                // The firmware message appears only when the snapshot marks firmware as
                // UNSUPPORTED; a null snapshot gets the ordinary waiting text.
                R.string.devices_release_waiting_firmware
            } else {
                R.string.devices_release_waiting_detail
            }
    }

/**
 * Connects the screen to DeviceStore. It reads this device's entries from the store's maps, polls
 * for status, and turns each user action into a store call run on the composition's scope.
 */
@Composable
internal fun DeviceReleaseRoute(
    device: UserDeviceSummary,
    store: DeviceStore,
    onBack: () -> Unit,
    onReconnectWifi: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched here are cancelled when the route leaves composition, including an
    // unbind, retry or cancel that is still running.
    val scope = rememberCoroutineScope()
    val snapshots by store.releaseSnapshots.collectAsStateWithLifecycle()
    val errors by store.releaseErrors.collectAsStateWithLifecycle()
    // These flags use plain remember, so they reset to false if this composable is recreated.
    val submitting = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }

    // Keep refreshing the release status until its task has finished.
    LaunchedEffect(device.id) {
        // Keyed on device.id, so the loop restarts for a new device and stops when the effect is
        // cancelled. After each refresh it reads the flow's current value directly, so it sees the
        // result just fetched. A missing snapshot or task keeps the loop polling.
        while (isActive) {
            store.refreshRelease(device.id)
            val task = store.releaseSnapshots.value[device.id]?.task
            if (task?.isFinished == true) {
                break
            }
            delay(3.seconds)
        }
    }
    // Rebuilt on every recomposition from the collected maps and local flags; entries missing for
    // this device come through as null.
    val state =
        DeviceReleaseUiState(
            snapshot = snapshots[device.id],
            error = errors[device.id],
            submitting = submitting.value,
            confirming = confirming.value,
        )
    val actions =
        DeviceReleaseActions(
            onBack = onBack,
            onUnlink = { confirming.value = true },
            onConfirm = {
                confirming.value = false
                scope.launch {
                    // The dialog flag is cleared before this coroutine starts, so the dialog
                    // closes at once. Because submitting is set here, the buttons stay disabled
                    // while unbind runs.
                    submitting.value = true
                    // The finally block clears submitting even if unbind throws or the coroutine
                    // is cancelled, so the buttons cannot stay stuck disabled.
                    try {
                        store.unbind(device)
                    } finally {
                        submitting.value = false
                    }
                }
            },
            onDismissConfirm = { confirming.value = false },
            onRetryTask = { task ->
                scope.launch {
                    // Retry and cancel set the same submitting flag as unbind, so only one of
                    // these requests can be started from the UI at a time.
                    submitting.value = true
                    try {
                        retryRelease(store, task)
                    } finally {
                        submitting.value = false
                    }
                }
            },
            onCancelTask = { task ->
                scope.launch {
                    submitting.value = true
                    try {
                        cancelRelease(store, task)
                    } finally {
                        submitting.value = false
                    }
                }
            },
            onReconnectWifi = onReconnectWifi,
            onRefresh = { scope.launch { store.refreshRelease(device.id) } },
            onDone = onDone,
        )
    // The route adds the canvas background and the safe-drawing insets. The refresh callback above
    // launches without setting submitting, so the other buttons stay enabled while it runs.
    DeviceReleaseContent(state, actions, modifier.background(RalvoliaTheme.colors.canvas).windowInsetsPadding(WindowInsets.safeDrawing))
}
