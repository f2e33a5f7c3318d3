/*
 * Defines the light and dark schemes and the composition local that carries the active one down
 * the Compose tree; readers get the light scheme when no provider sets a value.
 */
package ai.ralvolia.designsystem

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Shared by both schemes, so the brand accent stays the same in light and dark mode.
 */
private val Accent = Color(0xFFF26349)

val LightRalvoliaColors = RalvoliaColorScheme(
    canvas = Color(0xFFFBFAF9),
    paper = Color(0xFFF3EFE8),
    card = Color(0xFFFFFFFF),
    ink = Color(0xFF1C1C1F),
    muted = Color(0xFF7D7D82),
    accent = Accent,
    online = Color(0xFF3BB86E),
    offline = Color(0xFFF58F2E),
    focusPaper = Color(0xFFF6F2EC),
    contentPrimary = Color(0xFF202020),
    contentSecondary = Color(0xFF6F6B65),
    background = Color(0xFFF3EFE8),
    surface = Color(0xFFEBE6DE),
    surfaceStrong = Color(0xFFE3DDD4),
    surfaceRaised = Color(0xFFD9D2C8),
    border = Color(0xFFD8D1C8),
    success = Color(0xFF2F8A42),
    warning = Color(0xFFAA751B),
    danger = Color(0xFFC94B3D),
    onAccent = Color.White,
    modalScrim = Color.Black.copy(alpha = 0.34f),
    isDark = false,
)

/**
 * Reuses the light values for accent, online, offline, focusPaper, onAccent and modalScrim; its
 * danger color equals the accent color.
 */
val DarkRalvoliaColors = RalvoliaColorScheme(
    canvas = Color(0xFF1C1C1F),
    paper = Color(0xFF262523),
    card = Color(0xFF30302E),
    ink = Color(0xFFF4F1EB),
    muted = Color(0xFFB5B1AA),
    accent = Accent,
    online = Color(0xFF3BB86E),
    offline = Color(0xFFF58F2E),
    focusPaper = Color(0xFFF6F2EC),
    contentPrimary = Color(0xFFF3EFE8),
    contentSecondary = Color(0xFFB7B1A8),
    background = Color(0xFF202020),
    surface = Color(0xFF2A2927),
    surfaceStrong = Color(0xFF343230),
    surfaceRaised = Color(0xFF3E3B38),
    border = Color(0xFF47433F),
    success = Color(0xFF73C47D),
    warning = Color(0xFFD7A449),
    danger = Color(0xFFF26349),
    onAccent = Color.White,
    modalScrim = Color.Black.copy(alpha = 0.34f),
    isDark = true,
)

/**
 * A static local: replacing the provided scheme recomposes the whole subtree under the provider,
 * not only the composables that read it.
 */
val LocalRalvoliaColors = staticCompositionLocalOf { LightRalvoliaColors }
