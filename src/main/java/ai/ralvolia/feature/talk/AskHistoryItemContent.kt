/*
 * Draws one history entry for a lazy list slot: the indexed answer sits in a swipe-to-delete box,
 * opens by id when tapped, and an indented divider follows.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.AskAnswer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AskHistoryItemContent(
    private val items: List<AskAnswer>,
    private val actions: AskHistoryActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or this throws.
        val answer = items[index]
        AskHistorySwipeToDelete(onDelete = { actions.onDelete(answer) }) {
            AskHistoryRow(item = answer, onClick = { actions.onOpen(answer.id) })
        }
        TalkHairline(alpha = 0.16f, modifier = Modifier.padding(start = 20.dp))
    }
}
