/*
 * Builds the Compose screen that pairs an outside client with the signed-in account by scanning a
 * QR code. IntegrationPairingRoute collects the store's snapshot, loading and error flows and the
 * auth user. It keeps its own scanning and camera-error state and folds all of it into an
 * IntegrationPairingUiState and IntegrationPairingActions for IntegrationPairingContent. Content
 * shows a consent card when a snapshot exists, otherwise the scanner slot while scanning,
 * otherwise a scan button. Scanned payloads, approvals and denials are handed with the store to
 * scanValue, approveDecision and denyDecision, launched on the caller's scope. The store is reset
 * when a scan starts, when the signed-in user changes and when the route leaves composition.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.IntegrationPairingMessage
import ai.ralvolia.appcore.IntegrationPairingStore
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.network.endpoints.IntegrationPairingSnapshot

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pairing screen: scans a client's QR code and asks the user to approve or deny the connection. */
@Composable internal fun IntegrationPairingContent(
    state: IntegrationPairingUiState,
    actions: IntegrationPairingActions,
    modifier: Modifier = Modifier,
    scanner: @Composable (Modifier) -> Unit = {},
) = Column(
    modifier
        .fillMaxSize()
        .background(RalvoliaTheme.colors.background)
        .windowInsetsPadding(WindowInsets.safeDrawing),
) {
    // The close bar sits outside the scrolling column, so it stays in place while the content
    // below it scrolls.
    ProfileCloseBar(actions.onClose)
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(RalvoliaLayout.pageHorizontalInset),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
    ) {
        Text(stringResource(R.string.profile_pair_title), color = RalvoliaTheme.colors.contentPrimary, style = RalvoliaTextStyles.screenTitle)
        Text(stringResource(R.string.profile_pair_intro), color = RalvoliaTheme.colors.contentSecondary, style = ProfileTextStyles.body)
        // The store's message wins over the camera error, so only one of them is shown at a time.
        // If errorKey is Network and cameraError is Denied, only the network text appears, but the
        // settings link below still shows.
        val message = state.message?.let { stringResource(it.textRes()) }
            ?: state.cameraError?.let { stringResource(it.textRes()) }
        if (message != null) Text(message, color = RalvoliaTheme.colors.danger, style = ProfileTextStyles.body)

        // The progress indicator is added above the other content rather than replacing it.
        if (state.isLoading) ProfileProgress()
        // Because let returns Unit, which is not null, the elvis branch runs only when there is no
        // snapshot. A snapshot therefore hides the scanner and the scan button even if scanning is
        // still true.
        state.snapshot?.let { snapshot -> Consent(snapshot, state, actions) } ?: if (state.scanning) {
            // The string is read here because stringResource is composable and cannot be called
            // inside the semantics block.
            val scannerDescription = stringResource(R.string.profile_pair_camera)
            // The scanner is a slot whose default draws nothing, so this function can render
            // without a camera. The caller's composable gets the fixed 280 dp height, the clip and
            // the accessibility label.
            scanner(
                Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .clip(RoundedCornerShape(RalvoliaRadius.md))
                    .semantics { contentDescription = scannerDescription },
            )
        } else {
            PrimaryButton(
                stringResource(R.string.profile_pair_scan),
                actions.onScan,
                icon = profilePainter(ProfileIcons.qrcodeViewfinder),
                enabled = !state.isLoading,
            )
        }
        // The settings link shows only for Denied, because granting the permission in settings
        // cannot help when no camera is present.
        if (state.cameraError == IntegrationCameraError.Denied) {
            ProfileTextButton(stringResource(R.string.profile_pair_settings), actions.onOpenSettings)
        }
    }
}

/**
 * Chooses the card from the raw status string. Only "approved" and "denied" show the result card;
 * any other value, unknown ones included, shows the code to compare and the decision buttons.
 */
