/*
 * Holds every color role the design system paints with, plus a dark flag, as one immutable value;
 * the light and dark schemes are instances of it.
 */
package ai.ralvolia.designsystem

import androidx.compose.ui.graphics.Color

data class RalvoliaColorScheme(
    val canvas: Color,
    val paper: Color,
    val card: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val online: Color,
    val offline: Color,
    val focusPaper: Color,
    val contentPrimary: Color,
    val contentSecondary: Color,
    val background: Color,
    val surface: Color,
    val surfaceStrong: Color,
    val surfaceRaised: Color,
    val border: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val onAccent: Color,
    val modalScrim: Color,
    val isDark: Boolean,
)
