package ai.ralvolia.feature.devices

import ai.ralvolia.ble.android.BlePermissions
import ai.ralvolia.designsystem.FeatureUnavailableView
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.PrimaryButton
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Shows [content] only once BLE scanning is possible; otherwise shows [header] followed by a
 * screen that explains what blocks scanning, with an action to resolve it.
 */
@Composable
fun DevicesBluetoothGate(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Bumped on resume, adapter-state broadcasts and the location-provider broadcast, and after
    // each permission/Bluetooth request — none of which Compose can observe on its own.
    val refreshTick = remember { mutableIntStateOf(0) }
    // A single permission request can't tell "not yet asked" from "denied for good" — Android's
    // launcher only ever reports true or false. Tracking permanent denial ourselves is the only
    // way to know when to give up on the OS prompt and point at this app's settings page instead.
    val permanentlyDenied = rememberSaveable { mutableStateOf(false) }

    // Re-check whenever the screen resumes, e.g. after returning from system settings.
    LifecycleResumeEffect(Unit) {
        // This also fires on the first resume, so the initial check is repeated once the screen is
        // actually visible.
        refreshTick.intValue += 1
        // Nothing to undo on pause, but the effect must return this block.
        onPauseOrDispose {}
    }

    // Bluetooth adapter and location provider changes don't trigger a lifecycle callback.
    // Listen for the system broadcasts so the gate re-checks while it is on screen.
    DisposableEffect(context) {
        // Runs on the main thread by default, so bumping Compose state here is fine.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshTick.intValue += 1
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        // Not exported still receives these system broadcasts. Registration is keyed on `context`,
        // so a new context unregisters the old receiver before registering again.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }

    // A denied permission for which `shouldShowRequestPermissionRationale` returns false means
    // the OS will no longer show its prompt for it.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { result ->
            val activity = context.findActivity()
            permanentlyDenied.value = result.any { (permission, granted) ->
                !granted && activity?.shouldShowRequestPermissionRationale(permission) == false
            } && result.isNotEmpty()

            // Re-check now that the user has responded; the gate re-evaluates in place, falling
            // through to the content only once every prerequisite is satisfied.
            refreshTick.intValue += 1
        }
    )

    // The result code is ignored because the re-check reads the adapter state directly.
    val bluetoothEnableLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { refreshTick.intValue += 1 }
    )

    // Re-evaluated whenever the tick or the denial flag changes.
    val block = remember(refreshTick.intValue, permanentlyDenied.value) {
        // Runs during composition whenever either key changes. The checks are synchronous system
        // queries.
        bluetoothGateBlock(context, permanentlyDenied.value)
    }

    // When nothing blocks, [content] is drawn bare, without [header] and without [modifier], which
    // only styles the gate column.
    if (block == null) {
        content()
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            header()
            DevicesBluetoothGateContent(
                block = block,
                onAction = {
                    when (block) {
                        is BluetoothGateBlock.PermissionNeeded -> {
                            // All required permissions are requested in a single call.
                            permissionLauncher.launch(BlePermissions.required())
                        }
                        is BluetoothGateBlock.PermissionDenied -> {
                            // The OS will not show the prompt again, so only this app's
                            // settings page can undo the denial.
                            val appSettings = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                            // `startSettings` falls back to the main settings screen if the
                            // details page can't be opened.
                            context.startSettings(appSettings)
                        }
                        // These cases are singletons, so they match by equality rather than `is`.
                        BluetoothGateBlock.BluetoothOff -> {
                            try {
                                // `launch` throws if no activity handles the enable request, which
                                // is caught below.
                                bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                            } catch (e: ActivityNotFoundException) {
                                // Open the Bluetooth settings screen if the enable action is unhandled
                                context.startSettings(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            }
                        }
                        BluetoothGateBlock.LocationOff -> {
                            // The system-wide location toggle is reached through this settings screen.
                            context.startSettings(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        BluetoothGateBlock.Unsupported -> {
                            // The CTA is hidden for [BluetoothGateBlock.Unsupported]; nothing to do.
                        }
                    }
                }
            )
        }
    }
}

/**
 * Walks the wrapper chain because `LocalContext` may be a `ContextWrapper` around the activity.
 * Returns null for a context with no activity underneath, such as the application context. A null
 * result makes the `== false` check fail, so denial is then never recorded as permanent.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Returns the reason the gate should show; `null` when all permissions and adapter flags are fully granted. */
private fun bluetoothGateBlock(context: Context, permanentlyDenied: Boolean): BluetoothGateBlock? {
    val packageManager = context.packageManager
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        return BluetoothGateBlock.Unsupported
    }
    // A device that reports BLE but has no adapter is treated the same as no BLE at all.
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        ?: return BluetoothGateBlock.Unsupported

    // Passed into the block so the copy can pick the location wording over the nearby-devices
    // wording.
    val location = BlePermissions.scanNeedsLocation
    // The saved denial flag only matters while permissions are missing. After a grant from
    // settings, this check passes and the flag is ignored even though it is never cleared.
    if (!BlePermissions.granted(context)) {
        return if (permanentlyDenied) {
            BluetoothGateBlock.PermissionDenied(location)
        } else {
            BluetoothGateBlock.PermissionNeeded(location)
        }
    }

    // `isEnabled` can throw `SecurityException`; treat that as "off" so the UI prompts to enable it.
    val enabled = try { adapter.isEnabled } catch (e: SecurityException) { false }
    if (!enabled) return BluetoothGateBlock.BluetoothOff

    // Null here means every prerequisite above passed, and the gate steps aside.
    return if (BlePermissions.locationSwitchAllowsScan(context)) null
        else BluetoothGateBlock.LocationOff
}

