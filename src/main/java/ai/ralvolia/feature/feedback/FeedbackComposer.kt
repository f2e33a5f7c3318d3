/*
 * Builds the Compose UI for writing feedback, either an issue report to submit or a screenshot to
 * share, together with the route logic behind it. FeedbackComposerRoute keeps one
 * FeedbackComposerState in a MutableState and a remembered ComposerDraft. The top-level helpers
 * read and replace that state, while the draft holds the screenshot bytes, the share file and the
 * running photo and submit jobs. Issue reports move in two steps through onSubmitClick: the first
 * press enters review with an optional diagnostics snapshot, and the second launches the
 * submission. Picked or captured images pass through storeImage, which updates the preview and,
 * outside the issue route, writes a file for sharing. FeedbackComposerContent renders the state
 * and calls back through FeedbackComposerActions, while FeedbackComposerScreen is a separate
 * Scaffold layout driven by plain callbacks.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.FeedbackStore
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.models.User
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Scaffold-based composer that takes plain callbacks instead of FeedbackComposerActions. Once
 * state.completed is true, the form is replaced by the report number, shown as a button that calls
 * onViewOnGitHub. Otherwise it shows the text field, the account toggle and any error. The
 * header's Done button follows the local editing flag, which tracks the text field's focus.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongMethod")
@Composable
internal fun FeedbackComposerScreen(
    state: FeedbackComposerState,
    onBack: () -> Unit,
    onDraftChange: (String) -> Unit,
    onAllowContactChange: (Boolean) -> Unit,
    onReview: () -> Unit,
    onSubmit: () -> Unit,
    onViewOnGitHub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val focusManager = LocalFocusManager.current
    // Bottom inset of the software keyboard in pixels. It is 0 while the keyboard is hidden, and
    // each change restarts the effect below.
    val imeInset = WindowInsets.ime.getBottom(LocalDensity.current)
    var editing by remember { mutableStateOf(false) }
    // When the keyboard closes on its own while the field still has focus, focus is cleared as
    // well, so the header swaps its Done button back to the wordmark. editing is reset here at
    // once rather than waiting for the focus callback.
    LaunchedEffect(imeInset) {
        if (imeInset == 0 && editing) {
            editing = false
            focusManager.clearFocus()
        }
    }

    // imePadding on the whole Scaffold lifts the content above the keyboard, so the field stays
    // reachable while typing.
    Scaffold(
        modifier = modifier.fillMaxSize().imePadding(),
        containerColor = colors.paper,
        topBar = {
            ComposerHeader(
                state = state,
                textFocused = editing,
                onBack = onBack,
                onDismissKeyboard = { focusManager.clearFocus() },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ComposerIntroduction(state)
            if (state.completed) {
                SectionLabel(stringResource(R.string.feedback_github_issue_label))
                // With no submitted report, the button text falls back to an empty string.
                FeedbackTextButton(text = state.submittedReport?.reportNumber.orEmpty(), onClick = onViewOnGitHub)
            } else {
                SectionLabel(
                    stringResource(
                        if (state.isIssue) R.string.feedback_what_happened
                        else R.string.feedback_your_thoughts
                    )
                )
                // The issue variant gets a taller minimum height, 232 dp against 156 dp for
                // suggestions. The field stops accepting input while a submission runs.
                BasicTextField(
                    value = state.issueText,
                    onValueChange = onDraftChange,
                    modifier = Modifier.fillMaxWidth().heightIn(min = if (state.isIssue) 232.dp else 156.dp)
                        .onFocusChanged { editing = it.isFocused },
                    enabled = !state.isSubmitting,
                ) { IssueFieldSlot(colors, state, if (state.isIssue) stringResource(R.string.feedback_empty_issue)
                    else stringResource(R.string.feedback_empty_suggestion), it) }
                FeedbackToggle(
                    title = stringResource(R.string.feedback_share_account),
                    checked = state.includeAccount,
                    onCheckedChange = onAllowContactChange,
                )
                // error.res is the string resource of the current FeedbackComposerError, and
                // nothing is drawn when there is none.
                state.error?.let { Text(stringResource(it.res), color = colors.accent, style = FeedbackTextStyles.subheadline) }
                // Keeps at least 28 dp of space below the form.
                Spacer(Modifier.weight(1f).heightIn(min = 28.dp))
            }
        }
    }
}

/**
 * Top bar shared by both composer layouts. On the left is a back target of the minimum touch size,
 * disabled and faded to 35 percent while a submission runs. On the right is either a Done button
 * that clears focus while the text has focus, or the wordmark.
 */
