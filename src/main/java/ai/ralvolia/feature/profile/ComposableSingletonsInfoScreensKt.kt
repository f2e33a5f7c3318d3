/*
 * Holds one reusable block of composable content, run inside a column, that lays out the device
 * recordings page from top to bottom. It shows a quiet header, then a feature-unavailable panel
 * with a drive warning icon, then an informational inline notice about the page's scope.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.FeatureUnavailableView
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInfoScreensKt {
    /**
     * Emits its three elements in a fixed order and reads every string from resources during
     * composition, so the text follows the current locale; it takes no parameters and keeps no
     * state.
     */
    internal val deviceRecordingsPage: @Composable ColumnScope.() -> Unit = {
        QuietPageHeader(
            title = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_device_recordings_title),
            subtitle = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_device_recordings_subtitle),
        )
        FeatureUnavailableView(
            title = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_device_recordings_unavailable_title),
            message = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_device_recordings_unavailable_message),
            icon = profilePainter(ProfileIcons.driveExclamation)
        )
        InlineNotice(
            message = androidx.compose.ui.res.stringResource(ai.ralvolia.feature.profile.R.string.profile_device_recordings_scope),
            tone = NoticeTone.Info
        )
    }
}