@Composable private fun Consent(
    snapshot: IntegrationPairingSnapshot,
    state: IntegrationPairingUiState,
    actions: IntegrationPairingActions,
) = when (snapshot.status) {
    "approved", "denied" -> {
        // approvedText returns null for clients it does not list, and then the approved card shows
        // only the icon and the Done button. The denied card always has text.
        val approved = snapshot.status == "approved"
        QuietCard {
            Icon(
                profilePainter(if (approved) ProfileIcons.checkmarkCircle else ProfileIcons.xmarkCircle),
                null,
                Modifier.size(34.dp),
                RalvoliaTheme.colors.contentPrimary,
            )
            (if (approved) approvedText(snapshot.client) else stringResource(R.string.profile_pair_denied))?.let {
                Text(it, color = RalvoliaTheme.colors.contentPrimary, style = ProfileTextStyles.body)
            }
            ProfileTextButton(stringResource(R.string.profile_pair_done), actions.onClose)
        }
    }
    else -> {
        QuietCard {
            Text(snapshot.client, color = RalvoliaTheme.colors.contentPrimary, style = RalvoliaTextStyles.cardTitle)
            Text(state.account, color = RalvoliaTheme.colors.contentSecondary, style = ProfileTextStyles.body)
            Text(stringResource(R.string.profile_pair_compare), color = RalvoliaTheme.colors.contentPrimary, style = ProfileTextStyles.body)
            // SelectionContainer lets the user select and copy the display code so it can be
            // compared with the one the client shows.
            SelectionContainer {
                Text(
                    snapshot.displayCode,
                    color = RalvoliaTheme.colors.contentPrimary,
                    style = TextStyle(
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 41.sp,
                    ),
                )
            }
            // The mode and privacy lines are left out when the mode or client is not one of the
            // listed values.
            modeText(snapshot.mode)?.let { Text(it, color = RalvoliaTheme.colors.contentPrimary, style = ProfileTextStyles.body) }
            privacyText(snapshot.client)?.let { Text(it, color = RalvoliaTheme.colors.contentSecondary, style = ProfileTextStyles.body) }
            // The expiry row appears only when the snapshot carries expiresAt.
            snapshot.expiresAt?.let { Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm), verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.profile_pair_expires), color = RalvoliaTheme.colors.contentPrimary, style = RalvoliaTextStyles.caption)
                Text(
                    shortTime(it),
                    color = RalvoliaTheme.colors.contentPrimary,
                    style = RalvoliaTextStyles.caption,
                )
            } }
        }
        // Approve needs both the loading flag off and canApprove, which the route recomputes every
        // second. It can therefore turn disabled on its own while the card is open.
        PrimaryButton(
            stringResource(R.string.profile_pair_approve),
            actions.onApprove,
            enabled = !state.isLoading && state.canApprove,
        )
        Column {
            // Deny and Rescan are gated only by loading, not by canApprove, so they stay usable
            // after approval is no longer allowed.
            ProfileTextButton(stringResource(R.string.profile_pair_deny), actions.onDeny, color = RalvoliaTheme.colors.danger, enabled = !state.isLoading)
            ProfileTextButton(stringResource(R.string.profile_pair_rescan), actions.onRescan, enabled = !state.isLoading)
        }
    }
}

/**
 * Formats in the first configured locale and the device's default zone with the short style. For
 * example, 14:05 UTC in an en-US locale with a UTC zone gives "2:05 PM".
 */
@Composable private fun shortTime(instant: Instant): String {
    val locale = LocalConfiguration.current.locales[0]
    val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
    return instant.atZone(ZoneId.systemDefault()).format(formatter)
}
@Composable private fun modeText(mode: String): String? = when (mode) {
    "summary" -> stringResource(R.string.profile_pair_mode_summary)
    "transcript" -> stringResource(R.string.profile_pair_mode_transcript)
    "both" -> stringResource(R.string.profile_pair_mode_both)
    else -> null
}

/**
 * Client names are matched exactly and with case, so "obsidian" gets no privacy text.
 */
@Composable private fun privacyText(client: String): String? = when (client) {
    "Obsidian" -> stringResource(R.string.profile_pair_privacy_obsidian)
    "ChatGPT" -> stringResource(R.string.profile_pair_privacy_chatgpt)
    else -> null
}

@Composable private fun approvedText(client: String): String? = when (client) {
    "Obsidian" -> stringResource(R.string.profile_pair_approved_obsidian)
    "ChatGPT" -> stringResource(R.string.profile_pair_approved_chatgpt)
    else -> null
}

/**
 * The when has no else branch, so it must cover every case, and the compiler requires a new
 * message case to get a string here.
 */
