package ai.ralvolia.designsystem

import androidx.compose.ui.unit.dp

/**
 * All steps are multiples of 4dp. RalvoliaLayout reads md and lg, so changing them moves page
 * insets.
 */
object RalvoliaSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
}
