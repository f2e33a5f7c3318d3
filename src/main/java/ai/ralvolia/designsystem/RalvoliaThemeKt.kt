/*
 * Picks the light or dark Ralvolia color scheme, provides it through LocalRalvoliaColors and maps
 * it onto a Material 3 ColorScheme for MaterialTheme. Content thus reads both the custom scheme
 * and a Material scheme derived from it, with typography from RalvoliaMaterialTypography.
 */
@file:JvmName("RalvoliaThemeKt")

package ai.ralvolia.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun RalvoliaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting, so callers pass it only to force a mode.
    val scheme = if (darkTheme) DarkRalvoliaColors else LightRalvoliaColors
    // Ralvolia colors wrap MaterialTheme, so Material components and custom code read the same
    // scheme.
    CompositionLocalProvider(LocalRalvoliaColors provides scheme) {
        MaterialTheme(
            colorScheme = scheme.toMaterial(),
            typography = RalvoliaMaterialTypography,
            content = content,
        )
    }
}

private fun RalvoliaColorScheme.toMaterial(): ColorScheme {
    // Starting from Material's default for the scheme's own mode keeps every role not overridden
    // below matched to that mode.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    // Several roles share one color, e.g. background and surface both take canvas.
    return base.copy(
        primary = accent,
        onPrimary = onAccent,
        secondary = ink,
        onSecondary = canvas,
        background = canvas,
        onBackground = ink,
        surface = canvas,
        onSurface = ink,
        surfaceVariant = paper,
        onSurfaceVariant = muted,
        error = danger,
        onError = onAccent,
        outline = border,
        outlineVariant = border,
        scrim = modalScrim,
        surfaceContainer = paper,
        surfaceContainerHigh = paper,
        surfaceContainerHighest = surfaceStrong,
        surfaceContainerLow = card,
        surfaceContainerLowest = card,
    )
}
