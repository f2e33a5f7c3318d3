/*
 * Draws a full-screen Pro introduction without scrolling: a close button on the trailing edge that
 * only invokes onClose, then a heading, a coming-soon line and a muted message. All text comes
 * from string resources and all colors from the theme.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun ProIntroductionContent(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The caller's modifier comes first, so its own size or placement wraps everything else. The
    // background is set before the padding, so the canvas color also fills the 24dp inset.
    // spacedBy puts 20dp between each pair of the four children, with no gap before the first.
    Column(
        modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        TextButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.End),
        ) {
            Text(text = stringResource(R.string.profile_close), color = colors.ink)
        }
        // The heading semantics lets accessibility services jump straight to this title.
        Text(
            text = stringResource(R.string.profile_pro_title),
            color = colors.ink,
            style = ralvoliaDisplayHeading(27),
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = stringResource(R.string.profile_pro_coming_soon),
            color = colors.ink,
            style = ProfileTextStyles.title3,
        )
        Text(
            text = stringResource(R.string.profile_pro_message),
            color = colors.muted,
            style = ProfileTextStyles.body,
        )
    }
}