@Composable
private fun ComposerHeader(
    state: FeedbackComposerState,
    textFocused: Boolean,
    onBack: () -> Unit,
    onDismissKeyboard: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // While reviewing an unsent report, back returns to the report instead of leaving.
    val backLabel = stringResource(
        if (state.reviewing && !state.completed) R.string.feedback_back_to_report
        else R.string.feedback_back_to_app
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.paper)
            .padding(start = 24.dp, top = 7.dp, end = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The semantics label stands in for the icon, whose own description is null, so a screen
        // reader announces backLabel exactly once.
        Box(
            modifier = Modifier
                .size(RalvoliaLayout.minimumTouchTarget)
                .clickable(
                    enabled = !state.isSubmitting,
                    role = Role.Button,
                    onClick = onBack,
                )
                .semantics { contentDescription = backLabel },
            contentAlignment = Alignment.CenterStart,
        ) {
            Icon(
                painter = painterResource(RalvoliaIcons.actionChevronLeft),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (state.isSubmitting) colors.ink.copy(alpha = 0.35f) else colors.ink,
            )
        }
        Spacer(Modifier.weight(1f))
        if (textFocused) {
            FeedbackTextButton(
                text = stringResource(R.string.feedback_done),
                onClick = onDismissKeyboard,
                modifier = Modifier.widthIn(min = RalvoliaLayout.minimumTouchTarget),
            )
        } else {
            Text(
                text = stringResource(R.string.feedback_wordmark),
                color = colors.muted,
                style = FeedbackTextStyles.composerLabel.copy(letterSpacing = 2.2.sp),
            )
        }
    }
}

/**
 * Title and intro line chosen by step. The review strings take precedence over the issue and share
 * strings, so an issue under review shows the review title, not the report-issue title.
 */
@Composable
private fun ComposerIntroduction(state: FeedbackComposerState) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = stringResource(
                when {
                    state.reviewing -> R.string.feedback_review_title
                    state.isIssue -> R.string.feedback_report_issue
                    else -> R.string.feedback_share_title
                }
            ),
            color = colors.ink,
            style = ralvoliaDisplayHeading(27),
        )
        Text(
            text = stringResource(
                when {
                    state.reviewing -> R.string.feedback_review_intro
                    state.isIssue -> R.string.feedback_issue_intro
                    else -> R.string.feedback_share_intro
                }
            ),
            color = colors.muted,
            style = FeedbackTextStyles.subheadline,
        )
    }
}

/**
 * Small muted heading placed above each section.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = RalvoliaTheme.colors.muted,
        style = FeedbackTextStyles.composerLabel,
    )
}

@Composable
private fun ScreenshotSection(state: FeedbackComposerState, actions: FeedbackComposerActions) {
    // At large font scales the thumbnail and instructions are stacked instead of side by side.
    val big = LocalDensity.current.fontScale >= 1.5f
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel(stringResource(R.string.feedback_section_screenshot))
        if (big) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                ScreenshotThumb(state)
                ScreenshotInstructions(state, actions)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(17.dp), verticalAlignment = Alignment.Top) {
                ScreenshotThumb(state)
                // In the row layout, the instructions get 7 dp of top padding to line up with the
                // thumbnail; the stacked layout leaves it out.
                ScreenshotInstructions(state, actions, Modifier.padding(top = 7.dp))
            }
        }
    }
}

/**
 * Fixed 105 by 171 dp rounded frame for the preview. The branches are checked in order, so an
 * existing screenshot stays visible while a replacement loads. The spinner appears only when there
 * is no image yet, and the photo icon when there is neither an image nor a load.
 */
