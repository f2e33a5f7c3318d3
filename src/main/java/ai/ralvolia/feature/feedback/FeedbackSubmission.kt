/*
 * Sends the composer's trimmed text, screenshot, diagnostics and account choice to the store under
 * the draft's id. It then records either the sent report or the queued id in the shared state and
 * clears the draft's inputs. Both outcomes are dropped when the signed-in user no longer matches
 * owner.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.FeedbackStore
import ai.ralvolia.appcore.FeedbackSubmissionResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitFeedback(
    store: FeedbackStore,
    current: FeedbackComposerState,
    draft: ComposerDraft,
    environment: AppEnvironment,
    owner: String,
    state: MutableState<FeedbackComposerState>,
) {
    // The outer finally resets isSubmitting on every exit, including the early returns and a
    // rethrown cancellation.
    try {
        try {
            val result = store.submit(
                description = current.issueText.trim(),
                screenshotData = draft.screenshotData,
                diagnostics = current.diagnosticsSnapshot,
                shareAccountInfo = current.includeAccount,
                clientReportId = draft.draftId,
            )
            // Drop the outcome if a different user is signed in by now.
            if (environment.auth.user.value?.id != owner) {
                return
            }
            when (result) {
                is FeedbackSubmissionResult.Sent ->
                    state.value = state.value.copy(submittedReport = result.report)
                is FeedbackSubmissionResult.Queued ->
                    state.value = state.value.copy(queuedId = result.id)
            }
            // The inputs are cleared only after a Sent or Queued result, so a failed save keeps
            // the text and screenshot for a retry.
            draft.screenshotData = null
            state.value = state.value.copy(
                screenshot = null,
                issueText = "",
                diagnosticsSnapshot = null,
            )
            removeTemporaryImage(draft, state)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a save failure.
            throw error
        } catch (error: Exception) {
            if (environment.auth.user.value?.id != owner) {
                return
            }
            state.value = state.value.copy(
                error = FeedbackComposerError.SAVE_FAILED,
            )
        }
    } finally {
        state.value = state.value.copy(isSubmitting = false)
    }
}
