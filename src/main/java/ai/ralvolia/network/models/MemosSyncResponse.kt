/*
 * Decodes the memos sync reply; each field may be absent and then stays null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MemosSyncResponse(
    val ok: Boolean? = null,
    val count: Int? = null,
    val memos: List<MemoItem>? = null,
)
