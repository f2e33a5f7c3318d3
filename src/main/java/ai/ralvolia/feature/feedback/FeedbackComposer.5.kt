package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The feedback composer's top-level route. It wires the auth state, the draft and the
// screenshot handling into the content and its actions.
@Composable
fun FeedbackComposerRoute(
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
    val draft = remember { ComposerDraft() }
    var state by remember { mutableStateOf(FeedbackComposerState(route)) }
    val scrollState = rememberScrollState()
    val shareMessage = stringResource(R.string.feedback_share_message)
    val shareTitle = stringResource(R.string.feedback_share_with)

    fun removeTemporaryImage() {
        draft.removeFile()
    }

    suspend fun storeImage(result: ImageResult, isReplacement: Boolean) {
        // A replacement deletes the previous temporary file before the new data is stored, so only
        // one file remains.
        if (isReplacement) removeTemporaryImage()
        draft.screenshotData = result.data
        state = state.copy(hasScreenshot = true, screenshotSizeBytes = result.sizeBytes)
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A picked image is ignored while the draft already reports a screenshot size, so one pick
        // cannot overwrite another.
        if (draft.screenshotSize != null) return@rememberLauncherForActivityResult
        draft.screenshotReadJob = scope.launch {
            // The read runs on the IO dispatcher under the draft's screenshot mutex, and its job
            // is kept in the draft.
            val result = draft.screenshotMutex.withLock {
                withContext(Dispatchers.IO) { FeedbackImages.readFromUri(context, uri) }
            }
            storeImage(result, isReplacement = true)
        }
    }

    LaunchedEffect(Unit) {
        if (route == ScreenshotRoute.Share) {
            // The share route clears leftover share files once, when the composer first appears.
            FeedbackSharing.removeLeftovers(context)
        }
        val snapshot = initialSnapshot
        // The initial snapshot is stored only when the draft has no screenshot data yet. It is not
        // a replacement, so no file is removed.
        if (snapshot != null && draft.screenshotData == null) {
            storeImage(
                result = FeedbackImages.normalizeInBackground(snapshot),
                isReplacement = false
            )
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            draft.onDisposed()
        }
    }

    // Scrolls back to the top on the first composition and whenever the reviewing or completed
    // step changes.
    LaunchedEffect(state.reviewing, state.completed) {
        scrollState.animateScrollTo(0)
    }

    // Auth values are merged only into the copy handed to the content; the held state never stores
    // them.
    val launchState = state.copy(
        isAuthenticated = signedIn,
        currentUser = user?.let { FeedbackAccountDetails(it.id, it.displayName, it.email) }
    )
    // Back from the review step returns to editing; otherwise the composer closes.
    val closeComposer = {
        if (state.reviewing) {
            state = state.copy(reviewing = false)
        } else {
            onClose()
        }
    }
    BackHandler(onBack = closeComposer)
    val actions = FeedbackComposerActions(
        onBack = closeComposer,
        onPickImage = {
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onRemoveScreenshot = {
            draft.screenshotData = null
            state = state.copy(
                hasScreenshot = false,
                screenshotSizeBytes = null
            )
            removeTemporaryImage()
        },
        onTextChanged = { state = state.copy(text = it) },
        onReviewingChanged = { state = state.copy(reviewing = it) },
        onCompletedChanged = { state = state.copy(completed = it) },
        onSubmit = {
            val submission = FeedbackSubmission(
                route = state.route,
                text = state.text,
                pageName = pageName,
                snapshot = draft.screenshotData,
                signedIn = environment.auth.phase.value == AuthSession.Phase.Authenticated,
                completeStepSelected = state.completed
            )
            val id = UUID.randomUUID()
            scope.launch {
                val saved = withContext(Dispatchers.IO) {
                    outboxStore.create(
                        id = id,
                        input = FeedbackOutboxInput(submission),
                        screenshotStaging = draft.screenshotData,
                        originalScreenshotStaging = draft.originalScreenshotData
                    )
                }
                saved
                    .onSuccess {
                        removeTemporaryImage()
                        // On success the state is rebuilt from the route alone, which clears the
                        // text, the screenshot flags and any error.
                        state = FeedbackComposerState(state.route, outboxAccepted = true)
                    }
                    .onFailure {
                        // On failure the text and screenshot stay in place, so a retry sends the
                        // same content.
                        state = state.copy(error = FeedbackComposerError.OUTBOX_WRITE_FAILED)
                    }
            }
        },
        onShare = action@{
            // Without a share file the tap does nothing.
            val file = draft.shareFile ?: return@action
            // A failure to share is shown as an error instead of being thrown.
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
        onClose = onClose
    )

    FeedbackComposerContent(
        state = launchState,
        actions = actions,
        modifier = modifier,
        scrollState = scrollState
    )
}