@Composable
private fun ScreenshotThumb(state: FeedbackComposerState) {
    val colors = RalvoliaTheme.colors
        Box(
            modifier = Modifier
                .size(105.dp, 171.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.card.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            val shot = state.screenshot
            when {
                shot != null -> Image(
                    bitmap = shot,
                    contentDescription = stringResource(R.string.feedback_screenshot_preview),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                state.imageLoading -> FeedbackProgress()
                else -> FeedbackIcon(FeedbackIcons.photo, size = 28.dp, tint = colors.muted)
            }
        }
}

// Decoration around the issue text field: a placeholder while the text is empty,
// and a thin underline below the field.
@Composable
private fun IssueFieldSlot(
    scheme: RalvoliaColorScheme,
    state: FeedbackComposerState,
    placeholder: String,
    onField: @Composable () -> Unit,
) {
    // The placeholder and the field share one Box, so the placeholder sits where the typed text
    // will appear. It disappears as soon as issueText is non-empty; the field is drawn after it,
    // on top.
    Column {
        Box(Modifier.padding(vertical = 13.dp)) {
            if (state.issueText.isEmpty()) {
                Text(
                    placeholder,
                    style = FeedbackTextStyles.body,
                    color = scheme.muted.copy(alpha = 0.7f)
                )
            }
            onField()
        }
        // One-dp underline at 12 percent ink, drawn below the padded field area.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(scheme.ink.copy(alpha = 0.12f))
        )
    }
}

/**
 * Details section of an issue report. While editing, it offers the diagnostics and account
 * toggles. In review it shows what will be sent instead: the diagnostics snapshot taken when
 * review began, or a note that diagnostics are excluded, followed by the account fields if sharing
 * is on. The three privacy captions appear in both steps.
 */
@Composable
private fun DiagnosticsSection(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val scheme = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel(stringResource(R.string.feedback_section_details))
        if (!state.reviewing) {
            FeedbackToggle(
                title = stringResource(R.string.feedback_include_diagnostics),
                checked = state.includeDiagnostics,
                onCheckedChange = actions.onIncludeDiagnosticsChange
            )
            Text(
                stringResource(R.string.feedback_diagnostics_explanation),
                style = FeedbackTextStyles.footnote,
                color = scheme.muted
            )
            FeedbackToggle(
                title = stringResource(R.string.feedback_share_account),
                checked = state.includeAccount,
                onCheckedChange = actions.onIncludeAccountChange
            )
        } else {
            // diagnosticsSnapshot is null when diagnostics were off at the moment review began,
            // because onSubmitClick only takes a snapshot then. The toggles are hidden during
            // review, so the choice cannot change here.
            state.diagnosticsSnapshot?.let {
                FeedbackDiagnosticsPreview(it)
            } ?: Text(
                stringResource(R.string.feedback_diagnostics_excluded),
                style = FeedbackTextStyles.footnote,
                color = scheme.muted
            )
            DetailLine(
                stringResource(R.string.feedback_account_shown),
                stringResource(
                    if (state.includeAccount) R.string.feedback_yes
                    else R.string.feedback_no
                )
            )
            if (state.includeAccount) {
                // A missing display name or email shows the not-set text, while a missing account
                // id shows as an empty value.
                val notSet = stringResource(R.string.feedback_not_set)
                DetailLine(
                    stringResource(R.string.feedback_account_id),
                    state.account?.id.orEmpty()
                )
                DetailLine(
                    stringResource(R.string.feedback_display_name),
                    state.account?.displayName ?: notSet
                )
                DetailLine(
                    stringResource(R.string.feedback_email),
                    state.account?.email ?: notSet
                )
            }
        }
        Text(
            stringResource(R.string.feedback_privacy_account),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
        Text(
            stringResource(R.string.feedback_privacy_collection),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
        Text(
            stringResource(R.string.feedback_privacy_retention),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
    }
}

/**
 * Label and value on one row. The value takes the remaining width and is right-aligned, so long
 * values wrap on the right while the label keeps its natural width.
 */
@Composable
private fun DetailLine(
    title: String,
    value: String,
) {
    val c = RalvoliaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            color = c.muted,
            style = FeedbackTextStyles.footnote,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = c.ink,
            style = FeedbackTextStyles.footnote,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Full-width accent button at least 50 dp tall. Dimming and clickability are separate: dimmed
 * fades the background to 50 percent and the text to 80 percent, while enabled alone decides
 * whether taps go through. When isLoading is set, a white spinner sits before the label.
 */
@Composable
private fun ComposerButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    // A disabled button is drawn dimmed unless the caller says otherwise.
    dimmed: Boolean = !enabled,
    isLoading: Boolean = false,
) {
    val c = RalvoliaTheme.colors
    val alpha = if (dimmed) 0.5f else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(c.accent.copy(alpha = alpha))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            FeedbackProgress(color = Color.White, size = 18.dp)
        }
        Text(
            text = text,
            color = Color.White.copy(alpha = if (dimmed) 0.8f else 1f),
            style = FeedbackTextStyles.subheadlineSemibold,
        )
    }
}

/**
 * Primary action for the current route. Issue reports get one button whose label moves from Review
 * to Submit to Submitting, with a sign-in notice above it when signed out. Other routes get a
 * share button once a share file exists, or a hint to choose a screenshot first.
 */
@Composable
private fun ActionArea(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val c = RalvoliaTheme.colors
    if (state.isIssue) {
        if (!state.isAuthenticated) {
            Text(
                text = stringResource(R.string.feedback_sign_in_before_submit),
                color = c.accent,
                style = FeedbackTextStyles.subheadline,
            )
        }
        // Example: during a submission by a signed-in user with canReview true, enabled is false
        // but dimmed is false, so the button stays full strength with its spinner while ignoring
        // taps. Signed out, both flags block it and it is drawn faded.
        ComposerButton(
            text = stringResource(
                when {
                    state.isSubmitting -> R.string.feedback_submitting
                    state.reviewing -> R.string.feedback_submit
                    else -> R.string.feedback_review
                }
            ),
            onClick = actions.onPrimary,
            enabled = !state.isSubmitting && state.canReview && state.isAuthenticated,
            dimmed = !state.canReview || !state.isAuthenticated,
            isLoading = state.isSubmitting,
        )
        // Returns early so issue reports never render the share controls.
        return
    }

    if (state.canShare) {
        ComposerButton(
            text = stringResource(R.string.feedback_share_with),
            onClick = actions.onShare,
        )
    } else {
        Text(
            text = stringResource(R.string.feedback_share_choose_first),
            color = c.muted,
            style = FeedbackTextStyles.footnote,
        )
    }
}

// The feedback composer's top-level route. It wires the auth state, the draft and the
// screenshot handling into the content and its actions.
@Composable
internal fun FeedbackComposerRoute(
    environment: AppEnvironment,
    route: ScreenshotRoute,
    pageName: String,
    initialSnapshot: Bitmap?,
    onClose: () -> Unit,
    onOpenMyFeedback: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val outboxStore = environment.feedbackStore
    val phase by environment.auth.phase.collectAsStateWithLifecycle()
    val user by environment.auth.user.collectAsStateWithLifecycle()
    val signedIn = phase == AuthSession.Phase.Authenticated
    val scope = rememberCoroutineScope()
    // draft holds data that is not part of the rendered state: the JPEG bytes, the temporary share
    // file, and the photo and submit jobs. It is remembered so it survives recomposition.
    val draft = remember { ComposerDraft() }
    // holder is the one source of the route's state. Helpers take it as a MutableState so they can
    // read and replace it from callbacks and coroutines. state below is a delegate that reads
    // holder.value on each access, so lambdas see the latest value when they run.
    val holder = remember { mutableStateOf(FeedbackComposerState(route)) }
    var state by holder
    val scrollState = rememberScrollState()
    // These strings are resolved during composition because the share action runs outside it.
    val shareMessage = stringResource(R.string.feedback_share_message)
    val shareTitle = stringResource(R.string.feedback_share_with)

    fun removeTemporaryImage() {
        removeTemporaryImage(draft, holder)
    }

    // isReplacement is passed as readyToShare and ends up as screenshotFromPicker. The initial
    // in-app snapshot is therefore marked as not picked, and the instructions describe it as an
    // app preview.
    suspend fun storeImage(result: ImageResult, isReplacement: Boolean) {
        storeImage(draft, route, context, holder, result, readyToShare = isReplacement)
    }

    // onPhotoPicked ignores a null uri, which the picker returns when dismissed.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPhotoPicked(draft, scope, holder, context, route, uri)
    }

    // Runs once when the route enters composition. On the share route, leftover share files are
    // removed before any new one is written. The initial snapshot is normalized and stored only
    // when the draft holds no screenshot bytes, so an image already in the draft is kept.
    LaunchedEffect(Unit) {
        if (route == ScreenshotRoute.Share) {
            FeedbackSharing.removeLeftovers(context)
        }
        val snapshot = initialSnapshot
        if (snapshot != null && draft.screenshotData == null) {
            storeImage(
                result = FeedbackImages.normalizeInBackground(snapshot),
                isReplacement = false
            )
        }
    }

    // When the route leaves composition, the draft is passed to FeedbackDraftDisposable for
    // cleanup.
    DisposableEffect(Unit) {
        onDispose {
            FeedbackDraftDisposable(draft).dispose()
        }
    }

    // Scrolls back to the top whenever the step changes between editing, review and confirmation,
    // and once on entry.
    LaunchedEffect(state.reviewing, state.completed) {
        scrollState.animateScrollTo(0)
    }

    // Authentication and account details from the live auth flows are overlaid on each
    // recomposition for rendering only. They are not written back to holder.
    val launchState = state.copy(
        isAuthenticated = signedIn,
        account = user?.let { FeedbackAccountDetails(it.id, it.displayName, it.email) }
    )
    // Back from the review step returns to editing; otherwise the composer closes.
    val closeComposer = {
        if (state.reviewing) {
            state = state.copy(reviewing = false)
        } else {
            onClose()
        }
    }
    // The system back gesture and the header's back target share closeComposer.
    BackHandler(onBack = closeComposer)
    // Each callback either replaces holder's state with a copy or hands off to a top-level helper.
    // Removing a screenshot clears the bytes and the preview, then deletes the share file through
    // removeTemporaryImage, which also turns canShare off.
    val actions = FeedbackComposerActions(
        onBack = closeComposer,
        onChooseScreenshot = {
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onRemoveScreenshot = {
            draft.screenshotData = null
            state = state.copy(
                screenshot = null,
                screenshotFromPicker = false
            )
            removeTemporaryImage()
        },
        onTextChange = { state = state.copy(issueText = it) },
        onIncludeDiagnosticsChange = { state = state.copy(includeDiagnostics = it) },
        onIncludeAccountChange = { state = state.copy(includeAccount = it) },
        onPrimary = { onSubmitClick(environment, draft, scope, outboxStore, pageName, holder) },
        onShare = action@{
            // Sharing does nothing until storeImage has written a share file into the draft.
            val file = draft.shareFile ?: return@action
            // An exception thrown by FeedbackSharing.share is caught and shown as
            // SHARE_PREPARE_FAILED instead of escaping the click handler.
            runCatching {
                FeedbackSharing.share(
                    context = context,
                    file = file,
                    message = shareMessage,
                    chooserTitle = shareTitle
                )
            }.onFailure {
                state = state.copy(error = FeedbackComposerError.SHARE_PREPARE_FAILED)
            }
        },
        onOpenMyFeedback = onOpenMyFeedback,
        onDone = onClose
    )

    // Rendering receives launchState with auth overlaid, while the actions keep reading and
    // writing holder.
    FeedbackComposerContent(
        state = launchState,
        actions = actions,
        modifier = modifier,
        scrollState = scrollState
    )
}

// Top-level helpers of the feedback composer route. They read and replace the route
// state, remove and store the temporary screenshot, and start the photo pick and the
// submit work.

private fun routeState(state: MutableState<FeedbackComposerState>): FeedbackComposerState =
  state.value

/**
 * Writes the next state. The helpers pass a copy of the current value, so each step replaces the
 * whole state object.
 */
private fun setRouteState(
  state: MutableState<FeedbackComposerState>,
  next: FeedbackComposerState,
) {
  state.value = next
}

/**
 * Hands the current share file to FeedbackSharing.remove, forgets it in the draft, and turns
 * canShare off so the share button is replaced by the hint. The screenshot bytes and preview are
 * left as they are.
 */
internal fun removeTemporaryImage(
  draft: ComposerDraft,
  state: MutableState<FeedbackComposerState>,
) {
  FeedbackSharing.remove(draft.shareFile)
  draft.shareFile = null
  setRouteState(
    state = state,
    next = routeState(state).copy(canShare = false),
  )
}

/**
 * Puts a processed image into the draft and the state. A failed result only sets the matching
 * error and keeps the previous screenshot. On success, the bytes go to the draft and the bitmap to
 * the preview. Issue routes stop there; other routes also write a share file.
 */
internal suspend fun storeImage(
  draft: ComposerDraft,
  route: ScreenshotRoute,
  context: Context,
  state: MutableState<FeedbackComposerState>,
  result: ImageResult,
  readyToShare: Boolean,
) {
  val image = (result as? ImageResult.Ready)?.image
  if (image == null) {
    // Maps each failure kind to its message. A Ready result that reaches this branch returns
    // without touching the state.
    val error =
      when (result) {
        ImageResult.SourceTooLarge -> FeedbackComposerError.IMAGE_SOURCE_TOO_LARGE
        ImageResult.Unreadable -> FeedbackComposerError.IMAGE_UNREADABLE
        ImageResult.EncodedTooLarge -> FeedbackComposerError.IMAGE_TOO_LARGE
        is ImageResult.Ready -> return
      }
    setRouteState(state, routeState(state).copy(error = error))
    return
  }

  // The old share file is removed before the new bytes are stored, so draft.shareFile and canShare
  // never refer to an image that is no longer shown.
  removeTemporaryImage(draft, state)
  draft.screenshotData = image.jpeg
  // Success does not clear error; onPhotoPicked clears it before each pick.
  setRouteState(
    state = state,
    next = routeState(state).copy(
      screenshot = image.bitmap.asImageBitmap(),
      screenshotFromPicker = readyToShare,
    ),
  )

  // Issue screenshots stay in memory; other routes also need a shareable file copy.
  if (route == ScreenshotRoute.Issue) return

  val file = FeedbackSharing.write(context, image.jpeg)
  // A failed write keeps the new screenshot but reports the share error, and canShare stays
  // false.
  if (file == null) {
    setRouteState(
      state,
      routeState(state).copy(error = FeedbackComposerError.SHARE_PREPARE_FAILED),
    )
  } else {
    // canShare turns on only after the file exists in the draft, which is what onShare requires.
    draft.shareFile = file
    setRouteState(state, routeState(state).copy(canShare = true))
  }
}

/**
 * Loads a picked image on the IO dispatcher and stores it. A new pick cancels the previous pick's
 * job, so an older, slower load cannot replace the newer image. Issue routes process in ATTACHMENT
 * mode and the others in DISPLAY mode.
 */
private fun onPhotoPicked(
  draft: ComposerDraft,
  scope: CoroutineScope,
  state: MutableState<FeedbackComposerState>,
  context: Context,
  route: ScreenshotRoute,
  uri: Uri?,
) {
  if (uri == null) return
  draft.photoJob?.cancel()
  // Setting imageLoading disables the choose button and, when no preview exists yet, shows the
  // spinner. Any old error is cleared at the same time.
  setRouteState(
    state,
    routeState(state).copy(imageLoading = true, error = null),
  )
  draft.photoJob = scope.launch {
    // The finally block runs on success, on an exception and on cancellation, so imageLoading is
    // reset on each of these paths.
    try {
      val image =
        withContext(Dispatchers.IO) {
          FeedbackImageProcessor.loadAndProcess(
            context = context,
            uri = uri,
            mode = if (route == ScreenshotRoute.Issue) {
              FeedbackImageProcessor.Mode.ATTACHMENT
            } else {
              FeedbackImageProcessor.Mode.DISPLAY
            },
          )
        }
      storeImage(
        draft = draft,
        route = route,
        context = context,
        state = state,
        result = image,
        readyToShare = true,
      )
    } finally {
      setRouteState(
        state,
        routeState(state).copy(imageLoading = false),
      )
      // Only the job that is still current clears draft.photoJob. A cancelled earlier job that
      // finishes late leaves the newer job's reference in place.
      if (currentCoroutineContext().job == draft.photoJob) draft.photoJob = null
    }
  }
}

/**
 * Ignores taps while a submission runs. In review with no completed report, it goes back to
 * editing; otherwise it runs proceed.
 */
private fun onProceedClick(
  proceed: () -> Unit,
  state: MutableState<FeedbackComposerState>,
) {
  if (routeState(state).isSubmitting) return
  if (routeState(state).reviewing && !routeState(state).completed) {
    setRouteState(state, routeState(state).copy(reviewing = false))
  } else {
    proceed()
  }
}

/**
 * Drives the two-step issue flow behind the primary button. Outside review, and only if canReview
 * holds, it enters review and clears the error. When diagnostics are on, it also takes their
 * snapshot from the store with source as the argument. In review, it marks the state as submitting
 * and launches submitFeedback.
 */
private fun onSubmitClick(
  environment: AppEnvironment,
  draft: ComposerDraft,
  scope: CoroutineScope,
  store: FeedbackStore,
  source: String,
  state: MutableState<FeedbackComposerState>,
) {
  if (routeState(state).reviewing) {
    // Repeated taps during a submission, or after it has completed, are ignored.
    if (routeState(state).isSubmitting || routeState(state).completed) return
    setRouteState(
      state = state,
      next = routeState(state).copy(isSubmitting = true, error = null),
    )
    // The user id and the form are captured before launching, so a sign-out during the upload does
    // not change what is sent. The captured form already has isSubmitting set and the error
    // cleared, and a missing user becomes an empty id.
    val submittedUserId = environment.auth.user.value?.id
    val submittedForm = routeState(state)
    draft.submitJob = scope.launch {
      try {
        submitFeedback(store, submittedForm, draft, environment, submittedUserId.orEmpty(), state)
      } finally {
        // isSubmitting is reset however submitFeedback ends, including by an exception or
        // cancellation.
        setRouteState(
          state,
          routeState(state).copy(isSubmitting = false),
        )
        // The same ownership check as for photo jobs: a stale job never clears a newer submitJob.
        if (
          currentCoroutineContext().job == draft.submitJob
        ) {
          draft.submitJob = null
        }
      }
    }
  } else if (routeState(state).canReview) {
    setRouteState(
      state = state,
      next = routeState(state).copy(
        reviewing = true,
        diagnosticsSnapshot = if (routeState(state).includeDiagnostics) {
          store.makeDiagnostics(source)
        } else {
          null
        },
        error = null,
      ),
    )
  }
}

private fun authPhase(state: State<AuthSession.Phase>): AuthSession.Phase = state.value

private fun authUser(state: State<User?>): User? = state.value

/**
 * Main composer layout rendered by FeedbackComposerRoute. The header sits outside the scrolling
 * column so it stays in place, and the outer column is padded for safe-drawing insets. scrollState
 * comes from the caller so the route can scroll it back to the top. A completed report replaces
 * the whole form with the confirmation.
 */
@Composable
internal fun FeedbackComposerContent(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState()
) {
    val colors = RalvoliaTheme.colors
    // Set by the issue section and handed to the header.
    var textFocused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ComposerHeader(
            state,
            textFocused,
            actions.onBack,
            { focusManager.clearFocus() }
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (state.completed) {
                ComposerConfirmation(state, actions)
            } else {
                ComposerIntroduction(state)
                ScreenshotSection(state, actions)
                // Issue reports get the description and details sections; other routes get only a
                // footer, since they share the screenshot instead.
                if (state.isIssue) {
                    IssueSection(state, actions, { textFocused = it })
                    DiagnosticsSection(state, actions)
                } else {
                    Text(
                        text = stringResource(R.string.feedback_share_footer),
                        style = FeedbackTextStyles.footnote,
                        color = colors.muted
                    )
                }
                // The error row sits just above the action area, so share, image and submit errors
                // show next to the button.
                state.error?.let { error ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FeedbackIcon(
                            icon = FeedbackIcons.exclamation,
                            size = 18.dp,
                            tint = colors.accent
                        )
                        Text(
                            text = stringResource(error.res),
                            style = FeedbackTextStyles.subheadline,
                            color = colors.accent
                        )
                    }
                }
                ActionArea(state, actions)
            }
        }
    }
}

