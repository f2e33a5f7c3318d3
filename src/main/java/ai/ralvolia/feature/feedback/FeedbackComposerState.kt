/*
 * Holds the feedback composer's immutable state: the screenshot route and image flags, the
 * description text, the diagnostics and account toggles, and the submission outcome. Derived
 * properties turn these fields into the flags the screen checks before review and after sending.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.FeedbackStore
import ai.ralvolia.network.FeedbackDiagnostics
import ai.ralvolia.network.FeedbackReport
import androidx.compose.ui.graphics.ImageBitmap

internal data class FeedbackComposerState(
    val route: ScreenshotRoute = ScreenshotRoute.Issue,
    val reviewing: Boolean = false,
    val screenshot: ImageBitmap? = null,
    val screenshotFromPicker: Boolean = false,
    val imageLoading: Boolean = false,
    val issueText: String = "",
    val includeDiagnostics: Boolean = true,
    val includeAccount: Boolean = false,
    val diagnosticsSnapshot: FeedbackDiagnostics? = null,
    val isSubmitting: Boolean = false,
    val error: FeedbackComposerError? = null,
    val submittedReport: FeedbackReport? = null,
    val queuedId: String? = null,
    val isAuthenticated: Boolean = false,
    val account: FeedbackAccountDetails? = null,
    val canShare: Boolean = false,
) {
    val isIssue: Boolean get() = route == ScreenshotRoute.Issue
    /**
     * Either a returned report or a queued id counts as finished.
     */
    val completed: Boolean get() = submittedReport != null || queuedId != null
    /**
     * Counts Unicode code points of the trimmed text, so " hi😀 " trims to 4 UTF-16 chars but
     * measures 3.
     */
    val descriptionLength: Int get() = issueText.trim().codePointCount(0, issueText.trim().length)
    /**
     * Whitespace-only text measures 0 and blocks review, as does text over the store's limit or a
     * loading image.
     */
    val canReview: Boolean get() = descriptionLength in 1..FeedbackStore.MAX_DESCRIPTION_SCALARS && !imageLoading
}
