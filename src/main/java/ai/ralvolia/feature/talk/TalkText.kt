package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The Talk screens' text styles: size, weight and line height; color comes from the caller; the
 * design system's styles where it has them. */
object TalkText {
    val body = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    val callout = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp)
    val subheadline = RalvoliaTextStyles.body
    val footnote = RalvoliaTextStyles.secondary
}