/**
 * Screenshot title and hint, plus the choose and remove buttons while editing. Review hints come
 * first. Outside review, a screenshot not from the picker, such as the initial snapshot, gets the
 * app-preview hint, and anything else gets the choose hint. Example: editing with the initial
 * snapshot shown and screenshotFromPicker false selects feedback_screenshot_app_preview.
 */
@Composable
private fun ScreenshotInstructions(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text =
                stringResource(
                    if (state.screenshot == null) {
                        R.string.feedback_screenshot_optional
                    } else {
                        R.string.feedback_screenshot_attached
                    },
                ),
            color = colors.ink,
            style = FeedbackTextStyles.headline,
        )
        Text(
            text =
                stringResource(
                    when {
                        state.reviewing && state.screenshot == null ->
                            R.string.feedback_screenshot_none_sent
                        state.reviewing -> R.string.feedback_screenshot_will_send
                        !state.screenshotFromPicker && state.screenshot != null ->
                            R.string.feedback_screenshot_app_preview
                        else -> R.string.feedback_screenshot_choose_hint
                    },
                ),
            color = colors.muted,
            style = FeedbackTextStyles.footnote,
        )
        // In review the screenshot is fixed, so neither button is offered.
        if (!state.reviewing) {
            // Choosing is disabled while an image is loading.
            FeedbackTextButton(
                text = stringResource(R.string.feedback_choose_screenshot),
                onClick = actions.onChooseScreenshot,
                enabled = !state.imageLoading,
                style = FeedbackTextStyles.footnoteSemibold,
            )
            if (state.screenshot != null) {
                FeedbackTextButton(
                    text = stringResource(R.string.feedback_remove),
                    onClick = actions.onRemoveScreenshot,
                    color = colors.muted,
                    style = FeedbackTextStyles.footnote,
                )
            }
        }
    }
}

