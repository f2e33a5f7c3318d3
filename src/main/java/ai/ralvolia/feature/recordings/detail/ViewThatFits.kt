package ai.ralvolia.feature.recordings.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Picks whichever of two layouts fits the available width. [wide] is preferred; [narrow] is
 * used only when the largest max intrinsic width of [wide]'s children exceeds the maximum width
 * allowed by the incoming constraints.
 *
 * Both branches are composed, but only the chosen one is measured and placed. Its children are
 * stacked vertically, the width being the widest child and the height the sum of the children's
 * heights, both kept within the incoming constraints.
 */
@Composable
fun ViewThatFits(
    wide: @Composable () -> Unit,
    narrow: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No keys needed: the policy reads only its measure arguments, never the composable
    // parameters.
    val policy = remember {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Order matches listOf(wide, narrow) passed to Layout below.
                val (wide, narrow) = measurables
                // A branch with no children counts as fitting, so the wide branch is kept.
                // Example: wide children needing 120 and 300 px against a maxWidth of 280 choose
                // narrow, since 300 > 280.
                val fitsWide = wide.maxOfOrNull { it.maxIntrinsicWidth(Constraints.Infinity) }
                    ?.let { it <= constraints.maxWidth } ?: true
                val chosen = if (fitsWide) wide else narrow
                // minHeight is dropped because children are stacked; passing it on would make each
                // child at least that tall and inflate the summed height.
                val placeables = chosen.map { it.measure(constraints.copy(minHeight = 0)) }
                // An empty branch yields width 0, raised to minWidth.
                val width = (placeables.maxOfOrNull { it.width } ?: 0).coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = placeables.sumOf { it.height }.coerceIn(constraints.minHeight, constraints.maxHeight)
                return layout(width, height) {
                    var y = 0
                    for (placeable in placeables) {
                        placeable.placeRelative(0, y)
                        y += placeable.height
                    }
                }
            }
        }
    }
    Layout(listOf(wide, narrow), modifier = modifier, measurePolicy = policy)
}