internal fun IntegrationPairingMessage.textRes() = when (this) {
    IntegrationPairingMessage.Closed -> R.string.profile_pair_closed
    IntegrationPairingMessage.WrongServer -> R.string.profile_pair_wrong_server
    IntegrationPairingMessage.Invalid -> R.string.profile_pair_invalid
    IntegrationPairingMessage.SignIn -> R.string.profile_pair_sign_in
    IntegrationPairingMessage.Network -> R.string.profile_pair_network
}

internal fun IntegrationCameraError.textRes() = when (this) {
    IntegrationCameraError.Denied -> R.string.profile_pair_camera_denied
    IntegrationCameraError.Unavailable -> R.string.profile_pair_camera_unavailable
}

@Composable internal fun IntegrationPairingRoute(
    store: IntegrationPairingStore,
    auth: AuthSession,
    scope: CoroutineScope,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val snapshot by store.snapshot.collectAsStateWithLifecycle()
    val isLoading by store.isLoading.collectAsStateWithLifecycle()
    val errorKey by store.errorKey.collectAsStateWithLifecycle()
    val user by auth.user.collectAsStateWithLifecycle()
    // Plain remember keeps these across recomposition but not across a configuration change, which
    // starts again with scanning off and no camera error.
    var scanning by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<IntegrationCameraError?>(null) }
    // Captures the user id once, at first composition, as the account the screen was opened for.
    val openedFor = remember { user?.id }

    // Leave the screen when the signed-in user changes.
    LaunchedEffect(user?.id) {
        // The first run finds the ids equal and does nothing. If the screen opened for id A and
        // the user later signs out (null) or switches to B, the store is cleared and the screen
        // closes.
        if (user?.id != openedFor) {
            store.reset()
            onClose()
        }
    }
    // Going to the background turns scanning off, which removes the scanner slot; on return the
    // user must tap scan again.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { scanning = false }
    // Runs when the route leaves composition or the store instance changes, so a later visit
    // starts from an empty store.
    DisposableEffect(store) { onDispose { scanning = false; store.reset() } }

    // A refusal sets Denied, which shows its message and the settings link.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true else cameraError = IntegrationCameraError.Denied
    }
    // The snapshot key restarts the ticker and resets the value to the current instant whenever a
    // new snapshot arrives. The loop ends only when the producer is cancelled, on a key change or
    // when leaving composition.
    val now by produceState(Instant.now(), snapshot) {
        while (true) {
            delay(1_000)
            value = Instant.now()
        }
    }
    // Resetting the store first clears any old snapshot, so Content falls back from the consent
    // card to the scanner. The camera check comes before the permission check, so a device with no
    // camera never gets a permission prompt.
    fun startScan() {
        cameraError = null
        store.reset()
        when {
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                cameraError = IntegrationCameraError.Unavailable
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ->
                scanning = true
            else -> permission.launch(Manifest.permission.CAMERA)
        }
    }

    // Uses email first, then display name, then a fixed label when neither is set or no user is
    // signed in.
    val accountLabel = user?.email ?: user?.displayName ?: "ralvolia"
    val uiState = IntegrationPairingUiState(
        snapshot = snapshot,
        isLoading = isLoading,
        message = errorKey,
        cameraError = cameraError,
        scanning = scanning,
        canApprove = snapshot?.canApprove(now) == true,
        account = accountLabel,
    )
    // Scan and Rescan share startScan, so a rescan also clears the current snapshot and any camera
    // error.
    val actions = IntegrationPairingActions(
        onClose = onClose,
        onScan = ::startScan,
        onApprove = { scope.launch { approveDecision(store) } },
        onDeny = { scope.launch { denyDecision(store) } },
        onRescan = ::startScan,
        onOpenSettings = { openAppSettings(context) },
    )
    IntegrationPairingContent(uiState, actions, modifier) { scannerModifier ->
        Box(modifier = scannerModifier.background(Color.Black)) {
            // onFound turns scanning off before launching scanValue, so the scanner slot is
            // removed; whatever follows reaches the screen through the store's flows.
            // onUnavailable turns the scan into the Unavailable error message.
            CameraQrScanner(
                onFound = { payload -> scanning = false; scope.launch { scanValue(store, payload) } },
                onUnavailable = { scanning = false; cameraError = IntegrationCameraError.Unavailable },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Opens this app's details page in system settings. NEW_TASK lets the start work from a context
 * that is not an Activity. If no activity handles the intent, the exception is caught and the tap
 * has no effect.
 */
private fun openAppSettings(context: Context) {
    try {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
    }
}
