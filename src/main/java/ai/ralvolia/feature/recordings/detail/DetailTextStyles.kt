package ai.ralvolia.feature.recordings.detail

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Text sizes of the recording detail screen, the same scale the recordings list uses. */
internal object DetailTextStyles {
    val body = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)
    val callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)
    val footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val caption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
}
