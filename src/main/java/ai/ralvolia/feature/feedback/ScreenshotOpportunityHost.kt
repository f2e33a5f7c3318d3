/*
 * Lays a screenshot prompt over app content and turns a screenshot into an open feedback flow.
 * While the lifecycle is started, an activity screen-capture callback runs the capture lambda.
 * That lambda records the page name, asks FeedbackImages for a window bitmap (which arrives
 * later), shows the prompt and bumps a generation counter. A timer keyed on that counter hides the
 * prompt. Share or report builds a ComposerStart that opens FeedbackNavHost. Closing the flow,
 * dismissing the prompt or an end of a sensitive session clears the shared state.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.schedule.findActivity
import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * These colors stay the same in light and dark themes, unlike the theme-driven card, ink and muted
 * colors used elsewhere in the prompt.
 */
private val PromptIconColor = Color(red = 0.76f, green = 0.44f, blue = 0.34f)
private val PromptActionColor = Color(red = 0.65f, green = 0.36f, blue = 0.28f)

/**
 * Wraps [content] and, on Android 14+, shows a prompt after the user takes a screenshot that
 * offers to share it or report an issue, then opens the feedback flow for the chosen route.
 * The prompt and any pending flow are closed when [AppEnvironment.sensitiveSessionEnded] emits.
 */
@Composable
fun ScreenshotOpportunityHost(
    environment: AppEnvironment,
    pageName: () -> String,
    content: @Composable () -> Unit,
) {
    // Box stacks later children above earlier ones, so drawing content first keeps the prompt and
    // feedback flow on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        content()

        // Only on API 34+ — there is no ScreenCaptureCallback before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotOpportunityLayer(
                environment = environment,
                pageName = pageName,
            )
        }
    }
}

/**
 * Callers must guard with an SDK check, as ScreenshotOpportunityHost does, because this layer
 * calls the API 34 screen-capture methods.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
@Composable
private fun ScreenshotOpportunityLayer(
    environment: AppEnvironment,
    pageName: () -> String,
) {
    val context = LocalContext.current
    // If the context does not resolve to an Activity, the composable returns early, so nothing is
    // drawn and no callback is registered.
    val activity = context.findActivity() ?: return
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the latest page-name supplier readable from the capture lambda without restarting the
    // callback registration.
    val currentPageName by rememberUpdatedState(pageName)

    var showingPrompt by remember { mutableStateOf(false) }
    var startRequest by remember { mutableStateOf<ComposerStart?>(null) }
    var pageNameAtCapture by remember { mutableStateOf("app") }
    var snapshot by remember { mutableStateOf<Bitmap?>(null) }
    // Each screenshot increments this counter, which restarts the auto-hide timer. For example,
    // screenshots at 0 s and 5 s give generations 1 and 2, so the first timer is cancelled and the
    // prompt hides at 14 s.
    var promptGeneration by remember { mutableIntStateOf(0) }

    val capture: () -> Unit = {
        // Only surface prompt when not already in a feedback flow.
        if (startRequest == null) {
            // The page name is taken at capture time because the user may navigate away before
            // tapping share or report.
            pageNameAtCapture = currentPageName()
            FeedbackImages.captureWindow(activity) { bitmap ->
                // Drop the image if a feedback flow started before the callback arrived.
                if (startRequest == null) snapshot = bitmap
            }
            // The prompt appears at once, before the bitmap callback has fired.
            showingPrompt = true
            promptGeneration += 1
        }
    }
    // The callback calls through this state, so the DisposableEffect, keyed only on activity and
    // lifecycle owner, picks up each recomposition's new lambda without re-registering.
    val currentCapture by rememberUpdatedState(capture)

    // The screen capture callback is registered only while the lifecycle is started.
    DisposableEffect(activity, lifecycleOwner) {
        val callback = Activity.ScreenCaptureCallback { currentCapture() }
        // With this flag, register and unregister only act once each. That matters because ON_STOP
        // and onDispose can both unregister.
        var registered = false

        fun register() {
            if (!registered) {
                activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
                registered = true
            }
        }

        fun unregister() {
            if (registered) {
                activity.unregisterScreenCaptureCallback(callback)
                registered = false
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> register()
                Lifecycle.Event.ON_STOP -> unregister()
                else -> Unit
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // addObserver on a started lifecycle can already deliver ON_START, so this explicit call
        // relies on the registered flag to avoid registering twice.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            register()
        }

        // The observer is removed before unregistering, so no later lifecycle event can register
        // the callback again after disposal.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            unregister()
        }
    }

    LaunchedEffect(promptGeneration) {
        // Generation 0 is the initial composition, with no prompt to hide.
        if (promptGeneration == 0) return@LaunchedEffect
        delay(9.seconds)
        showingPrompt = false
        // The snapshot is kept only when a feedback flow has started, because the ComposerStart
        // already holds it.
        if (startRequest == null) {
            snapshot = null
        }
    }

    LaunchedEffect(environment) {
        // Collection lasts as long as this composition and environment. Each emission closes the
        // prompt and any open flow, and drops the bitmap.
        environment.sensitiveSessionEnded.collect {
            showingPrompt = false
            startRequest = null
            snapshot = null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The prompt stays hidden while a flow is open even if showingPrompt is true. The slide
        // offset of minus the full height moves it in and out above the top edge.
        AnimatedVisibility(
            visible = showingPrompt && startRequest == null,
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(
                        start = 16.dp,
                        top = 7.dp,
                        end = 16.dp,
                    ),
            enter = fadeIn(tween(220)) + slideInVertically(tween(220)) { -it },
            exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { -it },
        ) {
            // Share and report read snapshot when tapped. If the window capture has not finished
            // yet, ComposerStart receives null.
            ScreenshotPrompt(
                onShare = {
                    showingPrompt = false
                    startRequest = ComposerStart(ScreenshotRoute.Share, pageNameAtCapture, snapshot)
                },
                onReport = {
                    showingPrompt = false
                    startRequest = ComposerStart(ScreenshotRoute.Issue, pageNameAtCapture, snapshot)
                },
                onDismiss = {
                    showingPrompt = false
                    snapshot = null
                },
            )
        }

        // FeedbackNavHost is drawn after the prompt, so it covers it. onClose resets startRequest
        // to null, which lets the next screenshot show a prompt again.
        startRequest?.let { start ->
            FeedbackNavHost(
                environment = environment,
                start = start,
                onClose = {
                    startRequest = null
                    snapshot = null
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Stateless card: it only forwards taps, and the caller decides when to hide it.
 */
