/*
 * Holds fixed composable text for the recordings export risk prompt: a confirm label, cancel and
 * OK labels, a title and a message. Each property is built once, when the object is first
 * accessed, and every read returns that same lambda instance. The RowScope lambdas can only run
 * inside a RowScope, while the receiver-less ones fit plain composable slots. stringResource
 * resolves when each lambda composes, not at initialization, so the text follows the current
 * configuration.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsRecordingExportContentKt {
    /**
     * This label comes from the feature module's own R, while the cancel and OK labels come from
     * the design system's shared strings.
     */
    internal val lambdaNeg386283701: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.recordings_export_risk_confirm))
    }

    internal val lambda551646674: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_cancel))
    }

    /**
     * The three OK lambdas render identical text but are separate objects, so a reference
     * comparison between any two of them is false.
     */
    internal val lambdaNeg96946096: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_ok))
    }

    internal val lambdaNeg1065980525: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_ok))
    }

    internal val lambda1444196965: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_ok))
    }

    internal val lambdaNeg1522228147: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_cancel))
    }

    internal val lambdaNeg1755812015: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = ai.ralvolia.designsystem.R.string.common_cancel))
    }

    // Intentionally renders nothing.
    internal val lambdaNeg2047247141: @Composable () -> Unit = {
    }

    /**
     * The title and message take no receiver, so they can fill slots that are not row-scoped.
     */
    internal val lambdaNeg1809024686: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.recordings_export_risk_title))
    }

    internal val lambda1917970387: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.recordings_export_risk_message))
    }
}
