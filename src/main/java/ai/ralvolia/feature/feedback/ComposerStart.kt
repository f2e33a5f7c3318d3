package ai.ralvolia.feature.feedback

import android.graphics.Bitmap

/**
 * Groups a screenshot route, a page name and an optional bitmap snapshot.
 */
internal class ComposerStart(
    val route: ScreenshotRoute,
    val pageName: String,
    val snapshot: Bitmap?,
)
