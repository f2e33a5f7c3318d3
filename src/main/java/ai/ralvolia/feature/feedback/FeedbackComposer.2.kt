package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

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
                // The 7.dp top offset applies only in the side-by-side row.
                ScreenshotInstructions(state, actions, Modifier.padding(top = 7.dp))
            }
        }
    }
}

@Composable
private fun ScreenshotThumb(state: FeedbackComposerState) {
    val colors = RalvoliaTheme.colors
        // The box keeps a fixed 105×171 size in every state, so switching content never shifts the
        // layout. Fit scaling leaves the translucent card colour visible around images of another
        // aspect ratio.
        Box(
            modifier = Modifier
                .size(105.dp, 171.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.card.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            val shot = state.screenshot
            // An existing screenshot wins over the loading flag, so the old image stays visible
            // during a reload. The spinner shows only when there is no bitmap, and the photo icon
            // only when neither applies.
            when {
                shot != null -> Image(
                    bitmap = shot,
                    contentDescription = stringResource(R.string.feedback_screenshot_preview),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                state.imageLoading -> FeedbackProgress()
                else -> FeedbackIcon(FeedbackIcons.Photo, size = 28.dp, tint = colors.muted)
            }
        }
}
