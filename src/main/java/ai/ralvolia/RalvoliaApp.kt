package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.auth.LoginRequired
import ai.ralvolia.feature.auth.LoginRoute
import ai.ralvolia.feature.devices.DevicesFlow
import ai.ralvolia.feature.feedback.FeedbackFlow
import ai.ralvolia.feature.feedback.ScreenshotOpportunityHost
import ai.ralvolia.feature.focus.FocusTabRoute
import ai.ralvolia.feature.profile.ProfileFlow
import ai.ralvolia.feature.profile.QuotaRoute
import ai.ralvolia.feature.recordings.detail.RecordingDetailRoute
import ai.ralvolia.feature.recordings.list.RecordingsTabRoute
import ai.ralvolia.feature.schedule.CalendarsRoute
import ai.ralvolia.feature.schedule.ScheduleTabRoute
import ai.ralvolia.feature.spark.SparkTabRoute
import ai.ralvolia.feature.statistics.StatisticsRoute
import ai.ralvolia.feature.talk.TalkDestination
import ai.ralvolia.feature.talk.TalkRoute
import ai.ralvolia.feature.todo.TodoTabRoute
import ai.ralvolia.shell.MainShell
import ai.ralvolia.shell.MainTab
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.collectLatest

/** Root composable: the theme, the tab shell, and the navigation graph of the routes
 * pushed or presented over it.
 */
