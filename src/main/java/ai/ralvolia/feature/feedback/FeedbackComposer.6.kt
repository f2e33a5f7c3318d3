package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.FeedbackStore
import ai.ralvolia.network.models.User
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level helpers of the feedback composer route. They read and replace the route
// state, remove and store the temporary screenshot, and start the photo pick and the
// submit work.

private fun routeState(state: MutableState<FeedbackComposerState>): FeedbackComposerState =
  state.value

private fun setRouteState(
  state: MutableState<FeedbackComposerState>,
  next: FeedbackComposerState,
) {
  state.value = next
}

private fun removeTemporaryImage(
  draft: ComposerDraft,
  state: MutableState<FeedbackComposerState>,
) {
  FeedbackSharing.remove(draft.shareFile)
  draft.shareFile = null
  setRouteState(
    state = state,
    next = routeState(state).copy(hasShareFile = false),
  )
}

private suspend fun storeImage(
  draft: ComposerDraft,
  route: ScreenshotRoute,
  context: Context,
  state: MutableState<FeedbackComposerState>,
  result: ImageResult,
  readyToShare: Boolean,
) {
  val image = (result as? ImageResult.Ready)?.image
  if (image == null) {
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

  // Drop the previous share file first so a replaced image leaves no stale file behind.
  removeTemporaryImage(draft, state)
  draft.screenshotData = image.jpeg
  setRouteState(
    state = state,
    next = routeState(state).copy(
      screenshot = image.bitmap.asImageBitmap(),
      readyToShare = readyToShare,
    ),
  )

  // Issue screenshots stay in memory; other routes also need a shareable file copy.
  if (route == ScreenshotRoute.Issue) return

  val file = FeedbackSharing.write(context, image.jpeg)
  // A failed write keeps the new screenshot but reports the share error, and hasShareFile stays
  // false.
  if (file == null) {
    setRouteState(
      state,
      routeState(state).copy(error = FeedbackComposerError.SHARE_PREPARE_FAILED),
    )
  } else {
    draft.shareFile = file
    setRouteState(state, routeState(state).copy(hasShareFile = true))
  }
}

private fun onPhotoPicked(
  draft: ComposerDraft,
  scope: CoroutineScope,
  state: MutableState<FeedbackComposerState>,
  context: Context,
  route: ScreenshotRoute,
  uri: Uri?,
) {
  if (uri == null) return
  // Cancel any earlier pick so only the latest chosen image gets stored.
  draft.photoJob?.cancel()
  setRouteState(
    state,
    routeState(state).copy(pickingPhoto = true, error = null),
  )
  draft.photoJob = scope.launch {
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
        readyToShare = image == ImageResult.Unreadable,
      )
    } finally {
      setRouteState(
        state,
        routeState(state).copy(pickingPhoto = false),
      )
      // Clear the handle only if it still points at this job. A newer pick cancels this one and
      // stores its own job before this finally runs, and that handle must be kept.
      if (currentCoroutineContext().job == draft.photoJob) draft.photoJob = null
    }
  }
}

private fun onProceedClick(
  proceed: () -> Unit,
  state: MutableState<FeedbackComposerState>,
) {
  if (routeState(state).isSubmitting) return
  // While reviewing a form that is not yet sent, proceed returns to editing instead of calling
  // proceed.
  if (routeState(state).reviewing && !routeState(state).completed) {
    setRouteState(state, routeState(state).copy(reviewing = false))
  } else {
    proceed()
  }
}

private fun onSubmitClick(
  environment: AppEnvironment,
  draft: ComposerDraft,
  scope: CoroutineScope,
  store: FeedbackStore,
  source: String,
  state: MutableState<FeedbackComposerState>,
) {
  // The first click enters review and builds diagnostics. Only a click while already reviewing
  // submits.
  if (routeState(state).reviewing) {
    if (routeState(state).isSubmitting || routeState(state).completed) return
    setRouteState(
      state = state,
      next = routeState(state).copy(isSubmitting = true, error = null),
    )
    // User id and form are captured before launch, so the submission uses what was on screen at
    // the click even if state changes while it runs.
    val submittedUserId = environment.auth.user.value?.id
    val submittedForm = routeState(state)
    draft.submitJob = scope.launch {
      try {
        val result =
          store.submit(
            draft = draft.toDraft(
              screenshotData = draft.screenshotData,
              diagnostics = submittedForm.diagnostics,
            ),
            currentUserId = submittedUserId,
          )
        result.fold(
          onSuccess = {
            removeTemporaryImage(draft, state)
            draft.screenshotDismissed = true
            draft.screenshotData = null
            setRouteState(
              state,
              routeState(state).copy(
                diagnostics = null,
                screenshot = null,
                completed = true,
              ),
            )
          },
          onFailure = { error ->
            val stillSubmittingSameForm =
              routeState(state).diagnostics == submittedForm.diagnostics
            setRouteState(
              state,
              routeState(state).copy(
                diagnostics = if (stillSubmittingSameForm) {
                  error.diagnostics
                } else {
                  routeState(state).diagnostics
                },
                error = error.error,
              ),
            )
          },
        )
      } finally {
        // Runs on success, failure and cancellation, so isSubmitting never stays true.
        setRouteState(
          state,
          routeState(state).copy(isSubmitting = false),
        )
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
        diagnostics = if (routeState(state).includeDiagnostics) {
          // Diagnostics are built once here, and these values are the ones later submitted.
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
