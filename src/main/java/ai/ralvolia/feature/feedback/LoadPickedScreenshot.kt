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
    // Clears the loading flag even when loading or storing throws; the exception still reaches the
    // caller.
    try {
        val result = FeedbackImages.load(context, uri)
        storeImage(draft, route, context, state, result, replaceFailure = true)
    } finally {
        state.value = state.value.copy(isLoadingImage = false)
    }
}
