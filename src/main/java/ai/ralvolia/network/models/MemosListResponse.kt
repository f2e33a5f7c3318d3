package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Envelope wrapping the todo-app memo list: `{ "memos": [MemoItem, …] }`. `memos` is
 * missing-tolerant and decodes to `null` when absent.
 */
@Serializable
data class MemosListResponse(
    val memos: List<MemoItem>? = null,
)
