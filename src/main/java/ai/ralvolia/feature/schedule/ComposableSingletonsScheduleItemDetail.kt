package ai.ralvolia.feature.schedule

import ai.ralvolia.designsystem.R as DesignR
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Composable lambdas shared by ScheduleItemDetail.kt. */
object `ComposableSingletons$ScheduleItemDetailKt` {
    /**
     * This takes no scope parameter, so it fits a plain composable slot.
     */
    internal val deleteTitle: @Composable () -> Unit =
        @Composable {
                Text(stringResource(R.string.schedule_delete_title))
            }

    /**
     * The OK and Cancel labels each appear twice, at okLabel and key 873345601 for OK and
     * cancelLabel and key -744094849 for Cancel. A label change must be made in both instances to stay
     * consistent.
     */
    internal val okLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_ok))
            }

    /**
     * The RowScope parameter means this label can only fill a slot whose content runs inside a
     * Row.
     */
    internal val cancelLabel: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_cancel))
            }

    internal val `lambda$873345601`: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_ok))
            }

    internal val `lambda$_744094849`: @Composable (RowScope) -> Unit =
        @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_cancel))
            }
}
