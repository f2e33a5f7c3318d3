/*
 * Mostly reuses the design system's text styles. The semibold and other variants are copies that
 * change one property of the base style.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The feedback screens' text styles: size, weight and line height only; color comes from the
 * caller.
 */
object FeedbackTextStyles {
    val headline = RalvoliaTextStyles.cardTitle
    /**
     * The only style defined here from raw values, at 17/22 sp.
     */
    val body = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    val subheadline = RalvoliaTextStyles.body
    val subheadlineSemibold = subheadline.copy(fontWeight = FontWeight.SemiBold)
    val footnote = RalvoliaTextStyles.secondary
    val footnoteSemibold = footnote.copy(fontWeight = FontWeight.SemiBold)
    val caption = RalvoliaTextStyles.caption
    val captionSemibold = caption.copy(fontWeight = FontWeight.SemiBold)
    /**
     * Caption at medium weight with 0.5 sp letter spacing.
     */
    val sectionCaption = caption.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
    /**
     * Same style as subheadlineSemibold under a composer-specific name.
     */
    val composerLabel = subheadlineSemibold
    val monospaced = footnote.copy(fontFamily = FontFamily.Monospace)
}