@Composable
fun ScreenshotPrompt(
    onShare: () -> Unit,
    onReport: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val shape = RoundedCornerShape(19.dp)
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the semantics block below.
    val dismissLabel = stringResource(R.string.feedback_prompt_dismiss)

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 62.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.08f),
                    spotColor = Color.Black.copy(alpha = 0.08f),
                ).clip(shape)
                .background(colors.card)
                .border(
                    1.dp,
                    Color.White.copy(alpha = if (colors.isDark) 0.12f else 0.72f),
                    shape,
                ).padding(start = 13.dp, top = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(31.dp),
            contentAlignment = Alignment.Center,
        ) {
            FeedbackIcon(
                icon = FeedbackIcons.screenshot,
                size = 22.dp,
                tint = PromptIconColor,
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            Text(
                text = stringResource(R.string.feedback_prompt_title),
                color = colors.ink,
                style = FeedbackTextStyles.subheadlineSemibold,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FeedbackTextButton(
                    text = stringResource(R.string.feedback_prompt_share),
                    onClick = onShare,
                    color = PromptActionColor,
                    style = FeedbackTextStyles.footnote.copy(fontWeight = FontWeight.Medium),
                )
                FeedbackTextButton(
                    text = stringResource(R.string.feedback_prompt_report),
                    onClick = onReport,
                    color = PromptActionColor,
                    style = FeedbackTextStyles.footnote.copy(fontWeight = FontWeight.Medium),
                )
            }
        }

        Box(
            modifier =
                Modifier
                    .size(width = 40.dp, height = 48.dp)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .semantics {
                        // The label sits on the box, and the icon has a null description, so
                        // screen readers announce the button once.
                        contentDescription = dismissLabel
                    },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(RalvoliaIcons.actionClose),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.muted,
            )
        }
    }
}