/** Opens a settings screen, falling back to the main settings screen if it isn't available. */
private fun Context.startSettings(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }
}

/**
 * Presentational surface for the gate: icon, copy and, when a remedy exists, an action button
 * that invokes [onAction].
 */
@Composable
fun DevicesBluetoothGateContent(
    block: BluetoothGateBlock,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both painters are loaded on every composition, whichever one `copy` ends up using.
    val bluetoothIcon = painterResource(R.drawable.devices_ic_bluetooth)
    val locationIcon = rememberVectorPainter(Icons.Filled.LocationOn)

    // The copy has to name the permission actually being asked for.
    val copy = when (block) {
        is BluetoothGateBlock.PermissionNeeded -> if (block.location) {
            GateCopy(
                title = R.string.devices_gate_location_title,
                message = R.string.devices_gate_location_message,
                action = R.string.devices_gate_allow,
                icon = locationIcon
            )
        } else {
            GateCopy(
                title = R.string.devices_gate_nearby_title,
                message = R.string.devices_gate_nearby_message,
                action = R.string.devices_gate_allow,
                icon = bluetoothIcon
            )
        }
        is BluetoothGateBlock.PermissionDenied -> if (block.location) {
            GateCopy(
                title = R.string.devices_gate_location_denied_title,
                message = R.string.devices_gate_location_denied_message,
                action = R.string.devices_gate_open_settings,
                icon = locationIcon
            )
        } else {
            GateCopy(
                title = R.string.devices_gate_nearby_denied_title,
                message = R.string.devices_gate_nearby_denied_message,
                action = R.string.devices_gate_open_settings,
                icon = bluetoothIcon
            )
        }
        BluetoothGateBlock.BluetoothOff -> GateCopy(
            title = R.string.devices_gate_bluetooth_off_title,
            message = R.string.devices_gate_bluetooth_off_message,
            action = R.string.devices_gate_bluetooth_on,
            icon = bluetoothIcon
        )
        BluetoothGateBlock.LocationOff -> GateCopy(
            title = R.string.devices_gate_location_off_title,
            message = R.string.devices_gate_location_off_message,
            action = R.string.devices_gate_location_settings,
            icon = locationIcon
        )
        // A null action removes the button, so [onAction] is never reached for this block.
        BluetoothGateBlock.Unsupported -> GateCopy(
            title = R.string.devices_gate_unsupported_title,
            message = R.string.devices_gate_unsupported_message,
            action = null,
            icon = bluetoothIcon
        )
    }

    // Scrolls so long copy plus the button stays reachable on short screens or with large fonts.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(RalvoliaLayout.pageHorizontalInset),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureUnavailableView(
            title = stringResource(copy.title),
            message = stringResource(copy.message),
            icon = copy.icon
        )

        // Skip the CTA for [BluetoothGateBlock.Unsupported], which has no remedy to provide.
        copy.action?.let { actionRes ->
            PrimaryButton(
                text = stringResource(actionRes),
                onClick = onAction
            )
        }
    }
}
