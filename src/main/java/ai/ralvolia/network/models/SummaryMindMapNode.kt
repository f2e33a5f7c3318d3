/*
 * Serializable mind-map tree whose nodes may mark a millisecond media span; helpers search it,
 * collect branch ids and validate spans.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SummaryMindMapNode(
    val id: String,
    val title: String,
    val detail: String? = null,
    val children: List<SummaryMindMapNode>? = null,
    val sourceStartMs: Long? = null,
    val sourceEndMs: Long? = null,
    val actionItemKey: String? = null
) {
    /**
     * Depth-first pre-order search returning the first node with a matching id.
     */
    fun node(id: String): SummaryMindMapNode? {
        if (this.id == id) return this
        for (child in children.orEmpty()) {
            child.node(id)?.let { return it }
        }
        return null
    }

    /**
     * Leaves give an empty set, so a root with only leaf children yields just its id.
     */
    fun getBranchIds(): Set<String> {
        if (children.isNullOrEmpty()) return emptySet()
        val result = mutableSetOf(id)
        for (child in children.orEmpty()) {
            result.addAll(child.getBranchIds())
        }
        return result
    }

    fun sourceRange(durationSeconds: Double?): LongRange? {
        val start = sourceStartMs ?: return null
        val end = sourceEndMs ?: return null
        if (start < 0 || end <= start) return null
        // 90.0 s caps end at 90000 ms; end 95000 gives null.
        durationSeconds?.takeIf { it > 0 }?.let {
            if (end > it * 1000.0) return null
        }
        return start..end
    }
}
