/*
 * Holds three stateless lazy-list item blocks for the notifications screen: a page header, a
 * loading card and an empty-state panel. Each block reads its text from string resources when it
 * is composed.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.FeatureUnavailableView
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsNotificationCenterScreenKt {
    internal val `lambda$_1263933873`: @Composable LazyItemScope.() -> Unit = {
        QuietPageHeader(
            title = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_notifications_title),
            subtitle = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_notifications_subtitle),
        )
    }
    /**
     * Passes a minimum height of zero instead of leaving the loading card's default in place.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        ProfileLoadingCard(androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_notifications_loading), minHeight = 0.dp)
    }
    /**
     * Remembers the outlined notifications vector painter across recompositions of this item, so
     * it is not rebuilt each time, and shows it in the empty-state panel.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
        val icon = rememberVectorPainter(Icons.Outlined.Notifications)
        FeatureUnavailableView(
            title = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_notifications_empty_title),
            message = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_notifications_empty_message),
            icon = icon
        )
    }
}
