package ai.ralvolia.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object RalvoliaTheme {
    /**
     * Resolves to the scheme supplied by the nearest RalvoliaTheme.
     */
    val colors: RalvoliaColorScheme
        @Composable
        @ReadOnlyComposable
        get() = LocalRalvoliaColors.current
}
