package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.AskAnswer

/** The actions the history list can take, grouped into one bundle rather than five separate
 * callbacks. Defaults are no-ops. */
data class AskHistoryActions(
    val onClose: () -> Unit = {},
    val onOpen: (String) -> Unit = {},
    val onDelete: (AskAnswer) -> Unit = {},
    val onLoadMore: () -> Unit = {},
    val onRefresh: () -> Unit = {},
)
