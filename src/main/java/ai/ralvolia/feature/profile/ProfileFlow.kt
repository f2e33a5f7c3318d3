/*
 * Runs the profile section as its own nested navigation graph rooted at "profile". The root screen
 * passes some actions straight to the caller's callbacks and turns the others into pushes of
 * nested routes. Each nested screen gets an onBack that pops only when an earlier entry exists.
 * The auth phase is collected so that becoming a guest returns the stack to the root. Routes
 * listed in ProfileRoutes.sheets slide vertically over a screen that stays in place, while the
 * other routes slide horizontally with a partial offset on the screen behind.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AppSettingsStore
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun ProfileFlow(
    environment: AppEnvironment,
    settings: AppSettingsStore,
    onClose: () -> Unit,
    onSignIn: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenHelp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The controller is remembered for this composition, so the nested stack survives
    // recomposition and is separate from any controller the caller owns.
    val navController = rememberNavController()
    // With the default settings, collection pauses while the lifecycle is below STARTED, and the
    // latest phase is read again when it resumes.
    val phase by environment.auth.phase.collectAsStateWithLifecycle()

    // Leaving the signed-in state drops any nested profile screens.
    LaunchedEffect(phase) {
        // Only the Guest phase resets the stack; any other phase value leaves the current nested
        // screens in place.
        if (phase == AuthSession.Phase.Guest) {
            navController.popToRoot()
        }
    }

    NavHost(
        navController = navController,
        startDestination = "profile",
        modifier = modifier.background(RalvoliaTheme.colors.background),
        enterTransition = {
            if (targetState.destination.route in ProfileRoutes.sheets) {
                // targetState is the entry being shown, so a pushed sheet route rises from the
                // bottom edge.
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Up,
                    tween(300)
                )
            } else {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(300)
                )
            }
        },
        exitTransition = {
            if (targetState.destination.route in ProfileRoutes.sheets) {
                // When a sheet is pushed, the screen under it is held still until the sheet
                // finishes entering, so the sheet appears to cover it.
                ExitTransition.KeepUntilTransitionsFinished
            } else {
                // The outgoing screen moves only a quarter of the width, for example 270 px in a
                // 1080 px container, while the incoming screen crosses the full width.
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Start,
                    tween(300),
                    targetOffset = { it / 4 }
                )
            }
        },
        popEnterTransition = {
            if (initialState.destination.route in ProfileRoutes.sheets) {
                // The screen under a sheet was never moved when the sheet opened, so it needs no
                // animation when the sheet is popped.
                EnterTransition.None
            } else {
                // The quarter-width start offset matches the push exit, so the screen returns from
                // where it stopped.
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(300),
                    initialOffset = { it / 4 }
                )
            }
        },
        popExitTransition = {
            if (initialState.destination.route in ProfileRoutes.sheets) {
                // A popped sheet slides back down, reversing the direction it entered from.
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Down,
                    tween(300)
                )
            } else {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.End,
                    tween(300)
                )
            }
        }
    ) {
        // Only pops when there is a screen to return to.
        val safePopBackStack = { if (navController.previousBackStackEntry != null) navController.popBackStack() }

        composable("profile") {
            // At the root, system back closes the whole flow through the caller instead of popping
            // this host.
            BackHandler(onBack = onClose)
            // The devices, help, back and sign-in actions go to the caller. Every other action
            // pushes a route defined in this graph.
            ProfileRoute(
                environment = environment,
                settings = settings,
                actions = ProfileActions(
                    onBack = onClose,
                    onSignIn = onSignIn,
                    onOpenAccount = { navController.navigate("profile/account") },
                    onOpenDevices = onOpenDevices,
                    onOpenDeviceRecordings = { navController.navigate("profile/device-recordings") },
                    onOpenLanguage = { navController.navigate("profile/language") },
                    onOpenTimeZone = { navController.navigate("profile/time-zone") },
                    onOpenAppearance = { navController.navigate("profile/appearance") },
                    onOpenIntegrationPairing = { navController.navigate("profile/integration-pairing") },
                    onOpenQuota = { navController.navigate("profile/quota") },
                    onOpenNotifications = { navController.navigate("profile/notifications") },
                    onOpenPrivacy = { navController.navigate("profile/privacy") },
                    onOpenHelp = onOpenHelp,
                    onOpenAbout = { navController.navigate("profile/about") }
                )
            )
        }

        composable("profile/account") {
            AccountDetailsRoute(
                auth = environment.auth,
                onBack = safePopBackStack,
                onOpenSecurity = { navController.navigate("profile/account/security") }
            )
        }

        composable("profile/account/security") {
            // Sign-out pops straight to the root here, and the Guest phase effect may also run
            // afterward. popToRoot does nothing when the root is already current, so the second
            // call has no effect.
            AccountSecurityRoute(
                auth = environment.auth,
                errorText = environment.errorText,
                onBack = safePopBackStack,
                onSignedOut = { navController.popToRoot() },
                onOpenPassword = {
                    navController.navigate("profile/account/security/password")
                },
                onVerifyEmail = {
                    navController.navigate("profile/account/security/verify-email")
                }
            )
        }

        composable("profile/account/security/verify-email") {
            VerifyEmailRoute(
                auth = environment.auth,
                errorText = environment.errorText,
                onBack = safePopBackStack
            )
        }

        composable("profile/account/security/password") {
            AccountPasswordRoute(
                auth = environment.auth,
                errorText = environment.errorText,
                onBack = safePopBackStack
            )
        }

        composable("profile/language") {
            LanguageSettingsRoute(
                settings = settings,
                onBack = safePopBackStack
            )
        }

        composable("profile/time-zone") {
            TimeZoneSettingsRoute(
                focusStore = environment.focusStore,
                onBack = safePopBackStack
            )
        }

        composable("profile/appearance") {
            AppearanceSettingsRoute(
                settings = settings,
                onBack = safePopBackStack
            )
        }

        composable("profile/device-recordings") {
            // This route and the privacy and about routes receive only the guarded back action and
            // no stores.
            GatedDeviceRecordingsContent(onBack = safePopBackStack)
        }

        composable("profile/quota") {
            QuotaRoute(
                environment = environment,
                onBack = safePopBackStack
            )
        }

        composable("profile/privacy") {
            PrivacySecurityContent(onBack = safePopBackStack)
        }

        composable("profile/about") {
            AboutRoute(onBack = safePopBackStack)
        }

        composable("profile/integration-pairing") {
            // Pairing gets the shared scope along with the store and auth. Its close callback is
            // the same guarded pop used by the other nested screens.
            IntegrationPairingRoute(
                store = environment.integrationPairingStore,
                auth = environment.auth,
                scope = environment.scope,
                onClose = safePopBackStack
            )
        }

        composable("profile/notifications") {
            NotificationCenterRoute(
                store = environment.notificationStore,
                scope = environment.scope,
                onBack = safePopBackStack
            )
        }
    }
}

/**
 * Shared by the Guest phase effect and the sign-out callback. It removes every entry above
 * "profile" and keeps "profile" itself. For example, profile → account → security → password loses
 * three entries and leaves only profile.
 */
private fun NavHostController.popToRoot() {
    // The check skips the pop when the root is already current. If "profile" is not on the stack,
    // popBackStack returns false and leaves the stack unchanged.
    if (currentDestination?.route != "profile") {
        popBackStack("profile", inclusive = false)
    }
}
