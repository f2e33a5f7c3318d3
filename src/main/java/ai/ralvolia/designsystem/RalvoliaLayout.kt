package ai.ralvolia.designsystem

import androidx.compose.ui.unit.dp

/**
 * pageHorizontalInset and cardInset follow RalvoliaSpacing; the shell and top insets are fixed at
 * 18dp.
 */
object RalvoliaLayout {
    val shellHorizontalInset = 18.dp
    val pageHorizontalInset = RalvoliaSpacing.lg
    val pageTopInset = 18.dp
    val cardInset = RalvoliaSpacing.md
    val iconSmall = 16.dp
    val iconRegular = 20.dp
    val iconLarge = 32.dp
    val avatarSize = 64.dp
    val playButtonSize = 48.dp
    val progressHeight = 3.dp
    val minimumTouchTarget = 48.dp
}