@Composable
fun RalvoliaApp(environment: AppEnvironment) {
    RalvoliaTheme {
        // One controller is remembered for the whole composition and captured by every navigation
        // callback below, so all routes share a single back stack.
        val navController = rememberNavController()
        // Kept as a State object rather than unwrapped, because the helper effects receive the
        // State itself while the gate and keys read its value.
        val authPhase = environment.auth.phase.collectAsStateWithLifecycle()
        // Only the id is taken, so the device refresh below reruns when the signed-in identity
        // changes or signs out, but not when other fields of the same user change.
        val authUserId = environment.auth.user.collectAsStateWithLifecycle().value?.id
        // Collected only to derive the shell's online indicator.
        val devices = environment.deviceStore.devices.collectAsStateWithLifecycle()

        // Re-runs whenever the auth phase or the signed-in user changes.
        LaunchedEffect(authPhase.value, authUserId) { refreshDeviceWhenAuthenticated(environment, authPhase) }

        // The active tab, saved across configuration changes.
        var currentTab by rememberSaveable { mutableStateOf(MainTab.Recordings) }

        // The calendar store asked to open the Calendars screen.
        // Only meaningful once logged in, so it pushes the flow on top of the shell.
        val openRequested = environment.googleCalendarStore.openRequested.collectAsStateWithLifecycle()
        // Also keyed on the auth phase, so an open request made while signed out is acted on once
        // sign-in completes.
        LaunchedEffect(openRequested.value, authPhase.value) {
            navigateToCalendarsAfterGoogleOpen(environment, navController, openRequested, authPhase)
        }

        // Focus-session linking. Tapping "Start" on a todo hands its title to the Focus tab
        // and opens it; the link is dropped once no session is under way.
        var linkedFocusTaskTitle by rememberSaveable { mutableStateOf<String?>(null) }
        // Null until the Focus tab reports a session through onLinkFocusSession, which lets the
        // title stay attached to the session it started.
        var linkedFocusSessionId by rememberSaveable { mutableStateOf<String?>(null) }
        // Keyed on the environment alone, so this collector lives as long as the composition and
        // restarts only if a different environment instance is passed in.
        LaunchedEffect(environment) {
            // collectLatest cancels the previous handling when a new session value arrives; the
            // handler only assigns two fields, so each value is in effect checked in turn.
            environment.focusStore.session.collectLatest { session ->
                if (session?.state != "running" && session?.state != "paused") {
                    // A null session also reaches here: null != "running" and null != "paused" are
                    // both true, so the link is cleared when the session disappears.
                    linkedFocusTaskTitle = null
                    linkedFocusSessionId = null
                }
            }
        }

        // Default transitions for routes that don't set their own.
        val transitionSpec = tween<Float>(PAGE_TRANSITION_MILLIS)
        // The page name is passed as a lambda, so the route and tab are read when the host invokes
        // it rather than being fixed at composition.
        ScreenshotOpportunityHost(
            environment = environment,
            { feedbackPageName(navController.currentDestination?.route, currentTab) },
        ) {
            // TopCenter centers the width-capped navigation column horizontally, while the canvas
            // background fills the full width on either side.
            Box(
                modifier = Modifier.fillMaxSize().background(RalvoliaTheme.colors.canvas),
                contentAlignment = Alignment.TopCenter,
            ) {
                // With MAIN as the start destination, the shell always sits at the bottom of the
                // back stack, and every other route is pushed on top of it. Because both alphas
                // stay at 1, the default transitions change nothing visible, so the shell and any
                // side of a transition without its own spec appear and disappear without fading.
                NavHost(
                    navController = navController,
                    startDestination = Routes.MAIN,
                    modifier = Modifier.widthIn(max = MAX_CONTENT_WIDTH).fillMaxHeight(),
                    enterTransition = { fadeIn(transitionSpec, initialAlpha = 1f) },
                    exitTransition = { fadeOut(transitionSpec, targetAlpha = 1f) },
                    popEnterTransition = { fadeIn(transitionSpec, initialAlpha = 1f) },
                    popExitTransition = { fadeOut(transitionSpec, targetAlpha = 1f) },
                ) {
                    // The tab shell; sign-in gating happens per tab in TabPage.
                    composable(Routes.MAIN) {
                        // The shell owns the tab bar and calls the trailing lambda with the
                        // selected tab to build that tab's page.
                        MainShell(
                            selection = currentTab,
                            onSelect = {
                                if (it == MainTab.Focus && !focusIsUnderWay(environment)) {
                                    linkedFocusSessionId = null
                                    linkedFocusTaskTitle = null
                                }
                                currentTab = it
                            },
                            deviceOnline = devices.value.any { device -> device.status == "online" },
                            onOpenDevice = { navController.navigate(Routes.DEVICE) },
                            onOpenStatistics = { navController.navigate(Routes.STATISTICS) },
                            onOpenMe = { navController.navigate(Routes.ME) },
                            onOpenTalk = { navController.navigate(Routes.talk(currentTab)) },
                        ) { tab ->
                            TabPage(
                                tab = tab,
                                phase = authPhase.value,
                                environment = environment,
                                onSignIn = { navController.navigate(Routes.LOGIN) },
                                onOpenRecording = { navController.navigate(Routes.recording(it)) },
                                onOpenDevices = { navController.navigate(Routes.DEVICE) },
                                onOpenCalendars = { navController.navigate(Routes.CALENDARS) },
                                onStartFocus = { title ->
                                    if (!focusIsUnderWay(environment)) {
                                        linkedFocusSessionId = null
                                        linkedFocusTaskTitle = title
                                        // Switching the tab is all it takes to open Focus, because
                                        // the page is rebuilt with the new title already set.
                                        currentTab = MainTab.Focus
                                    }
                                },
                                linkedFocusTitle = linkedFocusTaskTitle,
                                linkedFocusSessionId = linkedFocusSessionId,
                                onLinkFocusSession = { sessionId -> linkedFocusSessionId = sessionId },
                                onClearLinkedFocus = {
                                    linkedFocusTaskTitle = null
                                    linkedFocusSessionId = null
                                },
                            )
                        }
                    }

                    // Recording detail: slides in from the trailing edge and pops back.
                    composable(
                        route = Routes.RECORDING,
                        arguments = listOf(navArgument("recordingId") { type = NavType.StringType }),
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) { entry ->
                        RecordingDetailRoute(
                            environment = environment,
                            recordingId = entry.arguments?.getString("recordingId").orEmpty(),
                            onBack = { navController.leave(Routes.RECORDING) },
                            onOpenQuota = { navController.navigate(Routes.QUOTA) },
                        )
                    }

                    // Account quota: opened from recording detail, slides in from the trailing edge.
                    composable(
                        route = Routes.QUOTA,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Reached from recording detail; its guarded pop returns to that detail
                        // screen, not to the shell.
                        QuotaRoute(environment, onBack = { navController.leave(Routes.QUOTA) })
                    }

                    // Calendar connection: pushes over the tabs, slides in from the trailing edge.
                    composable(
                        route = Routes.CALENDARS,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Pushed from the Schedule tab's callback or by the calendar open request
                        // effect above.
                        CalendarsRoute(
                            environment = environment,
                            calendarSync = environment.calendarSync,
                            onBack = { navController.leave(Routes.CALENDARS) },
                        )
                    }

                    // AI Talk: slides up from the bottom like a sheet.
                    composable(
                        route = Routes.TALK,
                        arguments = listOf(navArgument("context") { type = NavType.StringType }),
                        enterTransition = { slideInVertically(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutVertically(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) { entry ->
                        TalkRoute(
                            environment = environment,
                            context = entry.arguments?.getString("context").orEmpty(),
                            onClose = { navController.leave(Routes.TALK) },
                            // AI Talk result actions close the modal and switch to the matching tab.
                            onSaved = { destination ->
                                currentTab = when (destination) {
                                    // The tab is set before the pop, so the shell revealed as Talk
                                    // slides down already shows the destination tab; for example,
                                    // a Spark result lands on the Spark tab rather than the tab
                                    // Talk was opened from.
                                    TalkDestination.Todo -> MainTab.Todo
                                    TalkDestination.Schedule -> MainTab.Schedule
                                    TalkDestination.Spark -> MainTab.Spark
                                }
                                navController.leave(Routes.TALK)
                            },
                            onOpenRecording = { navController.navigate(Routes.recording(it)) },
                        )
                    }

                    // Full-screen sign-in, presented over the shell; slides up from the bottom.
                    composable(
                        route = Routes.LOGIN,
                        enterTransition = { slideInVertically(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutVertically(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Pushed from a tab's sign-in prompt or from the profile flow, in both
                        // cases over whatever is on top; closing pops only LOGIN.
                        LoginRoute(
                            auth = environment.auth,
                            connectivity = environment.connectivity,
                            errorText = environment.errorText,
                            onClose = { navController.leave(Routes.LOGIN) },
                        )
                    }

                    // Pair / manage devices: slides in from the leading edge like a pushed screen.
                    composable(
                        route = Routes.DEVICE,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { -it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { -it } },
                    ) {
                        // The negative full-width offset starts this screen one width to the left,
                        // the opposite side from the other pushed routes. It is reachable from the
                        // shell, the Recordings tab and the profile flow.
                        DevicesFlow(environment = environment, onClose = { navController.leave(Routes.DEVICE) })
                    }

                    // Statistics: pushes over the tabs, slides in from the trailing edge.
                    composable(
                        route = Routes.STATISTICS,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Pushed from the shell; its guarded pop returns to the shell.
                        StatisticsRoute(
                            environment = environment,
                            dailyReminders = environment.dailyReminderStore,
                            onBack = { navController.leave(Routes.STATISTICS) },
                        )
                    }

                    // Settings: pushes over the tabs, slides in from the trailing edge.
                    composable(
                        route = Routes.ME,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Sign-in, devices and help are all pushed on top of ME, so closing any of
                        // them returns to the settings screen rather than the tabs.
                        ProfileFlow(
                            environment = environment,
                            settings = environment.settings,
                            onClose = { navController.leave(Routes.ME) },
                            onSignIn = { navController.navigate(Routes.LOGIN) },
                            onOpenDevices = { navController.navigate(Routes.DEVICE) },
                            onOpenHelp = { navController.navigate(Routes.HELP) },
                        )
                    }

                    // Help and feedback: pushes over Settings, slides in from the trailing edge.
                    composable(
                        route = Routes.HELP,
                        enterTransition = { slideInHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                        popExitTransition = { slideOutHorizontally(tween(PAGE_TRANSITION_MILLIS)) { it } },
                    ) {
                        // Only reachable from the profile flow, so its pop lands back on ME.
                        FeedbackFlow(environment = environment, onClose = { navController.leave(Routes.HELP) })
                    }
                }
            }
        }
    }
}

/** Builds the content for one tab — gating behind a sign-in prompt where required,
 * otherwise the tab's own route. */
@Composable
private fun TabPage(
    tab: MainTab,
    phase: AuthSession.Phase,
    environment: AppEnvironment,
    onSignIn: () -> Unit,
    onOpenRecording: (String) -> Unit,
    onOpenDevices: () -> Unit,
    onOpenCalendars: () -> Unit,
    onStartFocus: (String) -> Unit,
    linkedFocusTitle: String?,
    linkedFocusSessionId: String?,
    onLinkFocusSession: (String) -> Unit,
    onClearLinkedFocus: () -> Unit,
) {
    // The pair holds the string resources for the sign-in prompt; a null gate means the tab is
    // shown in every auth phase.
    val gate = when (tab) {
        MainTab.Recordings -> R.string.recordings_login_title to R.string.recordings_login_message
        MainTab.Todo -> R.string.todo_login_title to R.string.todo_login_message
        MainTab.Spark -> R.string.spark_login_title to R.string.spark_login_message
        // Focus and Schedule are never gated, so they render their routes even while loading or
        // signed out.
        MainTab.Focus, MainTab.Schedule -> null
    }
    // While auth is still loading, show a spinner instead of briefly flashing the
    // sign-in prompt.
    when {
        gate != null && phase == AuthSession.Phase.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = RalvoliaTheme.colors.accent) }
        // Any phase other than Loading or Guest falls through to the tab's own route below.
        gate != null && phase == AuthSession.Phase.Guest -> LoginRequired(
            title = stringResource(gate.first),
            message = stringResource(gate.second),
            onSignIn = onSignIn,
        )
        else -> when (tab) {
            // The recordings tab receives both navigation callbacks, so opening a recording or the
            // device screen pushes a route over the shell.
            MainTab.Recordings ->
                RecordingsTabRoute(
                    environment = environment,
                    onOpenRecording = onOpenRecording,
                    onOpenDevices = onOpenDevices,
                )
            MainTab.Todo ->
                TodoTabRoute(
                    environment = environment,
                    onStartFocus = onStartFocus,
                )
            MainTab.Spark ->
                SparkTabRoute(environment = environment)
            MainTab.Schedule ->
                ScheduleTabRoute(
                    environment = environment,
                    calendarSync = environment.calendarSync,
                    onOpenCalendars = onOpenCalendars,
                )
            // The Focus route is the only consumer of the link state, reading the title and
            // session id and reporting back through the two callbacks.
            MainTab.Focus ->
                FocusTabRoute(
                    environment = environment,
                    linkedTodoTitle = linkedFocusTitle,
                    linkedSessionId = linkedFocusSessionId,
                    onLinkSession = onLinkFocusSession,
                    onClearLinkedTodo = onClearLinkedFocus,
                )
        }
    }
}

/**
 * Reads the flow's current value at call time instead of a collected state, so click handlers see
 * the latest session. A null session gives a null state, which matches neither string and yields
 * false.
 */
private fun focusIsUnderWay(environment: AppEnvironment): Boolean =
    environment.focusStore.session.value?.state.let { state -> state == "running" || state == "paused" }

// The context key the AI Talk route is opened with for each tab.
internal val MainTab.talkContext: String
    get() = when (this) {
        MainTab.Recordings -> "recordings"
        MainTab.Todo -> "memos"
        MainTab.Focus -> "focus"
        MainTab.Schedule -> "schedule"
        MainTab.Spark -> "ideas"
    }

/** Pops this route off the back stack — guarded on being the current destination so a
 * second pop can never unwind a parent it was never presented over. */
private fun NavController.leave(route: String) {
    // Routes with arguments are compared by their pattern, which is what the current destination
    // reports. For example, after a double tap on back in recording detail, the first call pops to
    // MAIN and the second sees MAIN, not RECORDING, and does nothing.
    if (currentDestination?.route == route) popBackStack()
}

/**
 * Shared by the default fades and every slide, so all screen transitions last 300 ms.
 */
private const val PAGE_TRANSITION_MILLIS = 300

/** Caps the width of the navigation-host column on wide screens. */
private val MAX_CONTENT_WIDTH = 640.dp

/**
 * Maps the visible screen to a name for feedback screenshots. Pushed routes not listed here, such
 * as recording detail, quota, Talk, login and devices, all report "app".
 */
private fun feedbackPageName(route: String?, tab: MainTab): String =
    when (route) {
        Routes.CALENDARS -> "calendar"
        Routes.STATISTICS -> "statistics"
        Routes.ME -> "profile"
        Routes.HELP -> "help"
        // On the shell, the name follows the selected tab; for example, MAIN with Spark selected
        // gives "spark", while a null route falls to "app".
        Routes.MAIN -> when (tab) {
            MainTab.Recordings -> "recordings"
            MainTab.Todo -> "todo"
            MainTab.Focus -> "focus"
            MainTab.Schedule -> "schedule"
            MainTab.Spark -> "spark"
        }
        else -> "app"
    }
