/*
 * Maps each icon the feedback screens draw to its drawable resource id. The ids are plain Int
 * values from the R class of this package, so callers pass them to whatever API loads drawables.
 */
package ai.ralvolia.feature.feedback

/** Drawable resource ids used by the feedback screens. */
internal object FeedbackIcons {
    val report = R.drawable.feedback_ic_report
    val tray = R.drawable.feedback_ic_tray
    val camera = R.drawable.feedback_ic_camera
    val clockArrow = R.drawable.feedback_ic_clock_arrow
    val exclamation = R.drawable.feedback_ic_exclamation
    val compose = R.drawable.feedback_ic_compose
    val sealCheck = R.drawable.feedback_ic_seal_check
    val photo = R.drawable.feedback_ic_photo
    val checkCircle = R.drawable.feedback_ic_check_circle
    val screenshot = R.drawable.feedback_ic_screenshot
}
