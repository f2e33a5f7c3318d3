package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * Entry point of the feedback feature, opening on the Help & Feedback screen. [onClose] is
 * called when the flow is left from its first screen.
 */
@Composable
fun FeedbackFlow(environment: AppEnvironment, onClose: () -> Unit, modifier: Modifier = Modifier) =
    FeedbackNavHost(environment = environment, start = null, onClose = onClose, modifier = modifier)

/**
 * The feedback feature's own `NavHost`, owning the Help & Feedback, composer ("Report an issue"),
 * "My feedback" and report detail screens.
 *
 * [start] chooses which screen opens first: `null` opens the Help & Feedback screen, while a
 * non-null value opens directly on the screenshot composer instead.
 */
@Composable
internal fun FeedbackNavHost(
    environment: AppEnvironment,
    start: ComposerStart?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()
    // Held as state so the long-running effect below and the navigation lambdas always call the
    // latest onClose without restarting when the caller passes a new lambda.
    val currentOnClose = rememberUpdatedState(onClose)
    // When the sensitive session ends, go back to the flow's root, or close the flow entirely
    // when it was opened on the screenshot composer.
    LaunchedEffect(environment) {
        environment.sensitiveSessionEnded.collect {
            if (start == null) navController.popToRoot() else currentOnClose.value()
        }
    }
    val startRoute = if (start == null) "feedback/help" else "feedback/screenshot"
    // Pops while an earlier screen is on the stack; on the first screen it closes the flow
    // instead, so the host is never left with an empty back stack.
    val back: () -> Unit = {
        if (navController.previousBackStackEntry != null) navController.popBackStack()
        else currentOnClose.value()
    }

    NavHost(
        navController = navController,
        startDestination = startRoute,
        modifier = modifier.background(RalvoliaTheme.colors.paper),
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300)) },
        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300), { it / 4 }) },
        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(300), { it / 4 }) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(300)) },
    ) {
        composable("feedback/help") {
            // System back on the root screen calls onClose instead of being left to the enclosing
            // back handling.
            BackHandler { currentOnClose.value() }
            FeedbackHelpRoute(
                { currentOnClose.value() },
                { navController.navigate("feedback/report") },
                { navController.navigate("feedback/list") },
            )
        }
        composable("feedback/screenshot") {
            // These defaults apply only when start is null, though this route is the start
            // destination only when start is non-null.
            val route = start?.route ?: ScreenshotRoute.Issue
            val pageName = start?.pageName ?: "app"
            val snapshot = start?.snapshot
            FeedbackComposerRoute(
                environment,
                route,
                pageName,
                snapshot,
                back,
                { navController.navigate("feedback/list") },
            )
        }
        composable("feedback/report") {
            FeedbackComposerRoute(
                environment,
                ScreenshotRoute.Issue,
                "help",
                null,
                back,
                { navController.navigate("feedback/list") },
            )
        }
        composable("feedback/list") {
            MyFeedbackRoute(
                environment,
                back,
                { navController.navigate("feedback/report") },
                { report -> navController.navigate("feedback/detail/" + report.id) },
            )
        }
        composable("feedback/detail/{id}") { entry ->
            val id = entry.arguments?.getString("id")
            // The report and user are read once when this entry composes. A report removed from
            // the store, or a signed-out user, sends the page back.
            val report = environment.feedbackStore.reports.value.firstOrNull { it.id == id }
            val userId = environment.feedbackStore.activeUserId.value
            if (report != null && userId != null) {
                FeedbackDetailRoute(
                    environment,
                    report,
                    userId,
                    back,
                )
            } else {
                // The report or the active user is no longer available; leave the page.
                LaunchedEffect(Unit) { back() }
            }
        }
    }
}

private fun NavHostController.popToRoot() {
    val startDestination = graph.startDestinationRoute ?: return
    // Already at the root, so no pop is needed. Otherwise inclusive = false keeps the root entry
    // on the stack.
    if (currentDestination?.route != startDestination) {
        popBackStack(startDestination, inclusive = false)
    }
}
