/*
 * Holds two stateless lazy-list item blocks for the time zone screen: a page header with a
 * localized title and subtitle, and a saving indicator.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal object ComposableSingletonsTimeZoneScreenKt {
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        QuietPageHeader(
            title = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_timezone_title),
            subtitle = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_timezone_subtitle),
        )
    }
    /**
     * Wraps the progress indicator in a full-width box with medium top padding and centered
     * content, so it sits centered horizontally and spaced below the item above it.
     */
    internal val savingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = RalvoliaSpacing.md),
            contentAlignment = Alignment.Center
        ) {
            ProfileProgress()
        }
    }
}
