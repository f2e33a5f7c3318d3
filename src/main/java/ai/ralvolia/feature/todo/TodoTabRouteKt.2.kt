package ai.ralvolia.feature.todo

import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.R as RalvoliaR
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.hideThen(
    sheetState: SheetState,
    then: () -> Unit,
) {
    // The callback runs once the hide coroutine completes, even if it is cancelled, so then()
    // still fires when the hide animation is interrupted.
    launch { sheetState.hide() }.invokeOnCompletion { then() }
}

@Composable
fun TodoPermissionDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // Tapping outside the dialog and pressing Cancel both call onDismiss.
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
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(RalvoliaR.string.common_ok), color = colors.accent)
            }
        },
        title = { Text(stringResource(RalvoliaR.string.common_error)) },
        text = { Text(message) },
        containerColor = colors.card,
        titleContentColor = colors.contentPrimary,
        textContentColor = colors.contentSecondary,
    )
}

/**
 * Opens this app's details settings, falling back to the general settings screen.
 */
private fun openAppSettings(context: Context) {
    // The details screen reads the target app from a "package:" URI. NEW_TASK lets this start from
    // a Context that is not an Activity.
    val intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no activity handles the details action, the general settings screen is opened instead.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
