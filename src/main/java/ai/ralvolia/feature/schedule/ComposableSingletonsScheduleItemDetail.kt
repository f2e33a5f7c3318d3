package ai.ralvolia.feature.schedule

import ai.ralvolia.designsystem.R as DesignR
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/** Composable lambdas shared by ScheduleItemDetail.kt. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ScheduleItemDetailKt` {
    /**
     * This takes no scope parameter, so it fits a plain composable slot.
     */
    internal val `lambda$2021598783`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2021598783,
            tracked = false,
            block = @Composable {
                Text(stringResource(R.string.schedule_delete_title))
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The OK and Cancel labels each appear twice, at keys -1190418272 and 873345601 for OK and
     * -620146466 and -744094849 for Cancel. A label change must be made in both instances to stay
     * consistent.
     */
    internal val `lambda$_1190418272`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1190418272,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_ok))
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The RowScope parameter means this label can only fill a slot whose content runs inside a
     * Row.
     */
    internal val `lambda$_620146466`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -620146466,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_cancel))
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$873345601`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 873345601,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_ok))
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_744094849`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -744094849,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(stringResource(DesignR.string.common_cancel))
            },
        ) as Function3<RowScope, Composer, Int, Unit>
}
