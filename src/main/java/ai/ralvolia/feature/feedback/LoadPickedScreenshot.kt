/*
 * Loads a picked image into the draft and marks it ready to share. The Issue route processes it as
 * an attachment, and every other route processes it for display.
 */
package ai.ralvolia.feature.feedback

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun loadPickedScreenshot(
    context: Context,
    uri: Uri,
    draft: ComposerDraft,
    route: ScreenshotRoute,
    state: MutableState<FeedbackComposerState>,
) {
    try {
        val result = FeedbackImageProcessor.loadAndProcess(context, uri, if (route == ScreenshotRoute.Issue) FeedbackImageProcessor.Mode.ATTACHMENT else FeedbackImageProcessor.Mode.DISPLAY)
        storeImage(draft, route, context, state, result, readyToShare = true)
    } finally {
        // Runs even when processing throws, so the loading flag is cleared whether or not the
        // image was stored.
        state.value = state.value.copy(imageLoading = false)
    }
}
