package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.UserDeviceSummary
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * The Devices navigation graph. Owns the stack (list → detail → wifi /
 * release, plus add) and the slide transitions between levels.
 */
@Composable
fun DevicesFlow(
    environment: AppEnvironment,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val nav = rememberNavController()

    // A pushed screen slides fully in while the covered one moves only a quarter of its width; for
    // a 1080 px wide container that is 270 px. Pops play the same motion in reverse.
    NavHost(
        navController = nav,
        startDestination = "devices/list",
        modifier = modifier.background(RalvoliaTheme.colors.canvas),
        enterTransition = { slideIntoContainer(SlideDirection.Start, tween(300)) },
        exitTransition = {
            slideOutOfContainer(SlideDirection.Start, tween(300),
                targetOffset = { fullSize -> fullSize / 4 })
        },
        popEnterTransition = {
            slideIntoContainer(SlideDirection.End, tween(300),
                initialOffset = { fullSize -> fullSize / 4 })
        },
        popExitTransition = { slideOutOfContainer(SlideDirection.End, tween(300)) },
    ) {
        composable("devices/list") {
            // Disabled: system back on the root list is left to the enclosing screen.
            BackHandler(enabled = false, onBack = onClose)
            DeviceListRoute(
                store = environment.deviceStore,
                onClose = onClose,
                onAddDevice = { nav.navigate("devices/add") },
                onOpenDevice = { nav.navigate(DevicesRoute.detail(it.id)) },
            )
        }

        composable(
            route = "devices/detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            WithDevice(environment.deviceStore, id, nav) { device ->
                DeviceDetailRoute(
                    device = device,
                    store = environment.deviceStore,
                    onBack = { nav.popBackStack() },
                    onManageWifi = { nav.navigate(DevicesRoute.wifi(false)) },
                    onUnlink = { nav.navigate(DevicesRoute.release(device.id)) },
                )
            }
        }

        composable(
            route = "devices/wifi?duringRelease={duringRelease}",
            arguments = listOf(navArgument("duringRelease") {
                type = NavType.BoolType
                // The default lets the wifi route match when the query argument is left off.
                defaultValue = false
            }),
        ) { entry ->
            val duringRelease = entry.arguments?.getBoolean("duringRelease") ?: false
            DeviceWifiSettingsRoute(
                environment = environment,
                duringRelease = duringRelease,
                onBack = { nav.popBackStack() },
                onSetUpAgain = { nav.navigate("devices/add") },
            )
        }

        composable(
            route = "devices/release/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // The release screen needs the same summary cache, because a finished release can
            // remove the device from the list.
            WithDevice(environment.deviceStore, id, nav) { device ->
                DeviceReleaseRoute(
                    device = device,
                    store = environment.deviceStore,
                    onBack = { nav.popBackStack() },
                    onReconnectWifi = { nav.navigate(DevicesRoute.wifi(true)) },
                    onDone = {
                        nav.popBackStack("devices/list", inclusive = false)
                    },
                )
            }
        }

        composable("devices/add") {
            // Both callbacks pop one level, returning to whichever screen opened this one: the
            // list or wifi settings.
            DeviceProvisioningRoute(
                store = environment.provisioningStore,
                onBack = { nav.popBackStack() },
                onDone = { nav.popBackStack() },
            )
        }
    }
}

// Last summary seen per device id; outlives an entry's composition while another screen covers it.
private val lastSeenDevices = mutableStateMapOf<String, UserDeviceSummary>()

/**
 * Resolves a device id to a summary from the shared list, keeping the last
 * one seen while it is missing from the list. If none is known, refreshes the
 * list and returns to the device list when the id no longer exists.
 */
@Composable
private fun WithDevice(
    store: DeviceStore,
    id: String,
    nav: NavHostController,
    content: @Composable (UserDeviceSummary) -> Unit,
) {
    val devices by store.devices.collectAsStateWithLifecycle()
    // Looked up by id, so a cached summary never carries over when this entry shows a different
    // device.
    val device = devices.find { it.id == id } ?: lastSeenDevices[id]

    // Runs after each committed composition and keeps the last resolved summary, so once the
    // device drops out of the shared list (for example after a release) the screen keeps showing
    // it instead of jumping to the fallback branch.
    SideEffect {
        if (device != null) lastSeenDevices[id] = device
    }

    if (device != null) {
        content(device)
    } else {
        // Keyed on id, so the refresh runs once per id and not on every recomposition while the
        // device is still unknown.
        LaunchedEffect(id) {
            store.refresh()
            // Reads the store's current value directly, since the collected state may not reflect
            // the refresh yet; a non-inclusive pop keeps the list as the top entry.
            if (store.devices.value.none { it.id == id }) {
                nav.popBackStack("devices/list", inclusive = false)
            }
        }
    }
}
