package ai.ralvolia.feature.feedback

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The feedback screens' text styles: size, weight and line height only; color comes from the
 * caller.
 */
object FeedbackTextStyles {
    val headline = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val body = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    val subheadline = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
    val subheadlineSemibold = subheadline.copy(fontWeight = FontWeight.SemiBold)
    val footnote = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    val footnoteSemibold = footnote.copy(fontWeight = FontWeight.SemiBold)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)
    val captionSemibold = caption.copy(fontWeight = FontWeight.SemiBold)
    val sectionCaption = caption.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
    val composerLabel = subheadlineSemibold
    val monospaced = footnote.copy(fontFamily = FontFamily.Monospace)
}
