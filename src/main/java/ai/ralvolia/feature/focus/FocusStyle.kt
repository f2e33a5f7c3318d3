/*
 * Shared ARGB color constants for the focus feature, visible only within its module because the
 * object is internal.
 */
package ai.ralvolia.feature.focus

import androidx.compose.ui.graphics.Color

internal object FocusStyle {
    val paper = Color(0xFFF6F2EC)
    val glow = Color(0xFFF5D49B)
    val seed = Color(0xFFC47C4F)
    val seedSoft = Color(0xFFE6B88F)
    val body = Color(0xFFF8E5C7)
    val leaf = Color(0xFF5F816B)
    val leafWash = Color(0xFFD8E9D6)
    val ink = Color(0xFF372D2B)
    val endInk = Color(0xFF925046)
}
