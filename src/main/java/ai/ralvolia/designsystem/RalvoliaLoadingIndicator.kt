package ai.ralvolia.designsystem

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The app's spinner in the accent colour; the caller's modifier sets its size.
 */
@Composable
fun RalvoliaLoadingIndicator(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier = modifier, color = RalvoliaTheme.colors.accent)
}
