/*
 * Top-level helpers for a to-do tab handle staged deletion with undo, voice clip upload into to-do
 * candidates, microphone recording with a permission flow, and the tab's dialogs. All UI state
 * lives in MutableState holders owned by the caller and passed in, so these functions only read
 * and write them. beginDeletion stages a delete and stores a job running runPendingDeletion in
 * undoJob, and undoDeletion cancels that job before asking the store to restore the item. upload
 * applies server results only if the same user is still signed in and active. toggleVoice stops a
 * recording, starts one, or first requests microphone permission.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.audio.VoiceClipRecorderException
import ai.ralvolia.designsystem.R as RalvoliaR
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.VoiceTodo
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun beginDeletion(
    scope: CoroutineScope,
    pendingDeletion: MutableState<MemoItem?>,
    mutatingIds: MutableState<Set<String>>,
    store: MemoStore,
    errorMessage: MutableState<Int?>,
    undoJob: MutableState<Job?>,
    environment: AppEnvironment,
    hasOfflineChanges: MutableState<Boolean>,
    hasPendingOfflineDeletion: MutableState<Boolean>,
    item: MemoItem,
) {
    // Only one deletion can be pending at a time, and an item whose id is already in mutatingIds
    // is ignored, so repeated taps do not stage the same delete twice.
    if (pendingDeletion.value != null || mutatingIds.value.contains(item.id)) return
    // The id is added before the coroutine starts, so a second call arriving before staging
    // finishes already hits the guard above.
    mutatingIds.value = mutatingIds.value + item.id
    scope.launch {
        val deleted = store.stageDelete(item)
        // The id is released whether staging succeeded or failed.
        mutatingIds.value = mutatingIds.value - item.id
        if (!deleted) {
            errorMessage.value = R.string.todo_delete_failure
            return@launch
        }
        pendingDeletion.value = item
        // Any earlier undo job is cancelled before the new one is stored, leaving at most one job
        // referenced by undoJob.
        undoJob.value?.cancel()
        // The job is kept in undoJob so that undoDeletion can cancel it.
        undoJob.value = scope.launch {
            runPendingDeletion(
                item,
                pendingDeletion,
                store,
                environment,
                undoJob,
                mutatingIds,
                hasOfflineChanges,
                hasPendingOfflineDeletion,
                errorMessage,
            )
        }
    }
}

internal fun undoDeletion(
    scope: CoroutineScope,
    pendingDeletion: MutableState<MemoItem?>,
    undoJob: MutableState<Job?>,
    store: MemoStore,
    errorMessage: MutableState<Int?>,
) {
    // Does nothing when no deletion is pending.
    val item = pendingDeletion.value ?: return
    // The job from beginDeletion is cancelled and cleared before the restore request is sent.
    undoJob.value?.cancel()
    undoJob.value = null
    scope.launch {
        if (store.undoDelete(item.id)) {
            // pendingDeletion is cleared only when the store confirms the undo. On failure it
            // keeps the item and an error id is posted.
            pendingDeletion.value = null
        } else {
            errorMessage.value = R.string.todo_delete_failure
        }
    }
}

internal fun upload(
    store: MemoStore,
    userId: String,
    scope: CoroutineScope,
    isProcessing: MutableState<Boolean>,
    environment: AppEnvironment,
    voiceTodos: MutableState<List<VoiceTodo>>,
    errorMessage: MutableState<Int?>,
    showVoiceReview: MutableState<Boolean>,
    clip: VoiceClip,
) {
    // A clip recorded for a user who is no longer active is deleted without being uploaded, and
    // isProcessing is left unchanged.
    if (store.activeUserId.value != userId) {
        clip.file.delete()
        return
    }
    // The flag is set synchronously, before the coroutine is launched.
    isProcessing.value = true
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                uploadVoiceToTodos(environment = environment, clip = clip)
            }
            // Results only apply while the same user is still signed in and active.
            if (environment.auth.user.value?.id == userId && store.activeUserId.value == userId) {
                voiceTodos.value = response.todos ?: emptyList()
                isProcessing.value = false
                if (voiceTodos.value.isEmpty()) {
                    errorMessage.value = R.string.todo_voice_no_candidates
                } else {
                    showVoiceReview.value = true
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic Exception handler below does not absorb it.
            throw error
        } catch (error: Exception) {
            // Uses the same user check as the success path, so a failure for a signed-out user
            // changes no state.
            if (environment.auth.user.value?.id == userId && store.activeUserId.value == userId) {
                isProcessing.value = false
                errorMessage.value = R.string.todo_voice_recognition_failed
            }
        } finally {
            // The recorded clip is cleaned up even when the coroutine is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                deleteClipFile(clip)
            }
        }
    }
}

internal fun startRecording(
    recorder: VoiceClipRecorder,
    showPermissionRationale: MutableState<Boolean>,
    errorMessage: MutableState<Int?>,
) {
    try {
        recorder.start()
    } catch (denied: VoiceClipRecorderException.PermissionDenied) {
        showPermissionRationale.value = true
    } catch (error: Exception) {
        errorMessage.value = R.string.todo_voice_start_failed
    }
}

internal fun toggleVoice(
    recorder: VoiceClipRecorder,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    awaitingPermission: MutableState<Boolean>,
    processing: MutableState<Boolean>,
    showPermissionRationale: MutableState<Boolean>,
    errorMessage: MutableState<Int?>,
) {
    // Toggles are ignored while a permission request is outstanding or a clip is still being
    // processed.
    if (awaitingPermission.value || processing.value) return
    if (recorder.state.value.isRecording) {
        recorder.stop()
    } else if (recorder.hasPermission()) {
        startRecording(recorder, showPermissionRationale, errorMessage)
    } else {
        // awaitingPermission is set before the system request is launched, so the guard above
        // blocks further toggles until the flag is cleared.
        awaitingPermission.value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

internal fun CoroutineScope.hideThen(
    sheetState: SheetState,
    then: () -> Unit,
) {
    // invokeOnCompletion fires whether hide finishes normally or is cancelled, so then always runs
    // once the hide job ends.
    launch { sheetState.hide() }.invokeOnCompletion { then() }
}

@Composable
fun TodoPermissionDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // Both the Cancel button and dismissing outside the dialog call onDismiss. Only the confirm
    // button calls onOpenSettings.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenSettings) {
                Text(stringResource(R.string.todo_common_settings), color = colors.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(RalvoliaR.string.common_cancel), color = colors.accent)
            }
        },
        title = { Text(stringResource(R.string.mic_permission_required)) },
        text = { Text(stringResource(R.string.mic_permission_needed_message)) },
        containerColor = colors.card,
        titleContentColor = colors.contentPrimary,
        textContentColor = colors.contentSecondary,
    )
}

@Composable
fun TodoErrorDialog(message: String, onDismiss: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // The message arrives already resolved to text, while the title and button labels come from
    // string resources.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(RalvoliaR.string.common_ok), color = colors.accent)
            }
        },
        title = { Text(stringResource(R.string.common_error)) },
        text = { Text(message) },
        containerColor = colors.card,
        titleContentColor = colors.contentPrimary,
        textContentColor = colors.contentSecondary,
    )
}

/**
 * Opens this app's details settings, falling back to the general settings screen.
 */
internal fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that may not be an Activity.
    val intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // If the general settings screen is also missing, its ActivityNotFoundException propagates
        // to the caller.
        context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
