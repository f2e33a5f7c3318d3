/*
 * Supplies fixed composable pieces for the recordings list: a header artwork item and a loading
 * item for a lazy list, plus a no-group label, share and check icons, and an export label. The two
 * item lambdas run with a LazyItemScope receiver, so they can only be called from lazy list item
 * content. The rest take no receiver. Each value is built once, when the object is first accessed,
 * and is reused on every read.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRecordingsListContentKt {
    /**
     * Padding comes first in the chain, so the bottom gap sits outside the 144 dp box. Crop scales
     * the image to cover that full-width box, and the rounded clip trims only the box, not the
     * gap. With a null content description the image is treated as decorative and is not
     * announced.
     */
    internal val artworkItem: @Composable LazyItemScope.() -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.recordings_memory_object),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = RalvoliaSpacing.lg)
                .fillMaxWidth()
                .height(height = 144.dp)
                .clip(shape = RoundedCornerShape(RalvoliaRadius.lg)),
            contentScale = ContentScale.Crop
        )
    }

    /**
     * This uses the same bottom spacing as the artwork, so the gap below either item is equal.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingRecordings(
            modifier = Modifier.padding(bottom = RalvoliaSpacing.lg)
        )
    }

    internal val lambda965872485: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.recordings_list_no_group))
    }

    /**
     * Both icons have a null content description, so they are not announced; any meaning has to
     * come from nearby text.
     */
    internal val lambdaNeg1560504457: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Share, contentDescription = null)
    }

    internal val lambdaNeg2089489228: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.recordings_export_action))
    }

    internal val lambdaNeg1979238841: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Check, contentDescription = null)
    }
}
