/*
 * Keeps three composable lambdas as single shared instances: a localized Focus title, an OK label
 * for a button's row content, and a label that renders an integer count in bold, 23 sp, with the
 * Focus ink color.
 */
package ai.ralvolia.feature.focus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsFocusImmersiveContentKt {
    @JvmField
    val titleLabel: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.focus_title),
        )
    }

    @JvmField
    val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(ai.ralvolia.designsystem.R.string.common_ok),
        )
    }

    /**
     * The "tnum" feature gives each digit the same width, so the label keeps its width as the
     * count changes inside AnimatedContent.
     */
    @JvmField
    val countLabel: @Composable AnimatedContentScope.(Int) -> Unit = { count: Int ->
        Text(
            text = count.toString(),
            style = TextStyle(
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            color = FocusStyle.ink,
        )
    }
}
