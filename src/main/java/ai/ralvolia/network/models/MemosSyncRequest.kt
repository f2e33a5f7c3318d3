package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Unlike the list response, memos is required; empty sends [].
 */
@Serializable
data class MemosSyncRequest(
    val memos: List<MemoItem>
)