/**
 * Description area of an issue report. In review, it shows the trimmed text read-only but
 * selectable. While editing, it shows a field of 3 to 6 lines with a placeholder and a counter,
 * and reports focus through onFocusChange so the header can show Done.
 */
@Composable
private fun IssueSection(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel(stringResource(R.string.feedback_section_what_happened))
        if (state.reviewing) {
            SelectionContainer {
                Text(
                    text = state.issueText.trim(),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.ink,
                    style = FeedbackTextStyles.body,
                )
            }
        } else {
            val placeholder = stringResource(R.string.feedback_description_placeholder)
            // The placeholder also serves as the field's content description, so screen readers
            // keep a label after text is typed.
            BasicTextField(
                value = state.issueText,
                onValueChange = actions.onTextChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .onFocusChanged { onFocusChange(it.isFocused) }
                        .semantics { contentDescription = placeholder },
                textStyle = FeedbackTextStyles.body.copy(color = colors.ink),
                maxLines = 6,
                minLines = 3,
                cursorBrush = SolidColor(colors.accent),
            ) { field ->
                Box {
                    if (state.issueText.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colors.muted,
                            style = FeedbackTextStyles.body,
                        )
                    }
                    field()
                }
            }
            // The counter shows state.descriptionLength rather than issueText.length. The limit
            // check below uses the same value, so the counter and the warning always agree.
            val count = state.descriptionLength
            // Descriptions longer than 4,000 characters are flagged as too long.
            val tooLong = count > FeedbackStore.MAX_DESCRIPTION_SCALARS
            Text(
                text = stringResource(R.string.feedback_description_count, count),
                modifier = Modifier.fillMaxWidth(),
                color = if (tooLong) colors.accent else colors.muted,
                style = FeedbackTextStyles.caption,
                textAlign = TextAlign.End,
            )
            // Over the limit, both the counter color and this extra warning use the accent color.
            if (tooLong) {
                Text(
                    text = stringResource(R.string.feedback_description_too_long),
                    color = colors.accent,
                    style = FeedbackTextStyles.footnote,
                )
            }
        }
    }
}

