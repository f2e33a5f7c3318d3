package ai.ralvolia.feature.feedback

import androidx.compose.runtime.DisposableEffectResult

/**
 * Cancels the draft's in-flight submit job and photo picker job when
 * the composer leaves composition, and clears the draft's share file.
 */
class FeedbackDraftDisposable(
    private val draft: ComposerDraft,
) : DisposableEffectResult {
    override fun dispose() {
        // Jobs are cancelled, not joined, so their cleanup may still run after dispose returns.
        draft.submitJob?.cancel()
        draft.photoJob?.cancel()
        FeedbackSharing.remove(draft.shareFile)
        draft.shareFile = null
    }
}
