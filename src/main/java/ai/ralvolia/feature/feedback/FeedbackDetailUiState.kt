package ai.ralvolia.feature.feedback

import ai.ralvolia.network.FeedbackReport
import androidx.compose.ui.graphics.ImageBitmap

/** The detail the screen renders. */
internal data class FeedbackDetailUiState(
    val report: FeedbackReport?,
    val screenshot: ImageBitmap? = null,
    val imageError: Boolean = false,
    val loadFailed: Boolean = false,
    val isRefreshing: Boolean = false,
)