// Confirmation after sending feedback: the report number once it was received, a queued notice otherwise.
@Composable
private fun ComposerConfirmation(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val colors = RalvoliaTheme.colors
    val report = state.submittedReport
    Column(
        modifier = Modifier.padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A null submittedReport means no report number came back. That case gets the clock icon
        // and the saved title; a report gets the check mark, the received title and its number in
        // a monospaced face.
        FeedbackIcon(
            icon = if (report == null) FeedbackIcons.clockArrow else FeedbackIcons.checkCircle,
            tint = colors.accent,
            size = 40.dp,
        )
        Text(
            text =
                stringResource(
                    if (report == null) R.string.feedback_saved_title else R.string.feedback_received_title,
                ),
            color = colors.ink,
            style = ralvoliaDisplayHeading(27),
        )
        if (report != null) {
            Text(
                text = report.reportNumber,
                color = colors.ink,
                style = FeedbackTextStyles.headline.copy(fontFamily = FeedbackTextStyles.monospaced.fontFamily),
            )
            Text(stringResource(R.string.feedback_received_body), color = colors.muted, style = FeedbackTextStyles.body)
        } else {
            Text(stringResource(R.string.feedback_queued_body), color = colors.muted, style = FeedbackTextStyles.body)
        }
        // Both buttons are offered in either case; Done leads to onClose through actions.onDone.
        FeedbackTextButton(stringResource(R.string.feedback_my_feedback), actions.onOpenMyFeedback)
        ComposerButton(stringResource(R.string.feedback_done), actions.onDone)
    }
}
