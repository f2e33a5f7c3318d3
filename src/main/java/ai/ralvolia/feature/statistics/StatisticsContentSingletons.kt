/*
 * Holds statistics Composable lambdas as object-level vals, created once, so screens pass the same
 * reference each time instead of building a new lambda.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Shared Composable lambdas used by the statistics content. */
internal object StatisticsContentSingletons {
    /**
     * Takes its text from this module's R but its muted colour from the design system theme.
     */
    val todoScheduleText: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.statistics_todo_schedule),
                color = RalvoliaTheme.colors.muted,
                style = TextStyle(fontSize = 11.sp),
            )
        }

    /**
     * The RowScope receiver lets these lambdas fill button content slots; their labels come from
     * the design system's shared string resources.
     */
    val okButton: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(ai.ralvolia.designsystem.R.string.common_ok))
        }

    val cancelButton: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel))
        }
}
