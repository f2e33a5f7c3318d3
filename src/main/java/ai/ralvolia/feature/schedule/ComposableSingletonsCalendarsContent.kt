package ai.ralvolia.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Composable lambdas shared by CalendarsContent.kt. */
object `ComposableSingletons$CalendarsContentKt` {
    /** Card content listing the steps for connecting a calendar provider. */
    internal val providerStepsCard: @Composable (ColumnScope) -> Unit =
        @Composable { _: ColumnScope ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Step numbers are literal strings, so reordering, adding or removing a step
                    // means renumbering these labels by hand.
                    ProviderStep(
                        "1",
                        stringResource(R.string.schedule_provider_step_sign_in),
                        stringResource(R.string.schedule_provider_step_sign_in_detail),
                    )
                    ProviderStep(
                        "2",
                        stringResource(R.string.schedule_choose_calendars),
                        stringResource(R.string.schedule_provider_step_choose_detail),
                    )
                    ProviderStep(
                        "3",
                        stringResource(R.string.schedule_provider_step_review),
                        stringResource(R.string.schedule_provider_step_review_detail),
                    )
                }
            }

    /** Card content listing what the Google Calendar connection does. */
    internal val googleIntroPoints: @Composable (ColumnScope) -> Unit =
        @Composable { _: ColumnScope ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The points show top to bottom in this order, spaced 12.dp apart by the
                    // enclosing Column.
                    GooglePoint(stringResource(R.string.schedule_google_intro_two_way))
                    GooglePoint(stringResource(R.string.schedule_google_intro_primary))
                    GooglePoint(stringResource(R.string.schedule_google_intro_selected))
                    GooglePoint(stringResource(R.string.schedule_google_intro_window))
                }
            }

    /**
     * Shows the same title string as disconnectTitleTwoWay. The two are separate instances
     * with their own keys, so a change to one does not reach the other.
     */
    internal val disconnectTitle: @Composable () -> Unit =
        @Composable {
                Text(stringResource(R.string.schedule_google_disconnect_title))
            }

    /**
     * This takes no scope parameter, so it fits a slot typed as a plain composable with no
     * receiver.
     */
    internal val disconnectTwoWayMessage: @Composable () -> Unit =
        @Composable {
                Text(stringResource(R.string.schedule_google_disconnect_two_way_message))
            }

    /**
     * This duplicates the title shown by disconnectTitle. Keep the two in step if
     * both should read the same.
     */
    internal val disconnectTitleTwoWay: @Composable () -> Unit =
        @Composable {
                Text(stringResource(R.string.schedule_google_disconnect_title))
            }
}
